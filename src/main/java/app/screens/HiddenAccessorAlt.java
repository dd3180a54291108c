/*
 * Holds a single shared mutable property reference to a ListItem's "hidden" flag. Reading goes
 * through getHidden, and writing casts the new value to Boolean and calls setHidden on the item.
 */
package app.screens;

import kotlin.jvm.internal.MutablePropertyReference1Impl;

final class HiddenAccessorAlt extends MutablePropertyReference1Impl {
    public static final HiddenAccessorAlt INSTANCE;

    HiddenAccessorAlt() {
        super(com.lanritor.bandhelper.superclasses.ListItem.class, "hidden", "getHidden()Z", 0);
    }

    static {
        // Created once when the class initializes, so all uses share INSTANCE.
        HiddenAccessorAlt hiddenAccessorAlt = new HiddenAccessorAlt();
        INSTANCE = hiddenAccessorAlt;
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
