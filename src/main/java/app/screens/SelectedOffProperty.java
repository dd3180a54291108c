/*
 * Accessor for a ListItem's selected flag that select passes to updateCell when a device is
 * deselected; get and set cast the receiver to ListItem.
 */
package app.screens;

import com.lanritor.bandhelper.superclasses.ListItem;

import kotlin.jvm.internal.MutablePropertyReference1Impl;

final class SelectedOffProperty extends MutablePropertyReference1Impl {
    public static final SelectedOffProperty INSTANCE = new SelectedOffProperty();

    @Override
    public Object get(Object receiver) {
        return ((ListItem)receiver).getSelected();
    }

    /**
     * value must be a Boolean, or the cast throws ClassCastException.
     */
    @Override
    public void set(Object receiver, Object value) {
        ((ListItem)receiver).setSelected((Boolean)value);
    }

    SelectedOffProperty() {
        super(ListItem.class, "selected", "getSelected()Z", 0);
    }
}
