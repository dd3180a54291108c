/*
 * setRecordings builds the buttons from a comma-separated id list, keeping only ids that have a
 * record in the table the fragment type selects. In single mode one image button plays
 * currentRecording; in multiple mode a scrolling vertical list holds one named button per
 * recording. A tap goes through playRecording, which selects and scrolls to the recording,
 * attaches this button to the shared RecordingPlayer, and asks the player to switch track.
 * showState recolours every button for the play or stop state, and a timer view can be laid over
 * the button.
 */
package com.lanritor.bandhelper.buttons

import android.graphics.Color
import android.graphics.PorterDuff
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import app.base.ImportPickerFragment
import app.screens.FilesListFragment
import app.screens.FilesMenuScreen
import app.screens.MainScreen
import app.screens.SetListFragment
import app.util.FormatHelper
import app.util.RecordingPlayer
import app.util.TextHelper
import app.util.ViewUtils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import kotlin.math.roundToInt

/**
 * Plays a song's recordings through a RecordingPlayer: one play button for the current recording,
 * or, with multiple buttons, one named button per recording in a scrolling list.
 */
class RecordingButton(var fragment: ImportPickerFragment, recordingsArg: String, songArg: String?, playerArg: RecordingPlayer?, multipleArg: Boolean, scaleArg: Int) : RelativeLayout(fragment.context) {
    val recordings = ArrayList<String>()
    @JvmField
    var hasRecordings = false
    var song: String? = songArg
    var recordingPlayer: RecordingPlayer? = playerArg
    var multipleButtons = multipleArg
    /**
     * A scale of zero or less falls back to 80; the named buttons' text is 25 percent of it in dp,
     * so 20 dp by default.
     */
    var multipleButtonsScale = if (scaleArg <= 0) 80 else scaleArg
    var currentRecording = 0
    var cellId: String? = null
    var automationButton: AutomationButton? = null
    var buttons = ArrayList<View>()
    var timerDisplay: TextView? = null
    /**
     * Fixed at construction: files for the file screens, recordings for every other screen.
     */
    var table = if (fragment is FilesListFragment || fragment is FilesMenuScreen) BandDataStore.TableName.files else BandDataStore.TableName.recordings
    private val listView = LinearLayout(context)
    private val scrollView = ScrollView(context)

    init {
        listView.orientation = LinearLayout.VERTICAL
        scrollView.addView(listView)
        // Only multiple mode uses the scroll view; single mode adds its button directly to this
        // layout.
        if (multipleButtons) addView(scrollView)
        setRecordings(TextHelper.split(recordingsArg, ","))
    }

    /** Keeps the recordings that have a record, then rebuilds the buttons. */
    fun setRecordings(ids: ArrayList<String>) {
        // Empty ids and ids without a record are dropped, so the buttons never point at a missing
        // record.
        val allowed = ids.filter { it != "" && App.instance.database.getRecord(table, it) != null }
        recordings.clear()
        recordings.addAll(allowed)
        hasRecordings = recordings.size > 0
        // The stored position is clamped into range, so 5 with three recordings becomes 2;
        // coerceAtLeast keeps the upper bound at 0 when the list is empty, where coerceIn(0, -1)
        // would throw.
        currentRecording = TextHelper.parseLeadingInt(App.instance.getSetting("recordingPosition")).coerceIn(0, (recordings.size - 1).coerceAtLeast(0))
        // Old buttons are removed first, so repeated calls don't stack them.
        for (aButton in buttons) ViewUtils.removeFromParent(aButton)
        buttons.clear()
        // Single mode always builds one button, even with no recordings; a tap on it then does
        // nothing.
        val count = if (multipleButtons) recordings.size else 1
        for (index in 0 until count) {
            val aButton: View
            if (multipleButtons) {
                val nameButton = Button(context)
                nameButton.text = App.instance.database.getRecordField(table, recordings[index], "name")
                nameButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtils.floatDpToPx(context, multipleButtonsScale * 25 / 100f).toFloat())
                nameButton.gravity = Gravity.CENTER_VERTICAL
                nameButton.setBackgroundColor(Color.TRANSPARENT)
                // Each button captures its own index at build time.
                nameButton.setOnClickListener { playRecording(recordings[index], index) }
                aButton = nameButton
            } else {
                val imageButton = ImageButton(context)
                imageButton.setBackgroundColor(Color.TRANSPARENT)
                imageButton.setOnClickListener { view -> handleImageButtonClick(view) }
                aButton = imageButton
            }
            buttons.add(aButton)
            // In single mode the button is added at index 0, beneath any child added later, so the
            // timer draws on top of it.
            if (multipleButtons) listView.addView(aButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            else addView(aButton, 0, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        setRecordingsDisplay(currentRecording)
    }

    private fun tintColor(): Int {
        // With no recordings the tint is App.instance.paginationIndex; otherwise it is songsPerSet
        // in a MainScreen and pitchTextColumn elsewhere.
        return if (!hasRecordings) App.instance.paginationIndex else if (fragment is MainScreen) App.instance.songsPerSet else App.instance.pitchTextColumn
    }

    /** Shows every button at rest; the button of the given recording is marked as selected. */
    fun setRecordingsDisplay(index: Int) {
        showState(index, R.drawable.recording_play)
    }

    /** Marks the given recording as the one playing, which a tap stops. */
    fun markStopped(index: Int) {
        showState(index, R.drawable.recording_stop)
    }

    private fun showState(index: Int, imageResource: Int) {
        for ((position, aButton) in buttons.withIndex()) {
            // Only multiple mode marks the given index, using App.instance.presetCount; single
            // mode ignores the index.
            val color = if (multipleButtons && position == index) App.instance.presetCount else tintColor()
            // The play and stop images appear only on image buttons; named buttons change only
            // their text colour.
            if (aButton is ImageButton) {
                aButton.setImageResource(imageResource)
                aButton.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            } else {
                (aButton as Button).setTextColor(color)
            }
        }
    }

    /** Selects the recording at index and scrolls the list to its button. */
    fun scrollToRecording(index: Int) {
        // Out-of-range indexes are ignored, which covers every index when the list is empty.
        if (index < 0 || index >= recordings.size) return
        currentRecording = index
        setRecordingsDisplay(index)
        // top is 0 until the buttons have been laid out, so an earlier call scrolls to the start.
        if (multipleButtons) scrollView.smoothScrollTo(0, buttons[index].top)
    }

    /** Hands this button's recordings to the player, so its controls act on them. */
    fun attachToPlayer() {
        val player = recordingPlayer ?: return
        player.setCurrentButton(this)
        player.setRecordingNames(recordings)
        player.setAutomationButton(automationButton)
    }

    /** Plays the recording with the given id, at position when known (-1 looks it up by id). */
    fun playRecording(id: String, position: Int) {
        // A position of -1 looks the recording up by id, and an id not in the list plays nothing.
        val index = if (position < 0) recordings.indexOf(id) else position
        if (index < 0) return
        // While automation is recording, each play is stored as an event.
        if (automationButton?.automationIsRecording == true) {
            automationButton?.recordEvent("playAdditionalRecording", id)
        }
        val setFragment = fragment as? SetListFragment
        val cellId = cellId
        // In a set list, a button whose cell, parsed as a leading integer, is not the selected
        // index first makes that cell current.
        if (setFragment != null && cellId != null && setFragment.selectedIndex != TextHelper.parseLeadingInt(cellId)) {
            setFragment.updateButtonsForCell(cellId, true)
        }
        // Selection and attachment come before the track switch, so the player already holds this
        // button's recordings when it switches.
        scrollToRecording(index)
        attachToPlayer()
        recordingPlayer?.switchTrack(this, index, "pause")
    }

    fun handleImageButtonClick(sender: Any?) {
        if (!hasRecordings) return
        playRecording(recordings[currentRecording], currentRecording)
    }

    fun play(sender: Any?) {
        handleImageButtonClick(sender)
    }

    fun onPlayButtonClick(sender: Any?) {
        handleImageButtonClick(sender)
    }

    fun stopRecording(sender: Any?) {
        recordingPlayer?.stopIfPlaying(sender)
    }

    fun isTimerVisible(): Boolean {
        // The timer counts as visible only while it is attached to a parent.
        return timerDisplay?.parent != null
    }

    /** Lays the elapsed time over the lower half of the button. */
    fun showTimerDisplay() {
        // The existing timer view is reused when there is one.
        val timer = timerDisplay ?: TextView(context)
        timer.setTextColor(App.instance.selectedIndex)
        timer.gravity = Gravity.CENTER
        // Example: a 100 px button gets a 35 px timer starting at y = 50, with 28 px text.
        val timerHeight = (height * 0.35f).roundToInt()
        timer.setTextSize(TypedValue.COMPLEX_UNIT_PX, timerHeight * 0.8f)
        ViewUtils.removeFromParent(timer)
        ViewUtils.setRelativeBounds(timer, 0, height / 2, width, timerHeight)
        addView(timer)
        timerDisplay = timer
    }

    fun updateTimerText(seconds: Int) {
        val duration = FormatHelper.formatDuration(seconds)
        // An empty formatted duration is shown as 0:00.
        timerDisplay?.text = if (duration == "") "0:00" else duration
    }

    fun hideTimerDisplay() {
        ViewUtils.removeFromParent(timerDisplay)
    }

    override fun setLayoutParams(params: ViewGroup.LayoutParams) {
        super.setLayoutParams(params)
        // The scroll view in multiple mode, or the single button otherwise, is given the new size
        // at the origin.
        ViewUtils.setRelativeBounds(if (multipleButtons) scrollView else buttons.firstOrNull(), 0, 0, params.width, params.height)
    }

    /** Height of the stacked multiple buttons in a narrow cell: one button size per recording. */
    fun getButtonsWidth(): Double = calculateButtonsExtent() * buttons.size

    /** Size of one multiple button at multipleButtonsScale, as the other multiple buttons use. */
    fun calculateButtonsExtent(): Double = ViewUtils.dpToPxDouble(context, multipleButtonsScale * 34 / 100) + ViewUtils.dpToPxDouble(context, multipleButtonsScale * 25 / 100)
}
