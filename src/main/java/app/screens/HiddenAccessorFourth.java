/*
 * Offers a shared property object for a ListItem's "hidden" flag, so callers can read it with get
 * and write it with set. Both go straight to getHidden and setHidden on the item passed in.
 */
package app.screens;

import kotlin.jvm.internal.MutablePropertyReference1Impl;

final class HiddenAccessorFourth extends MutablePropertyReference1Impl {
    public static final HiddenAccessorFourth INSTANCE;

    HiddenAccessorFourth() {
        super(com.lanritor.bandhelper.superclasses.ListItem.class, "hidden", "getHidden()Z", 0);
    }

    static {
        HiddenAccessorFourth hiddenAccessorFourth = new HiddenAccessorFourth();
        // The static initializer builds the only instance, which every caller reaches through
        // INSTANCE.
        INSTANCE = hiddenAccessorFourth;
    }

    @Override // kotlin.jvm.internal.MutablePropertyReference1Impl
    public Object get(Object p0) {
        return ((com.lanritor.bandhelper.superclasses.ListItem) p0).getHidden();
    }

    @Override // kotlin.jvm.internal.MutablePropertyReference1Impl
    public void set(Object p0, Object p1) {
        ((com.lanritor.bandhelper.superclasses.ListItem) p0).setHidden((Boolean) p1);
    }
}
