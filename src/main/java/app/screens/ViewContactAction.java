/*
 * Wraps ActionEditScreen.viewContact as a one-argument function for the view-contact cell. invoke
 * casts its argument to String and the receiver to ActionEditScreen, then returns Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

final class ViewContactAction extends FunctionReferenceImpl implements Function1 {
    public final void onViewContact(String str) {
        Intrinsics.checkNotNullParameter(str, "p0");
        ((ActionEditScreen) this.receiver).viewContact(str);
    }

    @Override
    public Object invoke(Object obj) {
        onViewContact((String) obj);
        return Unit.INSTANCE;
    }

    ViewContactAction(Object obj) {
        super(1, obj, ActionEditScreen.class, "viewContact", "viewContact(Ljava/lang/String;)V", 0);
    }
}
