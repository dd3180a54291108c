/*
 * Adapts SetListScreen.edit to the Kotlin one-argument function type that cells use as their
 * select handler; invoke casts the argument to String, calls edit on the bound screen and returns
 * Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Click callback that forwards the cell id to SetListScreen.edit.
final class SetListEditRef extends FunctionReferenceImpl implements Function1 {
   public final void edit(String p0) {
      ((SetListScreen) this.receiver).edit(p0);
   }

   @Override
   public Object invoke(Object value) {
      this.edit((String) value);
      return Unit.INSTANCE;
   }

   SetListEditRef(Object receiver) {
      super(1, receiver, SetListScreen.class, "edit", "edit(Ljava/lang/String;)V", 0);
   }
}
