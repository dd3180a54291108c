/*
 * Edits one filter held as a three-part string of field, operator and value, taken from three
 * setters that loadData reads. loadData splits the string and builds three required cells: a field
 * picker, an operator picker whose allowed choices depend on the field, and a value cell. The
 * field key chooses the kind of value cell: color picker, duration picker, month count, switch,
 * set-list picker or free text. Changing the field rewrites only the first part and reloads, so
 * the operator and value cells are rebuilt for the new field. save checks the field and then the
 * operator, reads the value in the form its cell holds, joins the three parts and returns them
 * with the filter index to the hosting popup.
 */
package app.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.base.InputDialogFragment;
import app.model.SetListEntry;
import app.table.FormFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.DefaultValueMap;
import app.util.FormatHelper;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.ColorTheme;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.subclasses.ALActivity;
import com.lanritor.bandhelper.subclasses.ALPopup;
import com.lanritor.bandhelper.superclasses.ListItem;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class FilterEditorFragment extends FormFragment {
    /**
     * Cached set-list picker options for field "22", keyed by set list id and built on first need
     * from the set lists whose songs share an element with selectedSetLists; null until then.
     */
    private HashMap<String, DefaultValueMap> setListOptions;
    /**
     * Position of the edited filter, passed back unchanged in the result; -1 means a new filter,
     * which selects the add-filter title and skips the default-color fill in loadData.
     */
    private int filterIndex = -1;
    /**
     * Current filter as "field|operator|value", or empty when there are no parts yet; loadData
     * reads it, onFieldChanged rewrites its first part and save replaces it with the form's
     * values.
     */
    private String filterString = "";
    /**
     * Comma-separated list handed to buildSmartListFields and, for field "22", split and compared
     * with each set list's song list.
     */
    private String selectedSetLists = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enabling the options menu makes the fragment receive onCreateOptionsMenu, which supplies
        // the cancel and save actions.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onPickerHidden() {
        String title;
        // Restores the popup title after a picker closes: a filterIndex of -1 shows the add-filter
        // text, any other index the edit-filter text.
        if (this.filterIndex == -1) {
            title = this.getContext().getString(R.string.ADD_FILTER);
            Intrinsics.checkNotNullExpressionValue(title, "if (this.filterIndex == …ing(R.string.EDIT_FILTER)");
            this.setPickerTitle(title);
        } else {
            title = this.getContext().getString(R.string.EDIT_FILTER);
            Intrinsics.checkNotNullExpressionValue(title, "if (this.filterIndex == …ing(R.string.EDIT_FILTER)");
            this.setPickerTitle(title);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // The edit_popup menu supplies the cancel_button and save_button items handled in
        // onOptionsItemSelected.
        inflater.inflate(R.menu.edit_popup, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void loadData() {
        // One untitled section holds the three cells added below.
        this.addSection(new SectionData(""));
        // The three parts start empty, so a new filter or an unusable string shows blank cells.
        String field = ("");
        String operator = ("");
        String value = ("");
        // the filter string has the form "field|operator|value"
        if (!Intrinsics.areEqual(this.filterString, "")) {
            ArrayList filterParts = TextHelper.Helpers.split(this.filterString, "|");
            // Only a split into exactly three parts is used; any other count, such as a string
            // with no separator, leaves field, operator and value all empty.
            if (filterParts.size() == 3) {
                Object part = filterParts.get(0);
                Intrinsics.checkNotNullExpressionValue(part, "filterParts[0]");
                field = ((String) part);
                part = filterParts.get(1);
                Intrinsics.checkNotNullExpressionValue(part, "filterParts[1]");
                operator = ((String) part);
                part = filterParts.get(2);
                Intrinsics.checkNotNullExpressionValue(part, "filterParts[2]");
                value = ((String) part);
            }
        }

        App.Companion companion = App.Companion;
        // Field choices come from the app's smart-list field map for selectedSetLists; key "20" is
        // removed, so it is never offered.
        HashMap<String, DefaultValueMap> fieldOptions = companion.getInstance().buildSmartListFields(this.selectedSetLists);
        fieldOptions.remove("20");
        ListItem fieldItem = new ListItem("field");
        fieldItem.setItemType(ListItem.ItemType.picker);
        String label = this.getContext().getString(R.string.FILTER_FIELD);
        Intrinsics.checkNotNullExpressionValue(label, "this.context.getString(R.string.FILTER_FIELD)");
        fieldItem.setTitle(label);
        fieldItem.setOptions(fieldOptions);
        fieldItem.setValue(field);
        fieldItem.setRequired(true);
        this.addCell(this.getSectionCount(), fieldItem);
        ListItem operatorItem = new ListItem("operator");
        operatorItem.setItemType(ListItem.ItemType.picker);
        label = this.getContext().getString(R.string.FILTER_OPERATOR);
        Intrinsics.checkNotNullExpressionValue(label, "this.context.getString(R.string.FILTER_OPERATOR)");
        operatorItem.setTitle(label);
        // Every operator from the filterOperators table is loaded as an option; setAllowedValues
        // below narrows which of them may be picked.
        operatorItem.setOptions(companion.getInstance().getDatabase().getTableData(BandDataStore.TableName.filterOperators));
        String allowedOperators;
        // String switch done as hash code then equals: 1567, 1568, 1599 and 1600 are the hashes of
        // "10", "11", "21" and "22" (for "10", 49*31+48 = 1567). Fields "10", "11" and "21" allow
        // operators 5 and 6, and "22" allows 7 and 8. Every other field, an empty one included,
        // allows 1 to 6, and so does a hash match whose equals check fails.
        switch (field.hashCode()) {
            case 1567:
                if (field.equals("10")) {
                    allowedOperators = "5,6";
                    break;
                }
                allowedOperators = "1,2,3,4,5,6";
                break;
            case 1568:
                if (field.equals("11")) {
                    allowedOperators = "5,6";
                    break;
                }
                allowedOperators = "1,2,3,4,5,6";
                break;
            case 1599:
                if (field.equals("21")) {
                    allowedOperators = "5,6";
                    break;
                }
                allowedOperators = "1,2,3,4,5,6";
                break;
            case 1600:
                if (field.equals("22")) {
                    allowedOperators = "7,8";
                    break;
                }

                allowedOperators = "1,2,3,4,5,6";
                break;
            default:
                allowedOperators = "1,2,3,4,5,6";
        }


        operatorItem.setAllowedValues(allowedOperators);
        operatorItem.setValue(operator);
        operatorItem.setRequired(true);
        this.addCell(this.getSectionCount(), operatorItem);
        String prefColorTheme;
        ListItem valueInput;
        String valueTitle;

        // Picks the value cell by field with the same hash-then-equals pattern (51 is "3", 55 is
        // "7", 1573 is "16"); each matched case adds its own cell and returns, and anything
        // unmatched reaches the free-text cell at the end.
        switch (field.hashCode()) {
            case 51:
                if (field.equals("3")) {
                    prefColorTheme = companion.getInstance().getSetting("colorTheme");
                    // "10" and "11" stand for the theme's default text color
                    String prefDefault;
                    // A theme setting whose leading number equals the light theme's ordinal gives
                    // "11"; any other theme gives "10".
                    String defaultValue = (prefDefault = TextHelper.Helpers.parseLeadingInt(prefColorTheme) != ColorTheme.light.ordinal() ? "10" : "11");
                    // When an existing filter has an empty color value, the picker shows the theme
                    // default key instead; save turns "10" or "11" back into an empty value, so
                    // the stored string keeps its empty form.
                    if (this.filterIndex != -1 && Intrinsics.areEqual(value, "")) {
                        value = prefDefault;
                    }

                    ListItem colorItem = new ListItem("value");
                    colorItem.setItemType(ListItem.ItemType.picker);
                    label = this.getContext().getString(R.string.COLOR);
                    Intrinsics.checkNotNullExpressionValue(label, "this.context.getString(R.string.COLOR)");
                    colorItem.setTitle(label);
                    colorItem.setOptions(companion.getInstance().getDatabase().getTableData(BandDataStore.TableName.textColors));
                    // Only the fixed color keys plus the single default for the current theme can
                    // be picked; under the light theme, for example, the list ends "...,9,13,11".
                    colorItem.setAllowedValues(Intrinsics.stringPlus("1,2,7,3,4,8,5,12,6,9,13,", defaultValue));
                    colorItem.setValue(value);
                    colorItem.setRequired(true);
                    this.addCell(this.getSectionCount(), colorItem);
                    return;
                }
                break;
            case 55:
                if (field.equals("7")) {
                    ListItem durationItem = new ListItem("value");
                    // Field "7" uses a minutes-and-seconds picker, which save reads back with
                    // getIntegerValue.
                    durationItem.setItemType(ListItem.ItemType.minutesSecondsPicker);
                    valueTitle = this.getContext().getString(R.string.DURATION);
                    Intrinsics.checkNotNullExpressionValue(valueTitle, "this.context.getString(R.string.DURATION)");
                    durationItem.setTitle(valueTitle);
                    durationItem.setValue(value);
                    durationItem.setRequired(true);
                    this.addCell(this.getSectionCount(), durationItem);
                    return;
                }
                break;
            case 1567:
                if (field.equals("10")) {
                    // a stored date is shown as the number of months until today
                    if (StringsKt.contains(value, "-", false)) {
                        prefColorTheme = FormatHelper.Formatter.formatDate(new Date(), true);
                        value = String.valueOf(companion.getInstance().monthsBetween(value, prefColorTheme));
                    }

                    valueInput = new ListItem("value");
                    valueInput.setItemType(ListItem.ItemType.numberInput);
                    valueTitle = this.getContext().getString(R.string.MONTHS);
                    Intrinsics.checkNotNullExpressionValue(valueTitle, "this.context.getString(R.string.MONTHS)");
                    valueInput.setTitle(valueTitle);
                    valueInput.setValue(value);
                    valueInput.setRequired(true);
                    this.addCell(this.getSectionCount(), valueInput);
                    return;
                }
                break;
            case 1568:
                if (field.equals("11")) {
                    // Field "11" gets the same date-to-months conversion and required number input
                    // as field "10".
                    if (StringsKt.contains(value, "-", false)) {
                        prefColorTheme = FormatHelper.Formatter.formatDate(new Date(), true);
                        value = String.valueOf(companion.getInstance().monthsBetween(value, prefColorTheme));
                    }

                    valueInput = new ListItem("value");
                    valueInput.setItemType(ListItem.ItemType.numberInput);
                    valueTitle = this.getContext().getString(R.string.MONTHS);
                    Intrinsics.checkNotNullExpressionValue(valueTitle, "this.context.getString(R.string.MONTHS)");
                    valueInput.setTitle(valueTitle);
                    valueInput.setValue(value);
                    valueInput.setRequired(true);
                    this.addCell(this.getSectionCount(), valueInput);
                    return;
                }
                break;
            case 1573:
                if (field.equals("16")) {
                    valueInput = new ListItem("value");
                    // Field "16" is a switch cell that is not marked required; save stores it as
                    // "1" when checked and "0" otherwise.
                    valueInput.setItemType(ListItem.ItemType.switchInput);
                    valueTitle = this.getContext().getString(R.string.ACTIVE);
                    Intrinsics.checkNotNullExpressionValue(valueTitle, "this.context.getString(R.string.ACTIVE)");
                    valueInput.setTitle(valueTitle);
                    valueInput.setValue(value);
                    this.addCell(this.getSectionCount(), valueInput);
                    return;
                }
                break;
            case 1599:
                if (field.equals("21")) {
                    // Field "21" follows the same months handling as fields "10" and "11".
                    if (StringsKt.contains(value, "-", false)) {
                        prefColorTheme = FormatHelper.Formatter.formatDate(new Date(), true);
                        String monthsBetween = String.valueOf(companion.getInstance().monthsBetween(value, prefColorTheme));
                        value = monthsBetween;
                    }

                    valueInput = new ListItem("value");
                    valueInput.setItemType(ListItem.ItemType.numberInput);
                    prefColorTheme = this.getContext().getString(R.string.MONTHS);
                    Intrinsics.checkNotNullExpressionValue(prefColorTheme, "this.context.getString(R.string.MONTHS)");
                    valueInput.setTitle(prefColorTheme);
                    valueInput.setValue(value);
                    valueInput.setRequired(true);
                    this.addCell(this.getSectionCount(), valueInput);
                    return;
                }
                break;
            case 1600:
                if (field.equals("22")) {
                    // the set list options are built once and then reused
                    if (this.setListOptions == null) {
                        HashMap filteredOptions = new HashMap<>();
                        ArrayList<String> selectedLists = TextHelper.Helpers.split(this.selectedSetLists, ",");

                        // Set lists are read with the "date" and true arguments; any whose name
                        // field in the setLists table is empty is skipped.
                        for (SetListEntry setList : companion.getInstance().getSetLists("date", true)) {
                            String setListId = setList.getId();
                            String name = companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.setLists, setListId, "name");
                            if (!Intrinsics.areEqual(name, "")) {
                                ArrayList<String> setListSongs = TextHelper.Helpers.split(setList.getSongs(), ",");
                                // A set list is offered only if at least one entry of its song
                                // list also appears in selectedSetLists; an id that is already
                                // present is not added again.
                                boolean matchesSelection = companion.getInstance().hasCommonElement(setListSongs, selectedLists);
                                if (matchesSelection && !filteredOptions.containsKey(setListId)) {
                                    Map<String, String> map = new DefaultValueMap();
                                    map.put("name", name);
                                    // sortOrder follows insertion order: the first matching set
                                    // list gets "1", the second "2", and so on.
                                    map.put("sortOrder", String.valueOf(filteredOptions.size() + 1));
                                    filteredOptions.put(setListId, map);
                                }
                            }
                        }

                        this.setListOptions = filteredOptions;
                    }

                    ListItem setListItem = new ListItem("value");
                    setListItem.setItemType(ListItem.ItemType.picker);
                    label = this.getContext().getString(R.string.SET_LIST);
                    Intrinsics.checkNotNullExpressionValue(label, "this.context.getString(R.string.SET_LIST)");
                    setListItem.setTitle(label);
                    setListItem.setOptions(this.setListOptions);
                    // The value is a set list id, which save reads back as the picked key.
                    setListItem.setValue(value);
                    setListItem.setRequired(true);
                    this.addCell(this.getSectionCount(), setListItem);
                    return;
                }
        }

        // Fallback for any other field: a free-text input that may be left empty.
        ListItem valueItem = new ListItem("value");
        valueItem.setItemType(ListItem.ItemType.textInput);
        label = this.getContext().getString(R.string.FILTER_VALUE);
        Intrinsics.checkNotNullExpressionValue(label, "this.context.getString(R.string.FILTER_VALUE)");
        valueItem.setTitle(label);
        valueItem.setAllowEmpty(true);
        valueItem.setValue(value);
        this.addCell(this.getSectionCount(), valueItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        boolean handled = true;
        // Cancel and save are handled here and report true; any other item goes to the superclass,
        // whose result is returned.
        switch (item.getItemId()) {
            case R.id.cancel_button:
                this.cancel();
                break;
            case R.id.save_button:
                this.save();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    public final void cancel() {
        ALActivity activity = this.getActivity();
        // The result goes back only when the host activity is an ALPopup, and cancel passes a null
        // intent; with any other host cancel does nothing.
        ALPopup popup = (ALPopup) (activity instanceof ALPopup ? (ALPopup) activity : null);
        if (popup != null) {
            popup.finishWithResult((Intent) null);
        }

    }

    public final void save() {
        String message;
        // Checks run in order: an empty field key shows the field dialog and stops, and only then
        // is the operator checked; the value itself is not checked here.
        if (this.findKeyForName("field").length() == 0) {
            InputDialogFragment sheetFragment = new InputDialogFragment();
            final Bundle args = new Bundle();
            args.putString("title", "");
            String format = this.getContext().getString(R.string.VALIDATE_FIELD);
            Intrinsics.checkNotNullExpressionValue(format, "this.context.getString(R.string.VALIDATE_FIELD)");
            String filterLabel = this.getContext().getString(R.string.FILTER);
            Intrinsics.checkNotNullExpressionValue(filterLabel, "this.context.getString(R.string.FILTER)");
            // The message format gets the FILTER label, lower-cased by the helper, as its only
            // argument.
            Object[] formatArgs = new Object[]{TextHelper.Helpers.toLowerCaseLocale(filterLabel)};
            message = String.format(format, Arrays.copyOf(formatArgs, formatArgs.length));
            Intrinsics.checkNotNullExpressionValue(message, "java.lang.String.format(format, *args)");
            args.putString("message", message);
            args.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
            sheetFragment.setArguments(args);
            sheetFragment.setTargetFragment(this, 0);
            // The dialog targets this fragment with request code 0 and is shown under the tag
            // "validateField".
            sheetFragment.show(this.getFragmentManager(), "validateField");
        } else if (this.findKeyForName("operator").length() == 0) {
            InputDialogFragment sheetFragment = new InputDialogFragment();
            final Bundle args = new Bundle();
            args.putString("title", "");
            String format = this.getContext().getString(R.string.VALIDATE_OPERATOR);
            Intrinsics.checkNotNullExpressionValue(format, "this.context.getString(R.string.VALIDATE_OPERATOR)");
            String filterLabel = this.getContext().getString(R.string.FILTER);
            Intrinsics.checkNotNullExpressionValue(filterLabel, "this.context.getString(R.string.FILTER)");
            Object[] formatArgs = new Object[]{TextHelper.Helpers.toLowerCaseLocale(filterLabel)};
            message = String.format(format, Arrays.copyOf(formatArgs, formatArgs.length));
            Intrinsics.checkNotNullExpressionValue(message, "java.lang.String.format(format, *args)");
            args.putString("message", message);
            args.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
            sheetFragment.setArguments(args);
            sheetFragment.setTargetFragment(this, 0);
            sheetFragment.show(this.getFragmentManager(), "validateOperator");
        } else {
            String field = this.findKeyForName("field");
            String operator = this.findKeyForName("operator");
            String value;
            // Reads the value in the form its cell holds, with the same hash-then-equals switch as
            // loadData: the picked key for "3" and "22", getIntegerValue for "7", getNumericValue
            // for "10", "11" and "21", "1" or "0" for "16", and the edit text otherwise.
            switch (field.hashCode()) {
                case 51:
                    if (field.equals("3")) {
                        // the theme default colors are stored as an empty value
                        String colorValue = this.findKeyForName("value");
                        // Picking default key "10" with operator "1" saves "3|1|", while any other
                        // color key such as "5" is saved unchanged.
                        value = !Intrinsics.areEqual(colorValue, "10") && !Intrinsics.areEqual(colorValue, "11") ? colorValue : "";
                    } else {
                        value = this.getEditTextValue("value");
                    }
                    break;
                case 55:
                    if (field.equals("7")) {
                        value = this.getIntegerValue("value");
                    } else {
                        value = this.getEditTextValue("value");
                    }
                    break;
                case 1567:
                    if (field.equals("10")) {
                        value = this.getNumericValue("value");
                    } else {
                        value = this.getEditTextValue("value");
                    }
                    break;
                case 1568:
                    if (field.equals("11")) {
                        value = this.getNumericValue("value");
                    } else {
                        value = this.getEditTextValue("value");
                    }
                    break;
                case 1573:
                    if (field.equals("16")) {
                        message = this.isSwitchChecked("value") ? "1" : "0";
                        value = message;
                    } else {
                        value = this.getEditTextValue("value");
                    }
                    break;
                case 1599:
                    if (field.equals("21")) {
                        value = this.getNumericValue("value");
                    } else {
                        value = this.getEditTextValue("value");
                    }
                    break;
                case 1600:
                    if (field.equals("22")) {
                        value = this.findKeyForName("value");
                    } else {
                        value = this.getEditTextValue("value");
                    }
                    break;
                default:
                    value = this.getEditTextValue("value");
            }

            // Joins the parts with "|"; field "16", operator "5" and a checked switch give
            // "16|5|1".
            message = String.format("%s|%s|%s", Arrays.copyOf(new Object[]{field, operator, value}, 3));
            Intrinsics.checkNotNullExpressionValue(message, "java.lang.String.format(format, *args)");
            this.filterString = message;
            ALActivity activity = this.getActivity();
            ALPopup popup = (ALPopup) (activity instanceof ALPopup ? (ALPopup) activity : null);
            Intent resultIntent = new Intent();
            // The result carries filterIndex, still -1 for a new filter, with the new string;
            // nothing is returned unless the host is an ALPopup.
            resultIntent.putExtra("filterIndex", this.filterIndex);
            resultIntent.putExtra("filterString", this.filterString);
            if (popup != null) {
                popup.finishWithResult(resultIntent);
            }

        }
    }

    /**
     * loadData, the title and save all read this index, and -1 marks a new filter.
     */
    public final void setFilterIndex(int filterIndex) {
        this.filterIndex = filterIndex;
    }

    /**
     * Expects "field|operator|value" or an empty string; loadData ignores any string that does not
     * split into three parts.
     */
    public final void setFilterString(String filterString) {
        Intrinsics.checkNotNullParameter(filterString, "<set-?>");
        this.filterString = filterString;
    }

    /**
     * Feeds both the field options and the song matching for the set-list picker; once
     * setListOptions is built, later values do not change that picker.
     */
    public final void setSelectedSetLists(String selectedSetLists) {
        Intrinsics.checkNotNullParameter(selectedSetLists, "<set-?>");
        this.selectedSetLists = selectedSetLists;
    }

    @Override
    public void completePicking() {
        // Rebuilds the cells before restoring the title and letting the superclass finish the
        // pick.
        this.reload(true, false);
        this.onPickerHidden();
        super.completePicking();
    }

    @Override
    public void onFieldChanged(Object sender) {
        Intrinsics.checkNotNullParameter(sender, "sender");
        // Only a change to the field picker is handled; other senders are ignored.
        if (Intrinsics.areEqual(sender, "field")) {
            String field = this.findKeyForName("field");
            ArrayList filterParts;
            if (!Intrinsics.areEqual(this.filterString, "")) {
                filterParts = TextHelper.Helpers.split(this.filterString, "|");
            } else {
                // With no filter yet, starts from three empty parts so that index 0 can be set.
                filterParts = CollectionsKt.arrayListOf(new String[]{"", "", ""});
            }

            String filterString;
            // Only the field part is replaced while operator and value carry over: "10|5|12"
            // becomes "21|5|12" when field "21" is chosen, and an empty filter becomes "7||" for
            // field "7".
            filterParts.set(0, field);
            filterString = TextHelper.Helpers.join2(filterParts, "|");
            this.filterString = filterString;
            // Reloading rebuilds the operator's allowed set and the value cell for the new field
            // from the updated filterString.
            this.reload(true, false);
        }

    }
}
