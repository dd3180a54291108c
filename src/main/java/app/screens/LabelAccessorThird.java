/*
 * Exposes a ListItem's "label" through a single shared mutable property reference. Code can read
 * it with get, which calls getLabel, and change it with set, which calls setLabel with the value
 * cast to String.
 */
package app.screens;

import kotlin.jvm.internal.MutablePropertyReference1Impl;

final class LabelAccessorThird extends MutablePropertyReference1Impl {
    public static final LabelAccessorThird INSTANCE;

    LabelAccessorThird() {
        super(com.lanritor.bandhelper.superclasses.ListItem.class, "label", "getLabel()Ljava/lang/String;", 0);
    }

    static {
        LabelAccessorThird labelAccessorThird = new LabelAccessorThird();
        // Built once in the static initializer; INSTANCE is the only object of this type, and it
        // holds no per-item state.
        INSTANCE = labelAccessorThird;
    }

    @Override // kotlin.jvm.internal.MutablePropertyReference1Impl
    public Object get(Object p0) {
        return ((com.lanritor.bandhelper.superclasses.ListItem) p0).getLabel();
    }

    @Override // kotlin.jvm.internal.MutablePropertyReference1Impl
    public void set(Object p0, Object p1) {
        ((com.lanritor.bandhelper.superclasses.ListItem) p0).setLabel((String) p1);
    }
}
