/*
 * Builds the settings list for one checklist cell and writes the edited values back to that cell.
 * The cell's name decides which settings exist: "box" shows only Color, taken from the background
 * colors table; "titleField" and "notesViewer" show Label and Alignment; any other name shows all
 * three, with Color taken from the text colors table. loadData and resetEditor test the same
 * names, so every value read back comes from a cell that was added.
 */
package app.screens;

import app.table.NamedFragment;
import app.table.SectionData;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

// An editor for a checklist cell.
public final class CellEditor
    extends NamedFragment
{
    @Override
    public void loadData() {
        // All settings share one untitled section.
        addSection(new SectionData(""));

        // Set up the Label setting.
        if (!Intrinsics.areEqual(getWrapper().getName(), "box")) {
            ListItem listItem = new ListItem("label");
            listItem.setItemType(ListItem.ItemType.switchInput);
            String value = getContext().getString(R.string.LABEL);
            Intrinsics.checkNotNullExpressionValue(value, "this.context.getString(R.string.LABEL)");
            listItem.setTitle(value);
            String itemData = getWrapper().getLabel();
            // A cell with no stored label starts with the switch off, shown as "0".
            if (itemData == null) {
                itemData = "0";
            }
            listItem.setValue(itemData);
            addCell(getSectionCount(), listItem);
        }

        // Set up the Color setting.
        if (!Intrinsics.areEqual(getWrapper().getName(), "titleField") &&
                    !Intrinsics.areEqual(getWrapper().getName(), "notesViewer")) {
            ListItem listItem2 = new ListItem("color");
            listItem2.setItemType(ListItem.ItemType.picker);
            String value2 = getContext().getString(R.string.COLOR);
            Intrinsics.checkNotNullExpressionValue(value2, "this.context.getString(R.string.COLOR)");
            listItem2.setTitle(value2);
            // A box is colored from the background table and every other cell type from the text
            // table; a titleField or notesViewer never reaches this line.
            HashMap options = Intrinsics.areEqual(getWrapper().getName(), "box") ?
                                App.Companion.getInstance().getDatabase().getTableData(BandDataStore.TableName.backgroundColors) :
                                App.Companion.getInstance().getDatabase().getTableData(BandDataStore.TableName.textColors);
            listItem2.setOptions(options);
            String itemData2 = getWrapper().getColor();
            // A missing color becomes the empty string rather than null before it is handed to the
            // picker.
            if (itemData2 == null) {
                itemData2 = "";
            }
            listItem2.setValue(itemData2);
            listItem2.setEnabled(true);
            addCell(getSectionCount(), listItem2);
        }

        // Set up the Alignment setting.
        if (!Intrinsics.areEqual(getWrapper().getName(), "box")) {
            ListItem listItem3 = new ListItem("alignment");
            listItem3.setItemType(ListItem.ItemType.segmentedButton);
            String value3 = getContext().getString(R.string.ALIGNMENT);
            Intrinsics.checkNotNullExpressionValue(value3, "this.context.getString(R.string.ALIGNMENT)");
            listItem3.setTitle(value3);
            listItem3.setValueLabels(App.Companion.getInstance().getAlignmentDirectionLabels());
            String itemData3 = getWrapper().getAlignment();
            if (itemData3 == null) {
                // Alignment falls back to "1", the same value given as the segmented button's
                // default below.
                itemData3 = "1";
            }
            listItem3.setValue(itemData3);
            listItem3.setDefaultValue("1");
            addCell(getSectionCount(), listItem3);
        }
    }


    @Override
    public boolean resetEditor() {
        // With nothing changed the editor reports that it may close, without writing to the
        // wrapper or telling the listener.
        if (!getSaveNeeded()) {
            return true;
        }

        // Save all values.
        if (!Intrinsics.areEqual(getWrapper().getName(), "box")) {
            // The switch state is stored as the string "1" or "0", the same form loadData reads
            // back.
            getWrapper().setLabel(isSwitchChecked("label") ? "1" : "0");
        }
        if (!Intrinsics.areEqual(getWrapper().getName(), "titleField") &&
                !Intrinsics.areEqual(getWrapper().getName(), "notesViewer")) {
            // The color is saved as the value findKeyForName returns for the color cell, not as
            // the row's raw value.
            getWrapper().setColor(findKeyForName("color"));
        }
        if (!Intrinsics.areEqual(getWrapper().getName(), "box")) {
            getWrapper().setAlignment(getRadioValue("alignment"));
        }

        // The listener is told only after all fields are written, so it sees the final values.
        Callback listener = getListener2();
        if (listener != null) {
            listener.onWrapperChanged(getWrapper());
        }

        // The parent's own result is ignored; once values are saved, this editor always reports
        // success.
        super.resetEditor();

        return true;
    }
}
