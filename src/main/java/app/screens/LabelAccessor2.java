/*
 * Mutable property reference to a ListItem's label; editAction reads an existing action row's
 * label through its shared INSTANCE to decide whether the label needs rewriting.
 */
package app.screens;

import com.lanritor.bandhelper.superclasses.ListItem;

import kotlin.jvm.internal.MutablePropertyReference1Impl;

final class LabelAccessor2 extends MutablePropertyReference1Impl {
    public static final LabelAccessor2 INSTANCE = new LabelAccessor2();

    LabelAccessor2() {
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
