/*
 * Gives one shared Kotlin mutable property reference over a ListItem's "detail" text. Code that
 * takes a property object can read the value through get and write it through set without naming
 * the item type.
 */
package app.screens;

import kotlin.jvm.internal.MutablePropertyReference1Impl;

final class DetailAccessor extends MutablePropertyReference1Impl {
    /**
     * Built once in the static initializer, so every caller shares this same object and nothing
     * holds state per use.
     */
    public static final DetailAccessor INSTANCE;

    DetailAccessor() {
        super(com.lanritor.bandhelper.superclasses.ListItem.class, "detail", "getDetail()Ljava/lang/String;", 0);
    }

    static {
        DetailAccessor detailAccessor = new DetailAccessor();
        INSTANCE = detailAccessor;
    }

    @Override // kotlin.jvm.internal.MutablePropertyReference1Impl
    public Object get(Object p0) {
        return ((com.lanritor.bandhelper.superclasses.ListItem) p0).getDetails();
    }

    @Override // kotlin.jvm.internal.MutablePropertyReference1Impl
    public void set(Object p0, Object p1) {
        ((com.lanritor.bandhelper.superclasses.ListItem) p0).setDetail((String) p1);
    }
}
