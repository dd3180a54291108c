/*
 * Property reference to a ListItem's selected flag, which PickerFragment passes as INSTANCE with
 * TRUE when an item is picked; the receiver must be a ListItem and the value a Boolean.
 */
package app.table;

import com.lanritor.bandhelper.superclasses.ListItem;

import kotlin.jvm.internal.MutablePropertyReference1Impl;

final class SelectedProperty extends MutablePropertyReference1Impl {
    public static final SelectedProperty INSTANCE = new SelectedProperty();

    @Override
    public Object get(Object receiver) {
        return ((ListItem) receiver).getSelected();
    }

    @Override
    public void set(Object receiver, Object value) {
        ((ListItem) receiver).setSelected((Boolean) value);
    }

    SelectedProperty() {
        super(ListItem.class, "selected", "getSelected()Z", 0);
    }
}
