package com.lanritor.bandhelper

import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Typeface
import android.media.midi.MidiManager
import android.net.ConnectivityManager
import android.os.Build
import android.support.multidex.MultiDexApplication
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Toast
import base.UnderlineSpan
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.helpers.ChordFormat
import com.lanritor.bandhelper.helpers.ChordFormat.FormatKind
import com.lanritor.bandhelper.helpers.VirtualMidiService
import com.lanritor.bandhelper.superclasses.MainView
import de.humatic.nmj.NMJSystemListener
import de.humatic.nmj.NetworkMidiListener
import de.humatic.nmj.NetworkMidiSystem
import app.screens.MainScreen
import app.util.DefaultValueMap
import app.util.FormatHelper
import app.util.TextHelper
import util.UiUtils
import java.util.Date
import java.util.regex.Pattern

class App : MultiDexApplication(), NetworkMidiListener, NMJSystemListener, ServiceConnection {

    var midiManager: MidiManager? = null
    var midiSystem: NetworkMidiSystem? = null
    var midiEnabled: Boolean = false
    var virtualMidiService: VirtualMidiService? = null
    lateinit var mainView: MainView
    var mainScreen: MainScreen? = null
    var preferences: SharedPreferences? = null
    var prefsEditor: SharedPreferences.Editor? = null
    var defaultTextColor: Int = 0

    var connectionActive: Boolean = false
    var currentUser: String = ""
    var colorBlue: Int = -12604939
    var colorYellow: Int = -1459152
    var colorGreen: Int = -3809280
    var colorTeal: Int = -16733795
    var consoleLog: ArrayList<String> = ArrayList()
    var accountNames: ArrayList<String> = ArrayList()
    var eventLog: ArrayList<String> = ArrayList()
    lateinit var bracketedChordsLabels: List<String>


    /**
     * Returns ChordFormat spans whose start/end index the tag-stripped, unescaped text, so callers
     * can apply them to the plain string.
     */
    fun parseHtmlSpans(html: String): ArrayList<ChordFormat> {
        var text = unescapeHtml(normalizeHtml(html))
        val marks = ArrayList<ChordFormat>()
        for (regex in listOf(
            "(?s)<a name=\"(.*?)\">(.*?)</a>",
            "(?s)<strong>(.*?)</strong>",
            "(?s)<em>(.*?)</em>",
            "(?s)<(\\w+)[^>]*?color: #(\\w+)[^>]*?>(.*?)</\\1>",
            "(?s)<(\\w+)[^>]*?text-decoration: underline[^>]*?>(.*?)</\\1>"
        )) {
            // Each replacement below rewrites text, so the matcher is rebuilt after every hit; a
            // stale matcher would report offsets into the old string.
            var matcher = Pattern.compile(regex).matcher(text)
            while (matcher.find()) {
                val start = matcher.start()
                val end = matcher.end()
                val full = matcher.group()
                val str = if (regex.contains("a name")) matcher.group(1) else if (regex.contains("color")) matcher.group(2) else null
                val before = text.substring(0, start)
                val beforeStripped = stripHtmlTags(before)
                val fullMatchStripped = stripHtmlTags(full)
                val after = text.substring(start + full.length)
                // Offset equals the characters of markup that precede the match; subtracting it
                // maps the raw position onto the stripped text. Example: "<b>ab</b><em>c</em>" has
                // 7 tag chars before "<em>", so start 9 becomes 2.
                val off = (before.length - beforeStripped.length)
                val s = start - off
                // End in stripped text: drop the same leading offset, then every tag character
                // inside the match. For the example above, end 19 minus 7 minus 9 gives 3.
                val eOff = end - (start - s) - (full.length - fullMatchStripped.length)
                val cf = ChordFormat()
                cf.start = s
                cf.end = eOff
                if (regex.contains("<strong>")) {
                    cf.kind = FormatKind.bold
                    marks.add(cf)
                }
                else if (regex.contains("<em>")) {
                    cf.kind = FormatKind.italic
                    marks.add(cf)
                }
                else if (regex.contains("underline")) {
                    cf.kind = FormatKind.underline
                    marks.add(cf)
                }
                else if (regex.contains("color")) {
                    // Black is skipped, so unformatted default text never yields a color mark.
                    if (str != null && str != "000000") {
                        // Hex is uppercased before the remapping chain, so lowercase input matches
                        // the same entries; each step only rewrites one exact value and leaves all
                        // others unchanged.
                        var hex = str.uppercase()
                        if (hex == "F29137") hex = "FB912E"
                        val b3 = if (hex == "FAD33B") "FBC703" else hex
                        val b4 = if (b3 == "FCCB13") "FBC703" else b3
                        val b5 = if (b4 == "9CC7E2") "32C1F1" else b4
                        val b6 = if (b5 == "5DBDE2") "32C1F1" else b5
                        val b7 = if (b6 == "2778B8") "247CBF" else b6
                        val b8 = if (b7 == "8F308D") "8D22FF" else b7
                        cf.kind = FormatKind.color
                        cf.value = b8
                        marks.add(cf)
                    }
                }
                else if (regex.contains("a name")) {
                    cf.kind = FormatKind.marker
                    cf.value = str
                    marks.add(cf)
                }
                // The match is replaced by its inner content only, so nested tags inside it stay
                // for later patterns and the loop terminates once no tag of this kind remains.
                if (regex.contains("a name")) {
                    text = before + matcher.group(2) + after
                }
                else if (regex.contains("align")) {
                    // None of the listed patterns contain "align", so this branch is never taken.
                    text = before + matcher.group(3) + matcher.group(4) + after
                }
                else if (regex.contains("color")) {
                    text = before + matcher.group(3) + after
                }
                else if (regex.contains("underline")) {
                    text = before + matcher.group(2) + after
                }
                else {
                    text = before + matcher.group(1) + after
                }
                matcher = Pattern.compile(regex).matcher(text)
            }
        }
        return marks
    }


    /**
     * Reads formatting back out of an edited Spannable; only spans covering non-whitespace text
     * produce marks, and colors must exist in the textColors table.
     */
    fun extractSpanFormats(text: Spannable): ArrayList<ChordFormat> {
        val marks: ArrayList<ChordFormat> = ArrayList<ChordFormat>()
        val colorHexes = dataStore.getColumn(BandDataStore.TableName.textColors, "hex")
        for (span in text.getSpans(0, text.length, Any::class.java)) {
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            val slice = text.toString().substring(start, end)
            var idx1 = 0
            var idx2 = slice.length - 1
            var on = false
            // Trims characters up to and including space from both ends of the slice; an
            // all-whitespace span leaves an empty substring and is skipped below.
            while (idx1 <= idx2) {
                val c = if (!on) slice[idx1] else slice[idx2]
                val space = c <= ' '
                if (!on) {
                    if (!space) on = true else idx1++
                }
                else {
                    if (!space) break
                    idx2--
                }
            }
            if (slice.substring(idx1, idx2 + 1) == "") continue
            // String marker spans sitting on the last character are dropped.
            if ((span is String) && (start == (text.length - 1))) continue
            for (mark in marks) mark.clearState()
            val cf = ChordFormat()
            cf.start = start
            cf.end = end
            if (span is StyleSpan) {
                val s: StyleSpan = span
                if (s.style == Typeface.BOLD || s.style == Typeface.BOLD_ITALIC) {
                    cf.kind = FormatKind.bold
                    // contains() guards against duplicate marks when several spans share kind and
                    // range; BOLD_ITALIC yields both a bold and an italic mark.
                    if (!marks.contains(cf)) marks.add(cf)
                }
                if (s.style == Typeface.ITALIC || s.style == Typeface.BOLD_ITALIC) {
                    cf.kind = FormatKind.italic
                    if (!marks.contains(cf)) marks.add(cf)
                }
            }
            else if (span is UnderlineSpan) {
                cf.kind = FormatKind.underline
                if (!marks.contains(cf)) marks.add(cf)
            }
            else if (span is ForegroundColorSpan) {
                val color = (span as ForegroundColorSpan).getForegroundColor()
                // Default text color and opaque black are ignored; masking with 16777215 drops the
                // alpha byte, so an opaque ARGB value becomes a six-digit RGB hex.
                if (color != defaultTextColor && color != -16777216) {
                    val hex = String.format("%06X", 16777215 and color)
                    if (colorHexes.contains(hex)) {
                        cf.kind = FormatKind.color
                        cf.value = hex
                        if (!marks.contains(cf)) marks.add(cf)
                    }
                }
            }
            else if (span is String) {
                cf.kind = FormatKind.marker
                cf.value = span as String
                if (!marks.contains(cf)) marks.add(cf)
            }
        }
        return marks
    }


    fun stripHtml(html: String): String {
        return unescapeHtml(stripHtmlTags(normalizeHtml(html)))
    }


    fun logMessage(tag: String?, msg: String, inConsole: Boolean) {
        Log.d(tag, msg)
        if (inConsole) {
            // don't repeat consecutive screen image entries
            if (msg != "sent screen image" || eventLog.lastOrNull() != "- sent screen image") {
                eventLog.add("- " + msg)
                // Log is capped at 40 entries, dropping the oldest first.
                if (eventLog.size > 40) eventLog.removeAt(0)
                refreshOnMainThread(false, true)
            }
        }
    }


    fun logRepeatedMessage(tag: String?, msg: String, inConsole: Boolean) {
        Log.d(tag, msg)
        if (inConsole) {
            val item = consoleLog.lastOrNull()
            // A repeat is matched by prefix, so an entry already carrying " (n)" still counts as
            // the same message.
            if (item != null && item.startsWith("- " + msg)) {
                // repeated message: bump the counter in parentheses
                val atPos = TextHelper.parseInt(Regex("^.* \\((\\d+)\\)$").replace(item, "$1")).coerceAtLeast(1)
                consoleLog[consoleLog.size - 1] = "- " + (msg + " (" + (atPos + 1) + ")")
            }
            else {
                consoleLog.add("- " + msg)
            }
            if (consoleLog.size > 40) consoleLog.removeAt(0)
            runOnMainView(false, true)
        }
    }


    fun isBetaVersion(): Boolean {
        // version name
        return "3.3.7".contains("b")
    }


    fun isMeteredNetwork(): Boolean {
        // isActiveNetworkMetered needs API 16; older devices are reported as unmetered.
        if (Build.VERSION.SDK_INT >= 16) {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            return cm.isActiveNetworkMetered
        }
        return false
    }


    fun getColorGreenValue(): Int {
        return colorGreen
    }


    fun getChecklistCounts(id: String): HashMap<String, Int> {
        var incompleteCount = 0
        var overdueCount = 0
        val now = FormatHelper.formatDate(Date(), true)
        val idList = TextHelper.split(dataStore.getRecordField(BandDataStore.TableName.checklists, id, "items"), ",")
        for (itemId in idList) {
            val item = dataStore.getRecord(BandDataStore.TableName.checklistItems, itemId) ?: DefaultValueMap()
            // Progress below 3 counts as incomplete; a missing record falls back to an empty map
            // and is counted that way too.
            if (TextHelper.parseInt(item["progress"]) < 3) {
                incompleteCount++
                val due = item["due"]
                if (due != "" && !due.contains("0000-00-00")) {
                    val dueDate = due.substring(0, 10)
                    // Dates are compared as strings, which orders correctly because both sides use
                    // the same year-first format; an item is overdue only after the last second of
                    // its due day.
                    if (dueDate + " 23:59:59" < now) overdueCount++
                }
            }
        }
        return hashMapOf( "incompleteCount" to incompleteCount, "overdueCount" to overdueCount )
    }


    fun calculateSetListDuration(setName: String?, songs: ArrayList<String>, songDuration: Int, breakDuration: Int, pauseDuration: Int, timeBetweenSongs: Int, skips: ArrayList<String>?, startIndex: Int, stopAtSetBreak: Boolean): Int {
        // Zero parameters mean "use the set list's stored value"; an empty set name uses the
        // global between-songs setting and no breaks or pauses.
        if (songs.isEmpty()) return 0
        val defaultSongDuration = if (songDuration == 0 && !setName.isNullOrEmpty())
            TextHelper.parseInt(dataStore.getRecordField(BandDataStore.TableName.setLists, setName, "songDuration")) else songDuration
        var breakTime = breakDuration
        var pauseTime = pauseDuration
        var betweenSongs = timeBetweenSongs
        if (setName != null) {
            if (setName != "") {
                if (breakTime == 0) breakTime = TextHelper.parseInt(dataStore.getRecordField(BandDataStore.TableName.setLists, setName, "timeDuringBreaks"))
                if (pauseTime == 0) pauseTime = TextHelper.parseInt(dataStore.getRecordField(BandDataStore.TableName.setLists, setName, "timeDuringPauses"))
                if (betweenSongs == 0) betweenSongs = TextHelper.parseInt(dataStore.getRecordField(BandDataStore.TableName.setLists, setName, "timeBetweenSongs"))
            }
            else {
                betweenSongs = TextHelper.parseInt(getSetting("timeBetweenSongs"))
                breakTime = 0
                pauseTime = 0
            }
        }
        var songCount = 0
        var breakCount = 0
        var pauseCount = 0
        var total = 0
        var excluded = false
        for (index in startIndex until songs.size) {
            val item = songs[index]
            // Entries starting with "-" are set breaks, "~" pauses, anything else a song id.
            if (item.startsWith("-")) {
                // set break
                if (stopAtSetBreak) break
                val setNameId = item.replace("-", "")
                val exclude = if (setNameId != "") TextHelper.parseBoolean(dataStore.getRecordField(BandDataStore.TableName.setNames, setNameId, "excludeDuration")) else false
                // A break counts only after at least one song, and is not counted after an
                // excluded set unless a break was already counted.
                if (songCount > 0 && !exclude && (!excluded || breakCount > 0)) {
                    breakCount++
                    val duration = TextHelper.parseInt(dataStore.getRecordField(BandDataStore.TableName.setNames, setNameId, "breakDuration"))
                    total += if (duration > 0) duration else breakTime
                }
                excluded = exclude
            }
            else if (item.startsWith("~") && !excluded) {
                // pause
                pauseCount++
                val pauseId = item.replace("~", "")
                val duration = TextHelper.parseInt(dataStore.getRecordField(BandDataStore.TableName.pauseNames, pauseId, "duration"))
                total += if (duration > 0) duration else pauseTime
            }
            else if (!excluded && (skips == null || skips.size >= index + 1 && !TextHelper.parseBoolean(skips[index]))) {
                songCount++
                var duration = TextHelper.parseInt(dataStore.getRecordField(BandDataStore.TableName.songs, item, "duration"))
                if (duration == 0) duration = defaultSongDuration
                // Any song without a usable duration makes the whole estimate 0 instead of
                // returning a partial total.
                if (duration == 0) return 0
                total += duration
            }
        }
        // Gaps are added between consecutive songs only; breaks and pauses each replace one gap.
        // Example: 5 songs, 1 break, 1 pause gives 5-1-1-1 = 2 gaps.
        return if (songCount > 1) total + betweenSongs * (songCount - breakCount - 1 - pauseCount) else total
    }


    fun estimateSetDuration(setName: String?, songs: ArrayList<String>, skips: ArrayList<String>?, startIndex: Int): Int {
        return calculateSetDuration(setName, songs, 0, 0, 0, 0, skips, startIndex)
    }


    fun showHelpTip(key: String, view: View?) {
        if (view == null) return
        // Each tip is shown at most once; shown keys are stored comma-separated in settings.
        val displayed = TextHelper.split(getSetting("helpTipsShown"), ",")
        if (displayed.contains(key)) return
        val tipText: String
        when (key) {
            "openSongList" -> tipText = getString(R.string.HELP_TIP_OPEN_SONG_LIST)
            "selectLayout" -> tipText = getString(R.string.HELP_TIP_SELECT_LAYOUT)
            "changeLayout" -> if (displayed.contains("openSongList")) tipText = getString(R.string.HELP_TIP_CHANGE_LAYOUT) else return
            else -> return
        }
        val uiUtils = UiUtils
        val rect = uiUtils.getViewScreenRect(view)
        val display = uiUtils.getDisplayRect(currentContext())
        val viewBoundsLeft: Int
        val gravitySide: Int
        val arrowText: String
        // point the tip towards the view from the side with more room
        if (rect.left > display.width() - rect.right) {
            gravitySide = Gravity.RIGHT
            arrowText = "$tipText \u25b6"
            viewBoundsLeft = display.width() - rect.left + uiUtils.floatDpToPx(this, 10f)
        }
        else {
            gravitySide = Gravity.LEFT
            arrowText = "\u25c0 $tipText"
            viewBoundsLeft = rect.right + uiUtils.floatDpToPx(this, 10f)
        }
        val tip = Toast.makeText(this, arrowText, Toast.LENGTH_LONG)
        // 49 dp shifts the toast up so its center lines up with the view's vertical center.
        tip.setGravity(Gravity.TOP or gravitySide, viewBoundsLeft, rect.centerY() - uiUtils.floatDpToPx(this, 49f))
        tip.show()
        displayed += key
        putSetting("helpTipsShown", TextHelper.join(displayed, ","))
        commitEdits()
    }


    companion object

}
