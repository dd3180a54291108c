package app.screens;

import com.lanritor.bandhelper.superclasses.ListItem;

/**
 * Singleton property reference to ListItem.label, same behaviour as the other label references; set
 * casts the value to String.
 */
final class LabelPropertySecond extends kotlin.jvm.internal.MutablePropertyReference1Impl {
    public static final LabelPropertySecond INSTANCE = new LabelPropertySecond();

    LabelPropertySecond() {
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
