/*
 * Bound Kotlin function reference to ModuleListFragment.addSession, used as the practiceLog header
 * row's click action; invoke casts the receiver, calls addSession and then returns Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class AddSessionAction extends FunctionReferenceImpl implements Function0 {
   AddSessionAction(Object receiver) {
      super(0, receiver, ModuleListFragment.class, "addSession", "addSession()V", 0);
   }

   public final void call() {
      ((ModuleListFragment)this.receiver).addSession();
   }

   @Override
   public Object invoke() {
      this.call();
      return Unit.INSTANCE;
   }
}
