/*
 * Wraps a FundEditorFragment as a one-argument function that forwards the cell id it receives to
 * the fragment's openUserPicker.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

final class UserPickerRef extends FunctionReferenceImpl implements Function1 {
   public final void selectUser(String userName) {
      Intrinsics.checkNotNullParameter(userName, "p0");
      ((FundEditorFragment)this.receiver).openUserPicker(userName);
   }

   /**
    * The argument is cast to String and forwarded, and Unit is returned because the Kotlin
    * function type requires it.
    */
   @Override
   public Object invoke(Object value) {
      this.selectUser((String) value);
      return Unit.INSTANCE;
   }

   UserPickerRef(FundEditorFragment fragment) {
      super(1, fragment, FundEditorFragment.class, "openUserPicker", "openUserPicker(Ljava/lang/String;)V", 0);
   }
}
