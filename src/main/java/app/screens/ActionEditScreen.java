/*
 * Edits one action record that belongs to a contact. The item id keys the actions table, and the
 * snapshot id keys the contacts table. loadData builds the table: editable date and description,
 * the contact's read-only details with call, email and address buttons, the user, reminder and
 * done fields, and sometimes a link to the contact. onFieldChanged sets the save-needed flag.
 * resetEditor checks the required fields, writes them and syncs, and both saveAndClose and
 * completePicking depend on that flag. completePicking loads the contact id and users from the
 * database, then reloads the table and the title.
 */
package app.screens;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.base.InputDialogFragment;
import app.table.ItemEditFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.TextHelper;
import app.util.LayoutUtilsKt;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.buttons.AddressButton;
import com.lanritor.bandhelper.buttons.EmailButton;
import com.lanritor.bandhelper.buttons.PhoneButton;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.subclasses.ALActivity;
import com.lanritor.bandhelper.subclasses.ALPopup;
import com.lanritor.bandhelper.superclasses.ListItem;

import kotlin.jvm.internal.Intrinsics;

public final class ActionEditScreen extends ItemEditFragment {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setCopyEnabled(true);
    }

    @Override
    public void onPickerHidden() {
        // Uses the contact's name as the picker title, read from the contacts table by snapshot
        // id. completePicking calls this last, after the snapshot id may have changed.
        setPickerTitle(
                App.Companion.getInstance().getDatabase().getRecordField(
                        BandDataStore.TableName.contacts, getSnapshotId(), "name"));
    }

    @Override
    public void loadData() {
        // The first section, with an empty header, holds the action's date and description
        // followed by the contact's display-only details.
        addSection(new SectionData(""));
        ListItem dateItem = new ListItem("date");
        dateItem.setType(ListItem.ItemType.datePicker);
        String string = getContext().getString(R.string.DATE);
        Intrinsics.checkNotNullExpressionValue(string, "this.context.getString(R.string.DATE)");
        dateItem.setTitle(string);
        // The value comes from the actions table by item id, while the contact rows further down
        // read the contacts table by snapshot id instead.
        dateItem.setValue(App.Companion.getInstance().getDatabase().getRecordField(
                BandDataStore.TableName.actions, getItemId(), "date"));
        dateItem.setClickable(true);
        dateItem.setVisible(true);
        addCell(lastSection(), dateItem);

        ListItem descriptionItem = new ListItem("description");
        descriptionItem.setType(ListItem.ItemType.textInputMultiline);
        String string2 = getContext().getString(R.string.DESCRIPTION);
        Intrinsics.checkNotNullExpressionValue(string2, "this.context.getString(R.string.DESCRIPTION)");
        descriptionItem.setTitle(string2);
        descriptionItem.setLines(6);
        descriptionItem.setValue(App.Companion.getInstance().getDatabase().getRecordField(
                BandDataStore.TableName.actions, getItemId(), "description"));
        descriptionItem.setVisible(true);
        addCell(lastSection(), descriptionItem);

        // All four contact fields are read once, before any rows are built. They are only
        // displayed, and resetEditor never writes them back.
        String name = App.Companion.getInstance().getDatabase().getRecordField(
                BandDataStore.TableName.contacts, getSnapshotId(), "name");
        String phone = App.Companion.getInstance().getDatabase().getRecordField(
                BandDataStore.TableName.contacts, getSnapshotId(), "phone");
        String email = App.Companion.getInstance().getDatabase().getRecordField(
                BandDataStore.TableName.contacts, getSnapshotId(), "email");
        String address = App.Companion.getInstance().getDatabase().getRecordField(
                BandDataStore.TableName.contacts, getSnapshotId(), "address");

        ListItem contactNameItem = new ListItem("contactName");
        contactNameItem.setType(ListItem.ItemType.textDisplay);
        String string3 = getContext().getString(R.string.CONTACT_NAME);
        Intrinsics.checkNotNullExpressionValue(string3, "this.context.getString(R.string.CONTACT_NAME)");
        contactNameItem.setTitle(string3);
        contactNameItem.setValue(name);
        contactNameItem.setVisible(true);
        addCell(lastSection(), contactNameItem);

        // When the editor is busy or there is no snapshot id, no buttons are created, and the
        // phone, email and address rows get a null button.
        String cellID = getSnapshotId();

        PhoneButton phoneButton = null;
        if (!isBusy() && cellID != null) {
            phoneButton = new PhoneButton(this, cellID);
            // The email and address buttons use the same flag set, so all three action buttons
            // share one layout.
            phoneButton.setLayoutParams(createButtonLayoutParams(phoneButton, false, false, true, false, true));
        }

        ListItem phoneItem = new ListItem("phone");
        phoneItem.setType(ListItem.ItemType.textDisplay);
        String string4 = getContext().getString(R.string.PHONE);
        Intrinsics.checkNotNullExpressionValue(string4, "this.context.getString(R.string.PHONE)");
        phoneItem.setTitle(string4);
        phoneItem.setValue(phone);
        phoneItem.setButton(phoneButton);
        phoneItem.setRowOrientation(ListItem.RowOrientation.horizontal);
        phoneItem.setVisible(true);
        addCell(lastSection(), phoneItem);

        EmailButton emailButton = null;
        if (!isBusy() && cellID != null) {
            emailButton = new EmailButton(this, cellID);
            emailButton.setLayoutParams(createButtonLayoutParams(emailButton, false, false, true, false, true));
        }

        ListItem emailItem = new ListItem("email");
        emailItem.setType(ListItem.ItemType.textDisplay);
        String string5 = getContext().getString(R.string.EMAIL);
        Intrinsics.checkNotNullExpressionValue(string5, "this.context.getString(R.string.EMAIL)");
        emailItem.setTitle(string5);
        emailItem.setValue(email);
        emailItem.setButton(emailButton);
        emailItem.setRowOrientation(ListItem.RowOrientation.horizontal);
        emailItem.setVisible(true);
        addCell(lastSection(), emailItem);

        RelativeLayout addressButton = null;
        if (!isBusy() && cellID != null) {
            addressButton = new AddressButton(this, cellID);
            LinearLayout.LayoutParams lp = createButtonLayoutParams(addressButton, false, false, true, false, true);
            // Margins of minus 8 dp above and below, converted to pixels for the screen density,
            // take vertical space away from the address button beside the four-line address text.
            lp.setMargins(0, app.util.ViewUtils.Companion.floatDpToPx(getContext(), -8.0f), 0,
                    app.util.ViewUtils.Companion.floatDpToPx(getContext(), -8.0f));
            addressButton.setLayoutParams(lp);
        }

        ListItem addressItem = new ListItem("address");
        addressItem.setType(ListItem.ItemType.textViewMultiline);
        addressItem.setLines(4);
        String string6 = getContext().getString(R.string.ADDRESS);
        Intrinsics.checkNotNullExpressionValue(string6, "this.context.getString(R.string.ADDRESS)");
        addressItem.setTitle(string6);
        addressItem.setValue(address);
        addressItem.setButton(addressButton);
        addressItem.setRowOrientation(ListItem.RowOrientation.horizontal);
        addressItem.setVisible(true);
        addCell(lastSection(), addressItem);

        // The second section holds the fields resetEditor saves besides date and description:
        // user, reminder and done.
        addSection(new SectionData(""));

        ListItem userItem = new ListItem("user");
        userItem.setType(ListItem.ItemType.button);
        String string7 = getContext().getString(R.string.USER);
        Intrinsics.checkNotNullExpressionValue(string7, "this.context.getString(R.string.USER)");
        userItem.setTitle(string7);
        // The row shows the currently selected users. Tapping it runs UserPickerAction, which
        // passes the cell id on to openUserPicker.
        userItem.setValue(formatUserNames(getSelectedUsers()));
        userItem.setOnClick(new UserPickerAction(this));
        userItem.setClickable(true);
        addCell(lastSection(), userItem);

        ListItem sendReminderItem = new ListItem("sendReminder");
        sendReminderItem.setType(ListItem.ItemType.switchInput);
        String string8 = getContext().getString(R.string.SEND_REMINDER);
        Intrinsics.checkNotNullExpressionValue(string8, "this.context.getString(R.string.SEND_REMINDER)");
        sendReminderItem.setTitle(string8);
        // A new item starts with the switch off ("0") and has nothing to read; an existing item
        // shows its stored value.
        sendReminderItem.setValue(
                !getNewItem() ?
                        App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.actions,
                                getItemId(), "sendReminder") : "0");
        addCell(lastSection(), sendReminderItem);

        ListItem doneItem = new ListItem("done");
        doneItem.setType(ListItem.ItemType.switchInput);
        String string9 = getContext().getString(R.string.DONE);
        Intrinsics.checkNotNullExpressionValue(string9, "this.context.getString(R.string.DONE)");
        doneItem.setTitle(string9);
        doneItem.setValue(
                !getNewItem() ?
                        App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.actions, getItemId(), "done") : "0");
        addCell(lastSection(), doneItem);

        // Offer a link to the contact unless this editor is the app's current fragment
        if (!Intrinsics.areEqual(this, App.Companion.getInstance().getCurrentFragment())) {
            // This section exists only in that case, so the table has either two or three
            // sections.
            addSection(new SectionData(""));

            ListItem viewItem = new ListItem("viewContact");
            viewItem.setType(ListItem.ItemType.cellButton);
            String string10 = getContext().getString(R.string.VIEW_CONTACT);
            Intrinsics.checkNotNullExpressionValue(string10, "this.context.getString(R.string.VIEW_CONTACT)");
            viewItem.setTitle(string10);
            // ViewContactAction routes the tap to viewContact, which opens the contact's own
            // editor.
            viewItem.setOnClick(new ViewContactAction(this));
            viewItem.setClickable(true);
            addCell(lastSection(), viewItem);
        }
    }

    @Override
    public void openUserPicker(String cellId) {
        Intrinsics.checkNotNullParameter(cellId, "cellId");
        // Hands the cell id to the base picker, always with the flag false.
        super.showUserPicker(cellId, false);
    }

    @Override
    public boolean resetEditor() {
        // With nothing unsaved, this counts as success and skips the checks, the writes and the
        // base reset, so saveAndClose still goes on.
        if (!getSaveNeeded()) {
            return true;
        }

        // length and length2 are 1/0 flags for "field is empty". length is reused for the user
        // check.
        int length;
        int length2;
        // Checks run in order: date, then description, then users. The first failure shows one
        // dialog and returns false before any write, so a partly valid form stores nothing. For
        // example, with a date but an empty description, only validateDescription appears.
        if (getRawFieldValue("date").length() == 0) {
            length = 1;
        } else {
            length = 0;
        }

        if (length != 0) {
            InputDialogFragment alert = new InputDialogFragment();
            Bundle bundle = new Bundle();
            String str = "";
            bundle.putString("title", str);
            // The message template is filled with the localized word for "action" in lower case.
            bundle.putString("message", String.format(getContext().getString(R.string.VALIDATE_DATE), TextHelper.Helpers.toLowerCaseLocale(getContext().getString(R.string.ACTION))));
            bundle.putString("button1Text", getContext().getString(R.string.BUTTON_OK));
            alert.setArguments(bundle);
            // Request code 0 keeps these validation alerts apart from the delete confirmation,
            // which uses R.id.confirmDelete.
            alert.setTargetFragment(this, 0);
            alert.show(getFragmentManager(), "validateDate");
            // Reselects this item's row in the ActionList table while the alert is shown.
            selectRowInTable(getItemId(), "ActionList");
            return false;
        }
        if (getTextInputValue("description").length() == 0) {
            length2 = 1;
        } else {
            length2 = 0;
        }
        if (length2 != 0) {
            InputDialogFragment alert = new InputDialogFragment();
            Bundle bundle = new Bundle();
            String str = "";
            bundle.putString("title", str);
            bundle.putString("message", String.format(getContext().getString(R.string.VALIDATE_DESCRIPTION), TextHelper.Helpers.toLowerCaseLocale(getContext().getString(R.string.ACTION))));
            bundle.putString("button1Text", getContext().getString(R.string.BUTTON_OK));
            alert.setArguments(bundle);
            alert.setTargetFragment(this, 0);
            alert.show(getFragmentManager(), "validateDescription");
            selectRowInTable(getItemId(), "ActionList");
            return false;
        }
        if (getSelectedUsers().length() == 0) {
            length = 1;
        } else {
            length = 0;
        }
        if (length != 0) {
            InputDialogFragment alert = new InputDialogFragment();
            Bundle bundle = new Bundle();
            String str = "";
            bundle.putString("title", str);
            bundle.putString("message", String.format(getContext().getString(R.string.VALIDATE_USERS), TextHelper.Helpers.toLowerCaseLocale(getContext().getString(R.string.ACTION))));
            bundle.putString("button1Text", getContext().getString(R.string.BUTTON_OK));
            alert.setArguments(bundle);
            alert.setTargetFragment(this, 0);
            alert.show(getFragmentManager(), "validateUsers");
            selectRowInTable(getItemId(), "ActionList");
            return false;
        }
        // The date is written first, and writeField's result replaces the item id. Every later
        // write uses getItemId(), so they must come after this call.
        setItemId(App.Companion.getInstance().getDatabase().writeField(
                BandDataStore.TableName.actions, getItemId(), "date",
                getDateString("date")));
        // The contact link is set only when the action is created. An existing action keeps the
        // contact it already has.
        if (getNewItem()) {
            App.Companion.getInstance().getDatabase().writeField(
                    BandDataStore.TableName.actions, getItemId(), "contact", getSnapshotId());
        }
        App.Companion.getInstance().getDatabase().writeField(
                BandDataStore.TableName.actions, getItemId(), "description",
                getTextInputValue("description"));
        App.Companion.getInstance().getDatabase().writeField(
                BandDataStore.TableName.actions, getItemId(), "user", getSelectedUsers());
        App.Companion.getInstance().getDatabase().writeField(
                BandDataStore.TableName.actions, getItemId(), "sendReminder",
                getSwitchString("sendReminder"));
        App.Companion.getInstance().getDatabase().writeField(
                BandDataStore.TableName.actions, getItemId(), "done",
                getSwitchString("done"));
        // Stamps addedUser with the app's selected user only when the record is new or flagged as
        // edited.
        if (getNewItem() || getEdited()) {
            App.Companion.getInstance().getDatabase().writeField(
                    BandDataStore.TableName.actions, getItemId(), "addedUser",
                    App.Companion.getInstance().getSelectedUser());
        }
        // Saves and syncs once, after every field is written. Then the base class resets the
        // editor.
        App.Companion.getInstance().saveAndSync(true, true);
        super.resetEditor();
        return true;
    }

    @Override
    public void saveAndClose() {
        // The popup closes only after a successful save, and it returns the saved id under "id".
        // If the activity is not an ALPopup, the intent is built but nothing finishes.
        if (resetEditor()) {
            ALActivity activity = getActivity();
            ALPopup popup = null;
            if (activity instanceof ALPopup) {
                popup = (ALPopup) activity;
            }
            Intent result = new Intent();
            result.putExtra("id", getItemId());
            if (popup != null) {
                popup.finishWithResult(result);
            }
        }
    }

    @Override
    public void deleteItem() {
        // A new item has no stored record yet, so only the base deletion runs.
        if (getNewItem()) {
            super.deleteItem();
            return;
        }
        // The record is removed from the actions table and the change is synced before the base
        // deletion runs.
        App.Companion.getInstance().getDatabase().removeRecord(
                BandDataStore.TableName.actions, getItemId(), true);
        App.Companion.getInstance().saveAndSync(true, true);
        super.deleteItem();
    }

    @Override
    public void onDeleteClicked() {
        // A new item with no edits is dropped without asking. Any other item needs confirmation
        // through a dialog tagged "confirmDelete".
        if (getNewItem() && !getSaveNeeded()) {
            super.deleteItem();
            return;
        }
        InputDialogFragment alert = new InputDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", getContext().getString(R.string.DELETE_ACTION));
        bundle.putString("message", getContext().getString(R.string.CONFIRM_DELETE_ACTION));
        bundle.putString("button1Text", getContext().getString(R.string.BUTTON_DELETE));
        bundle.putString("button2Text", getContext().getString(R.string.BUTTON_CANCEL));
        alert.setArguments(bundle);
        // The target request code is R.id.confirmDelete passed through toUnsignedShort.
        alert.setTargetFragment(this, app.util.ViewUtils.Companion.toUnsignedShort(R.id.confirmDelete));
        alert.show(getFragmentManager(), "confirmDelete");
    }

    @Override
    public void completePicking() {
        // While there are unsaved changes, the editor's state and table are left untouched.
        if (getSaveNeeded()) {
            return;
        }
        super.completePicking();

        // An existing action takes its snapshot id from its own contact field. A new one keeps the
        // snapshot id it already has.
        if (!getNewItem()) {
            setSnapshotId(App.Companion.getInstance().getDatabase().getRecordField(
                    BandDataStore.TableName.actions, getItemId(), "contact"));
        }

        // For a new item, this read is overwritten below by the app's selected user.
        setSelectedUsers(App.Companion.getInstance().getDatabase().getRecordField(
                BandDataStore.TableName.actions, getItemId(), "user"));

        // Reads the projects only after the snapshot id is settled above, so they belong to the
        // right contact.
        setSelectedProjects(App.Companion.getInstance().getDatabase().getRecordField(
                BandDataStore.TableName.contacts, getSnapshotId(), "projects"));

        if (getNewItem()) {
            setSelectedUsers(App.Companion.getInstance().getSelectedUser());
        }

        // The table is rebuilt from the refreshed ids and users before the title is updated.
        this.reloadTable(true, false);

        onPickerHidden();
    }

    @Override
    public void onFieldChanged(Object sender) {
        Intrinsics.checkNotNullParameter(sender, "sender");
        // Any change sets the flag that resetEditor and completePicking both check, then refreshes
        // the buttons.
        setSaveNeeded(true);
        updateButtons();
    }

    /**
     * Opens a ContactEditor for the contact behind the snapshot id. In split view it replaces the
     * detail pane; otherwise it is shown through showFragment.
     */
    public final void viewContact(String cellId) {
        Intrinsics.checkNotNullParameter(cellId, "cellId");
        ItemEditFragment editor = new ContactEditor();
        editor.setItemId(getSnapshotId());
        if (App.Companion.getInstance().getMainView().isSplitView()) {
            App.Companion.getInstance().getMainView().setDetailController(editor);
        } else {
            App.Companion.getInstance().showFragment(getActivity(), editor, false);
        }
    }
}
