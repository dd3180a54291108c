/*
 * Wraps one of four editor fragments as a one-argument function, so a cell's change handler can
 * open that fragment's project picker with the cell id.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * Function object used as a cell change handler; invoking it forwards the cell id to the bound
 * editor's project picker.
 */
final class ProjectPickerRef extends FunctionReferenceImpl implements Function1 {
   public final void selectProject(String projectName) {
      Intrinsics.checkNotNullParameter(projectName, "p0");
      ((FundEditorFragment)this.receiver).pickProjects(projectName);
   }

   public final void openProjectPicker(String p0) {
      Intrinsics.checkNotNullParameter(p0, "p0");
      ((SetNameEditFragment) this.receiver).openProjectPicker(p0);
   }

   public final void callOpenProjectPicker(String cellId) {
      Intrinsics.checkNotNullParameter(cellId, "p0");
      ((ChecklistEditFragment2)this.receiver).openProjectPicker(cellId);
   }

   public final void invokeOpenProjectPicker(@NotNull String p0) {
      Intrinsics.checkNotNullParameter(p0, "p0");
      ((TagEditFragment)this.receiver).openProjectPicker(p0);
   }

   /**
    * Dispatches on the runtime type of the bound receiver. A receiver that is none of the first
    * three is cast to TagEditFragment. Each path casts the argument to String and returns Unit.
    */
   @Override
   public Object invoke(Object value) {
      if (this.receiver instanceof FundEditorFragment) {
         this.selectProject((String) value);
      } else if (this.receiver instanceof SetNameEditFragment) {
         this.openProjectPicker((String) value);
      } else if (this.receiver instanceof ChecklistEditFragment2) {
         this.callOpenProjectPicker((String) value);
      } else {
         this.invokeOpenProjectPicker((String) value);
      }
      return Unit.INSTANCE;
   }

   /**
    * Each constructor binds its fragment as the receiver with arity 1. The owner class, name and
    * signature describe the referenced method.
    */
   ProjectPickerRef(FundEditorFragment fragment) {
      super(1, fragment, FundEditorFragment.class, "openProjectPicker", "openProjectPicker(Ljava/lang/String;)V", 0);
   }

   ProjectPickerRef(SetNameEditFragment setNameEditFragment) {
      super(1, setNameEditFragment, SetNameEditFragment.class, "openProjectPicker", "openProjectPicker(Ljava/lang/String;)V", 0);
   }

   ProjectPickerRef(ChecklistEditFragment2 receiver) {
      super(1, receiver, ChecklistEditFragment2.class, "openProjectPicker", "openProjectPicker(Ljava/lang/String;)V", 0);
   }

   ProjectPickerRef(TagEditFragment receiver) {
      super(1, receiver, TagEditFragment.class, "openProjectPicker", "openProjectPicker(Ljava/lang/String;)V", 0);
   }
}
