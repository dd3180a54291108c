/*
 * Exposes a ListItem's label as a Kotlin mutable property reference shared through INSTANCE. get
 * returns getLabel and set calls setLabel, each after casting the item to ListItem.
 */
package app.screens;

import com.lanritor.bandhelper.superclasses.ListItem;

import kotlin.jvm.internal.MutablePropertyReference1Impl;

final class NewLabelAccessor extends MutablePropertyReference1Impl {
    public static final NewLabelAccessor INSTANCE;

    @Override
    public Object get(Object item) {
        return ((ListItem) item).getLabel();
    }

    @Override
    public void set(Object item, Object value) {
        ((ListItem) item).setLabel((String) value);
    }

    NewLabelAccessor() {
        super(ListItem.class, "label", "getLabel()Ljava/lang/String;", 0);
    }

    static {
        // Built once at class load. editSection passes it to getCellValue on the path that creates
        // a new SettingsFragment.
        NewLabelAccessor accessor = new NewLabelAccessor();
        INSTANCE = accessor;
    }
}
