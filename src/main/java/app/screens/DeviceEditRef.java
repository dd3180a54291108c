/*
 * Wraps a MidiDevicesFragment as a one-argument function, so that invoking it calls the fragment's
 * edit method with the id of a device.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

final class DeviceEditRef extends FunctionReferenceImpl implements Function1 {
   public final void selectDevice(String deviceId) {
      Intrinsics.checkNotNullParameter(deviceId, "p0");
      ((MidiDevicesFragment)this.receiver).edit(deviceId);
   }

   /**
    * The argument is cast to String, so any other type throws ClassCastException here. Unit is
    * returned because the Kotlin function type requires it.
    */
   @Override
   public Object invoke(Object value) {
      this.selectDevice((String) value);
      return Unit.INSTANCE;
   }

   DeviceEditRef(MidiDevicesFragment fragment) {
      super(1, fragment, MidiDevicesFragment.class, "edit", "edit(Ljava/lang/String;)V", 0);
   }
}
