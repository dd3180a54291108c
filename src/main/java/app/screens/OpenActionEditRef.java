/*
 * Function reference that passes a String row id to openActionEdit on the captured contact editor
 * and returns Unit; editAction installs it on the action rows it appends.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class OpenActionEditRef extends FunctionReferenceImpl implements Function1 {
    OpenActionEditRef(Object receiver) {
        super(1, receiver, ContactEditor.class, "openActionEdit", "openActionEdit(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object invoke(Object obj) {
        invoke((String) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(String p1) {
        ((ContactEditor) this.receiver).openActionEdit(p1);
    }
}
