package com.lanritor.bandhelper

import android.annotation.TargetApi
import android.content.Context
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.media.midi.MidiReceiver
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.preference.PreferenceManager
import android.support.multidex.MultiDexApplication
import android.widget.Toast

import app.base.ImportPickerFragment
import app.util.FormatHelper
import app.util.LayoutUtilsKt
import app.util.TextHelper
import com.lanritor.bandhelper.helpers.UtilityToolbar
import com.lanritor.bandhelper.superclasses.MainView
import de.humatic.nmj.NMJSystemListener
import de.humatic.nmj.NetworkMidiListener

import io.flic.lib.f_2

import j0.c_2
import j0.g_2
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.LinkedList

import kotlin.math.roundToInt

class App : MultiDexApplication(), NetworkMidiListener, NMJSystemListener, ServiceConnection {

    lateinit var noteLabels: List<String>

    lateinit var eventNames: List<String>

    lateinit var repeatNames: List<String>

    lateinit var actionNames: List<String>

    lateinit var triggerNames: List<String>

    lateinit var appTypeface: Typeface

    lateinit var boldTypeface: Typeface

    lateinit var italicTypeface: Typeface

    lateinit var prefs: SharedPreferences

    lateinit var navigationController: ImportPickerFragment

    lateinit var utilityToolbar: UtilityToolbar

    private lateinit var prefsEditor: SharedPreferences.Editor

    private var appName = "BandHelper"

    private var currentLabel = ""

    private var currentUser = ""

    private var currentProject = ""

    private var backgroundBitmapA: BitmapDrawable? = null
    val backgroundDrawable: BitmapDrawable?
        get() = backgroundBitmapA

    private var backgroundBitmapB: BitmapDrawable? = null

    private var backgroundBitmapC: BitmapDrawable? = null

    private var colorBlueDark = -12604939
    val backgroundColor: Int
        get() = colorBlueDark

    private var colorOrange = -27874
    val orangeColor: Int
        get() = colorOrange

    private var colorYellow = -1459152

    private var colorDisabled = -8355712

    private var tintColor: Int = 0

    private var groupedBackgroundColor: Int = 0

    private var separatorColor: Int = 0

    private var textColor: Int = 0

    private var themeStyle: Int = 0

    private var secondaryTextColor: Int = 0

    private var titleTextColor: Int = 0

    private var headerTextColor: Int = 0

    private var selectionColor: Int = 0

    private var disabledTextColor: Int = 0

    private var borderColor: Int = 0

    private var highlightColor: Int = 0

    private var secondaryAccentColor: Int = 0

    private var tertiaryAccentColor: Int = 0

    private var selectedRowColor: Int = 0

    private var cellBackgroundColor: Int = 0

    private var listBackgroundColor: Int = 0

    private var inputBackgroundColor: Int = 0

    private var selectedCellColor: Int = 0

    private var popupBackgroundColor: Int = 0

    private var alternateRowColor: Int = 0

    private var toolbarColor: Int = 0

    private var dividerColor: Int = 0

    private var groupedTableBackgroundRes: Int = 0

    private var colorPageBackground: Int = 0
    val pageBackgroundColor: Int
        get() = colorPageBackground

    private var placeholderColor: Int = 0

    private var searchFieldColor: Int = 0

    private var primaryPatternRes: Int = 0

    private var secondaryPatternRes: Int = 0

    private var labelTextColor: Int = 0

    private var shadowColor: Int = 0

    private var iconColor: Int = 0

    private var colorInactiveIcon: Int = 0
    val inactiveIconColor: Int
        get() = colorInactiveIcon

    private var successColor: Int = 0

    private var errorColor: Int = 0

    private var buttonTextColor: Int = 0

    private var colorHintText: Int = 0
    val hintTextColor: Int
        get() = colorHintText

    private var badgeTextColor: Int = 0

    private var colorSelectedText: Int = 0
    val selectedTextColor: Int
        get() = colorSelectedText

    private var midiEnabled = false
    private var checklistRows = ArrayList<HashMap<String, Any>>()
    private var eventRows = ArrayList<HashMap<String, Any>>()
    private var flicManager: f_2? = null

    private var debugEnabled2 = false

    private var listener: EditAccess? = null

    private var lastActiveTime: Long = 0

    private var pollIntervalMs = 250

    fun expandRecurrence(dateStart: String, recurrenceType: Int, repeatWeekDays: ArrayList<String>, repeatMonthWeeks: ArrayList<String>, startWeek: Int, repeatMonthDays: ArrayList<String>, interval: Int, repeatEnd: String, count: Int): ArrayList<String> {

            var results = ArrayList<String>()

            // With neither a usable end date nor a count there is no bound on the expansion, so an
            // empty list is returned. An end date that sorts before the start counts as unusable,
            // since the string comparison relies on the dates sharing one sortable format.
            if ((repeatEnd == "" || repeatEnd.compareTo(dateStart) < 0) && count == 0) {
                return results
            }

            val cal = Calendar.getInstance()
            // The interval filter at the end keeps only every interval-th generated date, so the
            // count is scaled up first. For example, count 3 with interval 2 generates 6 dates and
            // keeps indexes 0, 2 and 4.
            var maxCount = count
            // the count is applied after every interval-th date is kept
            if (maxCount > 0 && interval > 1) {
                maxCount *= interval
            }

            when (recurrenceType) {
                2 -> {
                    if (maxCount <= 0) {
                        maxCount = countWeeksBetween(dateStart, repeatEnd) + 1
                    }
                    var week = getDateOfWeekday(dateStart, 0)
                    var i = 0
                    // Here i counts emitted dates, not weeks. It rises once per selected weekday,
                    // and a week is always finished once started, so a few more dates than
                    // maxCount can be produced.
                    while (i < maxCount) {
                        for (day in repeatWeekDays) {
                            // Each weekday entry is a 1-based offset from the week start that
                            // getDateOfWeekday returns for index 0. "1" is the week start itself
                            // and "3" is two days later.
                            val offset = TextHelper.helpers.parseLeadingInt(day) - 1
                            cal.time = week
                            cal.add(Calendar.DATE, offset)
                            results.add(FormatHelper.formatSqlTimestamp(cal.time, true, false))
                            i++
                        }
                        cal.time = week
                        cal.add(Calendar.DATE, 7)
                        week = cal.time
                    }
                }
                3 -> {
                    if (maxCount <= 0) {
                        maxCount = monthsBetween(dateStart, repeatEnd) + 1
                    }
                    var month = parseMonthStart(dateStart)
                    var i = 0
                    while (i < maxCount) {
                        for (week in repeatMonthWeeks) {
                            val monthStr = FormatHelper.formatSqlTimestamp(month, true, false)
                            var date: Date
                            // A week value of 5 is handled by getWeekStartDate instead of an
                            // offset. Values 1 to 4 add (n - 1) * 7 days to the first matching
                            // weekday, so 3 means 14 days later.
                            if (TextHelper.helpers.parseLeadingInt(week) == 5) {
                                date = getWeekStartDate(monthStr, startWeek)
                            } else {
                                date = getWeekDate(monthStr, startWeek)
                                val offset = (TextHelper.helpers.parseLeadingInt(week) - 1) * 7
                                cal.time = date
                                cal.add(Calendar.DATE, offset)
                                date = cal.time
                            }
                            val resultDate = FormatHelper.formatSqlTimestamp(date, true, false)
                            // Two week entries can resolve to the same day, so duplicates are
                            // skipped. The counter still advances for the skipped entry.
                            if (!results.contains(resultDate)) {
                                results.add(resultDate)
                            }
                            i++
                        }
                        cal.time = month
                        cal.add(Calendar.MONTH, 1)
                        month = cal.time
                    }
                }
                4 -> {
                    if (maxCount <= 0) {
                        maxCount = monthsBetween(dateStart, repeatEnd) + 1
                    }
                    var month = parseMonthStart(dateStart)
                    var i = 0
                    while (i < maxCount) {
                        for (day in repeatMonthDays) {
                            var offset = TextHelper.helpers.parseLeadingInt(day) - 1
                            cal.time = month
                            // The day is clamped to the month's last day. Day 31 gives offset 30,
                            // and in a 30-day month the maximum offset is 29, so the date falls on
                            // the 30th.
                            val max = cal.getActualMaximum(Calendar.DATE) - 1
                            if (offset > max) {
                                offset = max
                            }
                            cal.time = month
                            cal.add(Calendar.DATE, offset)
                            results.add(FormatHelper.formatSqlTimestamp(cal.time, true, false))
                            i++
                        }
                        cal.time = month
                        cal.add(Calendar.MONTH, 1)
                        month = cal.time
                    }
                }
                5 -> {
                    if (maxCount <= 0) {
                        maxCount = countMonthsBetween(dateStart, repeatEnd) + 1
                    }
                    // The yearly case steps from the start date itself, so the first entry equals
                    // dateStart. dateStart must begin with a four-digit year and hold a month and
                    // day at positions 5 to 10.
                    var current = dateStart
                    var i = 0
                    while (i < maxCount) {
                        results.add(current)
                        i++
                        val year = TextHelper.helpers.parseLeadingInt(current.substring(0, 4)) + 1
                        // Each year reuses the month and day of dateStart, not of the previous
                        // entry. A clamped 02-28 therefore returns to 02-29 in the next year
                        // divisible by 4.
                        var day = dateStart.substring(5, 10)
                        // Years not divisible by 4 get 02-28 in place of 02-29. This is the only
                        // leap-year rule applied.
                        if (day == "02-29" && year % 4 != 0) {
                            day = "02-28"
                        }
                        current = String.format("%d-%s", year, day)
                    }
                }
            }

            // This keeps indexes 0, interval, 2 * interval and so on. With interval 3, seven dates
            // shrink to indexes 0, 3 and 6.
            if (interval > 1) {
                val filtered = ArrayList<String>()
                var i = 0
                while (i < results.size) {
                    filtered.add(results[i])
                    i += interval
                }
                results = filtered
            }

            // The first kept date is dropped, so the result holds only the dates after it. At
            // least one date must have been generated by this point, or removeAt throws
            // IndexOutOfBoundsException.
            results.removeAt(0)
            return results
        }

    fun setLastUpdate(lastSync: Long) {
        lastActiveTime = lastSync
    }

    fun saveSyncId() {
        // Each call stores a fresh 6-character id under "syncId" and replaces any earlier one.
        val deviceId = generateRandomId(6)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        editor.putString("syncId", deviceId)
        editor.apply()
    }

    fun showFlicDisconnectHint() {
        debugEnabled2 = true
        Toast.makeText(this, getString(R.string.DISCONNECT_FLIC_2_BUTTON_HINT), Toast.LENGTH_LONG).show()
    }

    /**
     * portType 0 lists inputs and outputs together, 1 lists inputs only and 2 outputs only. Only
     * type 0 adds the "(input)" or "(output)" suffix, so the two kinds stay distinguishable in one
     * sorted list.
     */
    fun listMidiDeviceNames(portType: Int): ArrayList<String> {
        val names = ArrayList<String>()

        if (midiEnabled) {
            if (portType == 0 || portType == 1) {
                names.addAll(getMidiPortNames(true))
            }
            if (portType == 0 || portType == 2) {
                names.addAll(getMidiPortNames(false))
            }
        } else {
            // When midiEnabled is false, eventRows are listed as inputs and checklistRows as
            // outputs. A row without a "name" string shows as "unknown".
            var suffix: String?
            if (portType == 0 || portType == 1) {
                val midiInputs = eventRows
                for (input in midiInputs) {
                    suffix = input["name"] as String?
                    if (suffix == null) {
                        suffix = "unknown"
                    }
                    if (portType == 0) {
                        suffix = "$suffix (input)"
                    }
                    names.add(suffix)
                }
            }
            if (portType == 0 || portType == 2) {
                val midiOutputs = checklistRows
                for (output in midiOutputs) {
                    suffix = output["name"] as String?
                    if (suffix == null) {
                        suffix = "unknown"
                    }
                    if (portType == 0) {
                        suffix = "$suffix (output)"
                    }
                    names.add(suffix)
                }
            }
        }

        // The list is sorted after both kinds are added, so with portType 0 inputs and outputs
        // interleave alphabetically.
        names.sort()
        return names
    }

    fun initMidi() {
        // Below API 19 nothing is set up, and midiConfig stays null.
        if (Build.VERSION.SDK_INT < 19) {
            return
        }

        val flic = flicManager
        // The Flic setup runs again whenever the manager is missing or u() returns false. Its
        // callback is moved onto the activity thread before applyFlicUpdate runs.
        if (flic == null || !flic.u()) {
            f_2.v("YOUR_FLIC_APP_ID", "YOUR_FLIC_APP_SECRET", appName)
            try {
                f_2.n(this) { f: f_2 ->
                    runOnActivityThread(mainView) { applyFlicUpdate(f) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        // midiConfig is created only once. The button list falls back to an empty list, so
        // attachFlicButtons and addFlicTriggers always run after the first creation.
        if (midiConfig == null) {
            midiConfig = g_2.L(this, Handler())

            var buttons: List<c_2>? = null
            if (midiConfig != null) {
                buttons = midiConfig!!.J()
            }
            if (buttons == null) {
                buttons = LinkedList<c_2>()
            }
            attachFlicButtons(ArrayList(buttons))
            addFlicTriggers()
        }
    }

    private var midiConfig: g_2? = null

    @TargetApi(23)
    inner class MidiPortReceiver(val port: String?) : MidiReceiver() {
        override fun onSend(msg: ByteArray, off: Int, count: Int, ts: Long) {
            // Only the bytes from off to off + count belong to this message. They are copied out
            // so the later posted work holds its own array rather than the caller's buffer.
            val data = msg.copyOfRange(off, off + count)
            // A null port is passed on as an empty string.
            runOnActivityThread(mainView) { processMidiInput(port ?: "", data, ts) }
        }
    }

    fun applyColorTheme(refresh: Boolean) {
        val theme = TextHelper.helpers.parseLeadingInt(getSetting("colorTheme"))

        // Light uses alpha 19 for the primary pattern and 38 for the secondary one. Dark swaps
        // them to 38 and 19, and it also swaps the two pattern resources.
        var backgroundAlpha = 19
        var decorAlpha = 38

        if (theme == ColorTheme.light.ordinal) {
            tintColor = colorBlueDark
            groupedBackgroundColor = -1644826
            separatorColor = -4144960
            textColor = -14671840
            themeStyle = R.style.app_light
            secondaryTextColor = -8355712
            titleTextColor = -13421773
            headerTextColor = -13421773
            selectionColor = -14846277
            highlightColor = colorBlueDark
            secondaryAccentColor = colorOrange
            tertiaryAccentColor = colorYellow
            disabledTextColor = -6710887
            borderColor = -3355444
            selectedRowColor = -14846277
            cellBackgroundColor = -1315861
            listBackgroundColor = -1
            inputBackgroundColor = -1
            selectedCellColor = -3355444
            popupBackgroundColor = -1
            alternateRowColor = -328966
            toolbarColor = -1184275
            dividerColor = -4144960
            groupedTableBackgroundRes = R.drawable.bg_grouped_table_light
            colorPageBackground = -1
            placeholderColor = -8355712
            searchFieldColor = 15790321
            primaryPatternRes = 2131100046
            secondaryPatternRes = 2131100045
            labelTextColor = -13421773
            shadowColor = -6710887

            val vc = navigationController.h0()
            vc?.setBackgroundColor(0xFF4C4C4C.toInt())

            iconColor = -8355712
            colorInactiveIcon = -4144960
            successColor = -12995254
            errorColor = -1882835
            buttonTextColor = -1
            colorHintText = -6710887
            badgeTextColor = -1
            colorSelectedText = -1
        } else {
            tintColor = colorBlueDark
            groupedBackgroundColor = -14803426
            separatorColor = -12566464
            textColor = -394759
            themeStyle = R.style.app
            secondaryTextColor = -5723992
            titleTextColor = -394759
            headerTextColor = -394759
            selectionColor = -14977605
            disabledTextColor = -10066330
            borderColor = -12303292
            highlightColor = colorBlueDark
            secondaryAccentColor = colorOrange
            tertiaryAccentColor = colorYellow
            selectedRowColor = -16747636
            cellBackgroundColor = -13948117
            listBackgroundColor = -16777216
            inputBackgroundColor = -16777216
            selectedCellColor = -15580818
            popupBackgroundColor = -16777216
            alternateRowColor = -15395563
            toolbarColor = -14671840
            dividerColor = -12566464
            groupedTableBackgroundRes = R.drawable.bg_grouped_table_dark
            colorPageBackground = -15592942
            placeholderColor = -8355712
            searchFieldColor = -12961477
            primaryPatternRes = 2131100045
            secondaryPatternRes = 2131100046
            labelTextColor = -394759
            shadowColor = -13421773

            val vc = navigationController.h0()
            vc?.setBackgroundColor(0xFFE5E5E5.toInt())

            iconColor = -8355712
            colorInactiveIcon = -11711155
            successColor = -12995254
            errorColor = -1882835
            buttonTextColor = -1
            colorHintText = -8355712
            badgeTextColor = -1
            colorSelectedText = -1

            backgroundAlpha = 38
            decorAlpha = 19
        }

        colorDisabled = -8355712

        // The grouped background is scaled to the full real display size, not to any view, so it
        // covers the whole screen.
        val bitmapA = BitmapFactory.decodeResource(resources, groupedTableBackgroundRes)
        val rect = LayoutUtilsKt.utils.getRealDisplayRect(context)
        val bitmapA2 = Bitmap.createScaledBitmap(bitmapA, rect.width(), rect.height(), true)
        backgroundBitmapA = BitmapDrawable(resources, bitmapA2)

        val bitmapB = BitmapFactory.decodeResource(resources, primaryPatternRes)
        // The density is set to the display density rounded to an int, so 2.75 becomes 3. This
        // sets how large each repeated tile is drawn.
        bitmapB.density = resources.displayMetrics.density.roundToInt()
        val bitmapB2 = BitmapDrawable(resources, bitmapB)
        bitmapB2.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        bitmapB2.alpha = backgroundAlpha
        backgroundBitmapB = bitmapB2

        val bitmapC = BitmapFactory.decodeResource(resources, secondaryPatternRes)
        bitmapC.density = resources.displayMetrics.density.roundToInt()
        val bitmapC2 = BitmapDrawable(resources, bitmapC)
        bitmapC2.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        bitmapC2.alpha = decorAlpha
        backgroundBitmapC = bitmapC2

        // Every theme field and drawable is assigned above this point, so applyColors and the
        // toolbar read the new values rather than the previous theme's.
        mainView.applyColors()
        mainView.R()
        utilityToolbar.applyThemeColors()

        // X0 runs only when the detail controller is not active and l0() is true.
        if (!detailViewController.getActive()) {
            if (detailViewController.l0()) {
                detailViewController.X0()
            }
        }
    }

    val isNetworkConnected: Boolean
        get() {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Only network type 0 is checked, and the result is true whenever its info exists,
            // without checking its connection state.
            val networkInfo = cm.getNetworkInfo(0)
            return networkInfo != null
        }

    val songLayoutName: String
        get() {
            var layoutKey = ""
            val widthPx = LayoutUtilsKt.utils.getRealDisplayRect(mainView).width().toFloat()
            val isPortrait = LayoutUtilsKt.utils.getRealDisplayRect(mainView).height() > widthPx
            // This is the main view's width as a fraction of the real display width. A 1000 px
            // view on a 2000 px display gives 0.5, which selects "songLayoutSelectedHalf".
            val halfRatio = (mainView.view.width / widthPx).toDouble()
            if (halfRatio > 0.9 && halfRatio < 1.1) {
                layoutKey = "songLayoutSelected"
            } else if (halfRatio > 0.55 && halfRatio < 0.7) {
                layoutKey = "songLayoutSelectedTwoThirds"
            } else if (halfRatio > 0.4 && halfRatio < 0.6) {
                layoutKey = "songLayoutSelectedHalf"
            } else if (halfRatio > 0.3 && halfRatio < 0.4) {
                layoutKey = "songLayoutSelectedOneThird"
            }
            // "Portrait" is appended when the display is taller than wide. currentLabel comes
            // last, for example "songLayoutSelectedHalfPortrait" followed by the label.
            if (isPortrait) {
                layoutKey = "${layoutKey}Portrait"
            }
            return layoutKey + currentLabel
        }
}
