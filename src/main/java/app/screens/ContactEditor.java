/*
 * Builds, validates and saves an edit form for one record of the contacts table. completePicking
 * loads the record's action ids and document ids into two lists. loadData turns the stored fields,
 * custom fields and those two lists into sections of table cells, and resetEditor writes the form
 * back through the app database. Row moves, row removals and results from the action and document
 * popups keep the lists and the rows in step, and resetEditor compares the lists with the stored
 * values to remove what was dropped. Popups and dialogs report back through onActivityResult,
 * keyed by request codes derived from resource ids.
 */
package app.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.base.InputDialogFragment;
import app.table.ItemEditFragment;
import app.table.PickerFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.table.TableIndex;
import app.util.FormatHelper;
import app.util.LayoutUtilsKt;
import app.util.ViewUtils;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.EditAccess;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.buttons.AddressButton;
import com.lanritor.bandhelper.buttons.DocumentButton;
import com.lanritor.bandhelper.buttons.EmailButton;
import com.lanritor.bandhelper.buttons.PhoneButton;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.helpers.BandDataStore.TableName;
import com.lanritor.bandhelper.subclasses.ALActivity;
import com.lanritor.bandhelper.subclasses.ALPopup;
import com.lanritor.bandhelper.superclasses.ListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Edit state for one contact; the three button fields are filled while loadData builds rows,
 * switched off by onFieldChanged and switched back on by saveEdits.
 */
public final class ContactEditor extends ItemEditFragment {
    private PhoneButton phoneButton;
    private EmailButton emailButton2;
    private AddressButton addressButton;

    /**
     * Action record ids in the order their rows appear in the actions section, so the row index of
     * an action_N cell is its position here; removeRow and openActionEdit index this list
     * directly.
     */
    private ArrayList<String> actionIds = new ArrayList<>();
    /**
     * Document record ids in row order of the documents section; resetEditor stores them joined by
     * commas as the contact's documents field, so the order here becomes the saved order.
     */
    private ArrayList<String> documentIds = new ArrayList<>();

    public final void setAddressButton(AddressButton addressButton) {
        this.addressButton = addressButton;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable copying contacts
        setCopyEnabled(true);
    }

    /**
     * A new record has no stored name yet, so the title falls back to the localized new-contact
     * string; otherwise it shows the stored name, not any unsaved text in the name row.
     */
    @Override
    public void onPickerHidden() {
        // Update the title
        String title = getNewItem() ? getContext().getString(R.string.NEW_CONTACT) : App.Companion.getInstance().getDatabase().getRecordField(TableName.contacts, this.getItemId(), "name");
        setPickerTitle(title);
    }

    /**
     * Only moves of document rows change a list; any other moved cell still refreshes the table
     * and marks the form as needing a save.
     */
    @Override
    public void onCellMoved(String cellId, int fromSection, int fromRow, int toSection, int toRow) {
        // Change the document's sort order
        if (cellId.startsWith("document")) {
            // fromRow and toRow are positions both in the section and in documentIds; for example
            // [a, b, c] moving 0 to 2 removes a to give [b, c], then inserting at 2 gives [b, c,
            // a].
            Object o = documentIds.get(fromRow);
            String s = (String) o;
            documentIds.remove(fromRow);
            documentIds.add(toRow, s);

            // Moving the cell as well keeps the table order equal to documentIds, so later
            // row-to-id lookups and the saved order stay aligned.
            moveCell("documents", fromRow, toRow);
        }

        //Refresh table and flag save needed
        this.refreshTable(false, false);

        // resetEditor returns early when saveNeeded is false, so without this flag a reorder would
        // never be written.
        setSaveNeeded(true);
        updateButtons();
    }

    public final void setEmailButton(EmailButton emailButton2) {
        this.emailButton2 = emailButton2;
    }

    public final void setPhoneButton(PhoneButton phoneButton) {
        this.phoneButton = phoneButton;
    }

    /**
     * Drops the matching id from actionIds or documentIds before the base class removes the row,
     * keeping list positions equal to row positions; the records themselves are removed later,
     * when resetEditor compares the lists with the database.
     */
    @Override
    public void removeRow(TableIndex indexPath) {
        // Get row and cell id
        int row = indexPath.getRow();
        String cellId = cellIdAt(indexPath);

        // Remove the action
        if (cellId.startsWith("action")) {
            // The row number works as a list index because loadData and editAction add exactly one
            // cell per id, in list order.
            actionIds.remove(row);
        }

        // Remove the document
        if (cellId.startsWith("document")) {
            documentIds.remove(row);
        }

        // Delete row
        super.removeRow(indexPath);

        // Flag save needed
        setSaveNeeded(true);
        updateButtons();
    }

    /**
     * The add_action and add_document rows open an empty child editor; passing null makes
     * openActionEdit or openDocumentEdit treat it as a new item.
     */
    @Override
    public void onCellAdded(String cellId, int section, String label) {
        // Add a new action
        if (Intrinsics.areEqual(cellId, "add_action")) {
            openActionEdit(null);
        }

        // Add a new document
        if (Intrinsics.areEqual(cellId, "add_document")) {
            openDocumentEdit(null);
        }
    }

    /**
     * Saves through resetEditor, re-enables the phone, email and address buttons, and rebuilds the
     * whole table only when the record was new and passed validation. The new-item flag is read
     * before resetEditor runs, so the refresh decision uses the state from before the save.
     */
    @Override
    public void saveEdits() {
        // Refresh table if new
        boolean flag = getNewItem();

        // Default save edits
        boolean valid = resetEditor();

        // Update buttons
        RelativeLayout phoneButton = this.phoneButton;
        // The buttons are re-enabled even when validation failed; each field may still be null if
        // loadData never created that button.
        if (phoneButton != null) {
            phoneButton.setEnabled(true);
        }
        RelativeLayout emailButton = this.emailButton2;
        if (emailButton != null) {
            emailButton.setEnabled(true);
        }
        RelativeLayout addressButton = this.addressButton;
        if (addressButton != null) {
            addressButton.setEnabled(true);
        }

        // Refresh table if new
        if (flag && valid) {
            // A full rebuild runs loadData again for the saved record, so the sections are
            // recreated from the stored data.
            this.refreshTable(true, false);
        }
    }

    /**
     * Appends sections and cells in display order: a main section of fixed and custom fields, an
     * actions section, a documents section, and a final section with projects and active. Field
     * values are read from the stored record for getItemId(), so a rebuild shows stored values
     * rather than unsaved text.
     */
    @Override
    public void loadData() {
        // List matching categories
        ArrayList<String> selectedProjects = TextHelper.Helpers.split(getSelectedProjects(), ",");
        // Categories come in sortOrder order; only those whose comma-separated projects field
        // shares at least one id with the selected projects are kept. For example, a selection of
        // p1,p2 and a category with p2,p3 match through p2. The kept ids are joined by commas and
        // given to the category picker as its selected values.
        ArrayList<String> list = App.Companion.getInstance().getDatabase().listIds(TableName.contactCategories, "sortOrder", false, false);
        ArrayList arrayList = new ArrayList();
        for (String categoryId : list) {
            TextHelper.Helpers helpers = TextHelper.Helpers;
            App.Companion app = App.Companion;
            ArrayList<String> projectIds = helpers.split(app.getInstance().getDatabase().getRecordField(TableName.contactCategories, categoryId, "projects"), ",");
            if (app.getInstance().hasCommonElement(projectIds, selectedProjects)) {
                arrayList.add(categoryId);
            }
        }

        // Add section
        SectionData section = new SectionData("");
        addSection(section);

        // Add the name row
        ListItem cell = new ListItem("name");
        // Read-only mode turns each editable row into a display row; the same choice is repeated
        // for the fields below.
        ListItem.ItemType textInput = getReadOnly() ? ListItem.ItemType.textDisplay : ListItem.ItemType.textInput;
        cell.setItemType(textInput);
        String string = getContext().getString(R.string.NAME);
        cell.setLabel(string);
        cell.setRequired(true);
        cell.setCapitalization(ListItem.Capitalization.words);
        BandDataStore database = App.Companion.getInstance().getDatabase();
        ListItem item;
        TableName tableName = TableName.contacts;
        cell.setValue(database.getRecordField(tableName, this.getItemId(), "name"));
        cell.setOptions(CollectionsKt.listOf(tableName));
        cell.setAutocompleteField("name");
        cell.setVisible(true);
        // getSectionCount() right after addSection counts the section just added, so each cell
        // here lands in the most recently added section.
        addCell(getSectionCount(), cell);

        // Add category picker
        item = new ListItem("category");
        textInput = getReadOnly() ? ListItem.ItemType.textDisplay : ListItem.ItemType.picker;
        item.setItemType(textInput);
        string = getContext().getString(R.string.CATEGORY);
        item.setLabel(string);

        BandDataStore database2 = App.Companion.getInstance().getDatabase();
        TableName tableName2 = TableName.contactCategories;
        // The picker offers every contact category record, and in edit mode the row's value is the
        // stored category id.
        item.setPickerItems(database2.getTableData(tableName2));
        item.setSelectedValues(TextHelper.Helpers.join2(arrayList, ","));
        string = getContext().getString(R.string.ERROR_CONTACT_CATEGORY_EMPTY_LIST);
        item.setEmptyMessage(string);
        item.setValue(App.Companion.getInstance().getDatabase().getRecordField(tableName, this.getItemId(), "category"));

        // In read-only mode the stored category id is looked up in the categories table, and that
        // category's name is shown instead of the id.
        if (getReadOnly()) {
            item.setValue(App.Companion.getInstance().getDatabase().getRecordField(tableName2, App.Companion.getInstance().getDatabase().getRecordField(tableName, this.getItemId(), "category"), "name"));
        }

        // Editable
        item.setEditable(!getReadOnly());
        item.setVisible(true);
        addCell(getSectionCount(), item);

        // Add contact name
        item = new ListItem("contactName");
        textInput = getReadOnly() ? ListItem.ItemType.textDisplay : ListItem.ItemType.textInput;
        item.setItemType(textInput);
        string = getContext().getString(R.string.CONTACT_NAME);
        item.setLabel(string);
        item.setRequired(true);
        item.setCapitalization(ListItem.Capitalization.words);
        item.setValue(App.Companion.getInstance().getDatabase().getRecordField(tableName, this.getItemId(), "contactName"));
        item.setVisible(true);
        addCell(getSectionCount(), item);

        // Add contact title
        item = new ListItem("contactTitle");
        textInput = getReadOnly() ? ListItem.ItemType.textDisplay : ListItem.ItemType.textInput;
        item.setItemType(textInput);
        string = getContext().getString(R.string.CONTACT_TITLE);
        item.setLabel(string);
        item.setRequired(true);
        item.setCapitalization(ListItem.Capitalization.words);
        item.setValue(App.Companion.getInstance().getDatabase().getRecordField(tableName, this.getItemId(), "contactTitle"));
        item.setVisible(true);
        addCell(getSectionCount(), item);

        // Add the email button
        if (!isSnapshot()) {
            // A button is made only when the view is not a snapshot and there is an item id; the
            // setter keeps it so onFieldChanged and saveEdits can toggle it.
            String itemId = getItemId();
            if (itemId != null) {
                // Create the email button
                EmailButton emailButton2 = new EmailButton(this, itemId);
                LinearLayout.LayoutParams layoutParams = createButtonLayoutParams(emailButton2, false, false, true, false, true);
                emailButton2.setLayoutParams(layoutParams);
                setEmailButton(emailButton2);
            }
        }

        // Add email
        item = new ListItem("email");
        textInput = getReadOnly() ? ListItem.ItemType.textDisplay : ListItem.ItemType.textInput;
        item.setItemType(textInput);
        string = getContext().getString(R.string.EMAIL);
        item.setLabel(string);
        item.setRequired(true);
        item.setValue(App.Companion.getInstance().getDatabase().getRecordField(tableName, this.getItemId(), "email"));
        // This reads the emailButton2 field, set just above when a button was made; when none was
        // made it passes whatever the field holds, which is null on a fresh editor.
        item.setButtonView(emailButton2);
        item.setOrientation(ListItem.RowOrientation.horizontal);
        item.setVisible(true);
        addCell(getSectionCount(), item);

        // Add the phone button
        if (!isSnapshot()) {
            // Same rule as the email button: no snapshot and a non-null item id are both required.
            String itemId = getItemId();
            if (itemId != null) {
                // Create the phone button
                PhoneButton phoneButton = new PhoneButton(this, itemId);
                LinearLayout.LayoutParams layoutParams = createButtonLayoutParams(phoneButton, false, false, true, false, true);
                phoneButton.setLayoutParams(layoutParams);
                setPhoneButton(phoneButton);
            }
        }

        // Add phone
        item = new ListItem("phone");
        textInput = getReadOnly() ? ListItem.ItemType.textDisplay : ListItem.ItemType.textInput;
        item.setItemType(textInput);
        string = getContext().getString(R.string.PHONE);
        item.setLabel(string);
        item.setRequired(true);
        item.setValue(App.Companion.getInstance().getDatabase().getRecordField(tableName, this.getItemId(), "phone"));
        // Like the email row, this uses the phoneButton field, not a local.
        item.setButtonView(phoneButton);
        item.setOrientation(ListItem.RowOrientation.horizontal);
        item.setVisible(true);
        addCell(getSectionCount(), item);


        // Add the address button
        if (!isSnapshot()) {
            String itemId = getItemId();
            if (itemId != null) {
                // Create the address button
                AddressButton addressButton2 = new AddressButton(this, itemId);
                LinearLayout.LayoutParams layoutParams = createButtonLayoutParams(addressButton2, false, false, true, false, true);
                // Negative margins shrink the space around the address button by 8dp at the top
                // and bottom, and by 10dp at the right only when the form is editable; dpToPx
                // converts those dp values to pixels for this context.
                int rightToLeft = getReadOnly() ? 0 : LayoutUtilsKt.utils.dpToPx(getContext(), -10);
                ViewUtils.Companion viewUtils = LayoutUtilsKt.utils;
                layoutParams.setMargins(0, viewUtils.dpToPx(getContext(), -8), rightToLeft, viewUtils.dpToPx(getContext(), -8));
                addressButton2.setLayoutParams(layoutParams);
                setAddressButton(addressButton2);
            }
        }

        // Add address text
        item = new ListItem("address");
        textInput = getReadOnly() ? ListItem.ItemType.textViewMultiline : ListItem.ItemType.textInputMultiline;
        item.setItemType(textInput);
        // The address shows at most four lines, as multiline input when editable and as a
        // multiline view when read-only.
        item.setMaxLines(4);
        string = getContext().getString(R.string.ADDRESS);
        item.setLabel(string);
        item.setCapitalization(ListItem.Capitalization.words);
        item.setValue(App.Companion.getInstance().getDatabase().getRecordField(tableName, this.getItemId(), "address"));
        item.setButtonView(addressButton);
        item.setOrientation(ListItem.RowOrientation.horizontal);
        item.setVisible(true);
        addCell(getSectionCount(), item);

        // Add custom items
        for (String fieldName : App.Companion.getInstance().getCustomFieldsForTable(tableName, App.Companion.getInstance().getSelectedProject())) {
            // Each custom field for the contacts table in the selected project becomes a row with
            // id custom_ plus the field name, the same key resetEditor writes back.
            // Capitalization, multiline and autocomplete are truthy flags on the field's
            // customFields record.
            String fieldId = "custom_" + fieldName;

            boolean words = TextHelper.Helpers.isTruthy(App.Companion.getInstance().getDatabase().getRecordField(TableName.customFields, fieldName, "capitalization"));
            ListItem.Capitalization capitalization = words ? ListItem.Capitalization.words : ListItem.Capitalization.none;
            boolean multiline = TextHelper.Helpers.isTruthy(App.Companion.getInstance().getDatabase().getRecordField(TableName.customFields, fieldName, "multiline"));
            // With autocomplete on, the row autocompletes on its own id (for a field named size,
            // custom_size); otherwise the autocomplete field is an empty string.
            String autocomplete = TextHelper.Helpers.isTruthy(App.Companion.getInstance().getDatabase().getRecordField(TableName.customFields, fieldName, "autocomplete")) ? fieldId : "";

            boolean enabled = true;
            String userName = App.Companion.getInstance().getDatabase().getRecordField(TableName.customFields, fieldName, "addedUser");
            // A custom field stays editable unless the form is read-only and the field was added
            // by someone other than the selected user. A read-only form with another user's field
            // gives a disabled display row, while a read-only form with the user's own field keeps
            // an input row.
            if (this.getReadOnly() && !Intrinsics.areEqual(userName, App.Companion.getInstance().getSelectedUser())) {
                enabled = false;
            }

            item = new ListItem(fieldId);

            if (multiline) {
                item.setItemType(enabled ? ListItem.ItemType.textInputMultiline : ListItem.ItemType.textViewMultiline);
            } else {
                item.setItemType(enabled ? ListItem.ItemType.textInput : ListItem.ItemType.textDisplay);
            }

            item.setMaxLines(4);
            item.setLabel(App.Companion.getInstance().getDatabase().getRecordField(TableName.customFields, fieldName, "name"));
            item.setCapitalization(capitalization);
            item.setRequired(true);
            item.setOptions(CollectionsKt.listOf(TableName.contacts));
            item.setAutocompleteField(autocomplete);
            item.setDisabled(!enabled);

            // Custom values live on the contact record under the same custom_ key used as the row
            // id.
            item.setValue(App.Companion.getInstance().getDatabase().getRecordField(TableName.contacts, this.getItemId(), fieldId));
            item.setVisible(true);
            addCell(getSectionCount(), item);
        }

        // Add notes
        item = new ListItem("notes");
        textInput = getReadOnly() ? ListItem.ItemType.textViewMultiline : ListItem.ItemType.textInputMultiline;
        item.setItemType(textInput);
        string = getContext().getString(R.string.NOTES);
        item.setLabel(string);
        // Notes allow up to six lines and are disabled when the form is read-only.
        item.setMaxLines(6);
        item.setValue(App.Companion.getInstance().getDatabase().getRecordField(tableName, this.getItemId(), "notes"));
        item.setDisabled(getReadOnly());
        item.setVisible(true);
        addCell(getSectionCount(), item);

        // Add action section
        SectionData sectionData = new SectionData("actions");
        Context context = getContext();
        TextHelper.Helpers helpers = TextHelper.Helpers;
        string = context.getString(helpers.localizeHeading(getContext(), R.string.ACTIONS));
        sectionData.setFooter(string);
        addSection(sectionData);

        // Add row
        if (getNewItem()) {
            // Ask the user to save
            cell = new ListItem("actionAddNote");
            cell.setItemType(ListItem.ItemType.plain);

            // A new record gets a note row instead of action rows; SAVE_BEFORE_ATTACHING is filled
            // with the lower-cased words for action and contact as its two arguments.
            String format = getContext().getString(R.string.SAVE_BEFORE_ATTACHING);
            Object[] arrayOfObjects = new Object[2];
            String title = getContext().getString(R.string.ACTION);
            arrayOfObjects[0] = helpers.toLowerCaseLocale(title);
            String title2 = getContext().getString(R.string.CONTACT);
            arrayOfObjects[1] = helpers.toLowerCaseLocale(title2);
            String s2 = String.format(format, Arrays.copyOf(arrayOfObjects, 2));
            cell.setLabel(s2);
            cell.setNoteFlag(true);
            this.addCell(this.getSectionCount(), cell);
        } else {
            // Add the actions
            int actionsCount = actionIds.size() - 1;
            // actionsCount is the last index. The loop runs i from 0 and stops once j = i + 1
            // passes it, so three ids give actionsCount 2 and cells action_0 to action_2, while an
            // empty list gives -1 and no cells.
            if (actionsCount >= 0) {
                for (int i = 0; ; i++) {
                    int j = i + 1;
                    String cellId = "action_" + i;
                    // The row label is the formatted action date, a colon, then the description.
                    String date = FormatHelper.Formatter.formatDateFromString(App.Companion.getInstance().getDatabase().getRecordField(TableName.actions, actionIds.get(i), "date"), true, false);
                    String description = App.Companion.getInstance().getDatabase().getRecordField(TableName.actions, actionIds.get(i), "description");
                    String userName = App.Companion.getInstance().getDatabase().getRecordField(TableName.actions, actionIds.get(i), "user");
                    // Only the user stored on the action may edit, select or delete its row; other
                    // users' actions are listed but not selectable.
                    boolean thisUser = Intrinsics.areEqual(userName, App.Companion.getInstance().getSelectedUser());

                    item = new ListItem(cellId);
                    item.setItemType(ListItem.ItemType.plain);
                    item.setLabel(date + ": " + description);
                    // Tapping the row passes its cell id through OpenActionEditRef2 to
                    // openActionEdit.
                    item.setOnAction(new OpenActionEditRef2(this));
                    item.setEditable(thisUser);
                    item.setSelectable(thisUser);
                    item.setShowArrow(false);
                    item.setAllowDelete(thisUser);
                    addCell(getSectionCount(), item);

                    if (j > actionsCount) {
                        break;
                    }
                }
            }

            // Add the add action row
            item = new ListItem("add_action");
            // This row's id is what onCellAdded matches to open a new action editor.
            item.setItemType(ListItem.ItemType.plain);
            string = getContext().getString(R.string.ADD_AN_ACTION);
            item.setLabel(string);
            item.setShowAddIcon(true);
            addCell(getSectionCount(), item);
        }
        // Add document section
        sectionData = new SectionData("documents");
        context = getContext();
        helpers = TextHelper.Helpers;
        string = context.getString(helpers.localizeHeading(getContext(), R.string.DOCUMENTS));
        sectionData.setFooter(string);
        addSection(sectionData);

        // Add row
        if (getNewItem()) {
            // Ask the user to save
            cell = new ListItem("documentAddNote");
            cell.setItemType(ListItem.ItemType.plain);

            String format = getContext().getString(R.string.SAVE_BEFORE_ATTACHING);
            Object[] arrayOfObjects = new Object[2];
            String title = getContext().getString(R.string.DOCUMENT);
            arrayOfObjects[0] = helpers.toLowerCaseLocale(title);
            String title2 = getContext().getString(R.string.CONTACT);
            arrayOfObjects[1] = helpers.toLowerCaseLocale(title2);
            String s2 = String.format(format, Arrays.copyOf(arrayOfObjects, 2));
            cell.setLabel(s2);
            cell.setNoteFlag(true);
            this.addCell(this.getSectionCount(), cell);
        } else {
            // Add the documents
            int documentsCount = documentIds.size() - 1;
            // Same loop shape as the actions: one document_i cell for each index from 0 to size -
            // 1.
            if (documentsCount >= 0) {
                for (int i = 0; ; i++) {
                    int j = i + 1;
                    String cellId = "document_" + i;
                    String documentId = documentIds.get(i);
                    String name = App.Companion.getInstance().getDatabase().getRecordField(TableName.documents, documentId, "name");
                    String userName = App.Companion.getInstance().getDatabase().getRecordField(TableName.documents, documentId, "addedUser");
                    // When the form is editable every document counts as the user's own; in
                    // read-only mode only documents the selected user added stay editable,
                    // selectable and deletable.
                    boolean thisUser = !this.getReadOnly() || Intrinsics.areEqual(userName, App.Companion.getInstance().getSelectedUser());

                    DocumentButton button = null;
                    if (!this.isSnapshot()) {
                        // Add the document button
                        button = new DocumentButton(this, documentId, this.getItemId(), null, false, 0);
                        // The button gets the document id, this contact's id and the row id, and
                        // its layout params receive thisUser twice.
                        button.setCellId(cellId);
                        LinearLayout.LayoutParams bp = this.createButtonLayoutParams(button, thisUser, thisUser, false, false, false);
                        button.setLayoutParams(bp);
                    }

                    item = new ListItem(cellId);
                    item.setItemType(ListItem.ItemType.plain);
                    item.setLabel(name);
                    item.setWrapText(true);
                    item.setOnAction(new OpenDocumentEditRef(this));
                    item.setEditable(thisUser);
                    item.setSelectable(thisUser);
                    item.setShowArrow(thisUser);
                    item.setAllowDelete(thisUser);
                    item.setButtonView(button);
                    item.setOrientation(ListItem.RowOrientation.horizontal);
                    addCell(getSectionCount(), item);

                    if (j > documentsCount) {
                        break;
                    }
                }
            }

            // Add the add document row
            item = new ListItem("add_document");
            item.setItemType(ListItem.ItemType.plain);
            string = getContext().getString(R.string.ADD_A_DOCUMENT);
            item.setLabel(string);
            item.setShowAddIcon(true);
            addCell(getSectionCount(), item);
        }

        // Add a section break
        addSection(new SectionData(""));

        // Add project picker
        if (!getReadOnly()) {
            // The projects row appears only in edit mode; it shows the names for the current
            // selection, and tapping it calls openProjectPicker through OpenProjectPickerRef.
            item = new ListItem("projects");
            item.setItemType(ListItem.ItemType.button);
            string = getContext().getString(R.string.PROJECTS);
            item.setLabel(string);
            item.setValue(formatProjectNames(getSelectedProjects()));
            item.setOnAction(new OpenProjectPickerRef(this));
            item.setEditable(true);
            addCell(getSectionCount(), item);
        }


        // Add active
        string = !getNewItem() ? App.Companion.getInstance().getDatabase().getRecordField(TableName.contacts, this.getItemId(), "active") : "1";
        // A new record defaults active to 1. Read-only mode shows Yes or No from the truthiness of
        // the value, so a stored 1 shows Yes.
        item = new ListItem("active");
        item.setItemType(getReadOnly() ? ListItem.ItemType.textDisplay : ListItem.ItemType.switchInput);
        String label = getContext().getString(R.string.ACTIVE);
        item.setLabel(label);
        if (!getReadOnly()) {
            item.setValue(string);
        } else {
            label = TextHelper.Helpers.isTruthy(string) ? this.getContext().getString(R.string.YES) : this.getContext().getString(R.string.NO);
            item.setValue(label);
        }

        addCell(getSectionCount(), item);
    }

    /**
     * Turns the form into a new-record form: it flags the form as new, empties both id lists so no
     * actions or documents carry over, and rebuilds the table. Custom fields are handled
     * afterwards.
     */
    @Override
    public void prepareEdit() {
        //Clear fields for a new contact
        setNewItem(true);
        actionIds.clear();
        documentIds.clear();

        //Refresh table
        this.refreshTable(true, false);

        //Custom fields
        for (String fieldName : App.Companion.getInstance().getCustomFieldsForTable(TableName.contacts, App.Companion.getInstance().getSelectedProject())) {
            // Custom fields whose copyValues flag is truthy keep the text already in their rows,
            // while the rest are set to the empty string through their custom_ key.
            boolean copyValues = TextHelper.Helpers.isTruthy(App.Companion.getInstance().getDatabase().getRecordField(TableName.customFields, fieldName, "copyValues"));
            if (!copyValues) {
                // Blank current value
                String key = String.format("custom_%s", Arrays.copyOf(new Object[]{fieldName}, 1));
                setTextAndNotify(key, "");
            }
        }
    }

    /**
     * Asks whether to copy within this account or into another. The dialog reports to this
     * fragment under the copy request code, and onActivityResult maps result 1 to copyItem and 2
     * to showAccountPicker; any other result under that code does nothing.
     */
    @Override
    public void onCopyClicked() {
        // Ask which account to copy
        InputDialogFragment dlg = new InputDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", getContext().getString(R.string.COPY_CONTACT));
        args.putString("message", "");
        args.putString("button1Text", getContext().getString(R.string.BUTTON_COPY_THIS_ACCOUNT));
        args.putString("button2Text", getContext().getString(R.string.BUTTON_COPY_OTHER_ACCOUNT));
        args.putString("button3Text", getContext().getString(R.string.BUTTON_CANCEL));
        dlg.setArguments(args);
        dlg.setTargetFragment(this, LayoutUtilsKt.utils.toUnsignedShort(R.id.copy));
        dlg.show(getFragmentManager(), "copy");
    }

    /**
     * Validates and writes the form. It returns false only after showing a validation dialog, and
     * true otherwise, including when nothing needs saving. After the writes it removes actions and
     * documents dropped from the lists, updates document projects, and then either saves and syncs
     * or, when there is a pending account, deletes the saved account file and restores the
     * account. The base reset runs last.
     */
    @Override
    public boolean resetEditor() {
        Object object;
        String key;

        // Check for unsaved edits
        if (!getSaveNeeded()) {
            return true;
        }

        // Validation only applies when the form is editable; a read-only save goes straight to the
        // writes that follow.
        if (!getReadOnly()) {
            // Warn user the name is a required field
            String name = getEditTextValue("name");
            // An empty name stops the save: the message is VALIDATE_NAME filled with the
            // lower-cased word for contact, and the contact's row is selected in the contact list.
            if (name.length() == 0) {
                // Create the dialog
                InputDialogFragment dlg = new InputDialogFragment();
                Bundle args = new Bundle();
                args.putString("title", "");

                object = getContext().getString(R.string.VALIDATE_NAME);
                Object[] arrayOfObjects = new Object[1];
                TextHelper.Helpers helpers = TextHelper.Helpers;
                String title = getContext().getString(R.string.CONTACT);
                arrayOfObjects[0] = helpers.toLowerCaseLocale(title);
                key = String.format((String) object, Arrays.copyOf(arrayOfObjects, 1));
                args.putString("message", key);
                args.putString("button1Text", getContext().getString(R.string.BUTTON_OK));
                dlg.setArguments(args);
                dlg.setTargetFragment(this, 0);
                dlg.show(getFragmentManager(), "validateName");

                // Select the item in the table
                selectRowInTable(this.getItemId(), "ContactList");
                return false;
            }

            // The projects selection is required only without a pending account, because with one
            // the projects are replaced by every active project further down.
            if (getPendingAccount() == null && getSelectedProjects().length() == 0) {
                // Warn user the projects is a required field
                InputDialogFragment dlg = new InputDialogFragment();
                Bundle args = new Bundle();
                args.putString("title", "");

                object = getContext().getString(R.string.VALIDATE_PROJECTS);
                Object[] arrayOfObjects = new Object[1];
                TextHelper.Helpers helpers = TextHelper.Helpers;
                String title = getContext().getString(R.string.CONTACT);
                arrayOfObjects[0] = helpers.toLowerCaseLocale(title);
                key = String.format((String) object, Arrays.copyOf(arrayOfObjects, 1));
                args.putString("message", key);
                args.putString("button1Text", getContext().getString(R.string.BUTTON_OK));
                dlg.setArguments(args);
                dlg.setTargetFragment(this, 0);
                dlg.show(getFragmentManager(), "validateProjects");

                // Select the item in the table
                selectRowInTable(this.getItemId(), "ContactList");
                return false;
            }
        }

        // Get the current values
        Map oldActions = App.Companion.getInstance().getDatabase().filterRowsByField(TableName.actions, "contact", this.getItemId());
        // These previous values are read before any write, since the writes below replace the
        // documents and projects fields and may change the item id. For a new record the previous
        // projects value is the currently selected project.
        ArrayList previousActions = new ArrayList(oldActions.keySet());
        String previousDocuments = App.Companion.getInstance().getDatabase().getRecordField(TableName.contacts, this.getItemId(), "documents");
        String previousProjects = !getNewItem() ? App.Companion.getInstance().getDatabase().getRecordField(TableName.contacts, this.getItemId(), "projects") : App.Companion.getInstance().getSelectedProject();

        // Clear the id to save a new record
        if (getEdited() || getPendingAccount() != null) {
            // Clearing the id here means the first writeField call below receives null, and the id
            // it returns becomes the record that every later write targets.
            setItemId(null);
        }

        // Save the data
        if (!getReadOnly()) {
            // The id returned by writeField becomes the item id, which is why name is written
            // first: each following write uses the id returned here.
            setItemId(App.Companion.getInstance().getDatabase().writeField(TableName.contacts, this.getItemId(), "name", getEditTextValue("name")));
            // The category is stored as the key that findKeyForName returns for the picker row,
            // not as the displayed name.
            App.Companion.getInstance().getDatabase().writeField(TableName.contacts, this.getItemId(), "category", findKeyForName("category"));
            App.Companion.getInstance().getDatabase().writeField(TableName.contacts, this.getItemId(), "contactName", getEditTextValue("contactName"));
            App.Companion.getInstance().getDatabase().writeField(TableName.contacts, this.getItemId(), "contactTitle", getEditTextValue("contactTitle"));
            App.Companion.getInstance().getDatabase().writeField(TableName.contacts, this.getItemId(), "email", getEditTextValue("email"));
            App.Companion.getInstance().getDatabase().writeField(TableName.contacts, this.getItemId(), "phone", getEditTextValue("phone"));
            App.Companion.getInstance().getDatabase().writeField(TableName.contacts, this.getItemId(), "active", getSwitchString("active"));
            // With a pending account, projects become every project whose active field is 1,
            // joined by commas, instead of the current selection.
            if (getPendingAccount() != null) {
                ArrayList list = new ArrayList(App.Companion.getInstance().getDatabase().filterRowsByField(TableName.projects, "active", "1").keySet());
                App.Companion.getInstance().getDatabase().writeField(TableName.contacts, this.getItemId(), "projects", TextHelper.Helpers.join2(list, ","));
            } else {
                App.Companion.getInstance().getDatabase().writeField(TableName.contacts, this.getItemId(), "projects", getSelectedProjects());
            }
            App.Companion.getInstance().getDatabase().writeField(TableName.contacts, this.getItemId(), "address", getTextInputValue("address"));
            App.Companion.getInstance().getDatabase().writeField(TableName.contacts, this.getItemId(), "notes", getTextInputValue("notes"));

            // The added time and addedUser are stamped only for new, edited or pending-account
            // saves, so saving an existing record keeps its original values.
            if (getNewItem() || getEdited() || getPendingAccount() != null) {
                App.Companion.getInstance().getDatabase().writeField(TableName.contacts, this.getItemId(), "added", FormatHelper.Formatter.formatSqlDateTime(new Date(), true));
                App.Companion.getInstance().getDatabase().writeField(TableName.contacts, this.getItemId(), "addedUser", App.Companion.getInstance().getSelectedUser());
            }
        }

        // Custom values use the same custom_ key as the rows. In read-only mode only fields added
        // by the selected user are written, so other users' fields are left unchanged.
        if (getPendingAccount() == null) {
            // Write custom values
            for (String fieldName : App.Companion.getInstance().getCustomFieldsForTable(TableName.contacts, App.Companion.getInstance().getSelectedProject())) {
                String key2 = String.format("custom_%s", Arrays.copyOf(new Object[]{fieldName}, 1));

                String userName = App.Companion.getInstance().getDatabase().getRecordField(TableName.customFields, fieldName, "addedUser");
                boolean thisUser = !this.getReadOnly() || Intrinsics.areEqual(userName, App.Companion.getInstance().getSelectedUser());

                if (thisUser) {
                    App.Companion.getInstance().getDatabase().writeField(TableName.contacts, this.getItemId(), key2, getEditTextValue(key2));
                }
            }
        }

        // Write documents string
        if (getPendingAccount() == null) {
            // The comma-joined documentIds become the stored documents field, so removals and
            // reorders made in the form take effect here.
            App.Companion.getInstance().getDatabase().writeField(TableName.contacts, this.getItemId(), "documents", TextHelper.Helpers.join2(documentIds, ","));
        }

        // Delete removed actions
        if (getPendingAccount() == null && previousActions.size() > 0) {
            // removeAll leaves only the actions that were dropped. For example, stored a1, a2, a3
            // and a list of a1, a3 leave a2, which is then removed.
            previousActions.removeAll(actionIds);
            for (String id : (ArrayList<String>) previousActions) {
                App.Companion.getInstance().getDatabase().removeRecord(TableName.actions, id, true);
            }
        }

        // Delete removed documents
        if (getPendingAccount() == null && !Intrinsics.areEqual(previousDocuments, "")) {
            // The same difference is taken for documents. For example, stored d1,d2 and a list of
            // d1 leave d2, which is passed to deleteOrphanedFiles with the contacts table and this
            // id.
            TextHelper.Helpers helpers = TextHelper.Helpers;
            ArrayList<String> previousList = helpers.split(previousDocuments, ",");
            previousList.removeAll(documentIds);
            if (previousList.size() > 0) {
                App.Companion.getInstance().deleteOrphanedFiles(helpers.join2(previousList, ","), TableName.documents, TableName.contacts, this.getItemId());
            }
        }

        // Update projects
        if (!getNewItem() && getPendingAccount() == null && !Intrinsics.areEqual(previousProjects, getSelectedProjects())) {
            // Document projects are refreshed only for an existing record whose stored projects
            // differ from the current selection; previousProjects holds the value read before the
            // writes above.
            App.Companion.getInstance().updateFileProjects(TextHelper.Helpers.join2(documentIds, ","), TableName.documents, TableName.contacts);
        }

        // In the pending-account branch, no saveAndSync runs; the file named by getSavedAccount is
        // deleted before restoreAccount.
        if (getPendingAccount() != null) {
            String pendingAccount = getSavedAccount();
            if (pendingAccount != null) {
                App.Companion.getInstance().getDatabase().deleteFile(pendingAccount);
            }
            restoreAccount();
        } else {
            // Save database
            boolean refreshTable = getEditDialog() == null;
            // saveAndSync refreshes the table only when no picker dialog opened this editor;
            // otherwise the dialog is told about the id below instead.
            App.Companion.getInstance().saveAndSync(refreshTable, true);
        }

        // Default reset editor
        super.resetEditor();

        // After the base reset, a picker dialog that opened this editor gets the saved id through
        // onItemCreated, as long as the id is not null.
        if (this.getEditDialog() != null) {
            String id = getItemId();
            if (id != null) {
                PickerFragment editDialog = this.getEditDialog();
                if (editDialog != null) {
                    editDialog.onItemCreated(id);
                }
            }
        }

        return true;
    }

    /**
     * Saves and, only if resetEditor succeeded, returns the item id to the hosting popup as the id
     * extra; when the activity is not an ALPopup, nothing more happens.
     */
    @Override
    public void saveAndClose() {
        if (resetEditor()) {
            ALActivity activity = getActivity();
            ALPopup popup;
            if (activity instanceof ALPopup) {
                popup = (ALPopup) activity;
            } else {
                popup = null;
            }
            Intent resultData = new Intent();
            resultData.putExtra("id", getItemId());
            if (popup != null) {
                popup.finishWithResult(resultData);
            }
        }
    }

    /**
     * Database removals run only for a stored record that is neither new nor edited; every path
     * still ends in the base deleteItem.
     */
    @Override
    public void deleteItem() {
        if (!getNewItem() && !getEdited()) {
            // Delete the contact links from events
            Map<String, ?> existingEvents = App.Companion.getInstance().getDatabase().getTableData(TableName.events);
            // Each event's comma-separated contacts list drops this id, and it is rewritten only
            // when its size shrank. For example, c1,c2,c3 becomes c1,c3 when removing c2, while
            // events without the id are left untouched.
            for (String eventId : existingEvents.keySet()) {
                String rawContacts = App.Companion.getInstance().getDatabase().getRecordField(TableName.events, eventId, "contacts");
                ArrayList<String> list = TextHelper.Helpers.split(rawContacts, ",");
                int size = list.size();
                list.remove(this.getItemId());
                if (list.size() < size) {
                    String contacts = TextHelper.Helpers.join2(list, ",");
                    App.Companion.getInstance().getDatabase().writeField(TableName.events, eventId, "contacts", contacts);
                }
            }

            // Delete the documents
            if (documentIds.size() > 0) {
                // Documents go through deleteOrphanedFiles, then the actions, and finally the
                // contact record itself is removed.
                App.Companion.getInstance().deleteOrphanedFiles(TextHelper.Helpers.join2(documentIds, ","), TableName.documents, TableName.contacts, this.getItemId());
            }

            // Delete the actions
            for (String actionId : actionIds) {
                App.Companion.getInstance().getDatabase().removeRecord(TableName.actions, actionId, true);
            }

            // Delete the item
            App.Companion.getInstance().getDatabase().removeRecord(TableName.contacts, this.getItemId(), true);

            // Flag data changed
            App.Companion.getInstance().saveAndSync(true, true);
        }

        // The base deleteItem runs in every case, including for new or edited forms whose data was
        // not touched above.
        super.deleteItem();
    }

    /**
     * A new or edited form with nothing to save is discarded at once through the base deleteItem,
     * skipping this class's database removals. Every other case asks first, and that dialog
     * reports under the confirmDelete code, which onActivityResult here passes to the base class.
     */
    @Override
    public void onDeleteClicked() {
        if (getNewItem() || getEdited()) {
            if (!getSaveNeeded()) {
                super.deleteItem();
                return;
            }
        }

        // Confirm the delete
        InputDialogFragment dlg = new InputDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", getContext().getString(R.string.DELETE_CONTACT));
        args.putString("message", getContext().getString(R.string.CONFIRM_DELETE_CONTACT));
        args.putString("button1Text", getContext().getString(R.string.BUTTON_DELETE));
        args.putString("button2Text", getContext().getString(R.string.BUTTON_CANCEL));
        dlg.setArguments(args);
        dlg.setTargetFragment(this, LayoutUtilsKt.utils.toUnsignedShort(R.id.confirmDelete));
        dlg.show(getFragmentManager(), "confirmDelete");
    }

    /**
     * Loads the picked record into the form only when nothing is waiting to be saved, so unsaved
     * edits are not replaced.
     */
    @Override
    public void completePicking() {
        if (!getSaveNeeded()) {
            String addedUser = App.Companion.getInstance().getDatabase().getRecordField(TableName.contacts, this.getItemId(), "addedUser");
            // The form is read-only only when all three hold: the record is not new, the leading
            // integer of the editAccess setting equals the ordinal of EditAccess.addedOnly, and
            // someone other than the selected user added the record.
            setReadOnly(!this.getNewItem() && TextHelper.Helpers.parseLeadingInt(App.Companion.getInstance().getSetting("editAccess")) == EditAccess.addedOnly.ordinal() && !Intrinsics.areEqual(addedUser, App.Companion.getInstance().getSelectedUser()));
            super.completePicking();
            String contacts = App.Companion.getInstance().getDatabase().getRecordField(TableName.contacts, this.getItemId(), "projects");
            // The projects selection comes from the record, and a new record then replaces it with
            // the currently selected project.
            setSelectedProjects(contacts);

            if (getNewItem()) {
                setSelectedProjects(App.Companion.getInstance().getSelectedProject());
            }

            // Actions that point at this contact are copied into the temp table so that listIds
            // can return their ids ordered by date; that order sets the action rows and the
            // indexes used by removeRow and openActionEdit.
            java.util.HashMap oldActions = App.Companion.getInstance().getDatabase().filterRowsByField(TableName.actions, "contact", this.getItemId());

            App.Companion.getInstance().getDatabase().putTempTable(oldActions);
            actionIds = App.Companion.getInstance().getDatabase().listIds(TableName.temp, "date", false, true);

            String documents = App.Companion.getInstance().getDatabase().getRecordField(TableName.contacts, this.getItemId(), "documents");
            documentIds = TextHelper.Helpers.split(documents, ",");

            setLoading(true);
            setEditable(true);
            this.refreshTable(true, false);
            // After the rebuild from the new lists, the title is updated the same way as when the
            // picker hides.
            onPickerHidden();
        }
    }

    /**
     * Every change marks the form dirty. The sender is either a field id string or a view, which
     * findFieldId maps to its id, and editing phone, email or address disables that row's button
     * until saveEdits turns it back on.
     */
    @Override
    public void onFieldChanged(Object sender) {
        // Flag the edit
        setSaveNeeded(true);
        updateButtons();

        // Get the field id
        String eventId = "";
        if (sender instanceof String) {
            eventId = (String) sender;
        } else if (sender instanceof View) {
            eventId = findFieldId((View) sender);
        }

        // Disable buttons
        if (Intrinsics.areEqual(eventId, "phone")) {
            RelativeLayout button = phoneButton;
            if (button != null) {
                button.setEnabled(false);
            }
        }
        if (Intrinsics.areEqual(eventId, "email")) {
            RelativeLayout button2 = emailButton2;
            if (button2 != null) {
                button2.setEnabled(false);
            }
        }
        if (Intrinsics.areEqual(eventId, "address")) {
            RelativeLayout button3 = addressButton;
            if (button3 != null) {
                button3.setEnabled(false);
            }
        }
    }

    /**
     * Request codes are compared after toUnsignedShort, the same conversion used when the popups
     * and dialogs were opened. Action and document results count only with result code 1 and an id
     * extra, and every other combination except the copy code goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        ViewUtils.Companion viewUtils = LayoutUtilsKt.utils;
        if (requestCode == viewUtils.toUnsignedShort(R.id.actionEdit) && resultCode == 1) {
            editAction(resultData.getStringExtra("id"));
        } else if ((requestCode == viewUtils.toUnsignedShort(R.id.documentEdit)) && (resultCode == 1)) {
            editDocument(resultData.getStringExtra("id"));
        } else if (requestCode == viewUtils.toUnsignedShort(R.id.copy)) {
            if (resultCode == 1) { // This account
                // Copy the item
                copyItem(TableName.contacts);
            } else if (resultCode == 2) { // Other account
                // Switch to another account
                showAccountPicker();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    /**
     * Brings the actions section in line with an action returned by its editor. A known id has its
     * row label rebuilt from the stored date and description and rewritten only when it differs;
     * an unknown id is appended to actionIds and to the section. A null id only triggers the
     * refresh.
     */
    public final void editAction(String actionId) {
        // Get the table index
        int section = indexOfSection("actions");

        // Update an existing action
        if (actionId != null && actionIds.contains(actionId)) {
            int row = actionIds.indexOf(actionId);
            // The row is the id's position in actionIds, which equals its row in the actions
            // section.
            TableIndex index = new TableIndex(0, 0, 3, null);
            index.setSection(section);
            index.setRow(row);

            String label = (String) getCellValueAt(index, LabelAccessor2.INSTANCE);
            FormatHelper.Formatter formatter = FormatHelper.Formatter;
            App.Companion app = App.Companion;
            String date = formatter.formatDateFromString(app.getInstance().getDatabase().getRecordField(TableName.actions, actionId, "date"), true, false);
            String description = app.getInstance().getDatabase().getRecordField(TableName.actions, actionId, "description");
            String newLabel = date + ": " + description;

            if (!Intrinsics.areEqual(label, newLabel)) {
                updateCellAt(index, LabelAccessor.INSTANCE, newLabel);
            }
        }

        // Add a new action
        if (actionId != null && !actionIds.contains(actionId)) {
            actionIds.add(actionId);

            // Appending to a list of two ids gives size 3, so the new cell is action_2, which is
            // the index openActionEdit will later parse from it.
            String itemId = "action_" + (actionIds.size() - 1);
            FormatHelper.Formatter formatter = FormatHelper.Formatter;
            App.Companion app = App.Companion;
            String date = formatter.formatDateFromString(app.getInstance().getDatabase().getRecordField(TableName.actions, actionId, "date"), true, false);
            String description = app.getInstance().getDatabase().getRecordField(TableName.actions, actionId, "description");

            ListItem cell = new ListItem(itemId);
            cell.setItemType(ListItem.ItemType.plain);
            cell.setLabel(date + ": " + description);
            cell.setOnAction(new OpenActionEditRef(this));
            cell.setEditable(true);
            cell.setSelectable(true);
            // addCell gets the section index plus one, the same form loadData passes through
            // getSectionCount() right after adding a section.
            this.addCell(section + 1, cell);
        }

        // Refresh table
        this.refreshTable(false, false);
    }

    /**
     * Does the same reconciliation for documents: a known id gets its label refreshed from the
     * stored name, and an unknown id is appended as document_N with a document button unless the
     * view is a snapshot.
     */
    public final void editDocument(String documentId) {
        // Get the table index
        int section = indexOfSection("documents");

        // Update an existing document
        if (documentId != null && documentIds.contains(documentId)) {
            int row = documentIds.indexOf(documentId);
            TableIndex index = new TableIndex(0, 0, 3, null);
            index.setSection(section);
            index.setRow(row);

            String label = (String) getCellValueAt(index, LabelAccessor4.INSTANCE);
            String newLabel = App.Companion.getInstance().getDatabase().getRecordField(TableName.documents, documentId, "name");
            if (!Intrinsics.areEqual(label, newLabel)) {
                updateCellAt(index, LabelAccessor3.INSTANCE, newLabel);
            }
        }

        // Add a new document
        if (documentId != null && !documentIds.contains(documentId)) {
            documentIds.add(documentId);

            String itemId = "document_" + (documentIds.size() - 1);
            String name = App.Companion.getInstance().getDatabase().getRecordField(TableName.documents, documentId, "name");
            DocumentButton button = null;
            if (!isSnapshot()) {
                // Add the document button
                button = new DocumentButton(this, documentId, getItemId(), null, false, 0);
                // The button is tagged with the new row id, as loadData does for document rows.
                button.setCellId(itemId);
            }

            ListItem cell = new ListItem(itemId);
            cell.setItemType(ListItem.ItemType.plain);
            cell.setLabel(name);
            cell.setWrapText(true);
            cell.setOnAction(new OpenDocumentEditRef2(this));
            cell.setEditable(true);
            cell.setSelectable(true);
            cell.setShowArrow(true);
            cell.setButtonView(button);
            cell.setOrientation(ListItem.RowOrientation.horizontal);
            // This uses the same section-plus-one form as editAction.
            this.addCell(section + 1, cell);
        }

        //Refresh table
        this.refreshTable(false, false);
    }

    /**
     * Opens the action editor popup. A cell id such as action_2 loses its prefix, the leading
     * integer 2 indexes actionIds, and getOrNull gives null for an index outside the list, in
     * which case nothing opens. A null cell id opens an empty editor for a new action.
     */
    public final void openActionEdit(String cellId) {
        // Get the item id
        String actionId = null;
        if (cellId != null) {
            int index = TextHelper.Helpers.parseLeadingInt(cellId.replace("action_", ""));
            actionId = CollectionsKt.getOrNull(actionIds, index);
            if (actionId == null) {
                return;
            }
        }

        // Create the screen
        ActionEditScreen editor = new ActionEditScreen();
        // The child editor gets the action id, a new-item flag when there is no id, and this
        // contact's id as its snapshot id; its result comes back under the actionEdit code to
        // editAction.
        editor.setItemId(actionId);
        editor.setNewItem(actionId == null);
        editor.setSnapshotId(getItemId());

        // Open the editor
        App.Companion.getInstance().openPopup(this, editor, R.id.popupSizeSmall, LayoutUtilsKt.utils.toUnsignedShort(R.id.actionEdit));
    }

    /**
     * Mirrors openActionEdit with the document_ prefix and documentIds; a cell id whose index
     * falls outside the list opens nothing.
     */
    public final void openDocumentEdit(String cellId) {
        // Get the item id
        String documentId = null;
        if (cellId != null) {
            int index = TextHelper.Helpers.parseLeadingInt(cellId.replace("document_", ""));
            documentId = CollectionsKt.getOrNull(documentIds, index);
            if (documentId == null) {
                return;
            }
        }

        // Create the screen
        DocumentEditor editor = new DocumentEditor();
        // The document editor is told it works for the contacts table, and its result returns
        // under the documentEdit code to editDocument.
        editor.setTable(TableName.contacts);
        editor.setItemId(documentId);
        editor.setNewItem(documentId == null);
        editor.setSnapshotId(getItemId());

        // Open the editor
        App.Companion.getInstance().openPopup(this, editor, R.id.popupSizeSmall, LayoutUtilsKt.utils.toUnsignedShort(R.id.documentEdit));
    }
}
