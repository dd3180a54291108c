/*
 * Provides one shared Kotlin mutable property reference for a ListItem's "hidden" flag. get
 * returns the value of getHidden(), and set passes its second argument, cast to Boolean, to
 * setHidden.
 */
package app.screens;

import kotlin.jvm.internal.MutablePropertyReference1Impl;

final class HiddenAccessor extends MutablePropertyReference1Impl {
    public static final HiddenAccessor INSTANCE;

    HiddenAccessor() {
        super(com.lanritor.bandhelper.superclasses.ListItem.class, "hidden", "getHidden()Z", 0);
    }

    static {
        HiddenAccessor hiddenAccessor = new HiddenAccessor();
        INSTANCE = hiddenAccessor;
    }

    @Override // kotlin.jvm.internal.MutablePropertyReference1Impl
    public Object get(Object p0) {
        return ((com.lanritor.bandhelper.superclasses.ListItem) p0).getHidden();
    }

    /**
     * A value that is not a Boolean fails the cast with ClassCastException before setHidden is
     * called.
     */
    @Override // kotlin.jvm.internal.MutablePropertyReference1Impl
    public void set(Object p0, Object p1) {
        ((com.lanritor.bandhelper.superclasses.ListItem) p0).setHidden((Boolean) p1);
    }
}
