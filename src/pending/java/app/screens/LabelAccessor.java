package app.screens;

import com.lanritor.bandhelper.superclasses.ListItem;

import kotlin.jvm.internal.MutablePropertyReference1Impl;

/**
 * Property reference to a ListItem's label, used by ContactEditor to read and update an action
 * row's label.
 */
final class LabelAccessor extends MutablePropertyReference1Impl {
    public static final LabelAccessor INSTANCE = new LabelAccessor();

    LabelAccessor() {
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
