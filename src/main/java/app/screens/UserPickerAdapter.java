/*
 * Function object that a picker cell calls with one String. It forwards that String to
 * openUserPicker on the CustomFieldFragment given as receiver.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Intrinsics;

final class UserPickerAdapter extends FunctionReference implements Function1 {
   UserPickerAdapter(Object target) {
      super(1, target, CustomFieldFragment.class, "openUserPicker", "openUserPicker(Ljava/lang/String;)V", 0);
   }

   public final void pickUser(String p0) {
      Intrinsics.checkNotNullParameter(p0, "p0");
      ((CustomFieldFragment)this.receiver).openUserPicker(p0);
   }

   @Override
   public Object invoke(Object value) {
      this.pickUser((String)value);
      return Unit.INSTANCE;
   }
}
