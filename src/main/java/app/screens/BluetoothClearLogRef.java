/*
 * Adapts BluetoothScreen.clearLog to the Kotlin one-argument function type that cells take as
 * their select handler, so a cell click reaches the screen bound as receiver.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Click callback that forwards the cell id to BluetoothScreen.clearLog.
final class BluetoothClearLogRef extends FunctionReferenceImpl implements Function1 {
   public final void clearLog(String p0) {
      ((BluetoothScreen) this.receiver).clearLog(p0);
   }

   @Override
   public Object invoke(Object value) {
      this.clearLog((String) value);
      return Unit.INSTANCE;
   }

   BluetoothClearLogRef(Object receiver) {
      // Arity 1, the name and the JVM signature describe the referenced clearLog(String) method to
      // the Kotlin function-reference base class.
      super(1, receiver, BluetoothScreen.class, "clearLog", "clearLog(Ljava/lang/String;)V", 0);
   }
}
