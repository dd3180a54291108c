/*
 * Wraps ChecklistEditFragment3.editItem as a one-argument Kotlin function so it can be set as a
 * cell listener; invoke casts its argument to the cell id and returns Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

final class ItemEditRef extends FunctionReference implements Function1 {
   public final void invokeOpenItemEditor(@NotNull String p0) {
      Intrinsics.checkNotNullParameter(p0, "p0");
      ((ChecklistEditFragment3)this.receiver).editItem(p0);
   }

   @Override
   public Object invoke(Object arg) {
      this.invokeOpenItemEditor((String)arg);
      return Unit.INSTANCE;
   }

   ItemEditRef(Object receiver) {
      // Arity is 1, and the fragment passed in is the receiver whose editItem is called.
      super(1, receiver, ChecklistEditFragment3.class, "editItem", "editItem(Ljava/lang/String;)V", 0);
   }
}
