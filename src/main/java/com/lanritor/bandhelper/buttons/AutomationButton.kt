/*
 * Drives a song's automation button: a RelativeLayout around one ImageButton that plays, records,
 * edits, copies and pastes a timed track. The track is stored in the song's "automation" field as
 * comma-joined "seconds|action|value" entries. A tap calls startRecording, which copies the track
 * into automationEventsToPlay and runs playAutomationEvents on the shared timer handler, re-posted
 * with a 10 ms delay. Each run fires every entry whose time has passed against the matching button
 * on the main screen or the set list. Recording starts from the long-press menu, stopAutomation
 * merges, sorts and saves the new entries, and dialog results come back through ResultFragment.
 */
package com.lanritor.bandhelper.buttons

import app.util.TextHelper
import app.util.utils
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import app.base.ImportPickerFragment
import app.base.InputDialogFragment
import app.base.ItemIdComparator
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.MoveResizeRotate
import app.screens.AutomationEditor
import app.screens.MainScreen
import app.screens.SetListFragment
import java.util.Collections
import java.util.Date
import java.util.Locale

/**
 * A custom Relative Layout for automation buttons.
 */

class AutomationButton(fragment: ImportPickerFragment, song: String) : RelativeLayout(fragment.context) {


    /**
     * Set-list cell this button belongs to. startRecording reads its leading integer (a cellId of
     * "3" gives 3) and refreshes the set list's buttons for that cell when it differs from
     * selectedIndex. Null skips that check.
     */
    var cellId: String? = null
    var automationButton : AutomationButton? = null

    // Used to make automation button blink between alpha values
    var blinkButtonTimer: Runnable? = null

    // Used to run through automation recording after it starts playing
    var automationTimer: Runnable? = null
    /**
     * True from a successful start in startRecording until stopAutomation. While it is set, a tap
     * and the menu's single entry stop instead of starting.
     */
    var automationIsPlaying = false

    // Used when creating a new automation recording
    var automationIsRecording = false
    /**
     * Wall-clock milliseconds from Date().time, set by resetStartTime. automationElapsedTime
     * measures from it, so replayed and recorded times use the same zero.
     */
    var automationStartTime: Long = 0

    // Avoid storing duplicates of events that happen too quickly
    var lastPlayedTime: Double = 0.0
    /**
     * Action and value of the last entry replayed while recording, compared together with
     * lastPlayedTime in recordEvent. recordEvent never updates these three itself, so its guard
     * only suppresses a new event that repeats a replayed one.
     */
    var lastPlayedName: String? = null
    var lastPlayedValue: String? = null

    // Pass this along to messaging methods used for triggers
    var fragment = fragment
    /**
     * Record key in the songs table, used for every read and write of the "automation" field and
     * handed to the editor.
     */
    var song = song

    /**
     * IDs of the current layout's MIDI presets that pass the filters in loadLayoutMidiPresets; the
     * editor receives them as extra presets.
     */
    var layoutMidiPresets = ArrayList<String>()

    // Determine the set of events we're working with
    var lastPlayedIndex = 0
    /**
     * Full track in memory, loaded lazily by loadEventsIfEmpty. Empty means "not loaded" as well
     * as "no track", and stopAutomation resets it to empty so that the next use rereads the
     * database.
     */
    var automationEvents = ArrayList<String>()
    /**
     * Entries still to fire in this playback. playAutomationEvents removes them from the front, so
     * it relies on the list already being in the order they should fire.
     */
    var automationEventsToPlay = ArrayList<String>()
    /**
     * Entries captured during the current recording, held apart from automationEvents until
     * stopAutomation appends them. doPaste also reuses this list for the pasted entries.
     */
    var automationEventsToAdd = ArrayList<String>()

    // Normal tint color of the button
    var buttonTintColor = 0
        set(value) {
            // The change only shows if button.tag isn't already "", because updateButtonTint
            // returns early in that case. In init the tag is not yet "", so the first assignment
            // does tint the button.
            field = value
            updateButtonTint()
        }

    // The image button and its default icon
    var button: ImageButton
    /**
     * Icon drawable. init swaps it for a minimal, large or small variant depending on the hosting
     * fragment and the layout width.
     */
    var defaultImageResource = R.drawable.ic_automation
    /**
     * True only on MainScreen. It selects bitmap-drawable loading with CENTER_INSIDE scaling,
     * tinting through utils.tintImageView, and the background-shape logic in setLayoutParams.
     */
    var resizeableImage = false


    /**
     * Order matters here: button must be assigned before buttonTintColor, because that property's
     * setter tints the button.
     */
    init {
        // MainScreen gets the resizeable minimal icon, SetListFragment picks the large or small
        // icon by isWideLayout, and any other host keeps ic_automation.
        if (fragment is MainScreen) {
            defaultImageResource = R.drawable.ic_automation_min
            resizeableImage = true
        } else if (fragment is SetListFragment) {
            if (App.instance.mainView.isWideLayout) {
                defaultImageResource = R.drawable.ic_automation_lg
            } else {
                defaultImageResource = R.drawable.ic_automation_sm
            }
        }


        button = ImageButton(context)
        button.setBackgroundColor(Color.TRANSPARENT)
        button.setPadding(0,0,0,0)


        // Prepare button for use with custom image
        if (resizeableImage) {
            // Decoding into a BitmapDrawable lets CENTER_INSIDE shrink the image to whatever
            // bounds setLayoutParams later gives the button.
            val bitmap = BitmapFactory.decodeResource(App.instance.resources, defaultImageResource)
            button.setImageDrawable(
                BitmapDrawable(
                    App.instance.resources,
                    bitmap
                )
            )
            button.scaleType = ImageView.ScaleType.CENTER_INSIDE
        } else {
            button.setImageResource(defaultImageResource)
            // Fixed-size icons are centred without scaling.
            button.scaleType = ImageView.ScaleType.CENTER
        }

        // Set the width
        if (fragment is SetListFragment) {
            if (App.instance.mainView.isWideLayout) {
                // Both set-list sizes keep the same 1.15 width-to-height ratio: 55.2 by 48 dp when
                // wide, 41.4 by 36 dp when narrow.
                val x = utils.doubleDpToPx(context, 55.2)
                utils.setSizeKeepingPosition(
                    button,
                    x,
                    utils.dpToPx(context, 48)
                )
            } else {
                val x = utils.doubleDpToPx(context, 41.4)
                utils.setSizeKeepingPosition(
                    button,
                    x,
                    utils.dpToPx(context, 36)
                )
            }
        } else {
            // Outside the set list the button is 42 by 48 dp.
            utils.setSizeKeepingPosition(button, utils.dpToPx(context, 42), utils.dpToPx(context, 48))
        }

        // Set up click handlers for start/stop
        button.setOnClickListener { view -> startRecording(view) }
        button.setOnLongClickListener { view -> showMenu(view) ; true }

        // Apply the color and add the button to the layout
        buttonTintColor = if (fragment is MainScreen) {
            // MainScreen tints with App.instance.songsPerSet and every other host with
            // App.instance.pitchTextColumn. The assignment runs the setter, which applies the
            // tint.
            App.instance.songsPerSet
        } else {
            App.instance.pitchTextColumn
        }

        // Preload MIDI presets for the layout
        val currentLayout = if (fragment is MainScreen) {
            // The layout name comes from the MainScreen itself or, for a set list, from its
            // setListView. Other hosts pass null, which leaves layoutMidiPresets empty.
            fragment.currentLayout
        } else if (fragment is SetListFragment) {
            fragment.setListView.currentLayout
        } else {
            null
        }
        loadLayoutMidiPresets(currentLayout)

        // Remember which color we're using
        button.tag = ""

        // Match width and height of MoveResizeRotate container
        utils.setSizeKeepingPosition(this, button.width, button.height)

        // Add button to the layout
        addView(button)
    }

    /**
     * Stop playing or recording
     */
    fun stopAutomation(sender: View?) {
        // Snapshot the flags before clearing them, because the merge and the button update below
        // depend on what was running.
        val wasPlaying = automationIsPlaying
        val wasRecording = automationIsRecording
        automationIsPlaying = false
        // Removing the queued runnable stops the 10 ms polling loop. Nulling automationTimer also
        // keeps a run already in progress from re-posting itself.
        automationTimer?.let { App.instance.timerHandler.removeCallbacks(it) }
        automationTimer = null
        automationIsRecording = false

        // When recording merge the two sets of events
        if (wasRecording) {
            // Close the recording with an "end" entry at the current elapsed time before merging.
            // recordEvent may replace an earlier saved "end", or drop this one if a saved end is
            // at or after now.
            recordEvent("end", "")
            automationEvents.addAll(automationEventsToAdd)
            // Sorting with ItemIdComparator interleaves the new entries with the existing ones
            // before the joined string is written and saveAndSync is requested.
            Collections.sort(automationEvents, ItemIdComparator())
            val automationEvent = TextHelper.join2(automationEvents, ",")
            App.instance.database.writeField(BandDataStore.TableName.songs, song!!, "automation", automationEvent)
            App.instance.saveAndSync(dirty = true, immediate = false)
        }

        // Only update button if anything was going on
        if (wasPlaying || wasRecording) {
            // Restore proper tint
            updateButtonTint()
            // This reads automationEvents before it is discarded below: a remaining track gives
            // the enabled look (1), an empty one the disabled tint (0).
            setButtonState(if (automationEvents.isNotEmpty()) 1 else 0)
        }

        // Discard loaded and recorded events
        automationEvents = ArrayList()
        // Clearing all three lists means the next play, copy or edit rereads the saved track
        // through loadEventsIfEmpty.
        automationEventsToPlay = ArrayList()
        automationEventsToAdd = ArrayList()
    }

    /**
     * Toggle between start and stop
     */
    fun toggleAutomation(sender: View?) {
        // Only the playing flag is checked. During a recording with no track to play,
        // startRecording still stops, because it also checks automationIsRecording.
        if (!automationIsPlaying) {
            startRecording(null)
        } else {
            stopAutomation(null)
        }
    }

    /**
     * Switch the button tint to be brighter or darker
     */
    fun blinkButton() {
        // Alternates between full and 40% opacity, and runs every second from the blink timer set
        // by setButtonState(2). Example: 1.0 becomes 0.4, then 1.0 again.
        button.alpha = if (button.alpha < 1) 1.0f else 0.4f
    }

    /**
     * Gather preset IDs for the layout
     */
    fun loadLayoutMidiPresets(layoutName: String?) {
        // Cleared first, so a null layout or a layout with no qualifying presets leaves an empty
        // list rather than stale IDs.
        layoutMidiPresets.clear()
        if (layoutName == null) return

        // Load presets for this layout
        val presetCSV = App.instance.database.getRecordField(BandDataStore.TableName.layouts, layoutName, "midiPresets")
        // The layout record's midiPresets field holds comma-separated preset IDs.
        val ids = TextHelper.split(presetCSV, ",")

        // Prepare lookup data
        for (id in ids) {
            val fields = App.instance.database.getRecord(BandDataStore.TableName.midiPresets, id)
            // A preset is kept only if its record exists, its "active" field is truthy, its
            // comma-separated "projects" include the selected project, and its "users" field is
            // empty or lists the selected user. Example: users "a,b" with selectedUser "c" is
            // skipped.
            if (fields == null || !TextHelper.isTruthy(fields["active"]) ||
                !TextHelper.split(fields["projects"], ",").contains(App.instance.selectedProject) ||
                (fields["users"]!!.isNotEmpty() &&
                        !TextHelper.split(fields["users"], ",").contains(App.instance.selectedUser)))
            {
                continue
            }

            layoutMidiPresets.add(id)

        }
    }

    /**
     * Report the number of seconds that have passed
     */
    val automationElapsedTime: Double
        get() = (Date().time - automationStartTime).toDouble() / 1000


    /**
     * Prepare a confirmation popup
     */
    fun showConfirmDelete() {
        // The dialog reports to a headless ResultFragment added to the host's fragment manager. A
        // result code of 1 for the confirmDelete request makes ResultFragment call
        // deleteAutomation.
        val f = InputDialogFragment()
        val args = Bundle()
        args.putString("title", context.getString(R.string.CLEAR_AUTOMATION_TRACK))
        args.putString("message", context.getString(R.string.CONFIRM_CLEAR_AUTOMATION_TRACK))
        args.putString("button1Text", context.getString(R.string.BUTTON_CLEAR))
        args.putString("button2Text", context.getString(R.string.BUTTON_CANCEL))
        f.arguments = args
        val resultFragment = ResultFragment(this)
        // Without a fragment manager, nothing is shown and nothing is deleted.
        val manager = fragment.fragmentManager
        if (manager != null) {
            val fm = manager.beginTransaction()
            fm.add(resultFragment, "confirmDelete").commit()
            // The request code is the R.id converted by utils.toUnsignedShort. ResultFragment
            // converts the same id the same way, so the two must stay in step.
            f.setTargetFragment(resultFragment, utils.toUnsignedShort(R.id.confirmDelete))
            f.show(manager, "confirmDelete")
        }
    }

    /**
     * Remove automation data from the database
     */
    fun deleteAutomation() {
        // Save results
        App.instance.database.writeField(BandDataStore.TableName.songs, song!!, "automation", "")
        // Unlike recording and pasting, this save passes immediate = true.
        App.instance.saveAndSync(dirty = true, immediate = true)
        automationEvents = ArrayList()

        // The list is also emptied in memory, so a later copy or play rereads the now-empty saved
        // field. The button is then shown as disabled.
        setButtonState(0)
    }

    /**
     * Copy the current automation track for pasting to another song
     */
    fun copyAutomation() {
        // Uses the in-memory list when one is loaded, otherwise reads the saved track. Entries
        // recorded but not yet stopped are not included.
        loadEventsIfEmpty()

        // Save song name
        copiedSongName = App.instance.database.getRecordField(BandDataStore.TableName.songs, song!!, "name")

        // Save and keep in the clipboard
        copiedTracks = TextHelper.join2(automationEvents, ",")
    }

    /**
     * Run through the automation track
     */
    fun playAutomationEvents() {
        // Set only when this run fires the "end" entry; only then does reaching the end raise the
        // songCompletion trigger.
        var sequenceFinished = false

        // Determine if we're playing on the background or in the setlist
        val currentFragment = fragment
        // Both screens are needed: target lookups check the main screen's items first and fall
        // back to the set list's buttons when those belong to the current fragment.
        val mainScreen: MainScreen?
        val setListFragment: SetListFragment?
        if (currentFragment is MainScreen || currentFragment is SetListFragment) {
            if (currentFragment is MainScreen) {
                mainScreen = currentFragment
                setListFragment = mainScreen.setListViewSongs
            } else if (currentFragment is SetListFragment) {
                setListFragment = currentFragment
                mainScreen = setListFragment.setListView
            } else {
                mainScreen = null
                setListFragment = null
            }

            // Make sure we have something valid to work with...
            if (mainScreen == null || setListFragment == null) {
                // If either screen is missing, no target can be resolved and this run does
                // nothing; the timer still re-posts.
                return
            }


            // Get the song's automation sequence
            val automationSequence = App.instance.database.getRecordField(BandDataStore.TableName.songs, song!!, "automation")


            // Run through each event
            for (key in ArrayList(automationEventsToPlay)) {
                // Get event details
                val fields = TextHelper.split(key!!, "|")
                // Example entry: "12.50|scrollDocumentToPage|3" fires at 12.5 s with action
                // "scrollDocumentToPage" and value "3".
                val playTime = TextHelper.parseLeadingDouble(fields.getOrNull(0))
                // The queue is walked in order, and the first entry still in the future ends this
                // run, so later entries wait for a later tick. With an elapsed time of 12.4,
                // "12.50|..." stops the loop.
                if (playTime > automationElapsedTime) {
                    break
                }

                // Extract parts
                val action = fields.getOrNull(1) ?: ""
                val value = fields.getOrNull(2) ?: ""

                // Try to avoid recording two of the same action within 1/3 of a second
                if (automationIsRecording) {
                    // While recording over a playing track, remember each replayed entry so that
                    // recordEvent skips storing the same action and value right after it.
                    lastPlayedTime = playTime
                    lastPlayedName = action
                    lastPlayedValue = value
                }

                // Process this event!
                when (action) {
                    "scrollDocument" -> {
                        // Scroll to the recorded position, stored relative to the view width
                        val documentViewer = mainScreen.documentViewer
                        val scrollView = mainScreen.documentViewer?.scrollView
                        if (documentViewer != null && scrollView != null) {
                            // The stored value is a fraction multiplied by the scroll view's
                            // width. A value of 0.5 on a 1080-pixel view passes 540 to
                            // setDocumentScrollY.
                            val scrollX = TextHelper.parseLeadingDouble(value) * scrollView.width
                            documentViewer.setDocumentScrollY(scrollX)
                        }
                    }
                    "scrollDocumentToPage" -> {
                        // The value is a page number, read as its leading integer.
                        val page = TextHelper.parseLeadingInt(value)
                        val documentViewer = mainScreen.documentViewer
                        documentViewer?.scrollToPage(page)
                    }
                    "stopAutoScroll" -> {
                        // Stop flipping document
                        val documentButton = if (mainScreen.hasItem("multipleDocumentButtons")) {
                            // Document-button lookup shared by the document actions:
                            // documentButton2 when the screen has multipleDocumentButtons, else
                            // documentButton when it has one. Otherwise the set list's
                            // documentButton is used if it belongs to the current fragment, else
                            // the main screen's documentButton.
                            mainScreen.documentButton2
                        } else {
                            if (mainScreen.hasItem("documentButton")) {
                                mainScreen.documentButton
                            } else {
                                if (setListFragment.documentButton != null && setListFragment.documentButton?.fragment == App.instance.mainView.currentFragment) {
                                    setListFragment.documentButton
                                } else {
                                    mainScreen.documentButton
                                }
                            }
                        }
                        if (documentButton != null) {
                            val documentViewer = documentButton.documentViewer
                            // openDocumentViewer is called only while autoScrollDocumentsRunning
                            // is true; on an idle viewer, or with no viewer, the entry does
                            // nothing.
                            if (documentViewer != null && documentViewer.autoScrollDocumentsRunning) {
                                documentButton.openDocumentViewer()
                            }
                        }
                    }
                    "autoScrollDocument" -> {
                        // Toggle document AUTO scroll
                        val documentButton = if (mainScreen.hasItem("multipleDocumentButtons")) {
                            mainScreen.documentButton2
                        } else {
                            if (mainScreen.hasItem("documentButton")) {
                                mainScreen.documentButton
                            } else {
                                if (setListFragment.documentButton != null && setListFragment.documentButton?.fragment == App.instance.mainView.currentFragment) {
                                    setListFragment.documentButton
                                } else {
                                    mainScreen.documentButton
                                }
                            }
                        }
                        // automationSequence is the saved string, not the queue. If it holds any
                        // "|end|" entry, openDocumentViewer runs only when auto-scroll isn't
                        // running; otherwise it runs for every entry.
                        if (documentButton != null) {
                            // With an end event, only start if it isn't running yet
                            if (!automationSequence.contains("|end|")) {
                                documentButton.openDocumentViewer()
                            } else {
                                val documentViewer = documentButton.documentViewer
                                if (documentViewer != null && !documentViewer.autoScrollDocumentsRunning) {
                                    documentButton.openDocumentViewer()
                                }
                            }
                        }
                    }
                    "highlightLyricsLine" -> {
                        val documentViewer = mainScreen.documentViewer
                        // Only lyric documents take line highlights; the value is the line number.
                        if (documentViewer != null && documentViewer.documentIsLyrics) {
                            val line = TextHelper.parseLeadingInt(value)
                            mainScreen.documentViewer?.highlightLine(line)
                        }
                    }
                    "scrollLyricsToLine" -> {
                        val documentViewer = mainScreen.documentViewer
                        val textView = mainScreen.documentViewer?.textView
                        if (documentViewer != null && textView != null) {
                            val line = TextHelper.parseLeadingInt(value)
                            // The line's vertical offset in the text view becomes the scroll
                            // target, so the position follows the current text layout rather than
                            // a stored pixel value.
                            val yPos = TextHelper.getVerticalOffset(textView, line).toDouble()
                            documentViewer.setDocumentScrollY(yPos)
                        }
                    }
                    "viewDocument" -> {
                        // Show top document
                        val documentButton = if (mainScreen.hasItem("multipleDocumentButtons")) {
                            mainScreen.documentButton2
                        } else {
                            if (mainScreen.hasItem("documentButton")) {
                                mainScreen.documentButton
                            } else {
                                if (setListFragment.documentButton != null && setListFragment.documentButton?.fragment == App.instance.mainView.currentFragment) {
                                    setListFragment.documentButton
                                } else {
                                    mainScreen.documentButton
                                }
                            }
                        }
                        documentButton?.viewCurrent(null)
                    }
                    "viewAdditionalDocument" ->
                        // Show an additional document
                    {
                        val documentButton = if (mainScreen.hasItem("multipleDocumentButtons")) {
                            mainScreen.documentButton2
                        } else {
                            if (mainScreen.hasItem("documentButton")) {
                                mainScreen.documentButton
                            } else {
                                if (setListFragment.documentButton != null && setListFragment.documentButton?.fragment == App.instance.mainView.currentFragment) {
                                    setListFragment.documentButton
                                } else {
                                    mainScreen.documentButton
                                }
                            }
                        }
                        // The entry's value is passed through to viewAdditionalDocument.
                        documentButton?.viewAdditionalDocument(value, -1)
                    }
                    "playVideo" -> {
                        val documentViewer = mainScreen.documentViewer
                        documentViewer?.resumeVideo()
                    }
                    "pauseVideo" -> {
                        val documentViewer = mainScreen.documentViewer
                        documentViewer?.pauseVideo()
                    }
                    "openFullScreenDocument" -> {
                        // Enter full screen
                        val documentViewer = mainScreen.documentViewer
                        // The full-screen entries check the current state first, so
                        // toggleFullScreen runs only when it moves toward the state the entry
                        // names.
                        if (documentViewer != null && !documentViewer.fullScreen) {
                            mainScreen.documentViewer?.toggleFullScreen()
                        }
                    }
                    "closeFullScreenDocument" -> {
                        // Leave full screen
                        val documentViewer = mainScreen.documentViewer
                        if (documentViewer != null && documentViewer.fullScreen) {
                            mainScreen.documentViewer?.toggleFullScreen()
                        }
                    }
                    "playRecording" -> {
                        // Toggle audio player
                        val recordingButton = if (mainScreen.hasItem("multipleRecordingButtons")) {
                            // Recording-button lookup: recordingButton with
                            // multipleRecordingButtons, recordingButton2 with recordingButton, and
                            // the player's currentButton with recordingControls. After that comes
                            // the set list's recordingButton if it belongs to the current
                            // fragment, else recordingButton2.
                            mainScreen.recordingButton
                        } else {
                            if (mainScreen.hasItem("recordingButton")) {
                                mainScreen.recordingButton2
                            } else {
                                // If we're not switching between multiple players, just
                                // use the recordingButton that's already playing
                                if (mainScreen.hasItem("recordingControls")) {
                                    mainScreen.recordingPlayer?.currentButton
                                } else {
                                    if (setListFragment.recordingButton != null && setListFragment.recordingButton
                                            ?.fragment == App.instance.mainView.currentFragment
                                    ) {
                                        setListFragment.recordingButton
                                    } else {
                                        mainScreen.recordingButton2
                                    }
                                }
                            }
                        }
                        // Without any "|end|" entry in the saved track, onPlayButtonClick is
                        // called for every entry. In the end case, a null recordingPlayer means
                        // nothing happens.
                        if (recordingButton != null) {
                            // With an end event, only start if it isn't playing yet
                            if (!automationSequence.contains("|end|")) {
                                recordingButton.onPlayButtonClick(null)
                            } else {
                                val recordingPlayer = recordingButton.recordingPlayer
                                if (recordingPlayer != null && !recordingPlayer.isPlaying()) {
                                    recordingButton.onPlayButtonClick(null)
                                }
                            }
                        }
                    }
                    "stopRecording" -> {
                        // Stop all audio
                        val recordingButton = if (mainScreen.hasItem("multipleRecordingButtons")) {
                            mainScreen.recordingButton
                        } else {
                            if (mainScreen.hasItem("recordingButton")) {
                                mainScreen.recordingButton2
                            } else {
                                // If we're not switching between multiple players, just
                                // use the recordingButton that's already playing
                                if (mainScreen.hasItem("recordingControls")) {
                                    mainScreen.recordingPlayer?.currentButton
                                } else {
                                    if (setListFragment.recordingButton != null && setListFragment.recordingButton
                                            ?.fragment == App.instance.mainView.currentFragment
                                    ) {
                                        setListFragment.recordingButton
                                    } else {
                                        mainScreen.recordingButton2
                                    }
                                }
                            }
                        }
                        if (recordingButton != null) {
                            val recordingPlayer = recordingButton.recordingPlayer
                            // Only an active player is stopped, so the entry does nothing when no
                            // audio is playing.
                            if (recordingPlayer != null && recordingPlayer.isPlaying()) {
                                recordingButton.stopRecording(null)
                            }
                        }
                    }
                    "playAdditionalRecording" -> {
                        // Toggle audio player
                        val recordingButton = if (mainScreen.hasItem("multipleRecordingButtons")) {
                            mainScreen.recordingButton
                        } else {
                            if (mainScreen.hasItem("recordingButton")) {
                                mainScreen.recordingButton2
                            } else {
                                // If we're not switching between multiple players, just
                                // use the recordingButton that's already playing
                                if (mainScreen.hasItem("recordingControls")) {
                                    mainScreen.recordingPlayer?.currentButton
                                } else {
                                    if (setListFragment.recordingButton != null && setListFragment.recordingButton
                                            ?.fragment == App.instance.mainView.currentFragment
                                    ) {
                                        setListFragment.recordingButton
                                    } else {
                                        mainScreen.recordingButton2
                                    }
                                }
                            }
                        }
                        if (recordingButton != null) {
                            if (automationSequence.contains("|end|")) {
                                val recordingPlayer = recordingButton.recordingPlayer
                                // With an end entry saved, the named recording is played when the
                                // player is idle or a different recording is current. Example:
                                // value "B" while "A" plays switches to "B", while "B" already
                                // playing is left alone.
                                if ((recordingPlayer != null && !recordingPlayer.isPlaying()) || recordingButton.recordings.get(
                                        recordingButton.currentRecording
                                    ) != value
                                ) {
                                    recordingButton.playRecording(value, -1)
                                }
                            } else {
                                recordingButton.playRecording(value, -1)
                            }
                        }
                    }
                    "playTempo" -> {
                        // Start or stop tempo
                        val tempoButton = if (mainScreen.hasItem("tempoButton")) {
                            // The main screen's tempoButton is used when it has that item, else
                            // the set list's tempoButton if it belongs to the current fragment,
                            // else the main screen's again. The pitch and notes lookups follow the
                            // same pattern.
                            mainScreen.tempoButton
                        } else {
                            if (setListFragment.tempoButton != null && setListFragment.tempoButton
                                    ?.fragment == App.instance.mainView.currentFragment
                            ) {
                                setListFragment.tempoButton
                            } else {
                                mainScreen.tempoButton
                            }
                        }
                        if (tempoButton != null) {
                            // With an end entry saved, play runs only if the tempo player exists
                            // and is idle; without one, onPressed is called for every entry.
                            if (automationSequence.contains("|end|")) {
                                val tempoPlayer = tempoButton.tempoPlayer
                                if (tempoPlayer != null && !tempoPlayer.isPlaying()) {
                                    tempoButton.play(null)
                                }
                            } else {
                                tempoButton.onPressed(null)
                            }
                        }
                    }
                    "stopTempo" -> {
                        // Stop all audio
                        val tempoButton = if (mainScreen.hasItem("tempoButton")) {
                            mainScreen.tempoButton
                        } else {
                            if (setListFragment.tempoButton != null && setListFragment.tempoButton
                                    ?.fragment == App.instance.mainView.currentFragment
                            ) {
                                setListFragment.tempoButton
                            } else {
                                mainScreen.tempoButton
                            }
                        }
                        if (tempoButton != null) {
                            val tempoPlayer = tempoButton.tempoPlayer
                            if (tempoPlayer != null && tempoPlayer.isPlaying()) {
                                tempoButton.stop(null)
                            }
                        }
                    }
                    "playPitch" -> {
                        // Toggle audio player
                        val pitchButton = if (mainScreen.hasItem("pitchButton")) {
                            mainScreen.pitchButton
                        } else {
                            if (setListFragment.pitchButton != null && setListFragment.pitchButton
                                    ?.fragment == App.instance.mainView.currentFragment
                            ) {
                                setListFragment.pitchButton
                            } else {
                                mainScreen.pitchButton
                            }
                        }
                        // Pitch has no state check: play is called for every entry.
                        pitchButton?.play(null)
                    }
                    "viewNotes" ->
                        // Show section notes
                    {
                        val sectionNotesButton = if (mainScreen.hasItem("notesButton")) {
                            // The "notesButton" item maps to sectionNotesButton on the main screen
                            // and to notesButton on the set list.
                            mainScreen.sectionNotesButton
                        } else {
                            if (setListFragment.notesButton != null && setListFragment.notesButton
                                    ?.fragment == App.instance.mainView.currentFragment
                            ) {
                                setListFragment.notesButton
                            } else {
                                mainScreen.sectionNotesButton
                            }
                        }
                        sectionNotesButton?.showNotesDialog(null)
                    }
                    "viewNotesFinish" -> {
                        // Dismiss section notes
                        val sectionNotesButton = if (mainScreen.hasItem("notesButton")) {
                            mainScreen.sectionNotesButton
                        } else {
                            if (setListFragment.notesButton != null && setListFragment.notesButton
                                    ?.fragment == App.instance.mainView.currentFragment
                            ) {
                                setListFragment.notesButton
                            } else {
                                mainScreen.sectionNotesButton
                            }
                        }
                        sectionNotesButton?.dismissNotesDialog(null)
                    }
                    "openApp" -> {
                        // App lookups use only the main screen: appButton2 with
                        // multipleAppButtons, otherwise appButton.
                        val appButton = if (mainScreen.hasItem("multipleAppButtons")) {
                            mainScreen.appButton2
                        } else {
                            if (mainScreen.hasItem("appButton")) {
                                mainScreen.appButton
                            } else {
                                mainScreen.appButton
                            }
                        }
                        appButton?.openApp(null)
                    }
                    "openAdditionalApp" -> {
                        val appButton =
                            if (mainScreen.hasItem("multipleAppButtons")) {
                                mainScreen.appButton2
                            } else {
                                if (mainScreen.hasItem("appButton")) {
                                    mainScreen.appButton
                                } else {
                                    mainScreen.appButton
                                }
                            }
                        appButton?.openAdditionalApp(value)
                    }
                    "sendMidi" -> {
                        // The MIDI lookup mirrors the document one, with midiButton2 for
                        // multipleMidiButtons and midiButton as the single button.
                        val midiButton = if (mainScreen.hasItem("multipleMidiButtons")) {
                            mainScreen.midiButton2
                        } else {
                            if (mainScreen.hasItem("midiButton")) {
                                mainScreen.midiButton
                            } else {
                                if (setListFragment.midiButton != null && setListFragment.midiButton
                                        ?.fragment == App.instance.mainView.currentFragment
                                ) {
                                    setListFragment.midiButton
                                } else {
                                    mainScreen.midiButton
                                }
                            }
                        }
                        midiButton?.sendMidi(null)
                    }
                    "sendAdditionalMidi" -> {
                        val midiButton = if (mainScreen.hasItem("multipleMidiButtons")) {
                            mainScreen.midiButton2
                        } else {
                            if (mainScreen.hasItem("midiButton")) {
                                mainScreen.midiButton
                            } else {
                                if (setListFragment.midiButton != null && setListFragment.midiButton
                                        ?.fragment == App.instance.mainView.currentFragment
                                ) {
                                    setListFragment.midiButton
                                } else {
                                    mainScreen.midiButton
                                }
                            }
                        }
                        midiButton?.selectPreset(value, -1)
                    }
                    "sendLayoutMidi" -> {
                        val midiButton = if (mainScreen.hasItem("multipleMidiButtons")) {
                            mainScreen.midiButton2
                        } else {
                            if (mainScreen.hasItem("midiButton")) {
                                mainScreen.midiButton
                            } else {
                                if (setListFragment.midiButton != null && setListFragment.midiButton
                                        ?.fragment == App.instance.mainView.currentFragment
                                ) {
                                    setListFragment.midiButton
                                } else {
                                    mainScreen.midiButton
                                }
                            }
                        }
                        midiButton?.sendLayoutMidi(null)
                    }
                    "end" -> sequenceFinished = true
                }

                // Remove from the list now that we have played it
                automationEventsToPlay.removeAt(0)
                // removeAt(0) above relies on the handled entry being the queue head. That holds
                // because the copy is walked in the same order and the loop stops at the first
                // future entry. lastPlayedIndex counts the handled entries for the editor.
                lastPlayedIndex++
            }

            // Reached the end
            if (automationEventsToPlay.size == 0 && !automationIsRecording) {
                // Playback ends on its own only when not recording. A recording keeps polling
                // after the last entry until it is stopped by hand.
                stopAutomation(null)
                lastPlayedIndex = 0
                if (sequenceFinished) {
                    // songCompletion fires only if the "end" entry was among those handled in this
                    // run.
                    mainScreen.handleTrigger("songCompletion", "automation")
                }
            }
        }
    }

    /**
     * Open the automation editor
     */
    fun editAutomation() {
        loadEventsIfEmpty()
        // The editor receives a copy of the loaded track, so edits don't touch automationEvents
        // until applyEditedEvents accepts them.
        val f = AutomationEditor()
        f.song = song
        f.setExtraMidiPresets(layoutMidiPresets)
        f.automationButton = this
        f.setAutomationEvents(ArrayList(automationEvents))
        // When playback has advanced, the editor opens at the entry reached; a lastPlayedIndex of
        // 0 leaves the editor's default.
        if (lastPlayedIndex > 0) {
            f.setEditingIndex(lastPlayedIndex)
        }
        App.instance.openPopup(
            App.instance.navigationController,
            f,
            R.id.popupSizeSmall,
            utils.toUnsignedShort(R.id.songEditAutomation)
        )
    }

    /**
     * Save the events returned from the editor
     */
    fun applyEditedEvents(updated: ArrayList<String>?) {
        // Kotlin's == compares the lists element by element, so an unchanged edit writes nothing.
        // Any change replaces the list and is saved with immediate = true.
        if (updated == null || updated == automationEvents) return
        automationEvents = updated
        val automationEvent = TextHelper.join2(automationEvents, ",")
        App.instance.database.writeField(BandDataStore.TableName.songs, song!!, "automation", automationEvent)
        App.instance.saveAndSync(dirty = true, immediate = true)
    }

    /**
     * Load the saved events if none are loaded
     */
    fun loadEventsIfEmpty() {
        // An empty list is reloaded on every call, so a song with no saved track reads the
        // database each time.
        if (automationEvents.isEmpty()) {
            val automationEvent = App.instance.database.getRecordField(BandDataStore.TableName.songs, song!!, "automation")
            automationEvents = TextHelper.split(automationEvent, ",")
        }
    }

    /**
     * Show the automation menu
     */
    fun showMenu(sender: View) {
        val items = ArrayList<String>()
        val disabledItems = ArrayList<String>()

        // When idle, Play, Copy and Clear appear only if a track is saved, and Record, Edit and
        // Paste always appear; while busy, Stop appears alone. manageAutomationSelected relies on
        // this order: with a track, Paste is position 4, without one it is 2.
        if (!automationIsPlaying && !automationIsRecording) {
            // Check for any tracks
            val tracks = App.instance.database.getRecordField(BandDataStore.TableName.songs, song!!, "automation")
            val hasTracks = !tracks.isNullOrEmpty()

            // Add items
            if (hasTracks) {
                items.add(context.getString(R.string.BUTTON_PLAY))
            }
            items.add(context.getString(R.string.BUTTON_RECORD))
            items.add(context.getString(R.string.BUTTON_EDIT))
            if (hasTracks) {
                items.add(context.getString(R.string.BUTTON_COPY))
            }
            items.add(context.getString(R.string.BUTTON_PASTE))
            // Paste stays listed but disabled until copyAutomation has stored a track in the
            // shared companion field.
            if (copiedTracks == null) {
                disabledItems.add(context.getString(R.string.BUTTON_PASTE))
            }
            if (hasTracks) {
                items.add(context.getString(R.string.BUTTON_CLEAR))
            }
        } else {
            items.add(context.getString(R.string.BUTTON_STOP))
        }

        // Prepare for display
        val title = context.getString(R.string.AUTOMATION)
        // The bound reference routes the chosen position back to manageAutomationSelected on this
        // instance.
        val listener = ::manageAutomationSelected
        fragment.showPopupMenu(
            "automationButton",
            title,
            items,
            -1,
            disabledItems,
            false,
            listener,
            this,
            sender
        )
    }

    /**
     * Handle a selection from the automation menu
     */
    fun manageAutomationSelected(position: Int) {
        // hasTracks is re-read from the database. With a track, positions 0 to 5 are Play, Record,
        // Edit, Copy, Paste, Clear; without one, 0 to 2 are Record, Edit, Paste, matching showMenu
        // as long as the track didn't change meanwhile.
        if (!automationIsPlaying && !automationIsRecording) {
            // Check for any tracks
            val tracks = App.instance.database.getRecordField(BandDataStore.TableName.songs, song!!, "automation")
            val hasTracks = !tracks.isNullOrEmpty()
            if (hasTracks) {
                when (position) {
                    // Play reuses startRecording, which toggles playback; Record goes through
                    // prepareRecordingTargets.
                    0 -> startRecording(null)
                    1 -> prepareRecordingTargets()
                    2 -> editAutomation()
                    3 -> copyAutomation()
                    4 -> showConfirmPaste()
                    5 -> showConfirmDelete()
                }
            } else {
                when (position) {
                    0 -> prepareRecordingTargets()
                    1 -> editAutomation()
                    2 -> showConfirmPaste()
                }
            }
        } else {
            // While anything runs, the menu's single Stop entry arrives here, whatever its
            // position.
            stopAutomation(null)
        }
    }

    /**
     * Prepare a confirmation popup
     */
    fun showConfirmPaste() {
        // With nothing copied, no dialog is shown.
        if (copiedTracks == null) return
        val tracks = App.instance.database.getRecordField(BandDataStore.TableName.songs, song!!, "automation")
        // The wording depends on whether this song already has a track (merge) or not (paste). The
        // copied song's name fills the format placeholder, or a blank if no name was stored.
        var message = if (!tracks.isNullOrEmpty()) context.getString(R.string.CONFIRM_MERGE_AUTOMATION_TRACK) else context.getString(R.string.CONFIRM_PASTE_AUTOMATION_TRACK)
        message = String.format(message, copiedSongName ?: "")
        val f = InputDialogFragment()
        val args = Bundle()
        args.putString("message", message)
        args.putString("button1Text", context.getString(R.string.BUTTON_PASTE))
        args.putString("button2Text", context.getString(R.string.BUTTON_CANCEL))
        f.arguments = args
        val resultFragment = ResultFragment(this)
        val manager = fragment.fragmentManager
        if (manager != null) {
            val fm = manager.beginTransaction()
            fm.add(resultFragment, "confirmPaste").commit()
            // Same request-code pairing as the delete dialog, here with R.id.confirmPaste.
            f.setTargetFragment(resultFragment, utils.toUnsignedShort(R.id.confirmPaste))
            f.show(manager, "confirmPaste")
        }
    }

    /**
     * Apply copied automation track
     */
    fun doPaste() {
        // A missing or an empty copied track ends the paste without changes.
        val tracks: String = copiedTracks ?: return
        if (tracks.isEmpty()) return

        // Merge events
        loadEventsIfEmpty()
        // The copied string is split back into entries in the same way loadEventsIfEmpty splits
        // the saved field.
        automationEventsToAdd = TextHelper.split(tracks, ",")
        if (automationEvents.size > 0) {

            // Check for duplicate 'end' tags
            val addingEnd = automationEvents.last().contains("|end|")
            // Only the last entry of each list is checked for "|end|", and its leading time is
            // taken as the end time. A list without a trailing end counts as 0.0, which disables
            // the de-duplication below.
            val currentEnd = if (addingEnd) {
                TextHelper.parseLeadingDouble(
                    TextHelper.split(automationEvents.last(), "|").getOrNull(0)
                )
            } else {
                0.0
            }
            val hasEnd = automationEventsToAdd.last().contains("|end|")
            val newEnd = if (hasEnd) {
                TextHelper.parseLeadingDouble(
                    TextHelper.split(automationEventsToAdd.last(), "|").getOrNull(0)
                )
            } else {
                0.0
            }

            // Keep only the later 'end' event
            if (currentEnd > 0 && newEnd > 0) {
                // The later end is kept. A current end of 120.00 against a pasted end of 95.50
                // drops the pasted end, and a pasted 130.00 drops the current one; equal times
                // drop the pasted one.
                if (currentEnd < newEnd) {
                    automationEvents.removeLast()
                } else {
                    automationEventsToAdd.removeLast()
                }
            }

            // Combine events
            automationEvents.addAll(automationEventsToAdd)
            Collections.sort(automationEvents, ItemIdComparator())
        } else {
            // With no existing entries, the pasted list is used as it is, without sorting.
            automationEvents = automationEventsToAdd
        }
        val automationEvent = TextHelper.join2(automationEvents, ",")
        App.instance.database.writeField(BandDataStore.TableName.songs, song!!, "automation", automationEvent)
        App.instance.saveAndSync(dirty = true, immediate = false)

        // The song now has entries, so the button shows its enabled state.
        setButtonState(1)
    }

    /**
     * Start or stop playing the automation track
     */
    fun startRecording(sender: View?) {
        // Make sure SetListFragment buttons reflect current set-list index
        val setListFragment = fragment as? SetListFragment
        if (setListFragment != null && cellId != null) {
            val currentIndex = setListFragment.selectedIndex
            val targetIndex = TextHelper.parseLeadingInt(cellId!!)
            if (currentIndex != targetIndex) {
                setListFragment.updateButtonsForCell(cellId!!, true)
            }
        }

        // Toggle check for status
        if (!automationIsPlaying && !automationIsRecording) {
            // Get things started
            loadEventsIfEmpty()
            // An empty saved track means a tap does nothing: no tint change, no flags set and no
            // timer.
            if (automationEvents.isEmpty()) {
                return
            } else {
                setSelectedTint()
                setButtonState(1)
            }
            automationIsPlaying = true

            // Play from the start
            lastPlayedIndex = 0
            // Play from a copy, so consuming the queue leaves automationEvents intact for merging,
            // copying and editing.
            automationEventsToPlay = ArrayList(automationEvents)
            resetStartTime()

            // Start the playback timer
            val myRunnable = Runnable {
                // Each run fires the due entries and then re-posts itself 10 ms later while
                // automationTimer is still set.
                playAutomationEvents()
                automationTimer?.let { App.instance.timerHandler.postDelayed(it, 10) }
            }
            App.instance.timerHandler.postDelayed(myRunnable, 10)
            automationTimer = myRunnable
        } else {
            stopAutomation(null)
        }
    }

    /**
     * Adjust the appearance of the button
     *
     * @param state Use 0=disabled, 1=enabled or 2=recording
     */
    fun setButtonState(state: Int) {
        // Get rid of earlier timers
        blinkButtonTimer?.let {
            // Any earlier blink loop is cancelled first, so two loops never alternate the alpha at
            // once.
            App.instance.timerHandler.removeCallbacks(it)
            blinkButtonTimer = null
        }

        // Do button-specific things
        when (state) {
            2 ->
                // Start a blinking timer while recording
                blinkButtonTimer = Runnable {
                    // The runnable re-posts itself every 1000 ms through blinkButtonTimer;
                    // clearing that field in a later call ends the loop.
                    blinkButton()
                    blinkButtonTimer?.let {
                        App.instance.timerHandler.postDelayed(it, 1000)
                    }
                }.apply {
                    App.instance.timerHandler.postDelayed(this, 1000)
                }
            // States 1 and 0 both reset an alpha dimmed by blinking, and only 0 also applies the
            // disabled tint. Any other value just cancels the blink.
            1 ->
                // Restore original alpha
                button.alpha = 1.0f
            0 ->  {
                // Restore original alpha and use disabled tint
                button.alpha = 1.0f
                setDisabledTint()
            }
        }
    }

    /**
     * Prepare to record by setting targets for each button type
     */
    fun prepareRecordingTargets() {
        // Points the automationButton of each reachable button at this instance. From a set list
        // it covers the main screen behind it; from the main screen it covers the set list's
        // buttons.
        when (val currentFragment = fragment) {
            is SetListFragment -> {
                // Check background areas, too
                val mainScreen = currentFragment.setListView
                val documentViewer = mainScreen.documentViewer
                if (documentViewer != null) {
                    documentViewer.automationButton = this
                }
                val documentButton = mainScreen.documentButton
                if (documentButton != null) {
                    documentButton.automationButton = this
                }
                val documentButton2 = mainScreen.documentButton2
                if (documentButton2 != null) {
                    documentButton2.automationButton = this
                }
                // On the main screen, both recording buttons, both MIDI buttons and both document
                // buttons are covered.
                val recordingButton = mainScreen.recordingButton2
                if (recordingButton != null) {
                    recordingButton.automationButton = this
                }
                val recordingButton2 = mainScreen.recordingButton
                if (recordingButton2 != null) {
                    recordingButton2.automationButton = this
                }
                val midiButton = mainScreen.midiButton
                if (midiButton != null) {
                    midiButton.automationButton = this
                }
                val midiButton2 = mainScreen.midiButton2
                if (midiButton2 != null) {
                    midiButton2.automationButton = this
                }
                val sectionNotesButton = mainScreen.sectionNotesButton
                if (sectionNotesButton != null) {
                    sectionNotesButton.automationButton = this
                }
                val tempoButton = mainScreen.tempoButton
                if (tempoButton != null) {
                    tempoButton.automationButton = this
                }
                val pitchButton = mainScreen.pitchButton
                if (pitchButton != null) {
                    pitchButton.automationButton = this
                }
            }
            is MainScreen -> {
                // Check foreground areas
                val setListFragment = currentFragment.setListViewSongs
                val documentButton = setListFragment.documentButton
                if (documentButton != null) {
                    documentButton.automationButton = this
                }
                val recordingButton = setListFragment.recordingButton
                if (recordingButton != null) {
                    recordingButton.automationButton = this
                }
                val midiButton = setListFragment.midiButton
                if (midiButton != null) {
                    midiButton.automationButton = this
                }
                val notesButton = setListFragment.notesButton
                if (notesButton != null) {
                    notesButton.automationButton = this
                }
                val tempoButton = setListFragment.tempoButton
                if (tempoButton != null) {
                    tempoButton.automationButton = this
                }
                val pitchButton = setListFragment.pitchButton
                if (pitchButton != null) {
                    pitchButton.automationButton = this
                }
            }
        }

        // Setup recording defaults
        automationEventsToAdd = ArrayList()
        // -1 disables the duplicate check in recordEvent until a replayed entry sets a real time.
        lastPlayedTime = -1.0
        lastPlayedName = null
        lastPlayedValue = null

        // Begin recording
        startRecording(null)
        // The startRecording call above must come before automationIsRecording is set, or it would
        // take its stop branch. It also starts playback of any saved track, and the clock is reset
        // last so recorded and replayed times share the same zero.
        setSelectedTint()
        setButtonState(2)
        automationIsRecording = true
        resetStartTime()
    }

    /**
     * Reapplies buttonTintColor after a selected or disabled tint. Tag "" marks the normal tint,
     * so repeated calls return early.
     */
    fun updateButtonTint() {
        // Skip if the normal tint is already applied
        if (button.tag == "") return

        // Set button tint color
        button.clearColorFilter()
        // Resizeable bitmaps are tinted through utils.tintImageView; fixed icons take a SRC_ATOP
        // color filter.
        if (resizeableImage) {
            utils.tintImageView(context, button, buttonTintColor)
        } else {
            button.setColorFilter(buttonTintColor, PorterDuff.Mode.SRC_ATOP)
        }
        button.tag = ""
    }

    /**
     * Uses App.instance.paginationIndex as a SRC_ATOP filter for both image kinds. The "disabled"
     * tag lets updateButtonTint and setSelectedTint re-tint later.
     */
    fun setDisabledTint() {
        // Avoid logging a bunch of warnings if we're already set
        if (button.tag == "disabled") return

        // Set button tint color
        button.setColorFilter(App.instance.paginationIndex, PorterDuff.Mode.SRC_ATOP)
        button.tag = "disabled"
    }

    /**
     * App.instance.presetCount supplies the tint while playing or recording. The "selected" tag
     * makes repeat calls, such as the one right after startRecording in prepareRecordingTargets,
     * return early.
     */
    fun setSelectedTint() {
        // Avoid logging a bunch of warnings if we're already set
        if (button.tag == "selected") return

        // Set button tint color
        button.clearColorFilter()
        if (resizeableImage) {
            utils.tintImageView(context, button, App.instance.presetCount)
        } else {
            button.setColorFilter(App.instance.presetCount, PorterDuff.Mode.SRC_ATOP)
        }
        button.tag = "selected"
    }

    /**
     * Start off a new recording timer
     */
    fun resetStartTime() {
        // Example: a start of 1,000,000 ms and a current time of 1,012,345 ms give an
        // automationElapsedTime of 12.345 s.
        automationStartTime = Date().time
    }

    /**
     * Store an automation event
     */
    fun recordEvent(name: String, value: String) {
        // Find elapsed time
        val elapsedTime = automationElapsedTime

        // Avoid storing duplicates of events that happen too quickly
        if (lastPlayedTime > -1 && name == lastPlayedName && value == lastPlayedValue && (elapsedTime - lastPlayedTime) < 0.33f) {
            // Example: a replayed "viewNotes" at 12.10 and the same action and value recorded at
            // 12.30 differ by 0.20 s, so the new one is dropped; at 12.50 it would be kept.
            return
        }

        // Replace an existing 'end' event only if it is earlier than now
        if (name == "end") {
            // Only the first "end" in the loaded track is considered. A saved end earlier than now
            // is removed so that this one replaces it; a saved end at or after now is kept, and
            // this event is dropped.
            var lastEndEvent: String? = null
            var lastEndTime = 0.0
            for (item in automationEvents) {
                val args = TextHelper.split(item, "|")
                lastEndTime = TextHelper.parseLeadingDouble(args.getOrNull(0))
                val eventName = args.getOrNull(1) ?: ""
                if (eventName == "end") {
                    lastEndEvent = item
                    break
                }
            }

            if (lastEndEvent != null) {
                if (lastEndTime < elapsedTime) {
                    automationEvents.remove(lastEndEvent)
                } else {
                    return
                }
            }
        }

        // Add to events to be added
        val elapsedTimeStr = String.format(Locale.US, "%.2f", elapsedTime)
        // Times are written with two decimals in Locale.US, so the decimal point always parses
        // back. Example: 7.456 s of "viewNotes" with an empty value gives "7.46|viewNotes|".
        val key = String.format("%s|%s|%s", elapsedTimeStr, name, value)
        // New entries stay here until stopAutomation merges them into automationEvents.
        automationEventsToAdd.add(key)
    }

    /**
     * Adjust the size of the navigation button
     */
    override fun setLayoutParams(params: ViewGroup.LayoutParams) {
        // The inner button is stretched to the full new bounds on every layout change.
        super.setLayoutParams(params)

        // Reposition the button
        utils.setRelativeBounds(button, 0, 0, params.width, params.height)

        // Show a background only for stretched shapes
        if (resizeableImage) {
            // Skip if we have a background image
            val moveResizeRotate = parent as? MoveResizeRotate
            // A background image on the MoveResizeRotate parent always keeps the button
            // transparent.
            val usingBackgroundImage: Boolean = (moveResizeRotate?.background != null)

            // Keep near-square items transparent
            val w = params.width
            val h = params.height
            val ratio = w.toDouble() / h
            // Ratios from 0.615 to 1.625 count as near-square and stay transparent; wider or
            // taller shapes get the App.instance.columnCount background. Example: 160x80 gives 2.0
            // and is filled, while 100x90 gives 1.11 and is not. The negated tests also keep a 0x0
            // size, whose ratio is NaN, transparent.
            if ((!(ratio > 1.625) && !(ratio < 0.615)) || usingBackgroundImage) {
                button.setBackgroundColor(Color.TRANSPARENT)
            } else {
                button.setBackgroundColor(App.instance.columnCount)
            }
        }
    }

    // MARK: - ResultFragment

    /**
     * Pick up results from fragments
     */
    @SuppressLint("ValidFragment")
    class ResultFragment(button: AutomationButton) : ImportPickerFragment() {
        /**
         * Headless fragment used as the target of the dialogs; it holds this button directly. Each
         * request code with result code 1 maps to the matching action, and anything else goes to
         * the superclass.
         */
        private var button = button
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // The editor result carries the edited list under "automationEvents". If that extra is
            // absent, applyEditedEvents receives null and changes nothing.
            if (requestCode == utils.toUnsignedShort(R.id.songEditAutomation) && resultCode == 1) {
                button.applyEditedEvents(data?.getStringArrayListExtra("automationEvents"))
            } else if (requestCode == utils.toUnsignedShort(R.id.confirmPaste) && resultCode == 1) {
                button.doPaste()
            } else if (requestCode == utils.toUnsignedShort(R.id.confirmDelete) && resultCode == 1) {
                button.deleteAutomation()
            } else {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Companion state is shared by every AutomationButton, which is what lets a track copied on
     * one song be pasted on another.
     */
    companion object {
        /** The automation track last copied for pasting into another song, and that song's name. */
        var copiedTracks: String? = null
        var copiedSongName: String? = null
    }
}
