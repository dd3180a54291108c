/*
 * Exposes openUserPicker on the bound SetListEditor as a Kotlin Function1: invoke casts its single
 * argument to String, passes it on, and always returns Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class OpenUserPickerAction extends FunctionReferenceImpl implements Function1 {
    OpenUserPickerAction(Object obj) {
        super(1, obj, SetListEditor.class, "openUserPicker", "openUserPicker(Ljava/lang/String;)V", 0);
    }

    public final void run(String str) {
        ((SetListEditor) this.receiver).openUserPicker(str);
    }

    @Override
    public Object invoke(Object obj) {
        run((String) obj);
        return Unit.INSTANCE;
    }
}
