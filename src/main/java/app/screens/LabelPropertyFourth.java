package app.screens;

import com.lanritor.bandhelper.superclasses.ListItem;

/**
 * Singleton property reference to ListItem.label, behaving like the other label references with
 * get and set.
 */
final class LabelPropertyFourth extends kotlin.jvm.internal.MutablePropertyReference1Impl {
    public static final LabelPropertyFourth INSTANCE = new LabelPropertyFourth();

    LabelPropertyFourth() {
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
