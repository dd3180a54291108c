/*
 * Binds saveFromCellButton on a SetListEditor receiver as a Kotlin Function1, used by the continue
 * cell: invoke casts the argument to String, forwards it, returns Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class SaveCellAction extends FunctionReferenceImpl implements Function1 {
    SaveCellAction(Object obj) {
        super(1, obj, SetListEditor.class, "saveFromCellButton", "saveFromCellButton(Ljava/lang/String;)V", 0);
    }

    public final void run(String str) {
        ((SetListEditor) this.receiver).saveFromCellButton(str);
    }

    @Override
    public Object invoke(Object obj) {
        run((String) obj);
        return Unit.INSTANCE;
    }
}
