/*
 * Wraps ActionEditScreen.openUserPicker as a one-argument function, so a cell's click handler can
 * call it with the cell id. The receiver given to the constructor must be an ActionEditScreen.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

final class UserPickerAction extends FunctionReferenceImpl implements Function1 {
    public final void openPicker(String str) {
        Intrinsics.checkNotNullParameter(str, "p0");
        ((ActionEditScreen) this.receiver).openUserPicker(str);
    }

    @Override
    public Object invoke(Object obj) {
        openPicker((String) obj);
        return Unit.INSTANCE;
    }

    UserPickerAction(Object obj) {
        super(1, obj, ActionEditScreen.class, "openUserPicker", "openUserPicker(Ljava/lang/String;)V", 0);
    }
}
