package app.screens;

import com.lanritor.bandhelper.superclasses.ListItem;

/**
 * Singleton property reference to ListItem.active; get boxes the boolean and set unboxes it, so set
 * needs a non-null Boolean.
 */
final class ActivePropertyFirst extends kotlin.jvm.internal.MutablePropertyReference1Impl {
    public static final ActivePropertyFirst INSTANCE = new ActivePropertyFirst();

    ActivePropertyFirst() {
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
