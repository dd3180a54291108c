/*
 * Adapts SetListEditor.openEventPicker into a one-argument Kotlin function: invoke casts its
 * argument to String, calls the method on the bound editor, and returns Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class OpenEventPickerAction extends FunctionReferenceImpl implements Function1 {
    OpenEventPickerAction(Object obj) {
        super(1, obj, SetListEditor.class, "openEventPicker", "openEventPicker(Ljava/lang/String;)V", 0);
    }

    public final void run(String str) {
        ((SetListEditor) this.receiver).openEventPicker(str);
    }

    @Override
    public Object invoke(Object obj) {
        run((String) obj);
        return Unit.INSTANCE;
    }
}
