/*
 * Edits one fund record. loadData builds a single section of cells from the funds table. Field
 * changes mark a save as needed, and resetEditor validates the inputs, writes each field back and
 * syncs. A failed check shows an InputDialogFragment targeted at this fragment and reselects the
 * fund's row in FundList. Project and user cells open pickers through ProjectPickerRef and
 * UserPickerRef. An empty user list is expanded to all active users of the selected projects after
 * loading and picking, and it is collapsed back to empty on save when every active user is chosen.
 */
package app.screens;

import android.os.Bundle;

import app.base.InputDialogFragment;
import app.table.ItemEditFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.LayoutUtilsKt;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Edits a fund record.
 *
 * @property balance Current balance.
 */
public final class FundEditorFragment extends ItemEditFragment {

    /**
     * Set from outside through setBalance. resetEditor lets an inactive fund be saved only while
     * this value is exactly zero.
     */
    private float balance;

    /**
     * A new fund gets the generic new-fund text as the picker title. Otherwise the title is the
     * name stored in the funds table, not the text being edited.
     */
    @Override
    public void onPickerHidden() {

        String id2 = this.getNewItem() ? this.getContext().getString(R.string.NEW_FUND) : App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.funds, this.getItemId(), "name");

        Intrinsics.checkNotNullExpressionValue(id2, "if (this.isNew) this.con…e.funds, this.id, \"name\")");

        this.setPickerTitle(id2);
    }

    /**
     * Called by ProjectPickerRef with the tapped cell's id. It opens the inherited project picker
     * for that cell with the second flag false.
     */
    public void pickProjects(String cellId) {
        Intrinsics.checkNotNullParameter(cellId, "cellId");
        super.showProjectPicker(cellId, false);
    }

    @Override
    public void loadData() {
        // One untitled section holds all five cells, in the order name, starting balance,
        // projects, users, active. Each addCell targets the section just added.
        this.addSection(new SectionData(""));

        String f;
        final ListItem name = new ListItem("name");
        name.setItemType(ListItem.ItemType.textInput);
        String title = this.getContext().getString(R.string.NAME);
        Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.NAME)");
        name.setTitle(title);
        name.setCapitalization(ListItem.Capitalization.words);
        App.Companion appCompanion2 = App.Companion;

        name.setValue(appCompanion2.getInstance().getDatabase().getRecordField(BandDataStore.TableName.funds, this.getItemId(), "name"));
        this.addCell(this.lastSection(), name);
        final ListItem startingBalance = new ListItem("startingBalance");
        startingBalance.setItemType(ListItem.ItemType.decimalInput);
        String title3 = this.getContext().getString(R.string.STARTING_BALANCE);
        Intrinsics.checkNotNullExpressionValue(title3, "this.context.getString(R.string.STARTING_BALANCE)");
        startingBalance.setTitle(title3);
        // required starts true and is reused below to choose where the active switch gets its
        // value.
        boolean required = true;
        startingBalance.setRequired(true);

        startingBalance.setValue(appCompanion2.getInstance().getDatabase().getRecordField(BandDataStore.TableName.funds, this.getItemId(), "startingBalance"));
        this.addCell(this.lastSection(), startingBalance);
        final ListItem projects = new ListItem("projects");
        projects.setItemType(ListItem.ItemType.button);
        String title5 = this.getContext().getString(R.string.PROJECT);
        Intrinsics.checkNotNullExpressionValue(title5, "this.context.getString(R.string.PROJECT)");
        projects.setTitle(title5);

        // Shows the formatted names of the current selection. The selection itself is loaded by
        // completePicking.
        f = this.formatProjectNames(this.getSelectedProjects());
        projects.setValue(f);
        projects.setOnChange((Function1) (new ProjectPickerRef(this)));
        projects.setMultiple(true);
        this.addCell(this.lastSection(), projects);
        final ListItem users = new ListItem("users");
        users.setItemType(ListItem.ItemType.button);
        String title7 = this.getContext().getString(R.string.USERS);
        Intrinsics.checkNotNullExpressionValue(title7, "this.context.getString(R.string.USERS)");
        users.setTitle(title7);

        // formatUserNames shows the ALL label when the selection covers every active user of the
        // selected projects.
        f = this.formatUserNames(this.getSelectedUsers());
        users.setValue(f);
        users.setOnChange((Function1) (new UserPickerRef(this)));
        users.setMultiple(true);
        this.addCell(this.lastSection(), users);
        final ListItem active = new ListItem("active");
        active.setItemType(ListItem.ItemType.switchInput);
        String title9 = this.getContext().getString(R.string.ACTIVE);
        Intrinsics.checkNotNullExpressionValue(title9, "this.context.getString(R.string.ACTIVE)");
        active.setTitle(title9);
        // A new fund's switch defaults to "1" (on) instead of reading the record. An existing fund
        // shows its stored active flag.
        if (this.getNewItem()) {
            required = false;
        }
        active.setValue(required ? appCompanion2.getInstance().getDatabase().getRecordField(BandDataStore.TableName.funds, this.getItemId(), "active") : "1");
        this.addCell(this.lastSection(), active);
    }

    /**
     * Returns true when nothing needs saving or the save succeeds. Returns false when a check
     * fails, after a dialog explains why and the row is reselected. The checks run in order: empty
     * name, no projects, duplicate name, then balance against the active switch. Only the first
     * failure is reported.
     */
    @Override
    public boolean resetEditor() {

        if (this.getSaveNeeded()) {
            String text;
            String text2;
            BandDataStore.TableName tableName;
            // The name is checked first, so a fund with neither a name nor projects reports only
            // the name.
            if (this.getEditTextValue("name").length() == 0) {
                Bundle bundle = new Bundle();
                InputDialogFragment alert = new InputDialogFragment();
                bundle.putString("title", "");
                String template = this.getContext().getString(R.string.VALIDATE_NAME);
                Intrinsics.checkNotNullExpressionValue(template, "this.context.getString(R.string.VALIDATE_NAME)");
                String string = this.getContext().getString(R.string.FUND);

                Intrinsics.checkNotNullExpressionValue(string, "this.context.getString(R.string.FUND)");
                // The localized word for fund, lowercased, fills the template's single
                // placeholder.
                Object[] args = new Object[]{TextHelper.Helpers.toLowerCaseLocale(string)};
                text2 = String.format(template, Arrays.copyOf(args, args.length));
                Intrinsics.checkNotNullExpressionValue(text2, "java.lang.String.format(format, *args)");
                bundle.putString("message", text2);
                text = this.getContext().getString(R.string.BUTTON_OK);
                bundle.putString("button1Text", text);
                alert.setArguments(bundle);
                alert.setTargetFragment(this, 0);
                alert.show(this.getFragmentManager(), "validateName");
                this.selectRowInTable(this.getItemId(), "FundList");
                return false;
            } else if (this.getSelectedProjects().length() == 0) {
                Bundle bundle = new Bundle();
                InputDialogFragment alert = new InputDialogFragment();
                bundle.putString("title", "");
                String template = this.getContext().getString(R.string.VALIDATE_PROJECTS);
                Intrinsics.checkNotNullExpressionValue(template, "this.context.getString(R.string.VALIDATE_PROJECTS)");
                String string = this.getContext().getString(R.string.FUND);
                Intrinsics.checkNotNullExpressionValue(string, "this.context.getString(R.string.FUND)");
                Object[] args = new Object[]{TextHelper.Helpers.toLowerCaseLocale(string)};
                text2 = String.format(template, Arrays.copyOf(args, args.length));
                Intrinsics.checkNotNullExpressionValue(text2, "java.lang.String.format(format, *args)");
                bundle.putString("message", text2);
                text = this.getContext().getString(R.string.BUTTON_OK);
                bundle.putString("button1Text", text);
                alert.setArguments(bundle);
                alert.setTargetFragment(this, 0);
                alert.show(this.getFragmentManager(), "validateProjects");
                this.selectRowInTable(this.getItemId(), "FundList");
                return false;
            } else {

                String name = this.getEditTextValue("name");
                // A new fund's stored name is taken as empty, so any non-empty name goes on to the
                // duplicate lookup.
                String lookupName = this.getNewItem() ? "" : App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.funds, this.getItemId(), "name");

                // The lookup runs only when the name differs from the stored one. It searches the
                // funds' name field while excluding this fund's id, and any non-empty result means
                // another fund already has the name.
                if (!Intrinsics.areEqual(name, lookupName) && !Intrinsics.areEqual(App.Companion.getInstance().getDatabase().findIdExcluding(tableName = BandDataStore.TableName.funds, "name", name, true, this.getItemId()), "")) {
                    Bundle bundle = new Bundle();
                    InputDialogFragment alert = new InputDialogFragment();
                    bundle.putString("title", "");
                    String template = this.getContext().getString(R.string.VALIDATE_NAME_DUPLICATE);
                    Intrinsics.checkNotNullExpressionValue(template, "this.context.getString(R….VALIDATE_NAME_DUPLICATE)");
                    String string = this.getContext().getString(R.string.FUND);
                    Intrinsics.checkNotNullExpressionValue(string, "this.context.getString(R.string.FUND)");
                    // This template takes two values: the lowercased word for fund and the
                    // rejected name.
                    Object[] args = new Object[]{TextHelper.Helpers.toLowerCaseLocale(string), name};
                    text2 = String.format(template, Arrays.copyOf(args, args.length));
                    Intrinsics.checkNotNullExpressionValue(text2, "java.lang.String.format(format, *args)");
                    bundle.putString("message", text2);
                    text = this.getContext().getString(R.string.BUTTON_OK);
                    bundle.putString("button1Text", text);
                    alert.setArguments(bundle);
                    alert.setTargetFragment(this, 0);
                    alert.show(this.getFragmentManager(), "validateName");
                    this.selectRowInTable(this.getItemId(), "FundList");
                    return false;
                } else if (this.balance == 0.0F || this.isSwitchChecked("active")) {
                    App.Companion appCompanion2 = App.Companion;

                    // The name is written first: writeField returns the id, which a new fund gets here
                    // for the later writes.
                    this.setItemId(appCompanion2.getInstance().getDatabase().writeField(BandDataStore.TableName.funds, this.getItemId(), "name", this.getEditTextValue("name")));
                    // The starting balance is written from getNumericValue rather than from the
                    // raw cell text.
                    appCompanion2.getInstance().getDatabase().writeField(BandDataStore.TableName.funds, this.getItemId(), "startingBalance", this.getNumericValue("startingBalance"));
                    appCompanion2.getInstance().getDatabase().writeField(BandDataStore.TableName.funds, this.getItemId(), "projects", this.getSelectedProjects());
                    tableName = BandDataStore.TableName.funds;
                    String id2 = this.getItemId();
                    // For example, with 3 active users in the selected projects, choosing 2 stores
                    // that comma-joined pair, while choosing all 3 stores "". completePicking and
                    // onUsersPicked expand "" back to the full list.
                    String field = "users";

                    // An empty value stands for all active users of the selected projects.
                    String value = TextHelper.Helpers.split(this.getSelectedUsers(), ",").size() < appCompanion2.getInstance().findActiveUsers(this.getSelectedProjects()).size() ? this.getSelectedUsers() : "";
                    appCompanion2.getInstance().getDatabase().writeField(tableName, id2, field, value);
                    appCompanion2.getInstance().getDatabase().writeField(BandDataStore.TableName.funds, this.getItemId(), "active", this.getSwitchString("active"));

                    // Syncing happens once, after every field is written. super.resetEditor runs
                    // only on this successful path.
                    appCompanion2.getInstance().saveAndSync(true, true);
                    super.resetEditor();
                    return true;
                } else {
                    Bundle bundle = new Bundle();
                    InputDialogFragment alert = new InputDialogFragment();
                    bundle.putString("title", "");
                    bundle.putString("message", this.getContext().getString(R.string.VALIDATE_FUND_ACTIVE));
                    text = this.getContext().getString(R.string.BUTTON_OK);
                    bundle.putString("button1Text", text);
                    alert.setArguments(bundle);
                    alert.setTargetFragment(this, 0);
                    alert.show(this.getFragmentManager(), "validateActive");
                    // The switch is set back on, since with a nonzero balance the fund can be
                    // saved only while active.
                    this.setSwitchState("active", true);
                    this.selectRowInTable(this.getItemId(), "FundList");
                    return false;
                }
            }
        } else {
            // With no pending changes, nothing is validated or written.
            return true;
        }
    }

    /**
     * A stored fund with no unsaved edits is removed from the funds table and synced before the
     * inherited handling runs. A new or edited fund gets only the inherited handling, and the
     * table is left unchanged.
     */
    @Override
    public void deleteItem() {
        if (!this.getNewItem() && !this.getEdited()) {
            App.Companion appCompanion2 = App.Companion;

            appCompanion2.getInstance().getDatabase().removeRecord(BandDataStore.TableName.funds, this.getItemId(), true);
            appCompanion2.getInstance().saveAndSync(true, true);
            super.deleteItem();
        } else {
            super.deleteItem();
        }
    }

    /**
     * When the fund is stored and unedited, or when a save is pending, it checks for transactions
     * and asks before deleting. In any other state it goes straight to deleteItem.
     */
    @Override
    public void onDeleteClicked() {

        if (!this.getNewItem() && !this.getEdited() || this.getSaveNeeded()) {
            // Scans the transaction records and stops at the first one whose fund field equals
            // this fund's id.
            Iterator<String> iterator = App.Companion.getInstance().getDatabase().getTableData(BandDataStore.TableName.transactions).keySet().iterator();
            // A fund that still has transactions cannot be deleted.
            boolean inUse = false;
            while (iterator.hasNext()) {
                String transId = iterator.next();
                String id2 = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.transactions, transId, "fund");
                if (Intrinsics.areEqual(id2, this.getItemId())) {
                    inUse = true;
                    break;
                }
            }

            Bundle bundle;
            InputDialogFragment alert;
            String text;
            if (inUse) {
                bundle = new Bundle();

                alert = new InputDialogFragment();
                bundle.putString("title", "");
                bundle.putString("message", this.getContext().getString(R.string.VALIDATE_DELETE_FUND));
                text = this.getContext().getString(R.string.BUTTON_OK);
                bundle.putString("button1Text", text);
                alert.setArguments(bundle);
                alert.setTargetFragment(this, 0);
                alert.show(this.getFragmentManager(), "validateDelete");
            } else {
                bundle = new Bundle();
                alert = new InputDialogFragment();
                bundle.putString("title", this.getContext().getString(R.string.DELETE_FUND));
                bundle.putString("message", this.getContext().getString(R.string.CONFIRM_DELETE_FUND));
                text = this.getContext().getString(R.string.BUTTON_DELETE);
                bundle.putString("button1Text", text);
                String string = this.getContext().getString(R.string.BUTTON_CANCEL);

                bundle.putString("button2Text", string);
                alert.setArguments(bundle);
                // The request code is R.id.confirmDelete passed through toUnsignedShort. This sets
                // the confirmation apart from the plain notices, which are all sent with code 0.
                alert.setTargetFragment(this, LayoutUtilsKt.utils.toUnsignedShort(R.id.confirmDelete));
                alert.show(this.getFragmentManager(), "confirmDelete");
            }
            return;
        }
        super.deleteItem();
    }

    /**
     * Returns the ALL label when the number of chosen ids reaches the number of active users in
     * the selected projects. Otherwise the inherited formatting is used. For example, 4 ids
     * against 4 active users give ALL, while 2 ids give the inherited list.
     */
    @Override
    public String formatUserNames(String users) {
        Intrinsics.checkNotNullParameter(users, "users");

        App.Companion appCompanion2 = App.Companion;
        return TextHelper.Helpers.split(users, ",").size() >= appCompanion2.getInstance().findActiveUsers(this.getSelectedProjects()).size() ? this.getContext().getString(R.string.ALL) : super.formatUserNames(users);
    }

    /**
     * Does nothing while a save is pending, so picks not yet saved are not overwritten by the
     * stored record. Otherwise it reloads both selections from the funds record, then redraws the
     * table and the picker title.
     */
    @Override
    public void completePicking() {
        if (this.getSaveNeeded()) return;
        super.completePicking();

        App.Companion app = App.Companion;

        this.setSelectedProjects(app.getInstance().getDatabase().getRecordField(BandDataStore.TableName.funds, this.getItemId(), "projects"));
        this.setSelectedUsers(app.getInstance().getDatabase().getRecordField(BandDataStore.TableName.funds, this.getItemId(), "users"));
        // For a new fund, the app's currently selected project is set before the user expansion
        // below, so its users come from that project.
        if (this.getNewItem()) this.setSelectedProjects(app.getInstance().getSelectedProject());
        // An empty stored user list is expanded to every active user of the selected projects.
        if (Intrinsics.areEqual(this.getSelectedUsers(), "")) {
            this.setSelectedUsers(TextHelper.Helpers.join2(app.getInstance().findActiveUsers(this.getSelectedProjects()), ","));
        }

        this.refreshTable(true, false);
        this.onPickerHidden();
    }

    /**
     * Any cell change marks the fund as needing a save, so the next resetEditor validates and
     * writes it.
     */
    @Override
    public void onFieldChanged(Object sender) {
        Intrinsics.checkNotNullParameter(sender, "sender");

        this.setSaveNeeded(true);
        this.updateButtons();
    }

    /**
     * After the inherited handling stores the pick, an empty result is replaced by every active
     * user of the selected projects. The users cell is then redrawn, and formatUserNames shows it
     * as ALL.
     */
    @Override
    public void onUsersPicked(ArrayList<String> usersPicked) {
        Intrinsics.checkNotNullParameter(usersPicked, "usersPicked");

        super.onUsersPicked(usersPicked);
        if (Intrinsics.areEqual(this.getSelectedUsers(), "")) {
            App.Companion app = App.Companion;

            this.setSelectedUsers(TextHelper.Helpers.join2(app.getInstance().findActiveUsers(this.getSelectedProjects()), ","));
            this.updateFieldValue("users", this.formatUserNames(this.getSelectedUsers()));
        }
    }

    /**
     * Written only from outside. resetEditor reads the value when the active switch is off.
     */
    public final void setBalance(float balance) {
        this.balance = balance;
    }
}
