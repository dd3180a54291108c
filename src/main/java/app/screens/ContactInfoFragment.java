/*
 * Edits the current account's contact name, email and phone as three text inputs prefilled from
 * the account record. Any field change marks the editor dirty and updates the buttons. resetEditor
 * then writes all three values back and saves and syncs, while completePicking declines to refresh
 * as long as edits are unsaved.
 */
package app.screens;

import app.table.ItemEditFragment;
import app.table.SectionData;
import app.table.TableFragment;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

public final class ContactInfoFragment extends ItemEditFragment {

    @Override
    public void onPickerHidden() {
        String title = this.getContext().getString(R.string.CONTACT_INFO);
        this.setPickerTitle(title);
    }

    @Override
    public void loadData() {
        this.addSection(new SectionData("contactInfo"));
        // Each cell id equals the account field name it shows, and resetEditor reads values back
        // by these same ids, so renaming one breaks its save.
        ListItem cell = new ListItem("contactInfoName");
        cell.setItemType(ListItem.ItemType.textInput);
        String title = this.getContext().getString(R.string.NAME);
        cell.setTitle(title);
        // Only the name input capitalizes words; email and phone keep the default.
        cell.setCapitalization(ListItem.Capitalization.words);
        cell.setValue(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.account, App.Companion.getInstance().getAccountId(), "contactInfoName"));
        this.addCell(this.getSectionCount(), cell);
        cell = new ListItem("contactInfoEmail");
        cell.setItemType(ListItem.ItemType.textInput);
        title = this.getContext().getString(R.string.EMAIL);
        cell.setTitle(title);
        cell.setValue(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.account, App.Companion.getInstance().getAccountId(), "contactInfoEmail"));
        this.addCell(this.getSectionCount(), cell);
        cell = new ListItem("contactInfoPhone");
        cell.setItemType(ListItem.ItemType.textInput);
        title = this.getContext().getString(R.string.PHONE);
        cell.setTitle(title);
        cell.setValue(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.account, App.Companion.getInstance().getAccountId(), "contactInfoPhone"));
        this.addCell(this.getSectionCount(), cell);
    }

    @Override
    public boolean resetEditor() {
        // A clean editor returns true at once, without touching the database or calling the
        // superclass reset.
        if (!this.getSaveNeeded()) {
            return true;
        } else {
            // All three fields are written, not just the changed one, before a single saveAndSync
            // call; super.resetEditor runs last, after the data is stored.
            App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.account, App.Companion.getInstance().getAccountId(), "contactInfoName", this.getEditTextValue("contactInfoName"));
            App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.account, App.Companion.getInstance().getAccountId(), "contactInfoEmail", this.getEditTextValue("contactInfoEmail"));
            App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.account, App.Companion.getInstance().getAccountId(), "contactInfoPhone", this.getEditTextValue("contactInfoPhone"));
            App.Companion.getInstance().saveAndSync(true, true);
            super.resetEditor();
            return true;
        }
    }

    @Override
    public void completePicking() {
        // While edits are pending this returns without calling the superclass, so the table is not
        // rebuilt over them.
        if (this.getSaveNeeded()) {
            return;
        }

        super.completePicking();
        this.refreshTable(true, false);
        // Reuses onPickerHidden to restore the Contact Info title after the refresh.
        this.onPickerHidden();
    }

    @Override
    public void onFieldChanged(Object sender) {
        // A field change only marks the editor dirty; the actual write happens in resetEditor.
        this.setSaveNeeded(true);
        this.updateButtons();
    }
}
