/*
 * Lets the user bind one remote-control action, given by the id passed to setAction, to at most
 * one trigger in each trigger category. Bindings live in app settings: each trigger record carries
 * a settings key whose value is a comma-separated list of action ids. onCreate scans those lists
 * to find the trigger now holding the action in each category, and loadData turns the categories
 * that suit the action into picker cells preselected with those triggers. saveAndClose compares
 * each picker with that stored binding, moves the action from one trigger list to another,
 * commits, and returns the action id to the hosting popup. setAction must run before onCreate,
 * because every step reads the action id.
 */
package app.screens;

import android.content.Intent;
import android.os.Bundle;

import app.table.ItemEditFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.DefaultValueMap;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.subclasses.ALActivity;
import com.lanritor.bandhelper.subclasses.ALPopup;
import com.lanritor.bandhelper.superclasses.ListItem;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;

public final class RemoteTriggerFragment extends ItemEditFragment {
    /**
     * Maps a trigger category, such as "keyboard" or "midiNote", to the id of the trigger whose
     * settings list held the action when the screen opened. A category with no such trigger has no
     * entry, and readers treat that as "". It is filled once in onCreate, and saving does not
     * update it.
     */
    private HashMap<String, String> savedValues = new HashMap<String, String>();
    /**
     * Id of the action being edited; read it through getAction, which throws while this is still
     * null.
     */
    public String action;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Walks every trigger record. If several triggers in one category list the action, the one
        // visited last overwrites the others in savedValues.
        for (String id : App.Companion.getInstance().getDatabase().getTableData(BandDataStore.TableName.remoteControlTriggers).keySet()) {
            String category = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.remoteControlTriggers, id, "category");
            String key = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.remoteControlTriggers, id, "key");
            String actionList = App.Companion.getInstance().getSetting(key);
            // An empty setting means no action is bound to this trigger, so splitting is skipped.
            // Example: a setting of "12,30" with action "30" records this trigger's id under its
            // category.
            if (!(Intrinsics.areEqual(actionList, ""))) {
                ArrayList<String> actionArray = TextHelper.helpers.split(actionList, ",");
                if (actionArray.contains(getAction())) {
                    savedValues.put(category, id);
                }
            }
        }
    }

    @Override
    public void onPickerHidden() {
        // Once a picker closes, the title is set back to the name field of the action's record.
        setPickerTitle(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.remoteControlActions, getAction(), "name"));
    }

    @Override
    public void loadData() {
        addSection(new SectionData(""));
        // Only the leading number of the action id decides which trigger categories are offered.
        // Example: 37 is both a button action and a file action, 36 is a file action only, and any
        // other number, such as 5, is a live action.
        final int action = TextHelper.helpers.parseLeadingInt(getAction());
        final boolean buttonAction = action == 17 || action == 18 || action == 37;
        final boolean fileAction = action == 36 || action == 37;
        final boolean liveAction = !(buttonAction) && !(fileAction);

        if (liveAction) {
            // The keyboard picker is added for every live action even when no keyboard triggers
            // exist. The flic picker below, by contrast, needs at least one flic trigger.
            HashMap<String, DefaultValueMap> keyboardArray = App.Companion.getInstance().getDatabase().filterRowsByField(BandDataStore.TableName.remoteControlTriggers, "category", "keyboard");
            String selectedKeyboardTrigger = savedValues.get("keyboard");
            if (selectedKeyboardTrigger == null) {
                selectedKeyboardTrigger = "";
            }
            ListItem keyboardItem = new ListItem("keyboard");
            keyboardItem.setType(ListItem.ItemType.picker);
            String add = getContext().getString(R.string.BLUETOOTH_KEYBOARD_MESSAGES);
            Intrinsics.checkNotNullExpressionValue(add, "this.context.getString(R\u2026ETOOTH_KEYBOARD_MESSAGES)");
            keyboardItem.setLabel(add);
            keyboardItem.setOptions(keyboardArray);
            keyboardItem.setSelectedValue(selectedKeyboardTrigger);
            keyboardItem.setEditable(true);
            addCell(lastSection(), keyboardItem);

            HashMap<String, DefaultValueMap> flicArray = App.Companion.getInstance().getDatabase().filterRowsByField(BandDataStore.TableName.remoteControlTriggers, "category", "flic");
            if (flicArray.size() > 0) {
                String selectedFlicTrigger = savedValues.get("flic");
                if (selectedFlicTrigger == null) {
                    selectedFlicTrigger = "";
                }
                ListItem flicItem = new ListItem("flic");
                flicItem.setType(ListItem.ItemType.picker);
                String add1 = getContext().getString(R.string.FLIC_BUTTON_MESSAGES);
                Intrinsics.checkNotNullExpressionValue(add1, "this.context.getString(R\u2026ing.FLIC_BUTTON_MESSAGES)");
                flicItem.setLabel(add1);
                flicItem.setOptions(flicArray);
                flicItem.setSelectedValue(selectedFlicTrigger);
                flicItem.setEditable(true);
                addCell(lastSection(), flicItem);
            }
        }

        HashMap<String, DefaultValueMap> midiSystemArray = App.Companion.getInstance().getDatabase().filterRowsByField(BandDataStore.TableName.remoteControlTriggers, "category", "midiSystem");
        // System trigger "19" stays only for button actions, so a live action is offered every
        // system trigger except that one.
        if (!buttonAction) {
            midiSystemArray.remove("19");
        }

        // Non-live actions only offer system trigger "19"
        if (!liveAction) {
            // Keys are copied into their own list, and removals happen in a second loop, so the
            // map is not changed while its key set is being iterated. Changing it during that
            // iteration would throw ConcurrentModificationException.
            ArrayList<String> removeSystems = new ArrayList<>();
            ArrayList<String> removeList = new ArrayList<>();
            removeList.addAll(midiSystemArray.keySet());
            for (String system : removeList) {
                if (!(Intrinsics.areEqual(system, "19"))) {
                    removeSystems.add(system);
                }
            }
            for (String system : removeSystems) {
                midiSystemArray.remove(system);
            }
        }
        // The system picker is skipped when filtering leaves nothing. Example: action 36 is not a
        // button action, so "19" was removed above and the non-live pass removed the rest, leaving
        // no system picker. Action 17 keeps only "19".
        if (midiSystemArray.size() > 0) {
            String selectedMidiSystemTrigger = savedValues.get("midiSystem");
            if (selectedMidiSystemTrigger == null) {
                selectedMidiSystemTrigger = "";
            }
            ListItem midiSystemItem = new ListItem("midiSystem");
            midiSystemItem.setType(ListItem.ItemType.picker);
            String add2 = getContext().getString(R.string.MIDI_SYSTEM_MESSAGES);
            Intrinsics.checkNotNullExpressionValue(add2, "this.context.getString(R\u2026ing.MIDI_SYSTEM_MESSAGES)");
            midiSystemItem.setLabel(add2);
            midiSystemItem.setOptions(midiSystemArray);
            midiSystemItem.setSelectedValue(selectedMidiSystemTrigger);
            midiSystemItem.setEditable(true);
            addCell(lastSection(), midiSystemItem);
        }

        // File actions always get a program picker, even when no program triggers exist. Cells
        // appear in the order keyboard, flic, system, program, controller, note, with each one
        // present only when its condition holds.
        if (fileAction) {
            HashMap<String, DefaultValueMap> midiProgramArray = App.Companion.getInstance().getDatabase().filterRowsByField(BandDataStore.TableName.remoteControlTriggers, "category", "midiProgram");
            String selectedMidiProgramTrigger = savedValues.get("midiProgram");
            if (selectedMidiProgramTrigger == null) {
                selectedMidiProgramTrigger = "";
            }
            ListItem midiProgramItem = new ListItem("midiProgram");
            midiProgramItem.setType(ListItem.ItemType.picker);
            String add2 = getContext().getString(R.string.MIDI_PROGRAM_MESSAGES);
            Intrinsics.checkNotNullExpressionValue(add2, "this.context.getString(R\u2026ng.MIDI_PROGRAM_MESSAGES)");
            midiProgramItem.setLabel(add2);
            midiProgramItem.setOptions(midiProgramArray);
            midiProgramItem.setSelectedValue(selectedMidiProgramTrigger);
            midiProgramItem.setEditable(true);
            addCell(lastSection(), midiProgramItem);
        }

        // Live actions also get controller and note pickers, each added whether or not matching
        // triggers exist.
        if (liveAction) {
            HashMap<String, DefaultValueMap> midiControllerArray = App.Companion.getInstance().getDatabase().filterRowsByField(BandDataStore.TableName.remoteControlTriggers, "category", "midiController");
            String selectedMidiControllerTrigger = savedValues.get("midiController");
            if (selectedMidiControllerTrigger == null) {
                selectedMidiControllerTrigger = "";
            }
            ListItem midiControllerItem = new ListItem("midiController");
            midiControllerItem.setType(ListItem.ItemType.picker);
            String add3 = getContext().getString(R.string.MIDI_CONTROLLER_MESSAGES);
            Intrinsics.checkNotNullExpressionValue(add3, "this.context.getString(R\u2026MIDI_CONTROLLER_MESSAGES)");
            midiControllerItem.setLabel(add3);
            midiControllerItem.setOptions(midiControllerArray);
            midiControllerItem.setSelectedValue(selectedMidiControllerTrigger);
            midiControllerItem.setEditable(true);
            addCell(lastSection(), midiControllerItem);

            HashMap<String, DefaultValueMap> midiNoteArray = App.Companion.getInstance().getDatabase().filterRowsByField(BandDataStore.TableName.remoteControlTriggers, "category", "midiNote");
            String selectedMidiNoteTrigger = savedValues.get("midiNote");
            if (selectedMidiNoteTrigger == null) {
                selectedMidiNoteTrigger = "";
            }
            ListItem midiNoteItem = new ListItem("midiNote");
            midiNoteItem.setType(ListItem.ItemType.picker);
            String add5 = getContext().getString(R.string.MIDI_NOTE_MESSAGES);
            Intrinsics.checkNotNullExpressionValue(add5, "this.context.getString(R\u2026tring.MIDI_NOTE_MESSAGES)");
            midiNoteItem.setLabel(add5);
            midiNoteItem.setOptions(midiNoteArray);
            midiNoteItem.setSelectedValue(selectedMidiNoteTrigger);
            midiNoteItem.setEditable(true);
            addCell(lastSection(), midiNoteItem);
        }
    }

    public void closePopup() {
        ALActivity activity = getActivity();
        // Only an ALPopup host can be finished with a result; any other activity is left as it is.
        ALPopup popup = activity instanceof ALPopup ? (ALPopup) activity : null;
        if (popup != null) {
            // Passes no result intent, unlike saveAndClose, which returns the action id.
            popup.finishWithResult(null);
        }
    }

    @Override
    public void saveAndClose() {
        if (!getSaveNeeded()) {
            closePopup();
        }

        // Keyboard trigger
        if (getCell("keyboard") != null) {
            // Despite the names, oldValue is the trigger now chosen in the picker and newValue is
            // the trigger that was bound when the screen opened.
            String oldValue = getPickerValue("keyboard");
            String newValue = savedValues.get("keyboard");
            if (newValue == null)
                newValue = "";
            // Nothing changes when the picker still shows the original binding. Otherwise the
            // action is removed from the original trigger first and then appended to the chosen
            // one, so choosing "" only unbinds it.
            if (!(Intrinsics.areEqual(oldValue, newValue))) {
                removeActionFromTrigger(newValue);
                // Also clear the keyboard triggers paired with this one
                switch (newValue) {
                    // Pairs are 1 with 7, 3 with 8 and 6 with 11, and 4, 5 and 10 form a group. 2
                    // clears 9, but 9 has no case of its own. Example: an original binding of "5"
                    // removes the action from triggers 5, 10 and 4.
                    case "1":
                        removeActionFromTrigger("7");
                        break;
                    case "7":
                        removeActionFromTrigger("1");
                        break;
                    case "3":
                        removeActionFromTrigger("8");
                        break;
                    case "8":
                        removeActionFromTrigger("3");
                        break;
                    case "6":
                        removeActionFromTrigger("11");
                        break;
                    case "2":
                        removeActionFromTrigger("9");
                        break;
                    case "4":
                        removeActionFromTrigger("10");
                        removeActionFromTrigger("5");
                        break;
                    case "5":
                        removeActionFromTrigger("10");
                        removeActionFromTrigger("4");
                        break;
                    case "10":
                        removeActionFromTrigger("4");
                        removeActionFromTrigger("5");
                        break;
                    case "11":
                        removeActionFromTrigger("6");
                        break;
                }
                // An empty picker value means no keyboard trigger was chosen, so the action stays
                // unbound in this category.
                if (!(Intrinsics.areEqual(oldValue, ""))) {
                    addActionToTrigger(oldValue);
                }
            }
        }

        // Flic trigger
        if (getCell("flic") != null) {
            // Flic and each MIDI category below follow the same compare, remove, then add steps as
            // the keyboard block, but with no paired triggers.
            String oldValue = getPickerValue("flic");
            String newValue = savedValues.get("flic");
            if (newValue == null)
                newValue = "";
            if (!(Intrinsics.areEqual(oldValue, newValue))) {
                removeActionFromTrigger(newValue);
                if (!(Intrinsics.areEqual(oldValue, ""))) {
                    addActionToTrigger(oldValue);
                }
            }
        }

        // MIDI System trigger
        if (getCell("midiSystem") != null) {
            String oldValue = getPickerValue("midiSystem");
            String newValue = savedValues.get("midiSystem");
            if (newValue == null)
                newValue = "";
            if (!(Intrinsics.areEqual(oldValue, newValue))) {
                // Only this action's id leaves the original trigger's list; other actions bound to
                // that trigger stay.
                removeActionFromTrigger(newValue);
                if (!(Intrinsics.areEqual(oldValue, ""))) {
                    addActionToTrigger(oldValue);
                }
            }
        }

        // MIDI Program trigger
        if (getCell("midiProgram") != null) {
            String oldValue = getPickerValue("midiProgram");
            String newValue = savedValues.get("midiProgram");
            if (newValue == null)
                newValue = "";
            if (!(Intrinsics.areEqual(oldValue, newValue))) {
                removeActionFromTrigger(newValue);
                if (!(Intrinsics.areEqual(oldValue, ""))) {
                    // Appending after removal means a trigger ends up holding the action only when
                    // it is the one now chosen.
                    addActionToTrigger(oldValue);
                }
            }
        }

        // MIDI Controller trigger
        if (getCell("midiController") != null) {
            String oldValue = getPickerValue("midiController");
            String newValue = savedValues.get("midiController");
            if (newValue == null)
                newValue = "";
            if (!(Intrinsics.areEqual(oldValue, newValue))) {
                removeActionFromTrigger(newValue);
                if (!(Intrinsics.areEqual(oldValue, ""))) {
                    // The controller binding is moved independently of the others, so one action
                    // can keep a trigger in several categories at once.
                    addActionToTrigger(oldValue);
                }
            }
        }

        // MIDI Note trigger
        if (getCell("midiNote") != null) {
            String oldValue = getPickerValue("midiNote");
            String newValue = savedValues.get("midiNote");
            if (newValue == null)
                newValue = "";
            if (!(Intrinsics.areEqual(oldValue, newValue))) {
                removeActionFromTrigger(newValue);
                if (!(Intrinsics.areEqual(oldValue, ""))) {
                    // A note trigger is handled last; each category only touches its own picker
                    // and savedValues entry.
                    addActionToTrigger(oldValue);
                }
            }
        }

        // Settings changes from every category are committed in one call, after all categories
        // have been processed.
        App.Companion.getInstance().commitEdits();
        super.resetEditor();

        // Send back result
        ALActivity activity = getActivity();
        ALPopup popup = activity instanceof ALPopup ? (ALPopup) activity : null;
        // The result intent carries the action id under the extra "action".
        Intent returnIntent = new Intent();
        returnIntent.putExtra("action", getAction());
        if (popup != null) {
            popup.finishWithResult(returnIntent);
        }
    }

    @Override
    public void completePicking() {
        // The table is refreshed before the title is reset, and only then does the base class
        // finish picking.
        this.refreshTable(true, false);
        onPickerHidden();
        super.completePicking();
    }

    @Override
    public void onFieldChanged(Object sender) {
        Intrinsics.checkNotNullParameter(sender, "sender");
        // Any field change marks the screen as needing a save, and saveAndClose reads that flag.
        setSaveNeeded(true);
        updateButtons();
    }

    /**
     * Appends the action id to the trigger's comma-separated settings list, or writes the action
     * id alone when the list is empty. Example: list "5,9" and action "12" become "5,9,12". A
     * trigger id of "" still goes through the record lookup.
     */
    public final void addActionToTrigger(String triggerId) {
        String key = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.remoteControlTriggers, triggerId, "key");
        String actionList = App.Companion.getInstance().getSetting(key);
        String resultList = getAction();
        if (!(Intrinsics.areEqual(actionList, ""))) {
            ArrayList<String> actionArray = TextHelper.helpers.split(actionList, ",");
            actionArray.add(getAction());
            resultList = TextHelper.helpers.join2(actionArray, ",");
        }
        App.Companion.getInstance().putSetting(key, resultList);
    }

    /**
     * Throws when the action was never set; callers must call setAction before onCreate.
     */
    public final String getAction() {
        String str = this.action;
        if (str != null) {
            return str;
        }
        // throwUninitializedPropertyAccessException always throws. The throw null that follows is
        // never reached and only meets the compiler's need for a return or a throw.
        Intrinsics.throwUninitializedPropertyAccessException("action");
        throw null;
    }

    /**
     * Drops the first occurrence of the action id from the trigger's settings list, and leaves an
     * empty setting untouched. Example: "12,30" without "12" becomes "30", while "12" alone leaves
     * nothing, so the setting is deleted rather than stored as "".
     */
    public final void removeActionFromTrigger(String triggerId) {
        String key = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.remoteControlTriggers, triggerId, "key");
        String actionList = App.Companion.getInstance().getSetting(key);
        if (!(Intrinsics.areEqual(actionList, ""))) {
            String resultList;
            ArrayList<String> actionArray = TextHelper.helpers.split(actionList, ",");
            actionArray.remove(getAction());
            if (actionArray.size() > 0) {
                resultList = TextHelper.helpers.join2(actionArray, ",");
                App.Companion.getInstance().putSetting(key, resultList);
            } else {
                App.Companion.getInstance().deleteSetting(key);
            }
        }
    }

    public final void setAction(String str) {
        // A null action id is rejected here, at assignment, instead of failing later in getAction.
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.action = str;
    }
}
