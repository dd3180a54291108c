package com.lanritor.bandhelper

import android.content.Context
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.Typeface
import android.support.multidex.MultiDexApplication
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.lanritor.bandhelper.helpers.VirtualMidiService
import de.humatic.nmj.NMJSystemListener
import de.humatic.nmj.NetworkMidiListener
import app.util.LayoutUtils

public class App : MultiDexApplication(), NetworkMidiListener, NMJSystemListener, ServiceConnection {

    companion object {
        public lateinit var context: Context

        public lateinit var instance: App
    }

    private var appName = "BandHelper"
    private var platformName = "Android"

    public lateinit var typeface: Typeface
    private var colorFilter = 0

    private var debugEnabled = false
    private var pendingProgressView: ViewGroup? = null
    private var pendingStatus = 0

    private var virtualMidiService: VirtualMidiService? = null

    private var progressBar: ProgressBar? = null

    public lateinit var tagNames: List<String>
    public lateinit var songList: List<String>
    public lateinit var displayLabels: List<String>
    public lateinit var midiPortNames: List<String>
    public lateinit var bandLabels: List<String>
    public lateinit var tagNames2: List<String>
    public lateinit var tagFilters: List<String>
    public lateinit var songNames: List<String>
    public lateinit var setlistNames: List<String>
    public lateinit var projectNames: List<String>
    public lateinit var colorThemeLabels: List<String>
    public lateinit var songs: List<String>
    public lateinit var printSizeUSLabels: List<String>
    public lateinit var printSizeEuropeLabels: List<String>
    public lateinit var printOrientationLabels: List<String>
    public lateinit var menuLabels: List<String>
    public lateinit var songNames2: List<String>
    public lateinit var chordLabels: List<String>
    public lateinit var sortLabels: List<String>
    public lateinit var keySignatureLabels: List<String>
    public lateinit var repeatNames: List<String>
    public lateinit var midiChannelLabels: List<String>
    public lateinit var lyricsSpacingLabels: List<String>
    public lateinit var lyricsModeNames: List<String>
    public lateinit var projectNames2: List<String>
    public lateinit var midiNames: List<String>

    public fun loadOptionLists() {
        tagNames = listOf(getString(R.string.DOCUMENT_SIZE_LETTER), getString(R.string.DOCUMENT_SIZE_A4))
        songList = listOf(getString(R.string.DEFAULT), getString(R.string.DOCUMENT_VIEWER_CONTENT_1COLUMN), getString(R.string.DOCUMENT_VIEWER_CONTENT_2COLUMNS))
        displayLabels = listOf(getString(R.string.DOCUMENT_VIEWER_CONTENT_1COLUMN), getString(R.string.DOCUMENT_VIEWER_CONTENT_2COLUMNS))
        midiPortNames = listOf(getString(R.string.SONG), getString(R.string.LAYOUT), getString(R.string.ALL))
        bandLabels = listOf(getString(R.string.EXTERNAL_DISPLAY_CONTENT_MIRROR), getString(R.string.EXTERNAL_DISPLAY_CONTENT_DOCUMENT), getString(R.string.EXTERNAL_DISPLAY_CONTENT_DOCUMENT_NEXT))
        tagNames2 = listOf(getString(R.string.LYRICS), getString(R.string.CHORDS), getString(R.string.BOTH))
        tagFilters = listOf(getString(R.string.EXTERNAL_DISPLAY_PAGINATION_ALL), getString(R.string.EXTERNAL_DISPLAY_PAGINATION_ALTERNATING))
        songNames = listOf(getString(R.string.UP), getString(R.string.DOWN))
        setlistNames = listOf(getString(R.string.DAY_NAME_1), getString(R.string.DAY_NAME_2))
        projectNames = listOf(("(50.00)"), ("-50.00"))
        colorThemeLabels = listOf(getString(R.string.COLOR_THEME_DARK), getString(R.string.COLOR_THEME_LIGHT))
        songs = listOf(getString(R.string.BRACKETS_ABOVE), getString(R.string.BRACKETS_INLINE), getString(R.string.BRACKETS_HIDDEN))
        printSizeUSLabels = listOf(getString(R.string.DOCUMENT_SIZE_LETTER), getString(R.string.DOCUMENT_SIZE_LEGAL))
        printSizeEuropeLabels = listOf(getString(R.string.DOCUMENT_SIZE_A4), getString(R.string.DOCUMENT_SIZE_B4))
        printOrientationLabels = listOf(getString(R.string.ORIENTATION_PORTRAIT), getString(R.string.ORIENTATION_LANDSCAPE))
        // These two are built as mutable lists but exposed as read-only List.
        menuLabels = mutableListOf(getString(R.string.EMAIL_FORMAT_PDF), getString(R.string.EMAIL_FORMAT_HTML))
        songNames2 = mutableListOf(getString(R.string.AUTOMATIC), getString(R.string.MANUAL))
        chordLabels = listOf(getString(R.string.RECORDING), getString(R.string.DURATION))
        sortLabels = listOf(getString(R.string.AND), getString(R.string.OR))
        keySignatureLabels = listOf(getString(R.string.SORT_DIRECTION_ASCENDING), getString(R.string.SORT_DIRECTION_DESCENDING))
        repeatNames = listOf(getString(R.string.LEFT), getString(R.string.CENTER), getString(R.string.RIGHT))
        midiChannelLabels = listOf(getString(R.string.MIDI_BUTTON_STYLE_MOMENTARY), getString(R.string.MIDI_BUTTON_STYLE_LATCH))
        // Literal ranges that are not translated, unlike the resource strings around them.
        lyricsSpacingLabels = listOf(("0-127"), ("1-128"))
        lyricsModeNames = listOf(getString(R.string.PROGRESS_NOT_STARTED), getString(R.string.PROGRESS_IN_PROGRESS), getString(R.string.PROGRESS_DONE))
        projectNames2 = listOf(getString(R.string.DAY), getString(R.string.WEEK), getString(R.string.MONTH), getString(R.string.YEAR))
        midiNames = listOf(getString(R.string.ALIGNMENT_NORMAL), getString(R.string.ALIGNMENT_CENTERED), getString(R.string.ALIGNMENT_REVERSED))
    }

    /**
     * With a positive delay the request is stored and replayed later with delay 0; a newer delayed
     * call overwrites the stored view and status, so only the latest request is shown when the
     * timer fires.
     */
    public fun showProgress(view: ViewGroup?, status: Int, delay: Float) {
        if (delay > 0.0f) {
            // Remember the request and show the progress bar once the delay has passed
            debugEnabled = true
            pendingProgressView = view
            pendingStatus = status
            val runnable = Runnable {
                if (debugEnabled) {
                    showProgress(pendingProgressView, pendingStatus, 0.0f)
                }
            }
            // The delay is in seconds; 0.5 becomes 500 ms for postDelayed.
            getTimerHandler().postDelayed(runnable, (delay * 1000).toLong())
            return
        }
        // Already shown in this view, so nothing is re-added; a null view also matches a bar that
        // has no parent, which leaves an unattached bar alone.
        if (progressBar?.parent == view) {
            return
        }
        // A View can have only one parent, so the bar is detached before it is added to another
        // container.
        LayoutUtils.removeFromParent(progressBar)
        // The bar is created once and then reused across calls, so the colour filter is set from
        // the current colorFilter value only at creation time.
        if (progressBar == null) {
            val bar = ProgressBar(this)
            bar.isIndeterminate = true
            // LightingColorFilter multiplies by black, which zeroes the source colour, and then
            // adds colorFilter, so the spinner is drawn in exactly that colour.
            bar.indeterminateDrawable.setColorFilter(LightingColorFilter(Color.BLACK, colorFilter))
            progressBar = bar
        }

        // With a null view the bar is only detached, which hides it.
        view?.let {
            // The 36 dp square is converted to pixels for this screen's density.
            val margin: Int = LayoutUtils.floatDpToPx(this, 36.0f)
            // The offsets centre the square; a 400x300 px view with a 108 px bar gives left 146
            // and top 96. Views not yet laid out report 0 size and give negative offsets.
            LayoutUtils.setRelativeBounds(progressBar, ((it.width - margin) / 2), ((it.height - margin) / 2), margin, margin)

            // 13 = centre in parent
            progressBar?.layoutParams = RelativeLayout.LayoutParams(margin, margin).apply {
                addRule(13)
            }
            it.addView(progressBar)
        }
    }
}
