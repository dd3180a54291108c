/*
 * Wraps MidiDeviceEditor.openProjectPicker as a one-argument function, so a cell's pick action can
 * call it on the editor given to the constructor.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

final class ProjectPickerCallback extends FunctionReferenceImpl implements Function1 {
    public final void accept(String value) {
        Intrinsics.checkNotNullParameter(value, "p0");
        ((MidiDeviceEditor) receiver).openProjectPicker(value);
    }

    @Override
    public Object invoke(Object value) {
        // The argument is cast to String, and every call returns Unit.
        accept((String) value);
        return Unit.INSTANCE;
    }

    ProjectPickerCallback(Object receiver) {
        super(1, receiver, MidiDeviceEditor.class, "openProjectPicker", "openProjectPicker(Ljava/lang/String;)V", 0);
    }
}
