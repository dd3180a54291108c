package com.lanritor.bandhelper

import android.annotation.TargetApi
import android.app.Activity
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Typeface
import android.media.midi.MidiReceiver
import android.net.Uri
import android.os.Build
import android.support.multidex.MultiDexApplication
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.util.Log
import app.screens.ChecklistEditFragment
import app.screens.MainMenuFragment
import app.table.ItemEditFragment
import app.util.DefaultValueMap
import app.util.FormatHelper
import app.util.TextHelper
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.MainView
import de.humatic.nmj.NMJConfig
import de.humatic.nmj.NMJSystemListener
import de.humatic.nmj.NetworkMidiListener
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.FileChannel
import java.util.Calendar
import java.util.Date
import java.util.regex.Pattern
import kotlin.math.roundToInt

class App : MultiDexApplication(), NetworkMidiListener, NMJSystemListener, ServiceConnection {
    var selectedTrackIndex = 0
        private set

    var screenWidth = 0
        private set

    var screenHeight = 0
        private set

    var statusBarHeight = 0
        private set

    var toolbarHeight = 0
        private set

    var accentColor = -8730301
        private set

    var pendingRunnable: Runnable? = null
        private set

    var midiReceiver: MidiPortReceiver? = null
        private set

    lateinit var mainView: MainView
    lateinit var typeface: Typeface
    lateinit var weekStartDayLabels: List<String>
    lateinit var printSizeUSLabels: List<String>
    lateinit var printSizeEuropeLabels: List<String>
    lateinit var printOrientationLabels: List<String>
    lateinit var filterLogicLabels: List<String>

    private var appName = "BandHelper"
    private var accountId = ""
    private var currentProject = ""
    private var currentUser = ""
    private var personalSyncEnabled = false
    private var preferences: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null

    // ---------------------------------------------------------------------------------------------
    // Helper class to receive data

    @TargetApi(23)
    inner class MidiPortReceiver(val port: String?) : MidiReceiver() {
        override fun onSend(data: ByteArray, offset: Int, length: Int, timestamp: Long) {
            // The end index is exclusive, so this copies exactly the bytes from offset to
            // offset+length, and the UI thread works on its own array rather than on data.
            val bytes = data.copyOfRange(offset, length + offset)
            runOnUiThread(mainView) { processMidiInput(port ?: "", bytes, timestamp) }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Helper functions to keep app wide data

    fun putSetting(key:String, value:String) {
        if (key == "testNewInterface") {
            val appEdit = appData.edit()
            appEdit.putString("test_new_interface", value)
            appEdit.apply()
            return
        }
        // These keys are stored per user in the database. Without a current user, the write is
        // dropped and reads return "".
        if (settingKeys.contains(key)) {
            if (currentUser == "") {
                return
            }
            database.writeField(BandDataStore.TableName.users, currentUser, key, value)
            return
        }
        if (preferences == null) {
            return
        }
        // Edits are batched in one editor and only written when commitEdits runs.
        var pe = prefsEditor
        if (pe == null) {
            pe = preferences!!.edit()
        }
        pe?.putString(key, value)
        prefsEditor = pe
    }

    fun getSetting(key:String):String {
        // forceReadOnly overrides any stored editAccess value.
        if (key == "editAccess" && TextHelper.isTruthy(getSetting("forceReadOnly"))) {
            return EditAccess.none.toString()
        }
        if (key.startsWith("personalSync") && !personalSyncEnabled) {
            return "0"
        }
        if (key == "testNewInterface") {
            val s = appData.getString("test_new_interface", "0")
            return s ?: "0"
        }
        if (settingKeys.contains(key)) {
            if (currentUser == "") {
                return ""
            }
            return database.getRecordField(BandDataStore.TableName.users, currentUser, key)
        }
        // From SDK 29 on, the download directory is computed rather than read from preferences,
        // and it is returned even without an account.
        if ((key == "fileDownloadDirectory") && (Build.VERSION.SDK_INT >= 29)) {
            return getStorageDirectory()
        } else if (accountId == "") {
            return ""
        }
        val prefs = preferences ?: return ""
        var str = prefs.getString(key, "") ?: ""
        // A project-specific layout key with no value falls back to the same key without the
        // project suffix.
        if (key.endsWith("songLayoutSelected") && key.endsWith(getInstance().currentProject) && str == "") {
            str = prefs.getString(key.replace(currentProject, ""), "") ?: ""
        }
        return str
    }

    fun commitEdits() {
        prefsEditor?.apply()
        prefsEditor = null
        backupManager.dataChanged()
    }

    fun saveData(updateSavedDate: Boolean, refreshView: Boolean): Boolean {
        if (accountId == "") {
            return false
        }
        // The result reflects only the database save. Later steps do not change the return value.
        val saved = database.saveAccount(accountId)
        if (updateSavedDate) {
            putSetting("saved", FormatHelper.formatDate(Date(), true))
        }
        commitEdits()
        utilityToolbar.updateButton("sync")
        if (refreshView && navigationController.isLoaded()) {
            if (navigationController !is MainMenuFragment) {
                navigationController.reload()
            } else {
                (navigationController as? MainMenuFragment)?.reloadData(true)
            }
            mainView.updateLayout()
        }
        // Auto sync runs only for saves that also stamp the saved date.
        if (updateSavedDate && TextHelper.isTruthy(getSetting("autoSync"))) {
            sync.startSync(accountId, null)
        }
        return saved
    }

    fun isSyncAllowed():Boolean {
        var allow = true

        // The detail pane is checked first. The navigation screen is checked only if the detail
        // pane still allows the sync.
        if (mainView.isSplitMode()) {
            // in tablet mode, check detail view first:
            if ((detailViewController::class != ItemEditFragment::class) && (detailViewController is ItemEditFragment)) {
                allow = (detailViewController as? ItemEditFragment)?.resetEditor() ?: true
            }
            if (detailViewController is ChecklistEditFragment) {
                allow = (detailViewController as? ChecklistEditFragment)?.saveChanges() ?: true
            }
        }
        if (allow) {
            if (navigationController is ItemEditFragment) {
                allow = (navigationController as? ItemEditFragment)?.resetEditor() ?: true
            }
            if (navigationController is ChecklistEditFragment) {
                allow = (navigationController as? ChecklistEditFragment)?.saveChanges() ?: true
            }
        }
        return allow
    }

    fun runOnUiThreadDelayed(activity: Activity, runnable: Runnable, delay: Int) {
        // The delay is in milliseconds, and the runnable is posted to timerHandler.
        timerHandler.postDelayed(runnable, delay.toLong())
    }

    fun createDefaultMidiChannel() {
        logRepeatedMessage("createDefaultMIDIChannel", "channels before: ${NMJConfig.getNumChannels()}", false)
        NMJConfig.addChannel()
        // The channel just added is the last one, at index count - 1.
        NMJConfig.setMode(NMJConfig.getNumChannels() - 1, 1)
        NMJConfig.setName(NMJConfig.getNumChannels() - 1, "$appName - ${Build.MODEL}")
        logRepeatedMessage("createDefaultMIDIChannel", "channels after: ${NMJConfig.getNumChannels()}", false)
    }

    // Moves the chords of a chord-only line into the following lyric line as bracketed chords.
    fun inlineChords(formattedText: Spannable): Spannable {
        val text = formattedText as SpannableStringBuilder
        if (text.toString().isEmpty()) {
            return text
        }
        val lastChordLetter = if (TextHelper.isTruthy(getSetting("germanChordNames"))) {
            "H"
        } else {
            "G"
        }
        val chordPattern = Pattern.compile("\\b[A-" + lastChordLetter
                + "][b#\u266d\u266f]*\\d*(m|min|maj|Maj|\u25b3|dim|\u00b0|\u00f8|aug|\\+|-|sus|alt)*\\d*M?(add|/|\\()*[b#\u266d\u266f\\+-]*\\d*[\\+-]*\\)*(add|/|\\()*[b#\u266d\u266f\\+-]*\\d*[\\+-]*\\)*(\\/[A-"
                + lastChordLetter + "][b#\u266d\u266f]*)*[^\\w']")
        val linePattern = Pattern.compile(".*\\n")
        var lineMatcher = linePattern.matcher(text)
        var position = 0
        while (lineMatcher.find(position)) {
            val chordLineStart = lineMatcher.start()
            position = lineMatcher.end()
            // The line after a candidate chord line is its lyric line. A chord line with no
            // following line is left as is.
            val lyricLineEnd = if (lineMatcher.find(position)) {
                lineMatcher.end()
            } else {
                -1
            }
            if (lyricLineEnd == -1) {
                break
            }
            // A length of 1 is only the newline, so blank lines are never treated as chord lines.
            var chordLineLength = position - chordLineStart
            if (chordLineLength > 1) {
                val lyricLineLength = lyricLineEnd - position
                if (lyricLineLength > 1) {
                    val chordLine = text.subSequence(chordLineStart, position) as Spannable
                    val lyricLine = text.subSequence(position, lyricLineEnd) as Spannable
                    val test = text.subSequence(chordLineStart, position) as SpannableStringBuilder
                    var testMatcher = chordPattern.matcher(test)
                    // Each deletion changes the buffer, so the matcher is recreated and the search
                    // restarts until no chord is left. Whatever remains is the non-chord content.
                    while (testMatcher.find()) {
                        test.delete(testMatcher.start(), testMatcher.end())
                        testMatcher = chordPattern.matcher(test)
                    }
                    // only lines that hold nothing but chords and whitespace are merged
                    if (Regex("[ \u00a0\n]").replace(test.toString(), "").isEmpty()) {
                        val chordMatcher = chordPattern.matcher(chordLine)
                        var searchStart = 0
                        var insertedLength = 0
                        while (chordMatcher.find(searchStart)) {
                            val chordStart = chordMatcher.start()
                            // The chord pattern also consumes one trailing non-word character.
                            // Ending one before it keeps that character out of the chord and lets
                            // the next search start on it.
                            searchStart = chordMatcher.end() - 1
                            val chord = chordLine.subSequence(chordStart, searchStart) as SpannableStringBuilder
                            chord.insert(0, "[")
                            chord.append("]")
                            // insertedLength shifts later chords right by everything already
                            // inserted into the lyric line.
                            val insertPosition = position + chordStart + insertedLength
                            // pad the lyric line with spaces when the chord sits past its end
                            val overhang = chordStart - (lyricLineLength - 1)
                            if (overhang > 0) {
                                repeat(overhang) {
                                    text.insert(insertPosition - overhang, " ")
                                    insertedLength++
                                }
                            }
                            text.insert(insertPosition, chord)
                            insertedLength += chord.length
                        }
                        if (insertedLength > 0) {
                            text.delete(chordLineStart, position)
                        } else {
                            chordLineLength = 0
                        }
                        // The chord line was deleted and the lyric line grew by insertedLength, so
                        // the next line starts at lyricLineEnd - chordLineLength + insertedLength.
                        // When nothing was inserted, chordLineLength is 0 and scanning resumes
                        // right after the lyric line.
                        position = lyricLineEnd + insertedLength - chordLineLength
                        // The text was edited, so the line matcher must be rebuilt before it is
                        // used again.
                        lineMatcher = linePattern.matcher(text)
                    }
                }
            }
        }
        return text
    }

    fun buildSmartListFields(accountID:String?):HashMap<String, DefaultValueMap> {
        val fields = HashMap<String, DefaultValueMap>(database.getTableData(BandDataStore.TableName.smartListFilterFields))
        // Custom song fields get sort orders numbered upward from 100, in the order returned.
        var countFields = 100
        for (id in getCustomFieldsForTable(BandDataStore.TableName.songs, accountID)) {
            val fieldName = "custom_$id"
            val fieldInfo = DefaultValueMap()
            fieldInfo.put("name", database.getRecordField(BandDataStore.TableName.customFields, id, "name"))
            fieldInfo.put("field", fieldName)
            fieldInfo.put("sortOrder", countFields.toString())
            fields[fieldName] = fieldInfo
            countFields++
        }
        return fields
    }

    fun parseMonthStart(month:String):Date {
        val itemList = TextHelper.split(month, "-")
        // This requires at least three dash-separated parts and replaces the day with the first of
        // the month.
        itemList[2] = "01" // go back to first day in the month
        val monthString = TextHelper.join(itemList, "-")
        return FormatHelper.parseDate(monthString, true)
    }

    fun countWeeksBetween(dateStart:String, dateEnd:String):Int {
        val startDate = getDateOfWeekday(dateStart, 0)
        val endDate = getDateOfWeekday(dateEnd, 0)
        // Both dates are moved to weekday 0, so the gap is whole weeks of 604800 seconds. Rounding
        // absorbs an hour's shift, so 167 hours gives 1.
        val diffWeeks = (endDate.time - startDate.time) / 1000 / 604800.0f
        return diffWeeks.roundToInt()
    }

    fun countYearsBetween(dateStart:String, dateEnd:String):Int {
        // This expects yyyy-MM-dd. The MM-dd parts compare correctly as strings. For example,
        // 2020-06-15 to 2023-03-01 gives 3 - 1 = 2 years.
        val startYear = dateStart.substring(0, 4)
        val endYear = dateEnd.substring(0, 4)
        val startDay = dateStart.substring(5, 10)
        val endDay = dateEnd.substring(5, 10)
        val factorDawg = if (startDay > endDay) {
            -1
        } else {
            0
        }
        return TextHelper.parseLeadingInt(endYear) - TextHelper.parseLeadingInt(startYear) + factorDawg
    }

    fun getWeekDate(month: String, weekday:Int):Date {
        val monthDate = parseMonthStart(month)
        val calendar = Calendar.getInstance()
        calendar.time = monthDate
        // Calendar.DAY_OF_WEEK is 1 for Sunday, so weekday 0 means Sunday. For example, if the
        // month starts on a Wednesday (4) and weekday is 1, diff is 1 - 3 = -2, which becomes 5,
        // giving the 6th.
        var diff = weekday - (calendar[Calendar.DAY_OF_WEEK] - 1)
        if (diff < 0) {
            diff += 7
        }
        calendar.add(Calendar.DATE, diff)
        return calendar.time
    }

    fun groupSongsBySet(simpleSongsArray: ArrayList<String>): ArrayList<ArrayList<String>> {
        val sets = ArrayList<ArrayList<String>>()
        var setIndex = -1
        for (songId in simpleSongsArray) {
            // an id starting with "-" begins a new set
            if (songId.startsWith("-") || setIndex == -1) {
                sets.add(ArrayList())
                setIndex++
            }
            sets[setIndex].add(songId)
        }
        return sets
    }

    fun copyFile(fromPath:String, toPath:String): Boolean {
        var success = false
        var src: FileChannel? = null
        var dest: FileChannel? = null
        try {
            src = FileInputStream(fromPath).channel
            dest = FileOutputStream(toPath).channel
            src.transferTo(0, src.size(), dest)
            success = true
        } catch (e: Exception) {
            Log.e("copyFile", "error copying file: $e")
            e.printStackTrace()
        }
        // Closing happens outside the copy block, so both channels are closed whether or not the
        // copy failed. Close errors are ignored.
        try {
            src?.close()
            dest?.close()
        } catch (e: Exception) {
        }

        return success
    }

    fun copyFromContentUri(fromContentProviderUri: Uri, toPath: String): Boolean {
        var success = false
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null
        try {
            inputStream = contentResolver.openInputStream(fromContentProviderUri)
            // A provider that returns no stream counts as a failed copy.
            if (inputStream == null) {
                return false
            }
            outputStream = FileOutputStream(toPath)
            val buffer=ByteArray(1024)
            var length = inputStream.read(buffer)
            // A read result of -1 marks the end of the stream and stops the loop.
            while (length > 0) {
                outputStream.write(buffer, 0, length)
                length = inputStream.read(buffer)
            }
            success = true
        } catch (e: Exception) {
            Log.e("copyFile", "error copying file: $e")
            e.printStackTrace()
        }
        try {
            inputStream?.close()
            outputStream?.close()
        } catch (e: Exception) {
        }

        return success
    }

    fun copyToContentUri(fromPath: String, toContentProviderUri: Uri): Boolean {
        var success = false
        var inputStream: FileInputStream? = null
        var outputStream: OutputStream? = null
        try {
            outputStream = contentResolver.openOutputStream(toContentProviderUri)
            if (outputStream == null) {
                return false
            }
            inputStream = FileInputStream(fromPath)
            val buffer=ByteArray(1024)
            var length = inputStream.read(buffer)
            while (length > 0) {
                outputStream.write(buffer, 0, length)
                length = inputStream.read(buffer)
            }
            success = true
        } catch (e: Exception) {
            Log.e("copyFile", "error copying file: $e")
            e.printStackTrace()
        }
        try {
            inputStream?.close()
            outputStream?.close()
        } catch (e: Exception) {
        }

        return success
    }

    fun writeBytesToUri(data:ByteArray, toContentProviderUri: Uri): Boolean {
        var success = false
        var outputStream: OutputStream? = null
        try {
            outputStream = contentResolver.openOutputStream(toContentProviderUri)
            if (outputStream == null) {
                return false
            }
            val nChunkSize = 1024
            var i = 0
            while (i < data.size) {
                var nTransferSize = nChunkSize
                // The last chunk is shortened to the bytes that remain. Empty data writes nothing
                // and still reports success.
                if (i + nChunkSize > data.size) {
                    nTransferSize = data.size - i
                }
                outputStream.write(data, i, nTransferSize)
                i += nTransferSize
            }
            success = true
        } catch (e: Exception) {
            Log.e("copyFile", "error copying file: $e")
            e.printStackTrace()
        }
        try {
            outputStream?.close()
        } catch (e: Exception) {
        }

        return success
    }
}
