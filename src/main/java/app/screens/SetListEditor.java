/*
 * Edits one set list record as a table of cells and saves it to the set list table; on accounts
 * without Plus it also keeps one linked event record and one contact record in step.
 * completePicking loads projects, users, event ids and the Plus flag from the stored record, and
 * loadData then builds sections whose cells depend on that flag and on whether the item is new.
 * resetEditor validates the input, writes the fields, keeps the event and contact ids in eventName
 * and contactName, recounts song usage and calls saveAndSync. deleteItem removes the record and
 * its inline event and contact. The small action classes route cell buttons back to picker and
 * save methods.
 */
package app.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.base.InputDialogFragment;
import app.table.ItemEditFragment;
import app.table.PickerFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.DefaultValueMap;
import app.util.FormatHelper;
import app.util.LayoutUtilsKt;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.helpers.BandDataStore.TableName;
import com.lanritor.bandhelper.superclasses.ListItem;
import com.lanritor.bandhelper.superclasses.ListItem.Capitalization;
import com.lanritor.bandhelper.superclasses.ListItem.ItemType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class SetListEditor extends ItemEditFragment {
    /**
     * Account Plus flag, read from the account record's "plus" field in completePicking; it picks
     * between the events button and the inline date, time and contact cells, and gates the inline
     * event and contact writes in resetEditor and deleteItem.
     */
    private boolean isPlus;
    /**
     * Ids of the events linked to this set list, split from the record's comma-separated "events"
     * field; resetEditor joins them back with commas when saving, and openEventPicker uses them as
     * the preselected items.
     */
    private ArrayList<String> events = new ArrayList<>();
    /**
     * Id of the event record edited inline without Plus (the first entry of events), not a display
     * name; "" means no event yet, and resetEditor then creates one when any event or contact
     * field is filled in.
     */
    private String eventName = "";
    /**
     * Id of the contact record tied to the inline event, taken from the first entry of the event's
     * "contacts" field; "" means none, so resetEditor either reuses a contact named like the set
     * list or creates one.
     */
    private String contactName = "";

    /**
     * Target of the delayed runnable posted at the end of loadData.
     */
    private static final void refreshLayout(SetListEditor editor) {
        editor.notifyChanged();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setCopyEnabled(true);
    }

    @Override
    public void onPickerHidden() {
        String title;
        // Unsaved items have no stored name to show, so they get the fixed new set list title;
        // saved ones use the record's "name" field.
        if (this.getNewItem()) {
            title = this.getContext().getString(R.string.NEW_SET_LIST);
        } else {
            title = App.Companion.getInstance().getDatabase().getRecordField(TableName.setLists, this.getItemId(), "name");
        }
        this.setPickerTitle(title);
    }

    @Override
    public void loadData() {
        // The name through title shortcut cells go in this first section; each addCell call passes
        // the current section count, tying the cell to the section added last.
        this.addSection(new SectionData(""));
        ListItem nameItem = new ListItem("name");
        nameItem.setType(ItemType.textInput);
        String name = this.getContext().getString(R.string.NAME);
        nameItem.setLabel(name);
        nameItem.setSingleLine(true);
        nameItem.setCapitalization(Capitalization.words);
        // Each initial value is read from the stored set list record by field name, the same names
        // resetEditor writes back.
        String listString = App.Companion.getInstance().getDatabase().getRecordField(TableName.setLists, this.getItemId(), "name");
        nameItem.setValue(listString);
        this.addCell(this.getSectionCount(), nameItem);
        ListItem colorItem = new ListItem("color");
        colorItem.setType(ItemType.picker);
        String string = this.getContext().getString(R.string.COLOR);
        colorItem.setLabel(string);
        colorItem.setOptions(App.Companion.getInstance().getDatabase().getTableData(TableName.textColors));
        colorItem.setOptionOrder("1,2,7,3,4,8,5,12,6,9,13");
        String color = App.Companion.getInstance().getDatabase().getRecordField(TableName.setLists, this.getItemId(), "color");
        colorItem.setValue(color);
        colorItem.setClickable(true);
        this.addCell(this.getSectionCount(), colorItem);
        // With Plus the events appear as one button whose text setEvents fills with the joined
        // event names; tapping it runs openEventPicker through OpenEventPickerAction.
        if (this.isPlus) {
            ListItem eventsItem = new ListItem("events");
            eventsItem.setType(ItemType.button);
            String string2 = this.getContext().getString(R.string.EVENTS);
            eventsItem.setLabel(string2);
            eventsItem.setValue("");
            eventsItem.setClickable(true);
            eventsItem.setAction(new OpenEventPickerAction(this));
            this.addCell(this.getSectionCount(), eventsItem);
        } else {
            // Without Plus, a set list has at most one event, edited inline
            if (this.events.size() > 1) {
                // Two or more linked ids cannot be shown in the inline cells, so the list is
                // dropped here; with eventName then "", a later save in this mode stores at most
                // the one event it creates.
                ArrayList<String> arrayList = new ArrayList<>();
                this.events = arrayList;
            }

            // An empty list leaves eventName as "", so the four cells below are read with an empty
            // id, and resetEditor will create a new event if any of them is filled in.
            String event = "";
            if (this.events.size() > 0) {
                event = this.events.get(0);
            }
            this.eventName = event;
            ListItem eventDateStartItem = new ListItem("dateStart");
            eventDateStartItem.setType(ItemType.datePicker);
            String string3 = this.getContext().getString(R.string.START_DATE);
            eventDateStartItem.setLabel(string3);
            // Dates and times come from the events table keyed by eventName, not from the set list
            // record; resetEditor writes them back to the same event.
            String string4 = App.Companion.getInstance().getDatabase().getRecordField(TableName.events, this.eventName, "dateStart");
            eventDateStartItem.setValue(string4);
            eventDateStartItem.setClickable(true);
            this.addCell(this.getSectionCount(), eventDateStartItem);
            ListItem eventDateEndItem = new ListItem("dateEnd");
            eventDateEndItem.setType(ItemType.datePicker);
            String string5 = this.getContext().getString(R.string.END_DATE);
            eventDateEndItem.setLabel(string5);
            String string6 = App.Companion.getInstance().getDatabase().getRecordField(TableName.events, this.eventName, "dateEnd");
            eventDateEndItem.setValue(string6);
            eventDateEndItem.setClickable(true);
            this.addCell(this.getSectionCount(), eventDateEndItem);
            ListItem timeStartItem = new ListItem("timeStart");
            timeStartItem.setType(ItemType.timePicker);
            String string7 = this.getContext().getString(R.string.START_TIME);
            timeStartItem.setLabel(string7);
            String string8 = App.Companion.getInstance().getDatabase().getRecordField(TableName.events, this.eventName, "timeStart");
            timeStartItem.setValue(string8);
            timeStartItem.setClickable(true);
            this.addCell(this.getSectionCount(), timeStartItem);
            ListItem timeEndItem = new ListItem("timeEnd");
            timeEndItem.setType(ItemType.timePicker);
            String string9 = this.getContext().getString(R.string.END_TIME);
            timeEndItem.setLabel(string9);
            String string10 = App.Companion.getInstance().getDatabase().getRecordField(TableName.events, this.eventName, "timeEnd");
            timeEndItem.setValue(string10);
            timeEndItem.setClickable(true);
            this.addCell(this.getSectionCount(), timeEndItem);
        }

        // Favorite and title shortcut switches appear in both modes and are saved through
        // getSwitchString.
        ListItem favoriteItem = new ListItem("favorite");
        favoriteItem.setType(ItemType.switchInput);
        String string11 = this.getContext().getString(R.string.FAVORITE);
        favoriteItem.setLabel(string11);
        String string12 = App.Companion.getInstance().getDatabase().getRecordField(TableName.setLists, this.getItemId(), "favorite");
        favoriteItem.setValue(string12);
        this.addCell(this.getSectionCount(), favoriteItem);
        ListItem titleShortcutItem = new ListItem("titleShortcut");
        titleShortcutItem.setType(ItemType.switchInput);
        String string13 = this.getContext().getString(R.string.TITLE_SHORTCUT);
        titleShortcutItem.setLabel(string13);
        String string14 = App.Companion.getInstance().getDatabase().getRecordField(TableName.setLists, this.getItemId(), "titleShortcut");
        titleShortcutItem.setValue(string14);
        this.addCell(this.getSectionCount(), titleShortcutItem);
        // A new set list gets only a continue button here; the timing, contact, notes, update,
        // project and user cells appear once it is saved, which is why resetEditor fills the
        // timing and project fields from app settings for new items.
        if (this.getNewItem()) {
            this.addSection(new SectionData("continue"));
            ListItem listItem = new ListItem("continue");
            listItem.setType(ItemType.cellButton);
            String string16 = this.getContext().getString(R.string.BUTTON_CONTINUE);
            listItem.setLabel(string16);
            // The continue button calls saveFromCellButton through SaveCellAction with the cell's
            // argument.
            listItem.setAction(new SaveCellAction(this));
            listItem.setClickable(true);
            this.addCell(this.getSectionCount(), listItem);
        } else {
            this.addSection(new SectionData(""));
            ListItem breakItem = new ListItem("timeDuringBreaks");
            // The four minutes-and-seconds pickers are read back on save with getIntegerValue
            // under the same field ids.
            breakItem.setType(ItemType.minutesSecondsPicker);
            String string17 = this.getContext().getString(R.string.TIME_DURING_BREAKS);
            breakItem.setLabel(string17);
            String string18 = App.Companion.getInstance().getDatabase().getRecordField(TableName.setLists, this.getItemId(), "timeDuringBreaks");
            breakItem.setValue(string18);
            breakItem.setClickable(true);
            this.addCell(this.getSectionCount(), breakItem);
            ListItem pauseItem = new ListItem("timeDuringPauses");
            pauseItem.setType(ItemType.minutesSecondsPicker);
            String string19 = this.getContext().getString(R.string.TIME_DURING_PAUSES);
            pauseItem.setLabel(string19);
            String string20 = App.Companion.getInstance().getDatabase().getRecordField(TableName.setLists, this.getItemId(), "timeDuringPauses");
            pauseItem.setValue(string20);
            pauseItem.setClickable(true);
            this.addCell(this.getSectionCount(), pauseItem);
            ListItem songsItem = new ListItem("timeBetweenSongs");
            songsItem.setType(ItemType.minutesSecondsPicker);
            String string21 = this.getContext().getString(R.string.TIME_BETWEEN_SONGS);
            songsItem.setLabel(string21);
            String string22 = App.Companion.getInstance().getDatabase().getRecordField(TableName.setLists, this.getItemId(), "timeBetweenSongs");
            songsItem.setValue(string22);
            songsItem.setClickable(true);
            this.addCell(this.getSectionCount(), songsItem);
            ListItem durationItem = new ListItem("songDuration");
            durationItem.setType(ItemType.minutesSecondsPicker);
            String string23 = this.getContext().getString(R.string.DEFAULT_SONG_DURATION);
            durationItem.setLabel(string23);
            String string24 = App.Companion.getInstance().getDatabase().getRecordField(TableName.setLists, this.getItemId(), "songDuration");
            durationItem.setValue(string24);
            durationItem.setClickable(true);
            this.addCell(this.getSectionCount(), durationItem);
            this.addSection(new SectionData(""));
            // Contact cells exist only without Plus and only for saved items; resetEditor reads
            // them under the same conditions and uses "" for new items.
            if (!this.isPlus) {
                String contactIds = App.Companion.getInstance().getDatabase().getRecordField(TableName.events, this.eventName, "contacts");
                // The contact id is the first entry of the event's comma-separated "contacts"
                // field, e.g. "c7,c9" gives c7; an empty list leaves contactName as "".
                ArrayList<String> contacts = TextHelper.helpers.split(contactIds, ",");
                String contactString = "";
                if (contacts.size() > 0) {
                    contactString = contacts.get(0);
                }
                this.contactName = contactString;
                ListItem contactNameItem = new ListItem("contactName");
                contactNameItem.setType(ItemType.textInput);
                String contactNameLabel = this.getContext().getString(R.string.CONTACT_NAME);
                contactNameItem.setLabel(contactNameLabel);
                contactNameItem.setSingleLine(true);
                contactNameItem.setCapitalization(Capitalization.words);
                // The four contact cells read the contact record keyed by contactName, and
                // resetEditor writes the same four fields back to it.
                String contactNameValue = App.Companion.getInstance().getDatabase().getRecordField(TableName.contacts, this.contactName, "contactName");
                contactNameItem.setValue(contactNameValue);
                this.addCell(this.getSectionCount(), contactNameItem);
                ListItem emailItem = new ListItem("email");
                emailItem.setType(ItemType.textInput);
                String emailLabel = this.getContext().getString(R.string.EMAIL);
                emailItem.setLabel(emailLabel);
                emailItem.setSingleLine(true);
                String emailValue = App.Companion.getInstance().getDatabase().getRecordField(TableName.contacts, this.contactName, "email");
                emailItem.setValue(emailValue);
                this.addCell(this.getSectionCount(), emailItem);
                ListItem phoneItem = new ListItem("phone");
                phoneItem.setType(ItemType.textInput);
                String phoneLabel = this.getContext().getString(R.string.PHONE);
                phoneItem.setLabel(phoneLabel);
                phoneItem.setSingleLine(true);
                String phoneValue = App.Companion.getInstance().getDatabase().getRecordField(TableName.contacts, this.contactName, "phone");
                phoneItem.setValue(phoneValue);
                this.addCell(this.getSectionCount(), phoneItem);
                ListItem addressItem = new ListItem("address");
                addressItem.setType(ItemType.textInputMultiline);
                String addressLabel = this.getContext().getString(R.string.ADDRESS);
                addressItem.setLabel(addressLabel);
                addressItem.setLines(4);
                addressItem.setCapitalization(Capitalization.words);
                String addressValue = App.Companion.getInstance().getDatabase().getRecordField(TableName.contacts, this.contactName, "address");
                addressItem.setValue(addressValue);
                this.addCell(this.getSectionCount(), addressItem);
            }

            ListItem notesItem = new ListItem("notes");
            notesItem.setType(ItemType.textInputMultiline);
            String string6 = this.getContext().getString(R.string.NOTES);
            notesItem.setLabel(string6);
            notesItem.setLines(6);
            String string7 = App.Companion.getInstance().getDatabase().getRecordField(TableName.setLists, this.getItemId(), "notes");
            notesItem.setValue(string7);
            this.addCell(this.getSectionCount(), notesItem);
            ListItem updateItem = new ListItem("update");
            updateItem.setType(ItemType.switchInput);
            updateItem.setLabel(Intrinsics.stringPlus(this.getContext().getString(R.string.SEND_UPDATE), "..."));
            // The update switch and its comment start empty on every load; they are not stored on
            // the set list, but when the switch is on at save they become two history entries.
            updateItem.setValue("");
            this.addCell(this.getSectionCount(), updateItem);
            ListItem updateCommentItem = new ListItem("updateComment");
            updateCommentItem.setType(ItemType.textInput);
            String string8 = this.getContext().getString(R.string.SEND_UPDATE_COMMENT);
            updateCommentItem.setLabel(string8);
            updateCommentItem.setSingleLine(true);
            updateCommentItem.setValue("");
            this.addCell(this.getSectionCount(), updateCommentItem);
            this.addSection(new SectionData(""));
            ListItem projectsItem = new ListItem("projects");
            projectsItem.setType(ItemType.button);
            String string10 = this.getContext().getString(R.string.PROJECT);
            projectsItem.setLabel(string10);
            // The project and user selections come from completePicking or the pickers;
            // formatUserNames shows ALL when the picked count reaches the number of active users.
            projectsItem.setValue(this.formatProjectNames(this.getSelectedProjects()));
            projectsItem.setAction(new OpenProjectPickerAction(this));
            projectsItem.setClickable(true);
            this.addCell(this.getSectionCount(), projectsItem);
            ListItem usersItem = new ListItem("users");
            usersItem.setType(ItemType.button);
            String usersLabel = this.getContext().getString(R.string.USERS);
            usersItem.setLabel(usersLabel);
            usersItem.setValue(this.formatUserNames(this.getSelectedUsers()));
            usersItem.setAction(new OpenUserPickerAction(this));
            usersItem.setClickable(true);
            this.addCell(this.getSectionCount(), usersItem);
        }

        // Schedules notifyChanged, through refreshLayout, 100 ms later on the app timer handler,
        // after all cells above have been added.
        SetListEditor editor = this;
        Runnable runnable = () -> refreshLayout(editor);
        App.Companion.getInstance().getTimerHandler().postDelayed(runnable, 100L);
    }

    @Override
    public void onCopyClicked() {
        // After the base copy the event and contact ids are cleared so the copy does not share the
        // original's records: with eventName "" a later save creates a fresh event instead of
        // renaming the original's, and the same holds for contactName. setEvents with update false
        // restores the saveNeeded flag it found.
        super.copyItem(TableName.setLists);
        ArrayList<String> eventsCp = new ArrayList<>();
        this.events = eventsCp;
        setEvents(eventsCp, false);
        eventName = "";
        contactName = "";
    }

    @Override
    public boolean resetEditor() {
        // Returns true when nothing needs saving or the save finished, and false after showing a
        // validation dialog; the checks run in order: empty name, no project, then end time before
        // start time.
        if (!this.getSaveNeeded()) {
            return true;
        } else if (Intrinsics.areEqual(this.getEditTextValue("name"), "")) {
            InputDialogFragment dialog = new InputDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", "");
            Object[] objs = new Object[1];
            // The lower-cased set list noun fills the single placeholder of the validation
            // message.
            objs[0] = TextHelper.helpers.toLowerCaseLocale(this.getContext().getString(R.string.SET_LIST));
            String msg = String.format(this.getContext().getString(R.string.VALIDATE_NAME), Arrays.copyOf(objs, objs.length));
            args.putString("message", msg);
            args.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
            dialog.setArguments(args);
            dialog.setTargetFragment(this, 0);
            dialog.show(this.getParentFragmentManager(), "validateName");
            return false;
        } else {
            // An empty projects string means no project is selected, which blocks the save.
            if (Intrinsics.areEqual(this.getSelectedProjects(), "")) {
                InputDialogFragment dialog = new InputDialogFragment();
                Bundle args = new Bundle();
                args.putString("title", "");
                Object[] objs = new Object[1];
                objs[0] = TextHelper.helpers.toLowerCaseLocale(this.getContext().getString(R.string.SET_LIST));
                String msg = String.format(this.getContext().getString(R.string.VALIDATE_PROJECTS), Arrays.copyOf(objs, objs.length));
                args.putString("message", msg);
                args.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
                dialog.setArguments(args);
                dialog.setTargetFragment(this, 0);
                dialog.show(this.getParentFragmentManager(), "validateProjects");
                return false;
            } else if (!this.isPlus && !Intrinsics.areEqual(this.getDateValue("timeEnd"), "") && (Intrinsics.areEqual(this.getDateString("dateStart"), this.getDateString("dateEnd")) || Intrinsics.areEqual(this.getDateString("dateEnd"), "")) && this.getDateValue("timeStart").compareTo(this.getDateValue("timeEnd")) > 0) {
                InputDialogFragment dialog = new InputDialogFragment();
                Bundle args = new Bundle();
                args.putString("title", "");
                String format = "%s %s %s";
                String msg = String.format(format, Arrays.copyOf(new Object[]{this.getContext().getString(R.string.END_TIME), this.getContext().getString(R.string.VALIDATE_REPORT_GREATER_THAN), this.getContext().getString(R.string.START_TIME)}, 3));
                args.putString("message", msg);
                args.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
                dialog.setArguments(args);
                dialog.setTargetFragment(this, 0);
                dialog.show(this.getParentFragmentManager(), "validateEndTime");
                this.selectRowInTable(this.getItemId(), "EventList");
                return false;
            } else {
                // When getEdited is true the songs are read from the current record, then the id
                // is cleared so the writes below create a new set list record, which receives
                // those songs further down.
                String copiedSongs = "";
                if (this.getEdited()) {
                    copiedSongs = App.Companion.getInstance().getDatabase().getRecordField(TableName.setLists, this.getItemId(), "songs");
                    this.setItemId((String) null);
                }

                TextHelper.Helpers helpers = TextHelper.helpers;
                String eventIds = helpers.join2(this.events, ",");
                App.Companion app = App.Companion;
                TableName setLists = TableName.setLists;
                // eventsChanged and oldRecord are captured before any write, so they describe the
                // record as it was; eventsChanged later triggers the song count refresh and
                // oldRecord decides whether dateUpdated is stamped.
                boolean eventsChanged = !Intrinsics.areEqual(eventIds, app.getInstance().getDatabase().getRecordField(setLists, this.getItemId(), "events"));
                DefaultValueMap oldRecord = app.getInstance().getDatabase().getRecord(setLists, this.getItemId());
                // The name goes first because writeField returns the record id, which is a new one
                // when getItemId is null; the writes that follow use that id.
                this.setItemId(app.getInstance().getDatabase().writeField(setLists, this.getItemId(), "name", this.getEditTextValue("name")));
                // Color is stored as the key found for the chosen option, not its shown label.
                app.getInstance().getDatabase().writeField(setLists, this.getItemId(), "color", this.findKeyForName("color"));
                app.getInstance().getDatabase().writeField(setLists, this.getItemId(), "events", helpers.join2(this.events, ","));
                app.getInstance().getDatabase().writeField(setLists, this.getItemId(), "favorite", this.getSwitchString("favorite"));
                app.getInstance().getDatabase().writeField(setLists, this.getItemId(), "titleShortcut", this.getSwitchString("titleShortcut"));
                BandDataStore database;
                // Saved items store their editable timing, notes, projects and users; new items
                // have none of those cells, so they get the app's selected project and timing
                // defaults from settings.
                if (!this.getNewItem()) {
                    database = app.getInstance().getDatabase();
                    database.writeField(setLists, this.getItemId(), "timeDuringBreaks", this.getIntegerValue("timeDuringBreaks"));
                    database = app.getInstance().getDatabase();
                    database.writeField(setLists, this.getItemId(), "timeDuringPauses", this.getIntegerValue("timeDuringPauses"));
                    database = app.getInstance().getDatabase();
                    database.writeField(setLists, this.getItemId(), "timeBetweenSongs", this.getIntegerValue("timeBetweenSongs"));
                    database = app.getInstance().getDatabase();
                    database.writeField(setLists, this.getItemId(), "songDuration", this.getIntegerValue("songDuration"));
                    database = app.getInstance().getDatabase();
                    database.writeField(setLists, this.getItemId(), "notes", this.getTextInputValue("notes"));
                    database = app.getInstance().getDatabase();
                    database.writeField(setLists, this.getItemId(), "projects", this.getSelectedProjects());
                    // All active users picked is stored as an empty list
                    String usersValue;
                    // For example, with three active users in the selected projects and "a,b,c"
                    // picked, split gives three entries, so "" is written; picking only "a,b"
                    // writes "a,b" as is.
                    if (helpers.split(this.getSelectedUsers(), ",").size() >= app.getInstance().findActiveUsers(this.getSelectedProjects()).size()) {
                        usersValue = "";
                    } else {
                        usersValue = this.getSelectedUsers();
                    }

                    app.getInstance().getDatabase().writeField(setLists, this.getItemId(), "users", usersValue);
                } else {
                    database = app.getInstance().getDatabase();
                    database.writeField(setLists, this.getItemId(), "projects", app.getInstance().getSelectedProject());
                    database = app.getInstance().getDatabase();
                    database.writeField(setLists, this.getItemId(), "timeDuringBreaks", app.getInstance().getSetting("timeDuringBreaks"));
                    database = app.getInstance().getDatabase();
                    database.writeField(setLists, this.getItemId(), "timeDuringPauses", app.getInstance().getSetting("timeDuringPauses"));
                    database = app.getInstance().getDatabase();
                    database.writeField(setLists, this.getItemId(), "timeBetweenSongs", app.getInstance().getSetting("timeBetweenSongs"));
                    database = app.getInstance().getDatabase();
                    database.writeField(setLists, this.getItemId(), "songDuration", app.getInstance().getSetting("songDuration"));
                }

                // addedUser is set for new records, including the new record created for a copy.
                if (this.getNewItem() || this.getEdited()) {
                    app.getInstance().getDatabase().writeField(setLists, this.getItemId(), "addedUser", app.getInstance().getSelectedUser());
                }

                if (this.getEdited()) {
                    // Written after the new record exists, so a copy keeps the songs read at the
                    // start of the save.
                    app.getInstance().getDatabase().writeField(setLists, this.getItemId(), "songs", copiedSongs);
                }

                DefaultValueMap newRecord = app.getInstance().getDatabase().getRecord(setLists, this.getItemId());
                // dateUpdated is stamped only when no record existed before or its field map now
                // differs; re-saving identical values leaves it as it was.
                if (oldRecord == null || !Intrinsics.areEqual(oldRecord, newRecord)) {
                    app.getInstance().getDatabase().writeField(setLists, this.getItemId(), "dateUpdated", FormatHelper.Formatter.formatDate(new Date(), true));
                }

                // Only saved items have the update switch; when it is on, two history entries
                // record the update flag and the comment text.
                if (!this.getNewItem() && this.isSwitchChecked("update")) {
                    app.getInstance().getDatabase().recordHistory(setLists, this.getItemId(), "update", "update", "1");
                    app.getInstance().getDatabase().recordHistory(setLists, this.getItemId(), "update", "updateComment", this.getEditTextValue("updateComment"));
                }

                if (!this.isPlus) {
                    // This local eventName holds the set list's name text, used as the event and
                    // contact name, while this.eventName is the event record id.
                    String eventName = this.getEditTextValue("name");
                    String eventDateStart = this.getDateString("dateStart");
                    String eventDateEnd = this.getDateString("dateEnd");
                    String eventTimeStart = this.getDateValue("timeStart");
                    String eventTimeEnd = this.getDateValue("timeEnd");
                    // New items have no contact cells, so their contact values are forced to "".
                    String contactName = this.getNewItem() ? "" : this.getEditTextValue("contactName");
                    String email = this.getNewItem() ? "" : this.getEditTextValue("email");
                    String phone = this.getNewItem() ? "" : this.getEditTextValue("phone");
                    String address = this.getNewItem() ? "" : this.getTextInputValue("address");
                    // If any of the eight inline fields has a value, the event is created or
                    // updated; if all are empty, the linked event is removed and the set list's
                    // events field is cleared.
                    if (!Intrinsics.areEqual(eventDateStart, "") || !Intrinsics.areEqual(eventDateEnd, "") || !Intrinsics.areEqual(eventTimeStart, "") || !Intrinsics.areEqual(eventTimeEnd, "") || !Intrinsics.areEqual(contactName, "") || !Intrinsics.areEqual(email, "") || !Intrinsics.areEqual(phone, "") || !Intrinsics.areEqual(address, "")) {
                        if (Intrinsics.areEqual(this.eventName, "")) {
                            // A null id makes writeField create the event and return its id, which
                            // is added to events and then stored alone in the set list's events
                            // field.
                            this.eventName = app.getInstance().getDatabase().writeField(TableName.events, (String) null, "name", eventName);
                            this.events.add(this.eventName);
                            app.getInstance().getDatabase().writeField(TableName.events, this.eventName, "projects", this.getSelectedProjects());
                            app.getInstance().getDatabase().writeField(TableName.events, this.eventName, "added", FormatHelper.Formatter.formatSqlDateTime(new Date(), true));
                            app.getInstance().getDatabase().writeField(setLists, this.getItemId(), "events", this.eventName);
                        } else {
                            app.getInstance().getDatabase().writeField(TableName.events, this.eventName, "name", eventName);
                        }

                        app.getInstance().getDatabase().writeField(TableName.events, this.eventName, "dateStart", eventDateStart);
                        app.getInstance().getDatabase().writeField(TableName.events, this.eventName, "dateEnd", eventDateEnd);
                        app.getInstance().getDatabase().writeField(TableName.events, this.eventName, "timeStart", eventTimeStart);
                        app.getInstance().getDatabase().writeField(TableName.events, this.eventName, "timeEnd", eventTimeEnd);
                    } else {
                        if (!Intrinsics.areEqual(this.eventName, "")) {
                            // With no event data left, the linked event record is removed and the
                            // id reset so the next save starts fresh.
                            app.getInstance().getDatabase().removeRecord(TableName.events, this.eventName, true);
                            this.eventName = "";
                        }

                        this.events = new ArrayList<>();
                        app.getInstance().getDatabase().writeField(setLists, this.getItemId(), "events", "");
                    }

                    // Contacts are handled only for saved items, matching the cells built in
                    // loadData.
                    if (!this.getNewItem()) {
                        if (!Intrinsics.areEqual(contactName, "") || !Intrinsics.areEqual(email, "") || !Intrinsics.areEqual(phone, "") || !Intrinsics.areEqual(address, "")) {
                            if (Intrinsics.areEqual(this.contactName, "")) {
                                // With no linked contact, a contact whose name equals the set list
                                // name is reused if found; otherwise a new active contact is
                                // created with the current projects and an added time, then linked
                                // to the event.
                                String existingContact = app.getInstance().getDatabase().findIdByValue(TableName.contacts, "name", eventName);
                                String uid;
                                if (!Intrinsics.areEqual(existingContact, "")) {
                                    uid = existingContact;
                                } else {
                                    uid = app.getInstance().getDatabase().writeField(TableName.contacts, (String) null, "name", eventName);
                                    app.getInstance().getDatabase().writeField(TableName.contacts, uid, "projects", this.getSelectedProjects());
                                    app.getInstance().getDatabase().writeField(TableName.contacts, uid, "active", "1");
                                    app.getInstance().getDatabase().writeField(TableName.contacts, uid, "added", FormatHelper.Formatter.formatSqlDateTime(new Date(), true));
                                }

                                this.contactName = uid;
                                app.getInstance().getDatabase().writeField(TableName.events, this.eventName, "contacts", this.contactName);
                            } else {
                                app.getInstance().getDatabase().writeField(TableName.contacts, this.contactName, "name", eventName);
                            }

                            app.getInstance().getDatabase().writeField(TableName.contacts, this.contactName, "contactName", contactName);
                            app.getInstance().getDatabase().writeField(TableName.contacts, this.contactName, "email", email);
                            app.getInstance().getDatabase().writeField(TableName.contacts, this.contactName, "phone", phone);
                            app.getInstance().getDatabase().writeField(TableName.contacts, this.contactName, "address", address);
                        } else {
                            // All four contact fields empty: the linked contact is deleted and, if
                            // an event exists, its contacts field is cleared.
                            if (!Intrinsics.areEqual(this.contactName, "")) {
                                app.getInstance().getDatabase().removeRecord(TableName.contacts, this.contactName, true);
                                this.contactName = "";
                            }

                            if (!Intrinsics.areEqual(this.eventName, "")) {
                                app.getInstance().getDatabase().writeField(TableName.events, this.eventName, "contacts", "");
                            }
                        }
                    }
                }

                app.getInstance().getDatabase().getTableData(TableName.history);
                // Song set list counts are refreshed when the record is new, copied or its events
                // changed; the song list is read after the writes above, so a copy's songs are
                // counted.
                if (this.getNewItem() || this.getEdited() || eventsChanged) {
                    Iterable songs = app.getInstance().songsFromString(app.getInstance().getDatabase().getRecordField(setLists, this.getItemId(), "songs"));
                    Iterator songIterator = songs.iterator();

                    while (songIterator.hasNext()) {
                        String songChanged = (String) songIterator.next();
                        // Song entries containing a hyphen or a tilde are not passed to
                        // updateSongSetListCounts.
                        if (!StringsKt.contains(songChanged, "-", false) && !StringsKt.contains(songChanged, "~", false)) {
                            App.Companion.getInstance().getDatabase().updateSongSetListCounts(songChanged, this.getSelectedProjects());
                        }
                    }
                }

                if (this.getNewItem() || this.getEdited()) {
                    // An open LayoutPickerFragment, if found, is pointed at the saved id and
                    // reloaded so it shows this set list.
                    LayoutPickerFragment picker = (LayoutPickerFragment) App.Companion.getInstance().findPage(this.getActivity(), LayoutPickerFragment.class);
                    if (picker != null) {
                        picker.setListName(this.getItemId());
                    }
                    if (picker != null) {
                        picker.reload(true, false);
                    }
                }

                app.getInstance().saveAndSync(true, true);
                // For new items completePicking then reloads the editor state from the stored
                // record, but only if getSaveNeeded is false by then.
                if (this.getNewItem()) {
                    super.resetEditor();
                    this.completePicking();
                } else {
                    super.resetEditor();
                }

                return true;
            }
        }
    }

    @Override
    public void deleteItem() {
        // Only a stored item that is not a copy has records to delete; otherwise the base
        // deleteItem runs alone.
        if (!this.getNewItem() && !this.getEdited()) {
            if (!this.isPlus) {
                // Without Plus the inline event and contact belong to this set list, so they are
                // removed with it.
                if (!Intrinsics.areEqual(this.eventName, "")) {
                    App.Companion.getInstance().getDatabase().removeRecord(TableName.events, this.eventName, true);
                }

                if (!Intrinsics.areEqual(this.contactName, "")) {
                    App.Companion.getInstance().getDatabase().removeRecord(TableName.contacts, this.contactName, true);
                }
            }

            App.Companion app = App.Companion;
            TableName setLists = TableName.setLists;
            // The song list is read before the record is removed, since it is needed afterwards to
            // refresh each song's set list count.
            String setSongs = app.getInstance().getDatabase().getRecordField(setLists, this.getItemId(), "songs");
            app.getInstance().getDatabase().removeRecord(setLists, this.getItemId(), true);
            Iterable songs = app.getInstance().songsFromString(setSongs);
            Iterator songIterator = songs.iterator();

            while (songIterator.hasNext()) {
                String songChanged = (String) songIterator.next();
                if (!StringsKt.contains(songChanged, "-", false) && !StringsKt.contains(songChanged, "~", false)) {
                    App.Companion.getInstance().getDatabase().updateSongSetListCounts(songChanged, this.getSelectedProjects());
                }
            }

            app.getInstance().saveAndSync(true, true);
            super.deleteItem();
            // popFragments gets mode 2 in split view and 1 otherwise.
            int mode = app.getInstance().getMainView().isSplitView() ? 2 : 1;
            app.getInstance().popFragments(this.getActivity(), mode, false);
        } else {
            super.deleteItem();
        }
    }

    @Override
    public void openProjectPicker(String cellId) {
        super.showProjectPicker(cellId, false);
    }

    @Override
    public void onDeleteClicked() {
        // Because && binds tighter than ||, this asks for confirmation when the item is stored and
        // not a copy, or has unsaved changes; an untouched new item or copy goes straight to the
        // base deleteItem.
        if (!this.getNewItem() && !this.getEdited() || this.getSaveNeeded()) {
            InputDialogFragment dialog = new InputDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", this.getContext().getString(R.string.DELETE_SET_LIST));
            args.putString("message", this.getContext().getString(R.string.CONFIRM_DELETE_SET_LIST));
            args.putString("button1Text", this.getContext().getString(R.string.BUTTON_DELETE));
            args.putString("button2Text", this.getContext().getString(R.string.BUTTON_CANCEL));
            dialog.setArguments(args);
            // The dialog reports back to this fragment with the confirmDelete request code.
            dialog.setTargetFragment(this, LayoutUtilsKt.utils.toUnsignedShort(R.id.confirmDelete));
            dialog.show(this.getParentFragmentManager(), "confirmDelete");
        } else {
            super.deleteItem();
        }

    }

    @Override
    public String formatUserNames(String users) {
        String label;
        // Mirrors the storage rule in resetEditor: if the picked count reaches the number of
        // active users in the selected projects, the label is ALL rather than the list of names.
        if (TextHelper.helpers.split(users, ",").size() >= App.Companion.getInstance().findActiveUsers(this.getSelectedProjects()).size()) {
            label = this.getContext().getString(R.string.ALL);
        } else {
            label = super.formatUserNames(users);
        }

        return label;
    }

    @Override
    public void completePicking() {
        // Reloads the editor from the stored record only when there are no unsaved changes, so
        // pending edits are not overwritten.
        if (!this.getSaveNeeded()) {
            super.completePicking();
            App.Companion app = App.Companion;
            TableName setLists = TableName.setLists;
            this.setSelectedProjects(app.getInstance().getDatabase().getRecordField(setLists, this.getItemId(), "projects"));
            this.setSelectedUsers(app.getInstance().getDatabase().getRecordField(setLists, this.getItemId(), "users"));
            // A new item starts with the app's selected project and no explicit users, overriding
            // whatever was read above.
            if (this.getNewItem()) {
                this.setSelectedProjects(app.getInstance().getSelectedProject());
                this.setSelectedUsers("");
            }

            // An empty users value is stored to mean all active users, so it is expanded back to
            // their ids joined with commas for the picker and label.
            if (Intrinsics.areEqual(this.getSelectedUsers(), "")) {
                TextHelper.Helpers helpers = TextHelper.helpers;
                this.setSelectedUsers(helpers.join2(app.getInstance().findActiveUsers(this.getSelectedProjects()), ","));
            }

            String eventIds = app.getInstance().getDatabase().getRecordField(setLists, this.getItemId(), "events");
            TextHelper.Helpers helpers = TextHelper.helpers;
            // Event ids come from the record's comma-separated "events" field.
            this.events = helpers.split(eventIds, ",");
            String planValue = app.getInstance().getDatabase().getRecordField(TableName.account, app.getInstance().getAccountId(), "plus");
            // isPlus is set before refreshTable; loadData branches on it to choose between the
            // events button and the inline cells.
            this.isPlus = helpers.isTruthy(planValue);
            this.refreshTable(true, false);
            // setEvents with update false keeps the saveNeeded flag as it was before the load.
            this.setEvents(this.events, false);
            this.onPickerHidden();
        }

    }

    @Override
    public void onUsersPicked(ArrayList<String> usersPicked) {
        super.onUsersPicked(usersPicked);
        // An empty pick is treated as all active users of the selected projects, and the users
        // cell text is refreshed to match.
        if (Intrinsics.areEqual(this.getSelectedUsers(), "")) {
            TextHelper.Helpers helpers = TextHelper.helpers;
            this.setSelectedUsers(helpers.join2(App.Companion.getInstance().findActiveUsers(this.getSelectedProjects()), ","));
            this.updateFieldValue("users", this.formatUserNames(this.getSelectedUsers()));
        }
    }

    @Override
    public void onFieldChanged(Object sender) {
        this.setSaveNeeded(true);
        this.updateButtons();
        // The sender is either a field id string or a view whose field id is looked up; any other
        // type gives "".
        String fieldId = sender instanceof String ? (String) sender : (sender instanceof View ? this.findFieldId((View) sender) : "");
        // When the events change and the name is still empty, the name is filled from the events
        // cell text, the comma-joined event names set by setEvents.
        if (Intrinsics.areEqual(fieldId, "events") && Intrinsics.areEqual(this.getEditTextValue("name"), "")) {
            this.setTextAndNotify("name", this.getFieldValue("events"));
        }

        this.notifyChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultValue, Intent resultData) {
        // Matches the request code openEventPicker passes to openPopup; only a result of 1 with an
        // itemsPicked list is applied, and other requests go to the base handler.
        if (requestCode == LayoutUtilsKt.utils.toUnsignedShort(R.id.eventPicker) && resultValue == 1) {
            ArrayList<String> itemsPicked = resultData.getStringArrayListExtra("itemsPicked");
            if (itemsPicked != null) {
                this.onEventsPicked(itemsPicked);
            }
        } else {
            super.onActivityResult(requestCode, resultValue, resultData);
        }

    }

    public final void notifyChanged() {
    }

    /**
     * Stores the ids and, with Plus, shows their names joined with ", ", e.g. ids whose names are
     * Gig and Tour show "Gig, Tour"; without Plus there is no events cell to update.
     */
    public final void setEvents(ArrayList<String> events, boolean update) {
        boolean saveNeeded = this.getSaveNeeded();
        this.events = events;
        if (this.isPlus) {
            ArrayList<String> eventNames = new ArrayList<>();
            for (String event : events) {
                eventNames.add(App.Companion.getInstance().getDatabase().getRecordField(TableName.events, event, "name"));
            }

            TextHelper.Helpers helpers = TextHelper.helpers;
            String joinedNames = helpers.join2(eventNames, ", ");
            this.updateFieldValue("events", joinedNames);
        }

        // With update false (loading, copying) the saveNeeded value from before the call is
        // restored and the buttons refreshed; with true the flag is left as it now is.
        if (!update) {
            this.setSaveNeeded(saveNeeded);
            this.updateButtons();
        }

    }

    public final void openEventPicker(String cellTag) {
        PickerFragment picker = new EventSelectFragment();
        // The picker gets a copy of events, so its selection changes do not alter this list until
        // a result arrives.
        ArrayList<String> pickedItems = new ArrayList<>(this.events);
        picker.setPickedItems(pickedItems);
        picker.setMultipleSelect(true);
        picker.setRestoring(false);
        picker.setTitle(this.getSelectedProjects());
        App.Companion app = App.Companion;
        // The events column of every set list is joined and split again to flatten comma lists:
        // ["a,b", "b,c"] gives "a,b,b,c" and then [a, b, b, c].
        ArrayList<String> setListEvents = app.getInstance().getDatabase().getColumn(TableName.setLists, "events");
        TextHelper.Helpers helpers = TextHelper.helpers;
        String joinedEvents = helpers.join2(setListEvents, ",");
        ArrayList<String> otherEvents = helpers.split(joinedEvents, ",");
        // removeAll drops each occurrence of the current ids, so with events [b] the list above
        // becomes [a, c]; ids shared by several other set lists can still appear more than once.
        otherEvents.removeAll(this.events);
        picker.setAllItems(otherEvents);
        // The request code opened here is the one onActivityResult checks before passing the
        // picked ids to onEventsPicked.
        app.getInstance().openPopup(this, picker, R.id.popupSizeSmall, LayoutUtilsKt.utils.toUnsignedShort(R.id.eventPicker));
    }

    public final void onEventsPicked(ArrayList<String> eventsPicked) {
        this.events = eventsPicked;
        // Passes update true, so setEvents does not restore the earlier saveNeeded flag.
        this.setEvents(eventsPicked, true);
    }
}
