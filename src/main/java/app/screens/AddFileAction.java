/*
 * Bound Kotlin function reference to ModuleListFragment.addFile, given to createHeaderRow for the
 * files header row; invoke calls addFile on the receiver and returns Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class AddFileAction extends FunctionReferenceImpl implements Function0 {
   AddFileAction(Object receiver) {
      super(0, receiver, ModuleListFragment.class, "addFile", "addFile()V", 0);
   }

   public final void call() {
      ((ModuleListFragment)this.receiver).addFile();
   }

   @Override
   public Object invoke() {
      this.call();
      return Unit.INSTANCE;
   }
}
