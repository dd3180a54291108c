/*
 * Exposes a ListItem's label as a Kotlin mutable property reference through one shared INSTANCE.
 * get reads getLabel and set writes setLabel, each casting the untyped item to ListItem first.
 */
package app.screens;

import com.lanritor.bandhelper.superclasses.ListItem;

import kotlin.jvm.internal.MutablePropertyReference1Impl;

final class ExistingLabelAccessor extends MutablePropertyReference1Impl {
    public static final ExistingLabelAccessor INSTANCE;

    @Override
    public Object get(Object item) {
        return ((ListItem) item).getLabel();
    }

    @Override
    public void set(Object item, Object value) {
        ((ListItem) item).setLabel((String) value);
    }

    ExistingLabelAccessor() {
        super(ListItem.class, "label", "getLabel()Ljava/lang/String;", 0);
    }

    static {
        // Built once when the class loads. editSection hands it to getCellValue on the path that
        // reuses the existing detail editor.
        ExistingLabelAccessor accessor = new ExistingLabelAccessor();
        INSTANCE = accessor;
    }
}
