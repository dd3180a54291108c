/*
 * Gives one shared Kotlin mutable property reference to a ListItem's "label" text. get returns
 * getLabel() from the receiver, and set casts the new value to String and passes it to setLabel.
 */
package app.screens;

import kotlin.jvm.internal.MutablePropertyReference1Impl;

final class LabelAccessorAlt extends MutablePropertyReference1Impl {
    public static final LabelAccessorAlt INSTANCE;

    LabelAccessorAlt() {
        super(com.lanritor.bandhelper.superclasses.ListItem.class, "label", "getLabel()Ljava/lang/String;", 0);
    }

    static {
        LabelAccessorAlt labelAccessorAlt = new LabelAccessorAlt();
        INSTANCE = labelAccessorAlt;
    }

    @Override // kotlin.jvm.internal.MutablePropertyReference1Impl
    public Object get(Object p0) {
        return ((com.lanritor.bandhelper.superclasses.ListItem) p0).getLabel();
    }

    /**
     * Only a String or null can be written; any other value makes the cast throw
     * ClassCastException.
     */
    @Override // kotlin.jvm.internal.MutablePropertyReference1Impl
    public void set(Object p0, Object p1) {
        ((com.lanritor.bandhelper.superclasses.ListItem) p0).setLabel((String) p1);
    }
}
