package app.screens;

import com.lanritor.bandhelper.superclasses.ListItem;

/**
 * Singleton property reference to ListItem.active; set unboxes its value, so it must be a non-null
 * Boolean.
 */
final class ActivePropertySecond extends kotlin.jvm.internal.MutablePropertyReference1Impl {
    public static final ActivePropertySecond INSTANCE = new ActivePropertySecond();

    ActivePropertySecond() {
        super(ListItem.class, "active", "getActive()Z", 0);
    }

    @Override
    public Object get(Object receiver) {
        return Boolean.valueOf(((ListItem) receiver).getActive());
    }

    @Override
    public void set(Object receiver, Object value) {
        ((ListItem) receiver).setActive(((Boolean) value).booleanValue());
    }
}
