package app.screens;

import t0.Function1;
import l0.Unit;

/**
 * Adapter that lets a list cell's select callback call AppListFragment.edit with the cell id.
 */
final class AppListEditFunction extends u0.j_2 implements Function1 {
    public final void dispatchEdit(String p1) {
        ((AppListFragment)this.b).edit(p1);
    }

    @Override
    public Object invoke(Object p1) {
        // The cell id arrives untyped and is cast to String; Unit satisfies the Function1 return.
        this.dispatchEdit((String)p1);
        return Unit.INSTANCE;
    }

    AppListEditFunction(Object dispatchter) {
        super(1, dispatchter, AppListFragment.class, "edit", "edit(Ljava/lang/String;)V", 0);
    }
}
