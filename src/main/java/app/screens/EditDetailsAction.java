/*
 * Wraps ChecklistEditor.editDetails as a one-argument Kotlin function so a list row can use it as
 * its action; invoke casts the argument to String, forwards it to the bound editor and returns
 * Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

final class EditDetailsAction
    extends FunctionReferenceImpl
    implements Function1
{
    public final void call(String id) {
        Intrinsics.checkNotNullParameter(id, "p0");
        ((ChecklistEditor) receiver).editDetails(id);
    }


    @Override
    public Object invoke(Object p) {
        call((String) p);
        return Unit.INSTANCE;
    }

    EditDetailsAction(Object receiver) {
        super(1, receiver, ChecklistEditor.class, "editDetails", "editDetails(Ljava/lang/String;)V", 0);
    }
}
