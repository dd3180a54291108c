package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * Function reference that lets a cell listener call openProjectPicker on the owning
 * TagEditFragment with the tapped cell's id.
 */
final class ProjectPickerRef extends FunctionReference implements Function1 {
   public final void invokeOpenProjectPicker(@NotNull String p0) {
      Intrinsics.checkNotNullParameter(p0, "p0");
      ((TagEditFragment)this.receiver).openProjectPicker(p0);
   }

   @Override
   public Object invoke(Object arg) {
      this.invokeOpenProjectPicker((String)arg);
      return Unit.INSTANCE;
   }

   ProjectPickerRef(Object receiver) {
      super(1, receiver, TagEditFragment.class, "openProjectPicker", "openProjectPicker(Ljava/lang/String;)V", 0);
   }
}
