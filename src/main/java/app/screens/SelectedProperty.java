/*
 * Accessor for a ListItem's selected flag that select uses with getCellValue to read whether a
 * cell is checked; get casts the receiver to ListItem.
 */
package app.screens;

import com.lanritor.bandhelper.superclasses.ListItem;

import kotlin.jvm.internal.MutablePropertyReference1Impl;

final class SelectedProperty extends MutablePropertyReference1Impl {
    public static final SelectedProperty INSTANCE = new SelectedProperty();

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

    SelectedProperty() {
        super(ListItem.class, "selected", "getSelected()Z", 0);
    }
}
