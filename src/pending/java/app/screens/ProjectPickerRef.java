package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

/**
 * Function object used as a cell change handler; invoking it forwards the cell id to the fund
 * editor's project picker.
 */
final class ProjectPickerRef extends FunctionReferenceImpl implements Function1 {
   public final void selectProject(String projectName) {
      Intrinsics.checkNotNullParameter(projectName, "p0");
      ((FundEditorFragment)this.receiver).pickProjects(projectName);
   }

   @Override
   public Object invoke(Object value) {
      // The value must be a non-null String; other types fail the cast or null check.
      this.selectProject((String) value);
      return Unit.INSTANCE;
   }

   ProjectPickerRef(FundEditorFragment fragment) {
      super(1, fragment, FundEditorFragment.class, "openProjectPicker", "openProjectPicker(Ljava/lang/String;)V", 0);
   }
}
