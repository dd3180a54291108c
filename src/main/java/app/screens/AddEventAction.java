/*
 * Bound Kotlin function reference to ModuleListFragment.addEvent, used as the schedule header
 * row's click action; invoke casts the receiver, calls addEvent and then returns Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class AddEventAction extends FunctionReferenceImpl implements Function0 {
   AddEventAction(Object receiver) {
      super(0, receiver, ModuleListFragment.class, "addEvent", "addEvent()V", 0);
   }

   public final void call() {
      ((ModuleListFragment)this.receiver).addEvent();
   }

   @Override
   public Object invoke() {
      this.call();
      return Unit.INSTANCE;
   }
}
