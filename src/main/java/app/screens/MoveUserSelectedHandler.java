/*
 * Adapts an EventEditor into a two-argument Kotlin function. Section and row arrive as boxed
 * Integers, are unboxed, and are passed to onMoveUserPicked on the bound editor, after which Unit
 * is returned.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class MoveUserSelectedHandler extends FunctionReferenceImpl implements Function2 {
    MoveUserSelectedHandler(Object obj) {
        super(2, obj, EventEditor.class, "moveUserSelected", "moveUserSelected(II)V", 0);
    }

    public Object invoke(Object p0, Object p1) { return invoke((Integer) p0, (Integer) p1); }
    public Unit invoke(Integer num, Integer num2) {
        // Unboxing throws NullPointerException if either argument is null, so the editor is not
        // called.
        invoke(num.intValue(), num2.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(int section, int row) {
        ((EventEditor) this.receiver).onMoveUserPicked(section, row);
    }
}
