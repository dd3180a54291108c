package app.screens;

import l0.Unit;
import t0.Function1;
import u0.j_2;

/**
 * Function reference that forwards the projects button's change callback to openProjectPicker on
 * the form, returning Unit.
 */
final class OpenProjectPicker extends j_2 implements Function1 {
    public final void invoke(String p0) {
        ((NoteEditForm) b).openProjectPicker(p0);
    }

    @Override
    public Object invoke(Object arg) {
        invoke((String) arg);
        return Unit.INSTANCE;
    }

    OpenProjectPicker(Object receiver) {
        super(1, receiver, NoteEditForm.class, "openProjectPicker", "openProjectPicker(Ljava/lang/String;)V", 0);
    }
}
