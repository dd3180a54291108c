package app.screens;

import u0.Intrinsics;
import u0.j_2;

import t0.Function1;

import l0.Unit;

/**
 * Adapts a one-argument callback to editDetails on the wrapped fragment, so the details cell calls
 * it with its cell id.
 */
final class DetailsClickHandler extends j_2 implements Function1 {
    DetailsClickHandler(Object obj) {
        super(1, obj, StagePlotFragment2.class, "editDetails", "editDetails(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object invoke(Object obj) {
        invoke((String) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(String str) {
        // The cell id must not be null here; editDetails also checks it.
        Intrinsics.checkNotNullParameter(str, "p0");
        ((StagePlotFragment2) this.b).editDetails(str);
    }
}
