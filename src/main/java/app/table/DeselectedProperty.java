/*
 * Property reference to a ListItem's selected flag, which PickerFragment passes as INSTANCE when
 * an item is unpicked; get and set cast the receiver to ListItem and the value to Boolean.
 */
package app.table;

import com.lanritor.bandhelper.superclasses.ListItem;

import kotlin.jvm.internal.MutablePropertyReference1Impl;

final class DeselectedProperty extends MutablePropertyReference1Impl {
    public static final DeselectedProperty INSTANCE = new DeselectedProperty();

    @Override
    public Object get(Object receiver) {
        return ((ListItem) receiver).getSelected();
    }

    @Override
    public void set(Object receiver, Object value) {
        ((ListItem) receiver).setSelected((Boolean) value);
    }

    DeselectedProperty() {
        // Kotlin metadata: the owner class, the property name and the boolean getter signature.
        super(ListItem.class, "selected", "getSelected()Z", 0);
    }
}
