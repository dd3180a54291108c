/*
 * Function reference that forwards its String argument to openProjectPicker on the captured
 * contact editor and returns Unit; loadData sets it as the action of the projects row.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class OpenProjectPickerRef extends FunctionReferenceImpl implements Function1 {
    OpenProjectPickerRef(Object receiver) {
        super(1, receiver, ContactEditor.class, "openProjectPicker", "openProjectPicker(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object invoke(Object obj) {
        invoke((String) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(String p1) {
        ((ContactEditor) this.receiver).openProjectPicker(p1);
    }
}
