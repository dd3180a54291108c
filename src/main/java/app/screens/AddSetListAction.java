/*
 * Bound Kotlin function reference to ModuleListFragment.addSetList, the action of the first
 * repertoire header row; invoke casts the stored receiver, calls addSetList and returns Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class AddSetListAction extends FunctionReferenceImpl implements Function0 {
   AddSetListAction(Object receiver) {
      super(0, receiver, ModuleListFragment.class, "addSetList", "addSetList()V", 0);
   }

   public final void call() {
      ((ModuleListFragment)this.receiver).addSetList();
   }

   @Override
   public Object invoke() {
      this.call();
      return Unit.INSTANCE;
   }
}
