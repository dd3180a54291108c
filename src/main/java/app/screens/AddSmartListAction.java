/*
 * Bound Kotlin function reference to ModuleListFragment.addSmartList, the action of the second
 * repertoire header row; invoke casts the stored receiver, calls addSmartList and returns Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class AddSmartListAction extends FunctionReferenceImpl implements Function0 {
   AddSmartListAction(Object receiver) {
      super(0, receiver, ModuleListFragment.class, "addSmartList", "addSmartList()V", 0);
   }

   public final void call() {
      ((ModuleListFragment)this.receiver).addSmartList();
   }

   @Override
   public Object invoke() {
      this.call();
      return Unit.INSTANCE;
   }
}
