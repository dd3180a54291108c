/*
 * Edits display options held by the fragment's wrapper: a text scale percentage for every wrapper,
 * plus a content choice only when the wrapper is named multipleMidiButtons. loadData seeds the
 * cells from the wrapper. When a save is needed, resetEditor writes the cell values back, tells
 * the listener, and then lets the base class reset.
 */
package app.screens;

import app.table.NamedFragment;
import app.table.SectionData;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.superclasses.ListItem;
import kotlin.jvm.internal.Intrinsics;
import app.util.TextHelper;

public final class GeneralSettingsScreen extends NamedFragment {
    @Override
    public void loadData() {
        addSection(new SectionData("general"));
        ListItem item = new ListItem("textScale");
        item.setType(ListItem.ItemType.numberPicker);
        String str = getContext().getString(R.string.LIST_MULTIPLE_BUTTONS_SCALE);
        item.setTitle(str);
        // The picker runs from 20 to 200 percent in steps of 5.
        item.setMin(20.0d);
        item.setMax(200.0d);
        item.setStep(5.0d);
        item.setSuffix("%");
        // Uses the stored scale only when its leading integer is positive: a stored 120 shows as
        // 120, while a stored 0 falls back to 80.
        item.setValue(TextHelper.Helpers.parseLeadingInt(getWrapper().getTextScale()) > 0 ? String.valueOf(getWrapper().getTextScale()) : "80");
        item.setEnabled(true);
        addCell(getSectionCount(), item);
        if (Intrinsics.areEqual(getWrapper().getName(), "multipleMidiButtons")) {
            ListItem contentItem = new ListItem("content");
            contentItem.setType(ListItem.ItemType.segmentedButton);
            String contentTitle = getContext().getString(R.string.LAYOUT_ITEM_CONTENT);
            contentItem.setTitle(contentTitle);
            contentItem.setOptions(App.Companion.getInstance().getMultipleMidiButtonsContentLabels());
            // Same rule as the scale: a stored 0 shows as the default 3, which resetEditor turns
            // back into 0 on save.
            contentItem.setValue(TextHelper.Helpers.parseLeadingInt(getWrapper().getContent()) > 0 ? String.valueOf(getWrapper().getContent()) : "3");
            String allHint = getContext().getString(R.string.ALL);
            contentItem.setHint(allHint);
            addCell(getSectionCount(), contentItem);
        }
    }

    @Override
    public boolean resetEditor() {
        // When nothing has changed, the wrapper is left alone, the listener is not told, and
        // super.resetEditor is skipped.
        if (!getSaveNeeded()) {
            return true;
        }
        getWrapper().setTextScale(String.valueOf(getIntValue("textScale")));
        if (Intrinsics.areEqual(getWrapper().getName(), "multipleMidiButtons")) {
            String content = getStringValue("content");
            // "3" is the default shown in the picker and is stored as "0"
            String str = Intrinsics.areEqual(content, "3") ? "0" : content;
            getWrapper().setContent(str);
        }
        NamedFragment.Callback listener = getListener2();
        if (listener != null) {
            listener.onWrapperChanged(getWrapper());
        }
        super.resetEditor();
        return true;
    }
}
