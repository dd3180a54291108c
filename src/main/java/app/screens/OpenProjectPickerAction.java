/*
 * Wraps SetListEditor.openProjectPicker as a one-argument Kotlin function, so a cell action can
 * call it: invoke casts the argument to String, forwards it, returns Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class OpenProjectPickerAction extends FunctionReferenceImpl implements Function1 {
    OpenProjectPickerAction(Object obj) {
        super(1, obj, SetListEditor.class, "openProjectPicker", "openProjectPicker(Ljava/lang/String;)V", 0);
    }

    public final void run(String str) {
        ((SetListEditor) this.receiver).openProjectPicker(str);
    }

    @Override
    public Object invoke(Object obj) {
        run((String) obj);
        return Unit.INSTANCE;
    }
}
