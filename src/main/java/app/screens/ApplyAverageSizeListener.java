/*
 * Wraps CellLayoutEditor.applyAverageSize as a one-argument function: invoke casts its argument to
 * String, invokeString rejects null and calls the bound editor, and Unit is returned.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

final class ApplyAverageSizeListener extends FunctionReferenceImpl implements Function1 {
   public final void invokeString(String cellId) {
      Intrinsics.checkNotNullParameter(cellId, "p0");
      ((CellLayoutEditor)this.receiver).applyAverageSize(cellId);
   }

   @Override
   public Object invoke(Object value) {
      this.invokeString((String)value);
      return Unit.INSTANCE;
   }

   /**
    * The receiver passed here is the editor instance that invokeString casts and calls.
    */
   ApplyAverageSizeListener(Object receiver) {
      super(1, receiver, CellLayoutEditor.class, "applyAverageSize", "applyAverageSize(Ljava/lang/String;)V", 0);
   }
}
