/*
 * Adapts the fragment's openSongEdit into a one-argument Kotlin function, used as each song row's
 * detail action; invoke casts the argument to String, forwards it and returns Unit.
 */
package app.screens;

final class OpenSongEditFunction extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    OpenSongEditFunction(Object p1) {
        super(1, p1, SetListEditFragment.class, "openSongEdit", "openSongEdit(Ljava/lang/String;)V", 0);
    }

    public final void openSongEdit2(String p1) {
        ((SetListEditFragment) this.receiver).openSongEdit(p1);
    }

    @Override
    public Object invoke(Object p1) {
        openSongEdit2((String) p1);
        return kotlin.Unit.INSTANCE;
    }
}
