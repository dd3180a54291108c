/*
 * Adapts a StagePlotsMenuFragment to a one-argument Kotlin function. invoke casts its argument to
 * String, rejects null, calls openSection on the stored receiver and returns Unit. A receiver of
 * any other type fails the cast.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

final class ContactInfoSelector extends FunctionReferenceImpl implements Function1 {
   public final void selectItem(String p0) {
      Intrinsics.checkNotNullParameter(p0, "p0");
      ((StagePlotsMenuFragment)this.receiver).openSection(p0);
   }

   @Override
   public Object invoke(Object item) {
      this.selectItem((String)item);
      return Unit.INSTANCE;
   }

   ContactInfoSelector(Object receiver) {
      super(1, receiver, StagePlotsMenuFragment.class, "select", "select(Ljava/lang/String;)V", 0);
   }
}
