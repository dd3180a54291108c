/*
 * Function reference that passes a String row id to openDocumentEdit on the captured contact
 * editor and returns Unit; loadData installs it on the document rows built from documentIds.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class OpenDocumentEditRef extends FunctionReferenceImpl implements Function1 {
    OpenDocumentEditRef(Object receiver) {
        super(1, receiver, ContactEditor.class, "openDocumentEdit", "openDocumentEdit(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object invoke(Object obj) {
        invoke((String) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(String p1) {
        ((ContactEditor) this.receiver).openDocumentEdit(p1);
    }
}
