/*
 * Exposes a ListItem's "detail" text as a single shared Kotlin mutable property reference. get
 * returns the item's details string, and set stores the second argument after casting it to
 * String.
 */
package app.screens;

import kotlin.jvm.internal.MutablePropertyReference1Impl;

final class DetailAccessorAlt extends MutablePropertyReference1Impl {
    public static final DetailAccessorAlt INSTANCE;

    DetailAccessorAlt() {
        super(com.lanritor.bandhelper.superclasses.ListItem.class, "detail", "getDetail()Ljava/lang/String;", 0);
    }

    static {
        DetailAccessorAlt detailAccessorAlt = new DetailAccessorAlt();
        INSTANCE = detailAccessorAlt;
    }

    @Override // kotlin.jvm.internal.MutablePropertyReference1Impl
    public Object get(Object p0) {
        return ((com.lanritor.bandhelper.superclasses.ListItem) p0).getDetails();
    }

    /**
     * The value must be a String or null; any other type makes the cast throw ClassCastException
     * before the item is touched.
     */
    @Override // kotlin.jvm.internal.MutablePropertyReference1Impl
    public void set(Object p0, Object p1) {
        ((com.lanritor.bandhelper.superclasses.ListItem) p0).setDetail((String) p1);
    }
}
