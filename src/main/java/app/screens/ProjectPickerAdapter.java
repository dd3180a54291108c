/*
 * Function object that a picker cell calls with one String. It forwards that String to
 * openProjectPicker on the CustomFieldFragment given as receiver.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Intrinsics;

final class ProjectPickerAdapter extends FunctionReference implements Function1 {
   ProjectPickerAdapter(Object target) {
      super(1, target, CustomFieldFragment.class, "openProjectPicker", "openProjectPicker(Ljava/lang/String;)V", 0);
   }

   public final void pickProject(String p0) {
      Intrinsics.checkNotNullParameter(p0, "p0");
      ((CustomFieldFragment)this.receiver).openProjectPicker(p0);
   }

   @Override
   public Object invoke(Object value) {
      this.pickProject((String)value);
      return Unit.INSTANCE;
   }
}
