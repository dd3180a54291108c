package app.screens;

/**
 * Menu callback, which forwards the option index and position to
 * SetListEditFragment.cellOptionSelected.
 */
final class CellOptionFunction extends u0.j_2 implements t0.p_2 {
    CellOptionFunction(Object p1) {
        super(2, p1, SetListEditFragment.class, "cellOptionSelected", "cellOptionSelected(II)V", 0);
    }

    public final void invokeCellOption(int p1, int p2) {
        ((SetListEditFragment) this.b).cellOptionSelected(p1, p2);
    }

    @Override
    public Object t(Object p1, Object p2) {
        invokeCellOption(((Number) p1).intValue(), ((Number) p2).intValue());
        return l0.t_2.a;
    }
}
