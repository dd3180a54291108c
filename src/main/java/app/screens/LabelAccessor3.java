/*
 * Mutable property reference to a ListItem's label; editDocument writes a changed document name
 * into the row's label through its shared INSTANCE.
 */
package app.screens;

import com.lanritor.bandhelper.superclasses.ListItem;

import kotlin.jvm.internal.MutablePropertyReference1Impl;

final class LabelAccessor3 extends MutablePropertyReference1Impl {
    public static final LabelAccessor3 INSTANCE = new LabelAccessor3();

    LabelAccessor3() {
        super(ListItem.class, "label", "getLabel()Ljava/lang/String;", 0);
    }

    @Override
    public Object get(Object receiver) {
        return ((ListItem) receiver).getLabel();
    }

    @Override
    public void set(Object receiver, Object value) {
        ((ListItem) receiver).setLabel((String) value);
    }
}
