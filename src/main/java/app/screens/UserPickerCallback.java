/*
 * Wraps MidiDeviceEditor.openUserPicker as a one-argument function that the users cell runs on the
 * editor passed to the constructor.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

final class UserPickerCallback extends FunctionReferenceImpl implements Function1 {
    public final void accept(String value) {
        Intrinsics.checkNotNullParameter(value, "p0");
        ((MidiDeviceEditor) receiver).openUserPicker(value);
    }

    @Override
    public Object invoke(Object value) {
        // The value must be a String; invoke always returns Unit.
        accept((String) value);
        return Unit.INSTANCE;
    }

    UserPickerCallback(Object receiver) {
        super(1, receiver, MidiDeviceEditor.class, "openUserPicker", "openUserPicker(Ljava/lang/String;)V", 0);
    }
}
