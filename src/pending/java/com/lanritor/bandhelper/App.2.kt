package com.lanritor.bandhelper

import app.util.SyncManager
import app.util.TextHelper

import android.annotation.TargetApi
import android.app.PendingIntent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Typeface
import android.media.midi.MidiInputPort
import android.media.midi.MidiOutputPort
import android.media.midi.MidiReceiver
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.multidex.MultiDexApplication
import android.view.ViewGroup

import app.base.ImportPickerFragment
import app.base.InputDialogFragment
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.helpers.VirtualMidiService
import com.lanritor.bandhelper.subclasses.ALActivity
import com.lanritor.bandhelper.superclasses.MainView
import app.screens.AccountsFragment
import app.screens.MainMenuFragment
import app.screens.MainScreen
import app.screens.MidiScreen
import de.humatic.nmj.NMJSystemListener
import de.humatic.nmj.NetworkMidiListener
import de.humatic.nmj.NetworkMidiSystem

import j0.ActionEditorPopup

import java.util.regex.Pattern

class App : MultiDexApplication(), NetworkMidiListener, NMJSystemListener, ServiceConnection {
    var midiSystem: NetworkMidiSystem? = null
    private var midiPortReceiver: MidiPortReceiver? = null
    private var virtualMidiService: VirtualMidiService? = null
    var midiScreen: MidiScreen? = null
    private var midiConfig: ActionEditorPopup? = null
    private var midiEnabled = false
    private var pendingRunnable: Runnable? = null
    lateinit var timerHandler: Handler

    private var appName = "BandHelper"
    var platformName = "Android"

    var fragmentStack: ArrayList<ImportPickerFragment> = ArrayList()
    private var pendingCount: Int = 0

    private var setIndexOffset: Int = 0
    var scrollIndex: Int = 0
    private var pendingIntent: PendingIntent? = null
    private var dataStore: MainScreen? = null

    lateinit var mainView: MainView
    lateinit var sync: SyncManager
    lateinit var navigationController: ImportPickerFragment
    lateinit var appTypeface: Typeface

	private var accountNames: ArrayList<String> = ArrayList()
    private var eventNames: ArrayList<String> = ArrayList()
    private var checklistRows: ArrayList<HashMap<String, Any>> = ArrayList()
    private var eventRows: ArrayList<HashMap<String, Any>> = ArrayList()

    lateinit var multipleMidiButtonsContentLabels: List<String>
    lateinit var externalDisplayContentLabels: List<String>
    lateinit var externalDisplayFieldsLabels: List<String>
    lateinit var externalDisplayPaginationLabels: List<String>
    lateinit var timerDirectionLabels: List<String>
    lateinit var optionLabels: List<String>
    lateinit var negativeFormatLabels: List<String>
    lateinit var choiceLabels: List<String>
    lateinit var emailFormatLabels: List<String>
    lateinit var autoScrollCalculationLabels: List<String>
    lateinit var audioPanLabels: List<String>
    lateinit var modeLabels: List<String>
    lateinit var styleLabels: List<String>
    lateinit var timeIntervalLabels: List<String>

    private var preferences: SharedPreferences? = null
    private var preferencesEditor: SharedPreferences.Editor? = null

    private var accountId: String? = ""
    private var currentProject = ""
    private var currentUser = ""
    private var currentLabel = ""

    private var connectionActive = false
    private var debugEnabled = false
    private var contentView: ViewGroup? = null
    private var progressValue: Int = 0

    var selectedIndex: Int = 0
    var listOffset: Int = 0
    var pageIndex: Int = 0
    private var lastPosition: Int = 0
    private var lastOffset: Int = 0
    private var previousPosition: Int = 0
    private var previousOffset: Int = 0
    private var retryCount: Int = 0

    private var blueColor = -12604939
    private var greenColor = -8730301
    private var purpleColor = -10394894
    var grayColor = -8355712

    var statusText: String? = null
    var detailText: String? = null

    @TargetApi(Build.VERSION_CODES.M)
    inner class MidiPortReceiver(val port: String?) : MidiReceiver() {
        override fun onSend(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
            // The data is copied out of the shared buffer before the callback posts work to
            // another thread, so later reuse of the buffer cannot change it.
            val relevantData = data.copyOfRange(offset, offset + count)
            val mainActivity = mainView
            runOnActivityThread(mainActivity) {
                // A null port name is passed as "".
                this@App.processMidiInput(port ?: "", relevantData, timestamp)
            }
        }
    }

    /**
     * Removes chord symbols and keeps the lyrics. Null or empty input returns "".
     */
    fun stripChordSymbols(inputText: String?): String {
        var sourceIndex = 0
        if (inputText == null || inputText.isEmpty()) {
            return ""
        }
        var sourceText: String = inputText

        val lyricsStripped = StringBuffer()
        // With German chord names the note letters run from A to H instead of A to G. This value
        // is inserted into every character range below.
        val lastNote = if (TextHelper.isTruthy(getSetting("germanChordNames"))) "H" else "G"

        // chords written in brackets, such as [Am7]
        val bracketMatcher = Pattern.compile("\\[([A-$lastNote]|DO|Do|RE|Re|MI|Mi|FA|Fa|SOL|Sol|LA|La|SI|Si|TI|Ti)[b#\u266d\u266f]*\\d*(m|min|maj|Maj|\u25b3|dim|\u00b0|\u00f8|aug|\\+|-|sus|alt)*\\d*M?(add|/|\\()*[b#\u266d\u266f\\+-]*\\d*[\\+-]*\\)*(add|/|\\()*[b#\u266d\u266f\\+-]*\\d*[\\+-]*\\)*\\/*([A-$lastNote]|DO|Do|RE|Re|MI|Mi|FA|Fa|SOL|Sol|LA|La|SI|Si|TI|Ti)*[b#\u266d\u266f]*\\]").matcher(inputText)
        // The brackets are only checked for a match here. reset() is needed because find(0) moved
        // the matcher, and without it the first bracketed chord would be skipped. Once any
        // bracketed chord is found, plain-text chords are never stripped.
        if (bracketMatcher.find(0)) {
            bracketMatcher.reset()
            while (bracketMatcher.find()) {
                val matchStartIndex = bracketMatcher.start()
                val matchEndIndex = bracketMatcher.end()
                lyricsStripped.append(inputText.substring(sourceIndex, matchStartIndex))
                sourceIndex = matchEndIndex
            }
        } else {
            //this section handles plain text, not bracket-enclosed
            sourceText = "$inputText "
            val chordPattern = Pattern.compile("\\b[A-$lastNote][b#\u266d\u266f]*\\d*(m|min|maj|Maj|\u25b3|dim|\u00b0|\u00f8|aug|\\+|-|sus|alt)*\\d*M?(add|/|\\()*[b#\u266d\u266f\\+-]*\\d*[\\+-]*\\)*(add|/|\\()*[b#\u266d\u266f\\+-]*\\d*[\\+-]*\\)*(\\/[A-$lastNote][b#\u266d\u266f]*)*[^\\w']")
            val isolatedAPattern = Pattern.compile("^Am?[^#\\w]")
            val lineStartPattern = Pattern.compile("^\\W*[A-$lastNote][b#\u266d\u266f]*\\d*(m|min|maj|Maj|\u25b3|dim|\u00b0|\u00f8|aug|\\+|-|sus|alt)*\\d*M?(add|/|\\()*[b#\u266d\u266f\\+-]*\\d*[\\+-]*\\)*(add|/|\\()*[b#\u266d\u266f\\+-]*\\d*[\\+-]*\\)*(\\/[A-$lastNote][b#\u266d\u266f]*)*[^\\w']")
            val chordMatcher = chordPattern.matcher(sourceText)
            sourceIndex = 0
            while (chordMatcher.find()) {
                val matchStartIndex = chordMatcher.start()
                // The end is moved back one so that the trailing non-word character (a space,
                // newline or punctuation) that closed the match is kept in the output. For
                // example, "Am7 love" keeps the space before "love".
                val matchEndIndex = chordMatcher.end() - 1
                // an "A" or "Am" at the start of a line followed by ordinary words is treated as lyrics
                var isIsolatedAOrAmChord = false
                // isolatedAPattern only matches when "A" or "Am" is followed by a character that
                // is not '#' and not a word character. So "A#" and "Amaj" are never treated as
                // lyrics here.
                if (isolatedAPattern.matcher(sourceText.substring(matchStartIndex, sourceText.length)).find(0)) {
                    // The lyric exception only applies when the chord starts the text or starts a
                    // line.
                    if (matchStartIndex == 0 || sourceText.substring(matchStartIndex - 1, matchStartIndex) == "\n") {
                        var followup = sourceText.substring(matchStartIndex + 1, matchStartIndex + 2)
                        val sawLowercaseAm = (followup == "m")
                        followup = sourceText.substring((if (sawLowercaseAm) 2 else 1) + matchStartIndex)
                        val linebreakIndex = followup.indexOf("\n")
                        if (linebreakIndex > -1) {
                            followup = followup.substring(0, linebreakIndex)
                        }
                        // Leading non-word characters are removed and a "." is appended. That way
                        // an empty rest of the line gives length 1, and the "A" or "Am" stays a
                        // chord. Otherwise it counts as lyrics only when the rest of the line does
                        // not start with another chord.
                        followup = followup.replace(Regex("^\\W+(.*)"), "$1") + "."
                        isIsolatedAOrAmChord = followup.length > 1 && !lineStartPattern.matcher(followup).find(0)
                    }
                }

                if (!isIsolatedAOrAmChord) {
                    lyricsStripped.append(sourceText.substring(sourceIndex, matchStartIndex))
                    sourceIndex = matchEndIndex
                }
            }
        }
        // Copies the text after the last removed chord. In the plain-text branch, sourceText has
        // one trailing space added, so that space stays in the result.
        lyricsStripped.append(sourceText.substring(sourceIndex, sourceText.length))
        return lyricsStripped.toString()
    }

    fun hasCommonElement(array1: ArrayList<*>, array2: ArrayList<*>): Boolean {
        for (element in array1) {
            for (otherElement in array2) {
                if (element == otherElement) {
                    return true
                }
            }
        }
        return false
    }

    //returns positive number if second date is later than first
    fun monthsBetween(dateStart: String, dateEnd: String): Int {
        val splitSource = TextHelper.split(dateStart, "-")
        val splitTarget = TextHelper.split(dateEnd, "-")
        // Only the first two "-" separated fields (year and month) are used, and the day is
        // ignored. For example, "2020-11-30" to "2021-02-01" gives 12*1 + (2-11) = 3.
        val months = 12 * (TextHelper.parseLeadingInt(splitTarget[0]) - TextHelper.parseLeadingInt(splitSource[0])) +
                (TextHelper.parseLeadingInt(splitTarget[1]) - TextHelper.parseLeadingInt(splitSource[1]))
        return months
    }

	fun popFragments(activity: ALActivity, popCount: Int, reloadData: Boolean) {
		var popCount = popCount

		if (popCount < 0) {
            popCount += fragmentStack.size
		}

		// When isSyncAllowed() is false the method returns without popping anything, but a
		// negative popCount has already been adjusted by then.
		if (!isSyncAllowed()) {
			return
		}

		// The target page is looked up before the stack is popped, so it is taken relative to the
		// current stack.
		val target = getPageAt(activity, 0 - popCount)
		if (target is AccountsFragment) {
			mainView.showDefaultDetail()
		} else if (target is MainMenuFragment) {
			currentLabel = ""
			mainView.showDetailController(true, false)
		} else {
			mainView.showDetailController(true, false)
		}

		// 0..popCount is inclusive, so popCount + 1 fragments are removed. A negative popCount is
		// first counted from the end of the stack, so -1 becomes size - 1.
		for (popIndex in 0..popCount) {
			fragmentStack.last().dismissPickerIfDone(target)
			fragmentStack.removeLast()
		}
		if (target != null) {
			showFragment(activity, target, reloadData)
		}
	}

    fun hasAccount(accountname: String, devSite: Boolean): Boolean {
        val accounts = appData.getString("accounts", "")
        val accountNames = TextHelper.split(accounts, ",")
        for (identifier in accountNames) {
            val accountPrefs = getSharedPreferences(identifier, 0)
            // Both the account name and the dev-site flag must match. The same name on the other
            // site does not count.
            if (accountPrefs.getString("accountname", "") == accountname && TextHelper.isTruthy(accountPrefs.getString("devSite", "")) == devSite) {
                return true
            }
        }
        return false
    }

    fun refreshOverlay() {
        if (debugEnabled) {
            showProgress(contentView, progressValue, 0.0f)
        }
    }

    fun unescapeHtml(text: String): String {
        // "&amp;" is replaced last so that a sequence like "&amp;lt;" turns into "&lt;" and not
        // "<".
        return text.replace("&lt;", "<", false).replace("&gt;", ">", false).replace("&amp;", "&", false)
    }

    fun checkOldData(fragment: ImportPickerFragment) {
        if (!connectionActive) {
            if (hasOldMidiPresets()) {
                val oldDataDialog = InputDialogFragment()
                val alertArgs = Bundle()
                alertArgs.putString("title", "")
                alertArgs.putString("message", "Your account uses MIDI presets created with a very old app version. To avoid future problems, please click Help > Utilities > Update MIDI Presets at your next convenience.")
                alertArgs.putString("button1Text", getString(R.string.BUTTON_OK))
                oldDataDialog.arguments = alertArgs
                val dialogManager = fragment.requireFragmentManager()
                oldDataDialog.setTargetFragment(fragment, 0)
                oldDataDialog.show(dialogManager, "checkForOldData")
            }
        }
        // This is set whether or not the dialog was shown, so the old-preset check runs only until
        // the first call.
        connectionActive = true
    }

    fun stripHtmlTags(text: String): String {
//insert more between paragraphs or the tags will be stripped and jam it all together
        val extraSpaces = text.replace("</p>\n<p", "</p>\n\n<p", false).replace("</div>\n", "</div>", false)
        // Only the listed tags and closing tags are removed. Other tags are kept.
        val stripStyledTags = Regex("<((div|p|br|span|em|strong|a|/)[^<>]*?)>").replace(extraSpaces, "")
        return stripStyledTags
    }

    fun hasOldMidiPresets(): Boolean {
        val presets = database.getTableData(BandDataStore.TableName.midiPresets)
        for (presetId in presets.keys) {
            val preset = database.getRecord(BandDataStore.TableName.midiPresets, presetId) ?: continue
            val projectIds = TextHelper.split(preset["projects"] as String?, ",")
            if (projectIds.contains(currentProject)) {
                val actions = TextHelper.split(preset["midiPrograms"] as String?, ",")
                for (actionStr in actions) {
                    val pieces = TextHelper.split(actionStr, "|")
                    // A preset counts as old when one of its comma-separated actions splits into
                    // exactly three "|" pieces. Only presets for the current project are checked.
                    if (pieces.size == 3) {
                        return true
                    }
                }
            }
        }
        return false
    }

    @TargetApi(Build.VERSION_CODES.N)
    fun removeMidiPort(isOutput: Boolean, name: String) {
        // The MIDI port classes need API 23. Older devices return before any cast is made.
        if (Build.VERSION.SDK_INT < 23) {
            return
        }
        if (isOutput) {
            for (portOption in eventRows) {
                if (portOption["name"] != name) {
                    continue
                }
                val selectedPort = portOption["port"] as MidiOutputPort?
                val appPortReceiver = portOption["receiver"] as MidiPortReceiver?
                if (name != appName) {
                    if (eventRows.contains(portOption)) {
                        eventRows.remove(portOption)
                    }
                }
                try {
                    if (selectedPort != null) {
                        appPortReceiver?.let { selectedPort.disconnect(it) }
                        selectedPort.close()
                    }
                    if (name == appName) {
                        logRepeatedMessage("removeMidiPorts", "removed port $name for output", true)
                    } else {
                        logRepeatedMessage("removeMidiPorts", "removed port $name for input", true)
                    }
                } catch (e: Exception) {
                    logRepeatedMessage("removeMidiPorts", "error closing port $name for input: $e", false)
                }
                runOnMainView(true, false)
                // Only the first entry with this name is handled.
                break
            }
        } else {
            for (inportOption in checklistRows) {
                if (inportOption["name"] != name) {
                    continue
                }
                val selectedPort = inportOption["port"] as MidiInputPort?
                if (name == appName) {
                    midiPortReceiver = null
                } else {
                    checklistRows.remove(inportOption)
                }
                try {
                    if (selectedPort != null) {
                        selectedPort.close()
                    }
                    if (name == appName) {
                        logRepeatedMessage("removeMidiPorts", "removed port $name for input", true)
                    } else {
                        logRepeatedMessage("removeMidiPorts", "removed port $name for output", true)
                    }
                } catch (e: Exception) {
                    logRepeatedMessage("removeMidiPorts", "error closing port $name for output: $e", false)
                }
                runOnMainView(true, false)
                break
            }
        }
    }

    fun clearSelectedItems() {
        eventNames.clear()
        refreshOnMainThread(false, true)
    }

    /**
     * Only "rating_<userId>" keys count, and only for active users in projectId. Returns 0.0 when
     * there are no votes, so it never divides by zero.
     */
    fun averageRating (ratingValues: HashMap<String, String>?, projectId: String?): Double {
        if (ratingValues == null)       {return 0.0}
        var voteTotal = 0
        var voteCount = 0
        for (key in ratingValues.keys) {
            if (key.startsWith("rating_")) {
                val userId = key.replace("rating_", "", false)
                val userProjectIds = TextHelper.split(database.getRecordField(BandDataStore.TableName.users, userId, "projects"), ",")
                val userActive = TextHelper.isTruthy(database.getRecordField(BandDataStore.TableName.users, userId, "active"))
                // A null projectId can never be found in the split list, so no votes are counted
                // for it.
                if (projectId in userProjectIds && userActive) {
                    voteTotal += TextHelper.parseLeadingInt(ratingValues[key])
                    voteCount += 1
                }
            }
        }
        var average = 0.0
        if (voteCount > 0) {
            average = voteTotal.toDouble() / voteCount.toDouble()
        }
        return average
    }

    fun countNotifications(onlyUnviewed: Boolean, projectId: String?): Int {
        if (accountId == null) {
            return 0
        }
        val noticeItems = database.getTableData(BandDataStore.TableName.notifications)
        var noticeCount = 0
        for (itemId in noticeItems.keys) {
            @Suppress("NAME_SHADOWING") val noticeItems: Map<String, Any?> = noticeItems[itemId] ?: HashMap()
            // Notices with no "projects" field are never counted. A null or empty projectId
            // matches every project.
            if (noticeItems["projects"] != null && (projectId.isNullOrEmpty() || projectId in TextHelper.split(noticeItems["projects"] as String?, ","))) {
                if (noticeItems["user"] != null && noticeItems["user"] == currentUser) {
                    if (!onlyUnviewed || !TextHelper.isTruthy(noticeItems["viewed"] as String?)) {
                        noticeCount += 1
                    }
                }
            }
        }
        return noticeCount
    }
}
