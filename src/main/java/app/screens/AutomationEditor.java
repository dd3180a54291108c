/*
 * Lets the user edit a song's timed automation events, held as an in-memory list of
 * "time|eventName|value" lines, and hands the finished list to an AutomationButton.
 * completePicking loads the song's documents, recordings and MIDI presets with their display
 * names, then rebuilds the table. loadData draws one row per event and, for the single open event
 * (editingIndex), extra input cells. Tapping a row or adding an event runs commitEdit, which reads
 * those cells back into the open line, can shift later times, re-sorts, keeps an "end" line last
 * and picks the next row to open. saveEvents commits once more, passes the list to the button and
 * closes the popup.
 */
package app.screens;

import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import app.base.ImportPickerFragment;
import app.base.InputDialogFragment;
import app.base.ItemIdComparator;
import app.table.FormFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.FormatHelper;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.buttons.AutomationButton;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.helpers.DocumentViewer;
import com.lanritor.bandhelper.subclasses.ALActivity;
import com.lanritor.bandhelper.subclasses.ALPopup;
import com.lanritor.bandhelper.superclasses.ListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * A form screen whose table is rebuilt from automationEvents after each change; the fields below
 * hold the state shared between the table build, the input cells, the picker popups and
 * commitEdit.
 */
public final class AutomationEditor extends FormFragment {
    public MenuItem cancelItem;

    public AutomationButton automationButton;
    /**
     * Index in automationEvents of the event whose editor cells are shown; -1 means every row is
     * collapsed.
     */
    private int editingIndex = -1;
    /**
     * Song's document, recording and MIDI preset ids; midiPresets also gets extraMidiPresets
     * appended in completePicking.
     */
    private ArrayList<String> documents = new ArrayList<>();
    private ArrayList<String> recordings = new ArrayList<>();
    private ArrayList<String> midiPresets = new ArrayList<>();
    private ArrayList<String> extraMidiPresets = new ArrayList<>();
    public MenuItem saveItem;
    /**
     * Display names at the same indexes as the id lists above, so a popup position maps straight
     * to an id.
     */
    private ArrayList<String> documentNames = new ArrayList<>();
    private ArrayList<String> recordingNames = new ArrayList<>();
    private ArrayList<String> midiPresetNames = new ArrayList<>();
    /**
     * Values for the open event's picker cells: set by loadData when the editor is built, changed
     * by the popups, written into the line by commitEdit.
     */
    private String selectedDocument = "";
    private String selectedRecording = "";
    private String selectedMidiPreset = "";
    /**
     * The list setAutomationEvents passes in is kept by reference, so edits here change the
     * caller's list.
     */
    private ArrayList<String> automationEvents = new ArrayList<>();
    public List<String> eventNamesDisplay;
    public List<String> eventNames;
    public String song;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Internal event names; each one sits at the same index as its label in the display list
        // below, and lookups between the two rely on that order.
        setEventNames(Arrays.asList("viewDocument", "viewAdditionalDocument", "autoScrollDocument", "stopAutoScroll", "scrollDocument", "scrollDocumentToPage", "scrollLyricsToLine", "highlightLyricsLine", "openFullScreenDocument", "closeFullScreenDocument", "playRecording", "playAdditionalRecording", "stopRecording", "sendMidi", "sendAdditionalMidi", "sendLayoutMidi", "playTempo", "stopTempo", "playPitch", "viewNotes", "viewNotesFinish", "openApp", "openAdditionalApp", "playVideo", "pauseVideo"));
        String it = this.getContext().getString(R.string.OPEN_DEFAULT_DOCUMENT);
        String it1 = this.getContext().getString(R.string.OPEN_SPECIFIC_DOCUMENT);
        String it2 = this.getContext().getString(R.string.START_AUTO_SCROLL);
        String it3 = this.getContext().getString(R.string.STOP_AUTO_SCROLL);
        String it4 = this.getContext().getString(R.string.SCROLL_DOCUMENT_TO_POSITION);
        String it5 = this.getContext().getString(R.string.SCROLL_DOCUMENT_TO_PAGE);
        String it6 = this.getContext().getString(R.string.SCROLL_LYRICS_TO_LINE);
        String it7 = this.getContext().getString(R.string.HIGHLIGHT_LYRICS_LINE);
        String it8 = this.getContext().getString(R.string.OPEN_DOCUMENT_FULLSCREEN);
        String it9 = this.getContext().getString(R.string.CLOSE_DOCUMENT_FULLSCREEN);
        String it10 = this.getContext().getString(R.string.PLAY_DEFAULT_RECORDING);
        String it11 = this.getContext().getString(R.string.PLAY_SPECIFIC_RECORDING);
        String it12 = this.getContext().getString(R.string.STOP_RECORDING);
        String it13 = this.getContext().getString(R.string.SEND_DEFAULT_MIDI);
        String it14 = this.getContext().getString(R.string.SEND_SPECIFIC_MIDI);
        String it15 = this.getContext().getString(R.string.SEND_LAYOUT_MIDI);
        String it16 = this.getContext().getString(R.string.PLAY_TEMPO);
        String it17 = this.getContext().getString(R.string.STOP_TEMPO);
        String it18 = this.getContext().getString(R.string.PLAY_PITCH);
        String it19 = this.getContext().getString(R.string.VIEW_NOTES);
        String it20 = this.getContext().getString(R.string.HIDE_NOTES);
        String it21 = this.getContext().getString(R.string.OPEN_DEFAULT_APP);
        String it22 = this.getContext().getString(R.string.OPEN_SPECIFIC_APP);
        String it23 = this.getContext().getString(R.string.PLAY_VIDEO);
        String it24 = this.getContext().getString(R.string.PAUSE_VIDEO);
        // Twenty-five labels in the same order as the internal names, shown in the add-event popup
        // and as row titles.
        setEventNamesDisplay(Arrays.asList(it, it1, it2, it3, it4, it5, it6, it7, it8, it9, it10, it11, it12, it13, it14, it15, it16, it17, it18, it19, it20, it21, it22, it23, it24));
        setHasOptionsMenu(true);
    }

    @Override
    public void onPickerHidden() {
        String string = this.getContext().getString(R.string.AUTOMATION_EVENTS);
        // The count includes the end line, so four events plus the end marker give "(5)".
        if (!this.automationEvents.isEmpty()) {
            this.setPickerTitle(string + " (" + this.automationEvents.size() + ')');
        } else {
            this.setPickerTitle(string);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_popup, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // Saved so the hosting popup can reach the save and cancel buttons.
        MenuItem findItem = menu.findItem(R.id.save_button);
        setSaveItem(findItem);
        MenuItem findItem2 = menu.findItem(R.id.cancel_button);
        setCancelItem(findItem2);
    }

    @Override
    public void onCellAdded(String cellId, int position, String label) {
        // The add row opens the event-type popup instead of adding a cell itself.
        this.addEventDialog(cellId);
    }

    @Override
    public void loadData() {
        // All rows go into one untitled section; getSectionCount() is passed as the section for
        // each cell below.
        this.addSection(new SectionData(""));
        // Page markers are only available when the current picker is the MainScreen with a
        // document viewer open; otherwise an empty list is used so page rows show just the number.
        ImportPickerFragment player = App.Companion.getInstance().currentPicker(false);
        MainScreen mainScreen = player instanceof MainScreen ? (MainScreen) player : null;
        ArrayList<String> documentMarkers = null;
        if (mainScreen != null) {
            DocumentViewer documentViewer = mainScreen.getDocumentViewer();
            if (documentViewer != null) {
                documentMarkers = documentViewer.getMarkers();
            }
        }

        if (documentMarkers == null) {
            documentMarkers = new ArrayList<>();
        }

        // Walks every event line in list order; an empty list skips straight to the add row.
        int lastIndex = this.automationEvents.size() - 1;
        if (lastIndex >= 0) {
            int i = 0;

            do {
                int nextIndex = i + 1;
                final String id = String.valueOf(i);
                // each event is stored as "time|eventName|value"
                ArrayList<String> eventParts = TextHelper.Helpers.split(this.automationEvents.get(i), "|");
                // The line's time in seconds, with eventParts.get(2) taken as the value, so each
                // line needs at least three parts.
                final double time = TextHelper.Helpers.parseLeadingDouble(eventParts.get(0));
                final String eventName = eventParts.get(1);
                final String value = eventParts.get(2);
                // The seconds are split into whole and fractional parts: 12.34 passes 12 and about
                // 0.34.
                String displayTime = FormatHelper.Formatter.formatTimeOffset(MathKt.roundToInt(Math.floor(time)), time - Math.floor(time), 2);
                String displayEvent = "";
                // Names with no label stay empty unless a case below sets one, as "scrollDocument"
                // and "end" do.
                if (this.getEventNames().contains(eventName)) {
                    displayEvent = this.getEventNamesDisplay().get(this.getEventNames().indexOf(eventName));
                }

                String localizedValue;
                // Each case turns the stored value into what the user reads; ids become record
                // names and zero-based lines or pages become one-based.
                switch (eventName) {
                    case "scrollDocument": {
                        // scroll positions are stored as a fraction of 1024 pixels
                        int pixels = MathKt.roundToInt(TextHelper.Helpers.parseLeadingDouble(value) * 1024.0);
                        displayEvent = this.getContext().getString(R.string.SCROLL_DOCUMENT);
                        localizedValue = String.valueOf(pixels);
                        break;
                    }
                    case "openAdditionalApp":
                        // The stored value is an app id, so the app's name is fetched from the
                        // apps table.
                        localizedValue = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.apps, value, "name");
                        break;
                    case "scrollLyricsToLine":
                        localizedValue = String.valueOf(TextHelper.Helpers.parseLeadingInt(value) + 1);
                        break;
                    case "highlightLyricsLine":
                        localizedValue = String.valueOf(TextHelper.Helpers.parseLeadingInt(value) + 1);
                        break;
                    case "sendAdditionalMidi":
                        localizedValue = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.midiPresets, value, "name");
                        break;
                    case "playAdditionalRecording":
                        localizedValue = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.recordings, value, "name");
                        break;
                    case "end":
                        displayEvent = this.getContext().getString(R.string.END);
                        localizedValue = "";
                        break;
                    case "scrollDocumentToPage":
                        localizedValue = String.valueOf(TextHelper.Helpers.parseLeadingInt(value) + 1);
                        // Only collapsed rows get the marker: with page value 2 and a marker
                        // "x|Chorus", localizedValue becomes "3) (Chorus" and the line below wraps
                        // it into "(3) (Chorus)".
                        if (documentMarkers.size() > TextHelper.Helpers.parseLeadingInt(value) && i != this.editingIndex) {
                            String marker = documentMarkers.get(TextHelper.Helpers.parseLeadingInt(value));
                            localizedValue = localizedValue + ") (" + TextHelper.Helpers.split(marker, "|").get(1);
                        }
                        break;
                    case "viewAdditionalDocument":
                        // Value "0" means the lyrics rather than a document record, so no name
                        // lookup is made.
                        if (value.equals("0")) {
                            displayEvent = this.getContext().getString(R.string.OPEN_LYRICS_ONLY);
                            localizedValue = "";
                            break;
                        }

                        displayEvent = this.getContext().getString(R.string.OPEN_DOCUMENT_ONLY);
                        localizedValue = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.documents, value, "name");
                        break;
                    default:
                        localizedValue = "";
                        break;
                }

                // The open row shows the bare label, because its value appears in the editor cells
                // below it.
                if (i != this.editingIndex && !localizedValue.equals("")) {
                    displayEvent = displayEvent + " (" + localizedValue + ')';
                }

                String title;
                // The arrow shows whether the row is collapsed or open.
                if (i != this.editingIndex) {
                    title = "▸ " + displayEvent;
                } else {
                    title = "▾ " + displayEvent;
                }

                // The open row hides its time, since the time input cell shows it.
                String timeValue = i == this.editingIndex ? "" : displayTime;
                boolean selected = i == this.editingIndex;
                int activeColor;
                // The open row and its cells take the colour from getTableIndex(); other rows take
                // getChannelCount().
                if (i == this.editingIndex) {
                    activeColor = App.Companion.getInstance().getTableIndex();
                } else {
                    activeColor = App.Companion.getInstance().getChannelCount();
                }

                // The row id is the event's index as text, and commitEdit parses it back to learn
                // which row was tapped.
                ListItem listItem = new ListItem(id);
                listItem.setItemType(ListItem.ItemType.textDisplay);
                listItem.setTitle(title);
                listItem.setValue(timeValue);
                listItem.setClickable(true);
                // Any row tap commits the open edit first, then opens or collapses rows.
                listItem.setOnClickListener(cellId -> {
                    this.commitEdit(cellId);
                    return Unit.INSTANCE;
                });
                listItem.setSelected(selected);
                listItem.setColor(activeColor);
                this.addCell(this.getSectionCount(), listItem);
                // Editor cells exist only under the open event, so their fixed ids such as "time"
                // or "page" are unique in the table and commitEdit can read them by id.
                if (i == this.editingIndex) {
                    if (eventName.equals("viewAdditionalDocument")) {
                        ListItem documentItem = new ListItem("document");
                        documentItem.setItemType(ListItem.ItemType.button);
                        documentItem.setTitle(this.getContext().getString(R.string.DOCUMENT));
                        documentItem.setValue(localizedValue);
                        documentItem.setClickable(true);
                        documentItem.setOnClickListener(cellId -> {
                            this.showDocumentPopup(cellId);
                            return Unit.INSTANCE;
                        });
                        documentItem.setColor(activeColor);
                        documentItem.setSpan(2);
                        this.addCell(this.getSectionCount(), documentItem);
                        // Seeds the selection so a commit with no popup choice writes back the
                        // value the line already had.
                        this.selectedDocument = value;
                    }

                    if (eventName.equals("playAdditionalRecording")) {
                        ListItem recording = new ListItem("recording");
                        recording.setItemType(ListItem.ItemType.button);
                        recording.setTitle(this.getContext().getString(R.string.RECORDING));
                        recording.setValue(localizedValue);
                        recording.setClickable(true);
                        recording.setOnClickListener(cellId -> {
                            this.showRecordingPopup(cellId);
                            return Unit.INSTANCE;
                        });
                        recording.setColor(activeColor);
                        recording.setSpan(2);
                        this.addCell(this.getSectionCount(), recording);
                        this.selectedRecording = value;
                    }

                    if (eventName.equals("sendAdditionalMidi")) {
                        ListItem midiPreset = new ListItem("midiPreset");
                        midiPreset.setItemType(ListItem.ItemType.button);
                        midiPreset.setTitle(this.getContext().getString(R.string.MIDI_PRESET));
                        midiPreset.setValue(localizedValue);
                        midiPreset.setClickable(true);
                        midiPreset.setOnClickListener(cellId -> {
                            this.showMidiPresetPopup(cellId);
                            return Unit.INSTANCE;
                        });
                        midiPreset.setColor(activeColor);
                        midiPreset.setSpan(2);
                        this.addCell(this.getSectionCount(), midiPreset);
                        this.selectedMidiPreset = value;
                    }

                    if (eventName.equals("scrollDocument")) {
                        ListItem scrollItem = new ListItem("scrollPosition");
                        scrollItem.setItemType(ListItem.ItemType.numberInput);
                        // Shows pixels, matching the 1024-based conversion that commitEdit undoes.
                        String scrollTitle = String.format("%s (%s)", this.getContext().getString(R.string.SCROLL_POSITION), this.getContext().getString(R.string.PIXELS));
                        scrollItem.setTitle(scrollTitle);
                        scrollItem.setValue(localizedValue);
                        scrollItem.setColor(activeColor);
                        scrollItem.setSpan(2);
                        this.addCell(this.getSectionCount(), scrollItem);
                    }

                    if (eventName.equals("scrollLyricsToLine") || eventName.equals("highlightLyricsLine")) {
                        ListItem lineItem = new ListItem("lyricsLine");
                        lineItem.setItemType(ListItem.ItemType.numberPicker);
                        lineItem.setTitle(this.getContext().getString(R.string.LYRICS_LINE));
                        lineItem.setClickable(true);
                        // Lines are picked one-based from 1 to 1000; commitEdit subtracts one
                        // before storing.
                        lineItem.setMinValue(1.0);
                        lineItem.setMaxValue(1000.0);
                        lineItem.setStep(1.0);
                        lineItem.setHint("");
                        lineItem.setValue(localizedValue);
                        lineItem.setColor(activeColor);
                        lineItem.setSpan(2);
                        this.addCell(this.getSectionCount(), lineItem);
                    }

                    if (eventName.equals("scrollDocumentToPage")) {
                        ListItem pageItem = new ListItem("page");
                        pageItem.setItemType(ListItem.ItemType.numberPicker);
                        pageItem.setTitle(this.getContext().getString(R.string.PAGE));
                        pageItem.setClickable(true);
                        pageItem.setMinValue(1.0);
                        // Pages are picked one-based from 1 to 100, stored zero-based like lyrics
                        // lines.
                        pageItem.setMaxValue(100.0);
                        pageItem.setStep(1.0);
                        pageItem.setHint("");
                        pageItem.setValue(localizedValue);
                        pageItem.setColor(activeColor);
                        pageItem.setSpan(2);
                        this.addCell(this.getSectionCount(), pageItem);
                    }

                    ListItem timeItem = new ListItem("time");
                    timeItem.setItemType(ListItem.ItemType.decimalInput);
                    String timeTitle = String.format("%s (%s)", this.getContext().getString(R.string.TIME), this.getContext().getString(R.string.SECONDS));
                    timeItem.setTitle(timeTitle);
                    // Locale.US keeps a dot as the decimal mark, matching how the times are
                    // parsed.
                    timeItem.setValue(String.format(Locale.US, "%.2f", time));
                    timeItem.setColor(activeColor);
                    timeItem.setSpan(2);
                    this.addCell(this.getSectionCount(), timeItem);
                    ListItem offsetItem = new ListItem("offsetFollowingEvents");
                    offsetItem.setItemType(ListItem.ItemType.switchInput);
                    offsetItem.setTitle(this.getContext().getString(R.string.OFFSET_FOLLOWING_EVENTS));
                    // Starts off each time the editor opens; when switched on, commitEdit shifts
                    // the following events by the time change.
                    offsetItem.setValue("0");
                    offsetItem.setColor(activeColor);
                    offsetItem.setSpan(2);
                    this.addCell(this.getSectionCount(), offsetItem);
                    // The end line gets no remove button, since commitEdit keeps one end line at
                    // the bottom.
                    if (!eventName.equals("end")) {
                        ListItem removeItem = new ListItem("remove");
                        removeItem.setItemType(ListItem.ItemType.navigation);
                        removeItem.setTitle(this.getContext().getString(R.string.BUTTON_REMOVE));
                        removeItem.setClickable(true);
                        removeItem.setOnClickListener(cellId -> {
                            this.removeEvent(cellId);
                            return Unit.INSTANCE;
                        });
                        removeItem.setDestructive(true);
                        removeItem.setColor(activeColor);
                        removeItem.setSpan(2);
                        this.addCell(this.getSectionCount(), removeItem);
                    }
                }

                i = nextIndex;
            } while (i <= lastIndex);
        }

        // The add row comes last; FormFragment routes taps on it to onCellAdded.
        ListItem addItem = new ListItem("add_event");
        addItem.setItemType(ListItem.ItemType.plain);
        String title = this.getContext().getString(R.string.ADD_AN_AUTOMATION_EVENT);
        addItem.setTitle(title);
        addItem.setAddRow(true);
        this.addCell(this.getSectionCount(), addItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean returnValue = true;
        // Cancel closes without committing, so nothing reaches the automation button.
        if (itemId == R.id.cancel_button) {
            this.closePopup();
        } else if (itemId == R.id.save_button) {
            this.saveEvents();
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    public final void addEventDialog(String id) {
        // Below API level 24 only a message dialog is shown and no event is added.
        if (Build.VERSION.SDK_INT < 24) {
            InputDialogFragment dialog = new InputDialogFragment();
            Bundle inputData = new Bundle();
            inputData.putString("title", "");
            inputData.putString("message", "This function requires Android 7 or later.");
            inputData.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
            dialog.setArguments(inputData);
            dialog.setTargetFragment(this, 0);
            dialog.show(this.getParentFragmentManager(), "validateAndroidVersion");
        } else {
            // Anchors the popup to the tapped add row, falling back to the fragment's root view;
            // with neither it returns without showing anything.
            View anchorView = this.findCellView(id);
            if (anchorView == null) {
                anchorView = this.getView();
                if (anchorView == null) {
                    return;
                }
            }

            String heading = this.getContext().getString(TextHelper.Helpers.localizeHeading(this.getContext(), R.string.ADD_AN_AUTOMATION_EVENT));
            // Passes -1 so no entry starts selected; the chosen position indexes eventNames
            // because both lists share one order.
            this.showSimplePopupMenu("addEvent", heading, this.getEventNamesDisplay(), -1, selectedIndex -> {
                this.addEventSelected(selectedIndex);
                return Unit.INSTANCE;
            }, this, anchorView);
        }
    }

    public final void addEventSelected(int selectedIndex) {
        String eventName = this.getEventNames().get(selectedIndex);
        // The new event takes its time from the open event, or else from the last line (normally
        // the end line), or index 0 when the list is empty.
        int targetEventIndex = this.editingIndex > -1 ? this.editingIndex : RangesKt.coerceAtLeast(this.automationEvents.size() - 1, 0);
        double targetTime = 0.0;
        // With an empty list the target index is 0, not below the size, so the new event gets time
        // 0.00.
        if (targetEventIndex < this.automationEvents.size()) {
            List<String> targetEventParts = TextHelper.Helpers.split(this.automationEvents.get(targetEventIndex), "|");
            String targetEventTime = targetEventParts.get(0);
            // a new event goes just after the event being edited
            targetTime += this.editingIndex > -1 ? 0.01d : 0.0d;
            targetTime += TextHelper.Helpers.parseLeadingDouble(targetEventTime);
        }

        // The value part is empty; a following commit fills it from the editor cells when they
        // apply to the event.
        String newEventLine = String.format(Locale.US, "%.2f|%s|", targetTime, eventName);
        this.automationEvents.add(newEventLine);
        // Opens the new event, the last line until commitEdit sorts it into place.
        String targetCellId = String.valueOf(this.automationEvents.size() - 1);
        this.commitEdit(targetCellId);
    }

    public final void closePopup() {
        // Only closes when hosted in an ALPopup activity, finishing it with a null result.
        ALActivity activity = this.getActivity();
        ALPopup popup = activity instanceof ALPopup ? (ALPopup) activity : null;
        if (popup != null) {
            popup.finishWithResult(null);
        }

    }

    public final void documentSelected(int selectedIndex) {
        // Ignores positions outside the name list, such as -1.
        if (selectedIndex <= this.documentNames.size() - 1 && selectedIndex >= 0) {
            this.selectedDocument = this.documents.get(selectedIndex);
            // Changes the button's text in place; the id stays in selectedDocument until
            // commitEdit writes it.
            this.updateFieldValue("document", this.documentNames.get(selectedIndex));
        }

    }

    public final void commitEdit(String cellId) {
        // Row ids are event indexes; "-1" from saveEvents or an open row tapped again equals
        // editingIndex when nothing else is open.
        int tappedIndex = TextHelper.Helpers.parseLeadingInt(cellId);
        // Only a different, in-range row is remembered for opening after the commit; otherwise the
        // result leads to editingIndex -1.
        String tappedEvent = tappedIndex != this.editingIndex && tappedIndex >= 0 && tappedIndex < this.automationEvents.size() ? this.automationEvents.get(tappedIndex) : null;
        // Only an open event has editor cells to read back.
        if (this.editingIndex > -1) {
            List<String> eventParts = TextHelper.Helpers.split(this.automationEvents.get(this.editingIndex), "|");
            String oldTime = eventParts.get(0);
            // The time is stored as the input's text, so it keeps whatever decimals were typed.
            String currentTimeString = this.getNumericValue("time");
            eventParts.set(0, currentTimeString);
            String eventName = eventParts.get(1);
            switch (eventName) {
                case "scrollDocument": {
                    double scrollPosition = TextHelper.Helpers.parseLeadingDouble(this.getNumericValue("scrollPosition"));
                    // 512 pixels is stored as "0.500000"; Locale.US keeps the dot decimal mark.
                    String scrollValue = String.format(Locale.US, "%f", scrollPosition / 1024.0);
                    eventParts.set(2, scrollValue);
                    break;
                }
                case "scrollLyricsToLine":
                    eventParts.set(2, String.valueOf(this.getIntValue("lyricsLine") - 1));
                    break;
                case "highlightLyricsLine":
                    eventParts.set(2, String.valueOf(this.getIntValue("lyricsLine") - 1));
                    break;
                case "sendAdditionalMidi":
                    // Picker-backed events take the id last chosen in the popup, or the one seeded
                    // by loadData.
                    eventParts.set(2, this.selectedMidiPreset);
                    break;
                case "playAdditionalRecording":
                    eventParts.set(2, this.selectedRecording);
                    break;
                case "scrollDocumentToPage":
                    eventParts.set(2, String.valueOf(this.getIntValue("page") - 1));
                    break;
                case "viewAdditionalDocument":
                    eventParts.set(2, this.selectedDocument);
                    break;
                default:
                    break;
            }

            // Rebuilds the line from its parts and writes it back at its unsorted position.
            String editedEvent = TextHelper.Helpers.join2(eventParts, "|");
            this.automationEvents.set(this.editingIndex, editedEvent);
            // The shift applies to the lines after the open one in the current list order, before
            // sorting.
            if (this.isSwitchChecked("offsetFollowingEvents")) {
                // Moving an event from 10.00 to 12.50 gives a delta of 2.5, so a later event at
                // 15.00 becomes 17.50; zero delta skips the loop.
                double delta = TextHelper.Helpers.parseLeadingDouble(currentTimeString) - TextHelper.Helpers.parseLeadingDouble(oldTime);
                if (delta != 0.0) {
                    int i = this.editingIndex + 1;
                    int eventCount = this.automationEvents.size();
                    if (i < eventCount) {
                        while (true) {
                            int index = i++;
                            List<String> followingParts = TextHelper.Helpers.split(this.automationEvents.get(index), "|");
                            double shiftedTime = TextHelper.Helpers.parseLeadingDouble(followingParts.get(0)) + delta;
                            // Shifted times are rewritten with two decimals.
                            followingParts.set(0, String.format(Locale.US, "%.2f", shiftedTime));
                            String offsetEvent = TextHelper.Helpers.join2(followingParts, "|");
                            this.automationEvents.set(index, offsetEvent);
                            if (i >= eventCount) {
                                break;
                            }
                        }
                    }
                }
            }

            // The events are re-sorted after the edit, so the edited event may move to a new
            // index. The comparator defines the order. The tapped event is found again below.
            if (tappedEvent != null) tappedEvent = this.automationEvents.get(tappedIndex);
            Collections.sort(this.automationEvents, new ItemIdComparator());
        }

        // Finds the first line containing "|end|", or null if none does.
        Iterator<String> iterator = this.automationEvents.iterator();

        String endEventLine;
        do {
            if (!iterator.hasNext()) {
                endEventLine = null;
                break;
            }

            endEventLine = iterator.next();
        } while (!StringsKt.contains(endEventLine, "|end|", false));

        // keep the end marker as the last event
        String lastEventLine = CollectionsKt.last(this.automationEvents);
        // When the end line is missing or not last, any existing one is removed and a new one is
        // appended.
        if (endEventLine == null || !endEventLine.equals(lastEventLine)) {
            if (endEventLine != null) {
                this.automationEvents.remove(endEventLine);
            }

            // Uses the last line taken before any removal: after a last event at 30.00 the new end
            // is "30.10|end|".
            String lastEventTime = TextHelper.Helpers.split(lastEventLine, "|").get(0);
            double endTime = TextHelper.Helpers.parseLeadingDouble(lastEventTime) + 0.1d;
            String endLine = String.format(Locale.US, "%.2f|end|", endTime);
            this.automationEvents.add(endLine);
        }

        // Clicking the row already being edited collapses it (editingIndex becomes -1); clicking
        // any other row opens that event at its place after the sort.
        this.editingIndex = tappedIndex == this.editingIndex ? -1 : this.automationEvents.indexOf(tappedEvent);
        // Rebuilds every row so the new order, titles and open editor appear.
        this.refreshTable(true, false);
    }

    public final AutomationButton getAutomationButton() {
        return this.automationButton;
    }

    public final List<String> getEventNames() {
        return this.eventNames;
    }

    public final List<String> getEventNamesDisplay() {
        return this.eventNamesDisplay;
    }

    public final String getSong() {
        return this.song;
    }

    public final void midiPresetSelected(int selectedIndex) {
        // the popup shows a separator line before the extra presets
        int builtInCount = this.midiPresets.size() - this.extraMidiPresets.size();
        // Positions after the separator move back by one: tapping row 4 picks midiPresets[3], the
        // first extra preset.
        if (builtInCount > 0 && selectedIndex >= builtInCount) {
            --selectedIndex;
        }

        // Rejects positions outside the preset list after the adjustment.
        if (selectedIndex <= this.midiPresets.size() - 1 && selectedIndex >= 0) {
            this.selectedMidiPreset = this.midiPresets.get(selectedIndex);
            this.updateFieldValue("midiPreset", this.midiPresetNames.get(selectedIndex));
        }

    }

    public final void recordingSelected(int selectedIndex) {
        if (selectedIndex <= this.recordingNames.size() - 1 && selectedIndex >= 0) {
            this.selectedRecording = this.recordings.get(selectedIndex);
            this.updateFieldValue("recording", this.recordingNames.get(selectedIndex));
        }

    }

    public final void removeEvent(String cellId) {
        // Removes the open event whatever cell id is passed; the remove button only exists under
        // the open event.
        this.automationEvents.remove(this.editingIndex);
        this.editingIndex = -1;
        this.refreshTable(true, false);
        // Refreshes the title so its event count drops by one.
        this.onPickerHidden();
    }

    public final void saveEvents() {
        // Passing the open index collapses it, so the commit stores its edits and leaves no row
        // open; with none open, "-1" gives the same result.
        String targetCellId = String.valueOf(this.editingIndex);
        this.commitEdit(targetCellId);
        // The button receives the committed list, including the end line placed by commitEdit.
        this.getAutomationButton().applyEditedEvents(this.automationEvents);
        this.closePopup();
    }

    public final void setAutomationButton(AutomationButton automationButton) {
        this.automationButton = automationButton;
    }

    /**
     * Called before the table is built; loadData and commitEdit work on this list in place.
     */
    public final void setAutomationEvents(ArrayList<String> automationEvents) {
        this.automationEvents = automationEvents;
    }

    public final void setCancelItem(MenuItem cancelItem) {
        this.cancelItem = cancelItem;
    }

    public final void setEditingIndex(int editingIndex) {
        this.editingIndex = editingIndex;
    }

    public final void setEventNames(List<String> eventNames) {
        this.eventNames = eventNames;
    }

    public final void setEventNamesDisplay(List<String> eventNamesDisplay) {
        this.eventNamesDisplay = eventNamesDisplay;
    }

    public final void setExtraMidiPresets(ArrayList<String> extraMidiPresets) {
        this.extraMidiPresets = extraMidiPresets;
    }

    @Override
    public void completePicking() {
        super.completePicking();
        BandDataStore database = App.Companion.getInstance().getDatabase();
        BandDataStore.TableName songs = BandDataStore.TableName.songs;
        // Each song field holds a comma-separated list of record ids.
        String documentList = database.getRecordField(songs, this.getSong(), "documents");
        this.documents = TextHelper.Helpers.split(documentList, ",");
        this.recordings = TextHelper.Helpers.split(App.Companion.getInstance().getDatabase().getRecordField(songs, this.getSong(), "recordings"), ",");
        this.midiPresets = TextHelper.Helpers.split(App.Companion.getInstance().getDatabase().getRecordField(songs, this.getSong(), "midiPresets"), ",");
        // Extras go after the song's own presets, which is the split the MIDI popup uses to place
        // its separator.
        this.midiPresets.addAll(this.extraMidiPresets);
        // Names are looked up for the id list, so names line up by index with their ids.
        this.documentNames = App.Companion.getInstance().getDatabase().getColumnForKeys(BandDataStore.TableName.documents, "name", this.documents);
        // document id "0" stands for the song's lyrics
        if (this.documents.indexOf("0") != -1) {
            this.documentNames.set(this.documents.indexOf("0"), this.getContext().getString(R.string.LYRIC));
        }

        this.recordingNames = App.Companion.getInstance().getDatabase().getColumnForKeys(BandDataStore.TableName.recordings, "name", this.recordings);
        this.midiPresetNames = App.Companion.getInstance().getDatabase().getColumnForKeys(BandDataStore.TableName.midiPresets, "name", this.midiPresets);
        // Loads happen before the first table build, so loadData has every name list ready.
        this.setLoading(true);
        this.refreshTable(true, false);
        this.onPickerHidden();
    }

    public final void setSaveItem(MenuItem saveItem) {
        this.saveItem = saveItem;
    }

    public final void setSong(String song) {
        this.song = song;
    }

    public final void showDocumentPopup(String cellId) {
        // Preselects the current document; -1 when selectedDocument is not in the list.
        int selectedIndex = this.documents.indexOf(this.selectedDocument);
        String heading = this.getContext().getString(TextHelper.Helpers.localizeHeading(this.getContext(), R.string.DOCUMENTS));
        ArrayList<String> dataSource = this.documentNames;
        View anchorView = this.findCellView("document");
        this.showSimplePopupMenu("documentButton", heading, dataSource, selectedIndex, index -> {
            this.documentSelected(index);
            return Unit.INSTANCE;
        }, this, anchorView);
    }

    public final void showMidiPresetPopup(String cellId) {
        // Copies the names so inserting the separator leaves midiPresetNames aligned with
        // midiPresets.
        ArrayList<String> dataSource = new ArrayList<>(this.midiPresetNames);
        int selectedIndex = this.midiPresets.indexOf(this.selectedMidiPreset);
        int builtInCount = this.midiPresets.size() - this.extraMidiPresets.size();
        // A separator is only needed when both song presets and extra presets exist.
        if (builtInCount > 0 && this.extraMidiPresets.size() > 0) {
            dataSource.add(builtInCount, "---");
            // Positions after the separator move down by one, so the current preset is marked on
            // the right row.
            if (selectedIndex >= builtInCount) {
                ++selectedIndex;
            }
        }

        String heading = this.getContext().getString(TextHelper.Helpers.localizeHeading(this.getContext(), R.string.MIDI_PRESETS));
        View anchorView = this.findCellView("midiPreset");
        this.showSimplePopupMenu("midiPresetButton", heading, dataSource, selectedIndex, index -> {
            this.midiPresetSelected(index);
            return Unit.INSTANCE;
        }, this, anchorView);
    }

    public final void showRecordingPopup(String cellId) {
        // Preselects the current recording, or -1 when it is not among the song's recordings.
        int selectedIndex = this.recordings.indexOf(this.selectedRecording);
        String heading = this.getContext().getString(TextHelper.Helpers.localizeHeading(this.getContext(), R.string.RECORDINGS));
        ArrayList<String> dataSource = this.recordingNames;
        View anchorView = this.findCellView("recording");
        this.showSimplePopupMenu("recordingButton", heading, dataSource, selectedIndex, index -> {
            this.recordingSelected(index);
            return Unit.INSTANCE;
        }, this, anchorView);
    }
}
