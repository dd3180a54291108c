package app.screens;

import com.lanritor.bandhelper.superclasses.ListItem;

/**
 * Singleton property reference to ListItem.label; get returns the label and set sets it from a
 * String.
 */
final class LabelPropertySixth extends kotlin.jvm.internal.MutablePropertyReference1Impl {
    public static final LabelPropertySixth INSTANCE = new LabelPropertySixth();

    LabelPropertySixth() {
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
