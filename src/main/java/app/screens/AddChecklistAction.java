/*
 * Bound Kotlin function reference to ModuleListFragment.addChecklist, letting createHeaderRow take
 * it as a no-argument action; invoke casts the receiver, calls the method and returns Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class AddChecklistAction extends FunctionReferenceImpl implements Function0 {
   AddChecklistAction(Object receiver) {
      super(0, receiver, ModuleListFragment.class, "addChecklist", "addChecklist()V", 0);
   }

   public final void call() {
      ((ModuleListFragment)this.receiver).addChecklist();
   }

   @Override
   public Object invoke() {
      this.call();
      return Unit.INSTANCE;
   }
}
