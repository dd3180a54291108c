package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

/**
 * Bound reference to CellLayoutEditor.spaceEqually, given as a one-argument click handler.
 */
final class SpaceEquallyListener extends FunctionReferenceImpl implements Function1 {
   public final void invokeString(String cellId) {
      Intrinsics.checkNotNullParameter(cellId, "p0");
      ((CellLayoutEditor)this.receiver).spaceEqually(cellId);
   }

   @Override
   public Object invoke(Object value) {
      // The value passed in must be a non-null String, or the cast or the null check throws.
      this.invokeString((String)value);
      return Unit.INSTANCE;
   }

   SpaceEquallyListener(Object receiver) {
      super(1, receiver, CellLayoutEditor.class, "spaceEqually", "spaceEqually(Ljava/lang/String;)V", 0);
   }
}
