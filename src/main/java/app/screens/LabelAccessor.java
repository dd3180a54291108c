package app.screens;

import kotlin.jvm.internal.MutablePropertyReference1Impl;

/**
 * Property reference to a ListItem's label, used by ContactEditor to read and update an action
 * row's label; the single shared INSTANCE is created once in the static initializer.
 */
final class LabelAccessor extends MutablePropertyReference1Impl {
    public static final LabelAccessor INSTANCE;

    LabelAccessor() {
        super(com.lanritor.bandhelper.superclasses.ListItem.class, "label", "getLabel()Ljava/lang/String;", 0);
    }

    static {
        LabelAccessor labelAccessor = new LabelAccessor();
        INSTANCE = labelAccessor;
    }

    @Override // kotlin.jvm.internal.MutablePropertyReference1Impl
    public Object get(Object p0) {
        // The argument must be a ListItem, otherwise the cast throws ClassCastException.
        return ((com.lanritor.bandhelper.superclasses.ListItem) p0).getLabel();
    }

    @Override // kotlin.jvm.internal.MutablePropertyReference1Impl
    public void set(Object p0, Object p1) {
        ((com.lanritor.bandhelper.superclasses.ListItem) p0).setLabel((String) p1);
    }
}
