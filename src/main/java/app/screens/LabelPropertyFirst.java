package app.screens;

import com.lanritor.bandhelper.superclasses.ListItem;

/**
 * Shared singleton property reference to ListItem.label; get reads the label and set writes it back.
 */
final class LabelPropertyFirst extends kotlin.jvm.internal.MutablePropertyReference1Impl {
    public static final LabelPropertyFirst INSTANCE = new LabelPropertyFirst();

    LabelPropertyFirst() {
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
