package com.lanritor.bandhelper

import android.app.PendingIntent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.media.midi.MidiManager
import android.support.multidex.MultiDexApplication
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.MainView
import de.humatic.nmj.NMJSystemListener
import de.humatic.nmj.NetworkMidiListener
import de.humatic.nmj.NetworkMidiOutput
import popups.ActionEditorPopup
import app.screens.MainScreen
import app.util.FormatHelper
import app.util.LayoutUtils
import app.util.TextHelper
import java.io.File
import java.text.NumberFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

class App : MultiDexApplication(), ServiceConnection, NetworkMidiListener, NMJSystemListener {

    interface ActionListener {
        fun didActionEditorShow()
        fun didActionEditorHide()
    }

    private var columnCount = 0
    lateinit var mediums: List<String>
    private var pendingIntent: PendingIntent? = null
    private var pendingRunnable: Runnable? = null
    private var openCount = 0
    lateinit var audienceTypes: List<String>
    private var midiManager: MidiManager? = null
    @JvmField
    var mainView: MainView? = null
    private var dataStore: MainScreen? = null
    private var midiConfig: ActionEditorPopup? = null
    private var preferences: SharedPreferences? = null
    private var actionListener: ActionListener? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var padding = 0
    private var sourceIndex = 0
    lateinit var numberFormat: NumberFormat
    private var lastActiveTime: Long = 0
    private var hasEditAccess = false
    lateinit var setlistFilters: List<String>
    private var accountChanging = false
    private var accountId = ""
    private var currentProject = ""
    private var currentUserId = ""
    private var colorDisabled = -8355712
    private var networkOutputs = ArrayList<NetworkMidiOutput>()
    private var usernames: ArrayList<String> = ArrayList()
    private var eventNames2: ArrayList<String> = ArrayList()

    /**
     * Returns the section label a song falls under for the given sort field
     */
    fun getSortLabel(

        songData: HashMap<String, String>,
        sortField: String,
        sortDirection: String,
        width: Int,
        height: Int,
        activeTags: ArrayList<String>

    ) : String
    {
        var label = ""
        // A direction of "2" means ascending, which moves numeric buckets up by one step.
        val ascending = (sortDirection == "2")
        when(sortField) {
            "color" -> {
                var value = songData[sortField]
                label = getString(R.string.DEFAULT);
                // A missing value and the stored "0" both mean no color, so both fall back to the
                // default label instead of a table lookup.
                if(value.isNullOrEmpty() || (value == "0")) {
                    return label;
                }
                label = getDatabase().getRecordField(BandDataStore.TableName.textColors, value, "name")
                return label;
            }
            "tags" -> {
                var value = songData[sortField]

                // Only tags that are still active count, so a song whose tags were all deactivated
                // lands in the "no tags" section.
                var referenced = intersect(activeTags, TextHelper.helpers.split(value, ","))

                label = TextHelper.helpers.join2(getDatabase().getColumnForKeys(BandDataStore.TableName.tags, "name", referenced), ", ")


                if(label.isNotEmpty()) {
                    return label;
                }

                label = getString(R.string.NO_EMPTY)
                label += " "
                label += TextHelper.helpers.toLowerCaseLocale(getString(R.string.TAGS))

                return label;
            }
            "name" -> {
                var value = songData[sortField]

                if(!value.isNullOrEmpty()) {
                    // The first character is uppercased; letters keep it, while a digit or
                    // underscore becomes "-" and ends up under "#".
                    label = value.substring(0,1).uppercase(Locale.ROOT)
                    val replaced = Regex("[_\\d]").replace(label, "-")
                    if(Regex("\\w").replace(replaced, "") != "") {
                        label = "#"
                    }
                }
            }
            "artist" -> {
                var value = songData[sortField]
                label = ""
                if(!value.isNullOrEmpty()) {
                    // With a tall row only the first letter is shown; otherwise names over 20
                    // characters are cut to 20 plus an ellipsis.
                    if(height > 20) {
                        label = value.substring(0,1);
                    } else if(value.length > 20) {
                        label = value.substring(0,20);
                        label += "…";
                    } else {
                        label = value;
                    }
                } else {
                    label = getString(R.string.NO_EMPTY);
                    label += " ";
                    label += TextHelper.helpers.toLowerCaseLocale(getString(R.string.ARTIST));
                }

                return label;
            }
            "key" -> {
                var value = songData[sortField]
                label = ""
                if(!value.isNullOrEmpty()) {
                    label = value;
                    return label;
                }

                label = getString(R.string.NO_EMPTY);
                label += " ";
                label += TextHelper.helpers.toLowerCaseLocale(getString(R.string.KEY));

                return label;
            }
            "timeSignature" -> {
                var value = songData[sortField]
                label = ""
                if(!value.isNullOrEmpty()) {
                    label = value;
                    return label;
                }

                label = getString(R.string.NO_EMPTY);
                label += " ";
                label += TextHelper.helpers.toLowerCaseLocale(getString(R.string.TIME_SIGNATURE));

                return label;
            }
            "tempo" -> {
                var value = songData[sortField]
                label = ""
                if(TextHelper.helpers.parseLeadingDouble(value) > 0) {
                    // Tempos are bucketed by tens: 127.5 floors to 120, or becomes 130 when
                    // ascending, so the label names the bucket's upper edge.
                    var tempo = (floor(TextHelper.helpers.parseLeadingDouble(value).div(10)) * 10).toInt()
                    if(ascending) {
                        tempo += 10;
                    }

                    label = String.format("%d", tempo);

                    return label;
                }

                label = String.format("%s %s", getString(R.string.NO_EMPTY), TextHelper.helpers.toLowerCaseLocale(getString(R.string.TEMPO)));
                return label;
            }
            "duration" -> {
                var value = songData[sortField]
                if(TextHelper.helpers.parseLeadingInt(value) > 0) {
                    // Durations are bucketed by 30 seconds: 95 floors to 90, or 120 ascending,
                    // before formatting.
                    var time = (floor(TextHelper.helpers.parseLeadingInt(value).toDouble().div(30))*30).toInt();

                    if(ascending) {
                        time += 30;
                    }

                    // Only reachable when descending with a value under 30, which floors to zero.
                    if(time == 0) {
                        return "0:00"
                    }

                    return FormatHelper.instance.formatDuration(time);
                }

                label = getString(R.string.NO_EMPTY);
                label += " ";
                label += TextHelper.helpers.toLowerCaseLocale(getString(R.string.DURATION));
                return label;
            }
            "rating" -> {
                var value = averageRating(songData, currentProject);
                if(value > 0) {
                    return ceil(value).toInt().toString();
                }

                label = getString(R.string.NO_EMPTY);
                label += " ";
                label += TextHelper.helpers.toLowerCaseLocale(getString(R.string.RATING));
                return label;
            }
            "midiSong" -> {
                var value = songData[sortField]
                if(!value.isNullOrEmpty()) {
                    // Numbers group by tens like tempo; a value that parses to 0 still gets a
                    // numeric label here, since only emptiness is checked.
                    var majorVersion = (floor(TextHelper.helpers.parseLeadingInt(value) / 10f) * 10).toInt()
                    if(ascending) {
                        majorVersion+= 10;
                    }

                    return majorVersion.toString();
                }

                label = getString(R.string.NO_EMPTY);
                label += " ";
                label += TextHelper.helpers.toLowerCaseLocale(getString(R.string.NUMBER));
                return label;
            }

            "midiProgram" -> {
                var value = songData[sortField]
                label = getString(R.string.NO_EMPTY); label+=" "; label+=TextHelper.helpers.toLowerCaseLocale(getString(R.string.NUMBER));

                val midiProgramParts = TextHelper.helpers.split(value, "|")
                // The value is expected to hold exactly three pipe-separated parts; any other
                // shape keeps the "no number" label.
                if(midiProgramParts.size == 3)
                {
                    var src = midiProgramParts[0];
                    var dst = midiProgramParts[1];

                    // Zero padding to three digits keeps labels such as "005 012" aligned and
                    // ordered as text.
                    label = String.format("%03d %03d", (TextHelper.helpers.parseLeadingInt(src)), TextHelper.helpers.parseLeadingInt(dst));
                }
                return label;
            }
            "eventsCount" -> {
                var value = songData[sortField]
                if(TextHelper.helpers.parseLeadingInt(value) > 0) {
                    var count=0;
                    // Counts are bucketed by tens, and zero or unparseable values all fall into
                    // the "0" section.
                    count = (floor(TextHelper.helpers.parseLeadingInt(value).toDouble()/10).toInt())*10;

                    if(ascending) {
                        count += 10;
                    }

                    return count.toString();
                }

                return "0";
            }
            "lastEventDate" -> {
                var value = songData[sortField]
                label = ""
                var date = FormatHelper.instance.parseDate(value, true);
                // Age in days as a float, so 6.9 days still counts as the past week; the cutoffs
                // are 7, 31 and 365 days.
                var diff = (Date().time - date.time) / (1000 * 60 * 60 * 24).toFloat()
                label = if(diff < 7) {
                    getString(R.string.PAST_WEEK)
                } else if(diff < 31) {
                    getString(R.string.PAST_MONTH)
                } else if(diff < 365) {
                    getString(R.string.PAST_YEAR)
                } else {
                    getString(R.string.OLDER)
                }

                return label;
            }
            "notes" -> {
                var value = songData[sortField]
                if(!value.isNullOrEmpty()) {
                    label = getString(R.string.NOTES)
                    return label
                }

                label = getString(R.string.NO_EMPTY);
                label += " ";
                label += TextHelper.helpers.toLowerCaseLocale(getString(R.string.NOTES));
                return label;
            }
            "added" -> {
                var value = songData[sortField]
                label = ""
                var date = FormatHelper.instance.parseDate(value, true)
                var diff = (Date().time - date.time) / (1000 * 60 * 60 * 24).toFloat()
                label = if (diff < 7) {
                    getString(R.string.PAST_WEEK)
                } else if (diff < 31) {
                    getString(R.string.PAST_MONTH)
                } else if (diff < 365) {
                    getString(R.string.PAST_YEAR)
                } else {
                    getString(R.string.OLDER)
                }

                return label
            }
            "dateUpdated" -> {
                var value = songData[sortField]

                label = ""
                var date = FormatHelper.instance.parseDate(value, true)
                var diff = (Date().time - date.time) / (1000 * 60 * 60 * 24).toFloat()
                label = if (diff < 7) {
                    getString(R.string.PAST_WEEK)
                } else if (diff < 31) {
                    getString(R.string.PAST_MONTH)
                } else if (diff < 365) {
                    getString(R.string.PAST_YEAR)
                } else {
                    getString(R.string.OLDER)
                }

                return label;
            }
            "documentsCount", "recordingsCount", "midiPresetsCount", "contactsCount" -> {
                // The count columns are the plural list columns minus the "Count" suffix, so
                // "documentsCount" reads "documents".
                var column = sortField.replace("Count", "")

                var value = songData[column]
                var count = TextHelper.helpers.split(value, ",");
                var delta = 0;
                // For documents a "0" entry in the list is not counted, so "0,5" gives 1.
                delta = if((sortField == "documentsCount") && count.contains("0")) 1 else 0;
                return (count.size-delta).toString()
            }
            else -> {
                // Unknown non-custom fields produce an empty label rather than a guess.
                if(!sortField.startsWith("custom")) {
                    return label
                }

                // custom fields
                var value = songData[sortField]
                label = ""
                if(value.isNullOrEmpty()) {
                    var customFieldId = "";
                    // Custom field keys look like "custom" plus a separator and the id; the id
                    // starts at index 7.
                    if(sortField.length > 6) {
                        customFieldId = sortField.substring(7)
                    }
                    var name = getDatabase().getRecordField(BandDataStore.TableName.customFields, customFieldId, "name")

                    // At 320dp width or less the field's name is dropped in favour of a short
                    // generic "value" wording.
                    if(width <= LayoutUtils.dpToPxFloat(this, 320f)) {
                        return String.format("%s %s", getString(R.string.NO_EMPTY), TextHelper.helpers.toLowerCaseLocale(getString(R.string.VALUE)));
                    }

                    return String.format("%s %s", getString(R.string.NO_EMPTY), TextHelper.helpers.toLowerCaseLocale(name));
                }

                // On narrow layouts long values are cut to 8 characters with an ellipsis.
                if(width <= LayoutUtils.dpToPxFloat(this, 320f) && value.length > 8)
                {
                    value = value.substring(0,8);
                    label = String.format("%s...",value);
                }else {
                    label = value
                }

                return label;
            }
        }
        return label;
    }

    /**
     * Switches to the given account and reloads its settings and views
     */
    fun switchAccount(id: String, reload: Boolean, extra: Any?): Boolean {
        // Sync is stopped before the account data underneath it is swapped out.
        getSync().stop()
        // The old theme is remembered so the theme is only reapplied when the new account uses a
        // different one.
        val colorTheme = TextHelper.helpers.parseLeadingInt(getSetting("colorTheme"))
        // A backup archive left from the previous account is removed so it cannot be mixed into
        // the next one.
        if (File(filesDir.toString() + File.separator + "backup.zip").exists()) {
            File(filesDir.toString() + File.separator + "backup.zip").delete()
        }
        accountId = id
        // While an intent or runnable is pending, the switch is only partial: the stored current
        // account, settings, caches and badges are left untouched.
        if (pendingIntent == null && pendingRunnable == null) {
            val editor = getAppData().edit()
            editor.putString("current_account", id)
            editor.apply()
        }
        // Each account keeps its preferences in a file named by its id; the cached editor belonged
        // to the old file and is dropped.
        preferences = getSharedPreferences(id, 0)
        prefsEditor = null
        val opened = getDatabase().openDatabase(id)
        val username = getSetting("username")
        // The user id is found through the username stored in the new account's settings, so
        // preferences must be switched first.
        currentUserId = getDatabase().getRecordId(BandDataStore.TableName.users, "username", username, false)
        currentProject = getUserKey(currentUserId) ?: ""
        updateEditAccess()
        if (pendingIntent == null && pendingRunnable == null) {
            loadAccountSettings()
        }
        if (pendingIntent == null && pendingRunnable == null) {
            getDatabase().reloadCache()
        }
        if (pendingIntent == null && pendingRunnable == null) {
            refreshCaches()
        }
        // The activity is set up in every case, even while something is pending.
        setupActivity(getMainView())
        if (pendingIntent == null && pendingRunnable == null && TextHelper.helpers.parseLeadingInt(getSetting("colorTheme")) != colorTheme) {
            applyColorTheme(false)
        }
        if (pendingIntent == null && pendingRunnable == null && getMainView().isSplitView() && getSetting("leftColumnWidth") != "") {
            getMainView().setLeftColumnWidth(TextHelper.helpers.parseLeadingDouble(getSetting("leftColumnWidth")), false)
        }
        if (reload) {
            getUtilityToolbar().setButtons(getToolbarButtons(false))
        }
        getUtilityToolbar().updateButton("sync")
        if (pendingIntent == null && pendingRunnable == null) {
            // Switching always turns automatic syncing back on for the new account.
            putSetting("autoSync", "1")
            commitEdits()
        }
        if (reload) {
            getSync().start(accountId, null)
        }
        if (pendingIntent == null && pendingRunnable == null) {
            refreshBadges()
        }
        if (pendingIntent == null && pendingRunnable == null) {
            getMidiController().reload()
        }
        // Cleared only at the end, after every step of the switch has run.
        accountChanging = false
        return opened
    }

    fun updateEditAccess() {
        // No user is known yet, so the previous access flag is kept.
        if (currentUserId == "") {
            return
        }
        // Any level other than none grants edit access.
        hasEditAccess = TextHelper.helpers.parseLeadingInt(getDatabase().getRecordField(BandDataStore.TableName.users, currentUserId, "editAccess")) != EditAccess.none.ordinal
    }

    fun normalizeHtml(html : String) : String {
        var str  = html
        // Each closing paragraph tag is followed by exactly one blank line, whatever whitespace
        // was there before.
        str = Regex("""(?s)</p>[\s\n\r]*""").replace(str, "</p>\n\n")
        // Line breaks are normalized to a single newline after each tag.
        str = Regex("""[\n\r]*<br\s*/>[\n\r]*""").replace(str, "<br />\n")
        // Strip a trailing blank line
        if(str.length >= 2) {
            var last = str.substring(str.length - 2)
            if(last == "\n\n") {
                str = str.substring(0, str.length - 2)
            }
        }
        return str
    }

    fun parseIntegers(text: String?, default : String?, field : String?, nested : Boolean) : ArrayList<Int> {
        return findMatchingMidiChannels(text, default, field, nested, null)
    }

    fun countDaysBetween(dateStart: String, dateEnd: String): Int {
        // Both dates go through the same weekday helper with 0, so the result counts days between
        // those derived dates.
        val start = getDateOfWeekday(dateStart, 0)
        val end = getDateOfWeekday(dateEnd, 0)
        // Rounding absorbs a one-hour daylight saving shift; 6.96 days becomes 7.
        val countDays = ((end.time - start.time) / 1000 / 86400.0f).roundToInt()
        return countDays
    }

    fun getMainView() : MainView
    {
        // Fails loudly when the main view has not been attached yet.
        return this.mainView ?: throw UninitializedPropertyAccessException("lateinit property mainViewController has not been initialized")
    }
}
