/*
 * Bound Kotlin function reference to ModuleListFragment.addTransaction, used as the finance header
 * row's click action; invoke casts the stored receiver, calls addTransaction and then returns
 * Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class AddTransactionAction extends FunctionReferenceImpl implements Function0 {
   AddTransactionAction(Object receiver) {
      super(0, receiver, ModuleListFragment.class, "addTransaction", "addTransaction()V", 0);
   }

   public final void call() {
      ((ModuleListFragment)this.receiver).addTransaction();
   }

   @Override
   public Object invoke() {
      this.call();
      return Unit.INSTANCE;
   }
}
