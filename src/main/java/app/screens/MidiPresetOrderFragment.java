/*
 * Lets the user drag a list of MIDI preset content ids into a new order inside a popup and hands
 * the order back. The list is supplied through setMidiPresetContents and checked in onCreate. It
 * is drawn as draggable cells labeled from the label table, and onCellMoved rearranges it in
 * place. The save menu item returns the list in an Intent extra, while cancel returns no data.
 */
package app.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.table.SectionData;
import app.table.TableFragment;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.subclasses.ALActivity;
import com.lanritor.bandhelper.subclasses.ALPopup;
import com.lanritor.bandhelper.superclasses.ListItem;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;

public final class MidiPresetOrderFragment extends TableFragment {

    /**
     * Ordered ids; row i of the single section shows element i, which onCellMoved relies on.
     */
    private ArrayList<String> midiPresetContents;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fall back to the default order unless all five entries are present.
        if (this.midiPresetContents.size() != 5) {
            this.midiPresetContents = CollectionsKt.arrayListOf(new String[]{"1", "4", "2", "3", "5"});
        }

        this.setHasOptionsMenu(true);
    }

    @Override
    public void onPickerHidden() {
        this.setPickerTitle(this.getContext().getString(R.string.MIDI_PRESET_ORDER));
        // This calls the superclass completePicking, not this class's override; the override
        // itself calls onPickerHidden, so going through it here would loop.
        super.completePicking();
    }

    @Override
    public void onCellMoved(String cellId, int fromColumn, int fromRow, int toColumn, int toRow) {
        // Rows map directly to list indexes and columns are ignored. Moving row 0 to row 2 in [1,
        // 4, 2, 3, 5] removes 1, giving [4, 2, 3, 5], then inserts it at index 2, giving [4, 2, 1,
        // 3, 5].
        String item = this.midiPresetContents.get(fromRow);
        this.midiPresetContents.remove(fromRow);
        this.midiPresetContents.add(toRow, item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_popup, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void loadData() {
        this.addSection(new SectionData(""));

        for (String id : this.midiPresetContents) {
            String name = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.midiPresetContentsLabels, id, "name");
            ListItem cell = new ListItem(id);
            cell.setItemType(ListItem.ItemType.plain);
            cell.setTitle(name);
            cell.setDraggable(true);
            this.addCell(this.getSectionCount(), cell);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.cancel_button:
                this.cancelEdit();
                handled = true;
                break;
            case R.id.save_button:
                this.saveEdit();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    public final void cancelEdit() {
        ALActivity activity = this.getActivity();
        ALPopup popup;
        // Only an ALPopup host can be finished; with any other host cancelling does nothing.
        if (activity instanceof ALPopup) {
            popup = (ALPopup) activity;
        } else {
            popup = null;
        }

        if (popup != null) {
            popup.finishWithResult(null);
        }

    }

    public final void saveEdit() {
        ALActivity activity = this.getActivity();
        ALPopup popup;
        if (activity instanceof ALPopup) {
            popup = (ALPopup) activity;
        } else {
            popup = null;
        }

        Intent intent = new Intent();
        // The list itself goes into the extra under midiPresetContents; if the host is not an
        // ALPopup, the Intent is built but never delivered.
        intent.putExtra("midiPresetContents", this.midiPresetContents);
        if (popup != null) {
            popup.finishWithResult(intent);
        }

    }

    public final void setMidiPresetContents(ArrayList<String> list) {
        // Stores the caller's list itself, so later drags reorder that same object; call this
        // before onCreate for the list to face the size check.
        this.midiPresetContents = list;
    }

    public MidiPresetOrderFragment() {
        super();
        this.midiPresetContents = new ArrayList<>();
    }

    @Override
    public void completePicking() {
        this.setLoading(true);
        this.setEditable(true);
        this.refreshTable(true, false);
        this.onPickerHidden();
    }

}
