/*
 * Bound Kotlin function reference to ModuleListFragment.addStagePlot, used as the stagePlots
 * header row's click action; invoke casts the receiver, calls addStagePlot and then returns Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class AddStagePlotAction extends FunctionReferenceImpl implements Function0 {
   AddStagePlotAction(Object receiver) {
      super(0, receiver, ModuleListFragment.class, "addStagePlot", "addStagePlot()V", 0);
   }

   public final void call() {
      ((ModuleListFragment)this.receiver).addStagePlot();
   }

   @Override
   public Object invoke() {
      this.call();
      return Unit.INSTANCE;
   }
}
