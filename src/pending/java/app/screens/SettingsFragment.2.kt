package app.screens

import android.os.Build
import android.os.Debug
import android.os.Vibrator
import android.view.MenuItem
import app.table.ItemEditFragment
import app.table.SectionData
import app.util.DefaultValueMap
import app.util.PeerLinker
import app.util.SyncManager
import app.util.TextHelper
import app.util.utils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.ColorTheme
import com.lanritor.bandhelper.EditAccess
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.helpers.ConnectionState
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Settings screen that builds one group of setting rows, chosen by getSection(). It also listens
 * for sync and device-linking events.
 */
class SettingsFragment : ItemEditFragment(), SyncManager.SyncListener, PeerLinker.LinkingListener {
    /**
     * Runnable that is waiting to run, if any. Nothing in this file sets or reads it.
     */
    private var pendingRunnable: Runnable? = null
    /**
     * Gates the devSite row in the general section. Nothing in this file sets it, so it stays
     * false unless changed elsewhere.
     */
    private var debugMode: Boolean = false
    /**
     * Comma-separated MIDI preset order. showMidiPresetOrderPopup splits it and saveMidiOrder
     * joins it back. It starts empty and nothing here loads it from a setting.
     */
    private var midiPresetOrder: String = ""

    /**
     * Rebuilds every section and cell for the current section name. Each cell is added with
     * addCell(getSectionCount(), …), so it lands in the section added most recently. Each
     * addSection must therefore come before its cells.
     */
    override fun loadData() {
        // Local alias so the body can call TextHelper helpers as utils.x. It hides the imported
        // app.util.utils inside this method.
        var utils: TextHelper.Companion = TextHelper.Companion
        // Picker option maps keyed by the stored value. Each entry carries a "name" label and a
        // "sortOrder" string.
        var portNameValues: MutableMap<String, MutableMap<String, String>> = HashMap()
        var portChannelValues: MutableMap<String, MutableMap<String, String>> = HashMap()
        // Only tempo_pitch and remoteControl use the MIDI port and channel pickers, so the port
        // lists are built only for those two.
        var isAudioSection: Boolean = (this.getSection() == "tempo_pitch")
        var isRemoteControlSection: Boolean = (this.getSection() == "remoteControl")
        var linkingText: String = ""
        var selectedMidiPort: String = ""
        var lastPortValue: MutableMap<String, String>
        var cancelValue: Boolean
        // In any other section both option maps stay empty. selectedMidiPort stays "".
        if (isAudioSection || isRemoteControlSection) {
            // true for tempo_pitch and false for remoteControl. It picks which device list
            // argument is passed below.
            cancelValue = isAudioSection
            // Every listed device name becomes an option keyed by its own name. A name that
            // appears twice collapses into one entry.
            for (portName in App.instance.listMidiDeviceNames(if (cancelValue) 2 else 1)) {
                var portValue: MutableMap<String, String> = DefaultValueMap()
                portValue.put("name", portName)
                portValue.put("sortOrder", "1")
                portNameValues.put(portName, portValue)
            }
            // Each section remembers its own port under a different setting key.
            var savedMidiPort: String = App.instance.getSetting(if (isAudioSection) "tempoSendMidiPort" else "midiInputPort")
            // The saved port is re-added only when a listed device already has that name. An empty
            // or unplugged saved port adds nothing here.
            if (((savedMidiPort != "") && portNameValues.keys.contains(savedMidiPort))) {
                lastPortValue = DefaultValueMap()
                lastPortValue.put("name", savedMidiPort)
                lastPortValue.put("sortOrder", "1")
                portNameValues.put(savedMidiPort, lastPortValue)
            }
            // The saved value is preselected even when that device is not listed now. In that case
            // it matches no option except when it is "".
            selectedMidiPort = savedMidiPort
            lastPortValue = DefaultValueMap()
            // The empty key stands for all ports. Its sortOrder is "" while real ports use "1",
            // which keeps it apart from the device entries.
            lastPortValue.put("name", this.context.getString(R.string.ALL))
            lastPortValue.put("sortOrder", "")
            portNameValues.put("", lastPortValue)
            // MIDI channel choices 1 to 16
            var channel: Int = 1
            // do-while with the check after the increment, so the loop runs exactly 16 times, for
            // channels 1 through 16.
            do {
                // Keeps the channel for this pass before the counter moves on.
                var isSelectedPort: Int = channel
                channel += 1
                var channelString: String = isSelectedPort.toString()
                var isCurrentPortName: String = String.format("%s %d", this.context.getString(R.string.CHANNEL), isSelectedPort)
                lastPortValue = DefaultValueMap()
                lastPortValue.put("name", isCurrentPortName)
                lastPortValue.put("sortOrder", channelString)
                portChannelValues.put(channelString, lastPortValue)
            } while (channel <= 16);
            // Only MIDI input may listen on every channel. So only remoteControl gets the extra ""
            // All entry, and the tempo channel picker offers just 1 to 16.
            if (this.getSection() == "remoteControl") {
                lastPortValue = DefaultValueMap()
                lastPortValue.put("name", this.context.getString(R.string.ALL))
                lastPortValue.put("sortOrder", "")
                portChannelValues.put("", lastPortValue)
            }
        }
        // Shared scratch variables reused by several branches below.
        var value: String
        var detailText: String
        var item: ListItem
        var sectionName: String
        var this_section: SectionData
        var cell: ListItem
        // Section names are compared as exact strings. A name that matches no branch gives a
        // screen with no sections.
        if ((this.getSection() == "general")) {
            // A new account gets a notice section on top with the login hint as its footer.
            if (this.getNewItem()) {
                this_section = SectionData("notice")
                this_section.setFooter((this.context.getString(R.string.LOGIN_HINT_1) + " (" + this.context.getString(R.string.LOGIN_HINT_2) + ")"))
                this.addSection(this_section)
            }
            this.addSection(SectionData("setup"))
            // Account name, user name and password always appear, whether the account is new or
            // existing.
            item = ListItem("accountname")
            item.setItemType(ListItem.ItemType.usernameInput)
            item.setTitle(this.context.getString(R.string.ACCOUNT_NAME))
            item.setValue(App.instance.getSetting("accountname"))
            this.addCell(this.getSectionCount(), item)
            item = ListItem("username")
            item.setItemType(ListItem.ItemType.usernameInput)
            item.setTitle(this.context.getString(R.string.USER_NAME))
            item.setValue(App.instance.getSetting("username"))
            this.addCell(this.getSectionCount(), item)
            item = ListItem("password")
            item.setItemType(ListItem.ItemType.passwordInput)
            item.setTitle(this.context.getString(R.string.PASSWORD))
            item.setValue(App.instance.getSetting("password"))
            this.addCell(this.getSectionCount(), item)
            // The dev-site switch shows only when debugMode is on and the build is a beta or a
            // debugger is attached.
            if ((this.debugMode && (App.instance.isBetaVersion() || Debug.isDebuggerConnected()))) {
                item = ListItem("devSite")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.DEV_SITE))
                item.setValue(App.instance.getSetting("devSite"))
                this.addCell(this.getSectionCount(), item)
            }
            // When adding an account, the download options start fixed at on, 0 MB and off. Saved
            // settings are not read for them here.
            if (this.getNewItem()) {
                item = ListItem("autoDownload")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.AUTO_DOWNLOAD))
                item.setValue("1")
                item.setHelpKey("HELP_AUTO_DOWNLOAD")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("autoDownloadSizeLimit")
                item.setItemType(ListItem.ItemType.numberPicker)
                item.setTitle("..." + utils.toLowerCaseLocale(this.context.getString(R.string.SMALLER_THAN)))
                item.setNote(utils.toLowerCaseLocale(this.context.getString(R.string.AUTO_DOWNLOAD_SIZE_LIMIT_NOTE)))
                // 0 to 20 MB in 0.2 MB steps.
                item.setMin(0.0)
                item.setMax(20.0)
                item.setStep(0.2)
                item.setSuffix(" MB")
                item.setValue("0")
                item.setEditable(true)
                item.setHelpKey("HELP_AUTO_DOWNLOAD_SIZE_LIMIT")
                this.addCell(this.getSectionCount(), item)
                // Offered only when the device reports connected peers or cellular.
                if (App.instance.hasConnectedPeersOrCellular()) {
                    item = ListItem("downloadOverCellular")
                    item.setItemType(ListItem.ItemType.switchInput)
                    item.setTitle(this.context.getString(R.string.DOWNLOAD_OVER_CELLULAR))
                    item.setValue("0")
                    item.setHelpKey("HELP_DOWNLOAD_OVER_CELLULAR")
                    this.addCell(this.getSectionCount(), item)
                }
                // Continue sits in its own section and saves through SaveFromCellRef.
                this.addSection(SectionData("continue"))
                item = ListItem("addAccount")
                item.setItemType(ListItem.ItemType.cellButton)
                item.setTitle(this.context.getString(R.string.BUTTON_CONTINUE))
                item.setOnClick(SaveFromCellRef(this))
                item.setEditable(true)
                this.addCell(this.getSectionCount(), item)
            }
            // The general section is always added. For a new account it stays empty because its
            // rows are gated on !getNewItem().
            this.addSection(SectionData("general"))
            if (!this.getNewItem()) {
                // Copied into a HashMap so the Automatic entry below does not change the map the
                // database returned.
                var interfaceLanguages: MutableMap<String, MutableMap<String, String>> = HashMap(App.instance.getDatabase().getTableData(BandDataStore.TableName.interfaceLanguages))
                var automaticValue: MutableMap<String, String> = DefaultValueMap()
                automaticValue.put("name", this.context.getString(R.string.AUTOMATIC))
                automaticValue.put("sortOrder", "")
                // The "" key means Automatic. An empty interfaceLanguage setting selects it.
                interfaceLanguages.put("", automaticValue)
                item = ListItem("interfaceLanguage")
                item.setItemType(ListItem.ItemType.picker)
                item.setTitle(this.context.getString(R.string.INTERFACE_LANGUAGE))
                item.setPickerOptions(interfaceLanguages)
                item.setValue(App.instance.getSetting("interfaceLanguage"))
                item.setEditable(true)
                item.setHelpKey("HELP_INTERFACE_LANGUAGE")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("documentSize")
                item.setItemType(ListItem.ItemType.segmentedButton)
                item.setTitle(this.context.getString(R.string.DOCUMENT_SIZE))
                item.setOptions(App.instance.getDocumentSizeLabels())
                item.setValue(App.instance.getSetting("documentSize"))
                item.setHint(this.context.getString(R.string.DOCUMENT_SIZE_LETTER))
                item.setHelpKey("HELP_DOCUMENT_SIZE")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("germanChordNames")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.GERMAN_CHORD_NAMES))
                item.setValue(App.instance.getSetting("germanChordNames"))
                item.setHelpKey("HELP_GERMAN_CHORD_NAMES")
                this.addCell(this.getSectionCount(), item)
                // Shown only when the edit access setting equals EditAccess.all. A setting that
                // does not start with a number is read through parseLeadingInt.
                if ((utils.parseLeadingInt(App.instance.getSetting("editAccess")) == EditAccess.all.ordinal)) {
                    item = ListItem("saveAddedSongs")
                    item.setItemType(ListItem.ItemType.switchInput)
                    item.setTitle(this.context.getString(R.string.SAVE_ADDED_SONGS))
                    item.setValue(App.instance.getSetting("saveAddedSongs"))
                    item.setHelpKey("HELP_SAVE_ADDED_SONGS")
                    this.addCell(this.getSectionCount(), item)
                }
                item = ListItem("weekStartDay")
                item.setItemType(ListItem.ItemType.segmentedButton)
                item.setTitle(this.context.getString(R.string.WEEK_START_DAY))
                item.setOptions(App.instance.getWeekStartDayLabels())
                item.setValue(App.instance.getSetting("weekStartDay"))
                item.setHint(this.context.getString(R.string.DAY_NAME_1))
                item.setHelpKey("HELP_WEEK_START_DAY")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("negativeFormat")
                item.setItemType(ListItem.ItemType.segmentedButton)
                item.setTitle(this.context.getString(R.string.NEGATIVE_FORMAT))
                item.setOptions(App.instance.getNegativeFormatLabels())
                item.setValue(App.instance.getSetting("negativeFormat"))
                // Uses the same hint string as weekStartDay.
                item.setHint(this.context.getString(R.string.DAY_NAME_1))
                item.setHelpKey("HELP_NEGATIVE_FORMAT")
                this.addCell(this.getSectionCount(), item)
                this_section = SectionData("automationAutoScroll")
                this_section.setHeader(this.context.getString(R.string.AUTO_SCROLL))
                this.addSection(this_section)
                item = ListItem("autoScrollCalculation")
                item.setItemType(ListItem.ItemType.segmentedButton)
                item.setTitle(this.context.getString(R.string.AUTO_SCROLL_CALCULATION))
                item.setOptions(App.instance.getAutoScrollCalculationLabels())
                item.setValue(App.instance.getSetting("autoScrollCalculation"))
                item.setHint("1")
                item.setHelpKey("HELP_AUTO_SCROLL_CALCULATION")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("autoScrollRecalculates")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.AUTO_SCROLL_RECALCULATES))
                item.setValue(App.instance.getSetting("autoScrollRecalculates"))
                item.setHelpKey("HELP_AUTO_SCROLL_RECALCULATES")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("autoScrollList")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.AUTO_SCROLL_LIST))
                item.setValue(App.instance.getSetting("autoScrollList"))
                item.setHelpKey("HELP_AUTO_SCROLL_LIST")
                this.addCell(this.getSectionCount(), item)
                // External display rows are listed only on API 17 and above.
                if ((Build.VERSION.SDK_INT >= 17)) {
                    this_section = SectionData("externalDisplay")
                    this_section.setHeader(this.context.getString(R.string.EXTERNAL_DISPLAY))
                    this.addSection(this_section)
                    item = ListItem("externalDisplayContent")
                    item.setItemType(ListItem.ItemType.segmentedButton)
                    item.setTitle(this.context.getString(R.string.EXTERNAL_DISPLAY_CONTENT))
                    item.setOptions(App.instance.getExternalDisplayContentLabels())
                    item.setValue(App.instance.getSetting("externalDisplayContent"))
                    item.setHint("1")
                    item.setHelpKey("HELP_EXTERNAL_DISPLAY_CONTENT")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("externalDisplayFields")
                    item.setItemType(ListItem.ItemType.segmentedButton)
                    item.setTitle(this.context.getString(R.string.FIELDS))
                    item.setOptions(App.instance.getExternalDisplayFieldsLabels())
                    item.setValue(App.instance.getSetting("externalDisplayFields"))
                    item.setHint("3")
                    item.setHelpKey("HELP_EXTERNAL_DISPLAY_FIELDS")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("externalDisplayBracketedChords")
                    item.setItemType(ListItem.ItemType.segmentedButton)
                    item.setTitle(this.context.getString(R.string.BRACKETED_CHORDS))
                    item.setOptions(App.instance.getBracketedChordsLabels())
                    item.setValue(App.instance.getSetting("externalDisplayBracketedChords"))
                    item.setHint(this.context.getString(R.string.BRACKETS_ABOVE))
                    item.setHelpKey("HELP_BRACKETED_CHORDS")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("externalDisplayPagination")
                    item.setItemType(ListItem.ItemType.segmentedButton)
                    item.setTitle(this.context.getString(R.string.EXTERNAL_DISPLAY_PAGINATION))
                    item.setOptions(App.instance.getExternalDisplayPaginationLabels())
                    item.setValue(App.instance.getSetting("externalDisplayPagination"))
                    item.setHint("1")
                    item.setHelpKey("HELP_EXTERNAL_DISPLAY_PAGINATION")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("externalDisplayRotation")
                    item.setItemType(ListItem.ItemType.segmentedButton)
                    item.setTitle(this.context.getString(R.string.EXTERNAL_DISPLAY_ROTATION))
                    // Four segments for 0, 90, 180 and 270 degrees.
                    item.setOptions(arrayListOf("0", "90", "180", "270"))
                    // the setting holds degrees, the control shows the segment number
                    item.setValue(((utils.parseLeadingInt(App.instance.getSetting("externalDisplayRotation")) / 90) + 1).toString())
                    item.setHint("1")
                    item.setHelpKey("HELP_EXTERNAL_DISPLAY_ROTATION")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("externalDisplayPlaceholder")
                    item.setItemType(ListItem.ItemType.switchInput)
                    item.setTitle(this.context.getString(R.string.EXTERNAL_DISPLAY_PLACEHOLDER))
                    item.setValue(App.instance.getSetting("externalDisplayPlaceholder"))
                    item.setHelpKey("HELP_EXTERNAL_DISPLAY_PLACEHOLDER")
                    this.addCell(this.getSectionCount(), item)
                }
                this_section = SectionData("defaults")
                this_section.setHeader(this.context.getString(R.string.DEFAULTS))
                this.addSection(this_section)
                // The three position pickers store a 0-based index and show it 1-based. Stored "2"
                // shows as 3, in the range 1 to 10.
                item = ListItem("documentPosition")
                item.setItemType(ListItem.ItemType.numberPicker)
                item.setTitle(this.context.getString(R.string.DOCUMENT))
                item.setMin(1.0)
                item.setMax(10.0)
                item.setStep(1.0)
                item.setValue(((utils.parseLeadingInt(App.instance.getSetting("documentPosition")) + 1).toString()))
                item.setEditable(true)
                item.setHelpKey("HELP_DOCUMENT_POSITION")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("recordingPosition")
                item.setItemType(ListItem.ItemType.numberPicker)
                item.setTitle(this.context.getString(R.string.RECORDING))
                item.setMin(1.0)
                item.setMax(10.0)
                item.setStep(1.0)
                item.setValue(((utils.parseLeadingInt(App.instance.getSetting("recordingPosition")) + 1).toString()))
                item.setEditable(true)
                item.setHelpKey("HELP_RECORDING_POSITION")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("midiPresetPosition")
                item.setItemType(ListItem.ItemType.numberPicker)
                item.setTitle(this.context.getString(R.string.MIDI_PRESET))
                item.setMin(1.0)
                item.setMax(10.0)
                item.setStep(1.0)
                item.setValue(((utils.parseLeadingInt(App.instance.getSetting("midiPresetPosition")) + 1).toString()))
                item.setEditable(true)
                item.setHelpKey("HELP_MIDI_PRESET_POSITION")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("timeDuringBreaks")
                item.setItemType(ListItem.ItemType.minutesSecondsPicker)
                item.setTitle(this.context.getString(R.string.TIME_DURING_BREAKS))
                item.setValue(App.instance.getSetting("timeDuringBreaks"))
                item.setEditable(true)
                item.setHelpKey("HELP_TIME_DURING_BREAKS")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("timeDuringPauses")
                item.setItemType(ListItem.ItemType.minutesSecondsPicker)
                item.setTitle(this.context.getString(R.string.TIME_DURING_PAUSES))
                item.setValue(App.instance.getSetting("timeDuringPauses"))
                item.setEditable(true)
                item.setHelpKey("HELP_TIME_DURING_PAUSES")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("timeBetweenSongs")
                item.setItemType(ListItem.ItemType.minutesSecondsPicker)
                item.setTitle(this.context.getString(R.string.TIME_BETWEEN_SONGS))
                item.setValue(App.instance.getSetting("timeBetweenSongs"))
                item.setEditable(true)
                item.setHelpKey("HELP_TIME_BETWEEN_SONGS")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("songDuration")
                item.setItemType(ListItem.ItemType.minutesSecondsPicker)
                item.setTitle(this.context.getString(R.string.SONG_DURATION))
                item.setValue(App.instance.getSetting("songDuration"))
                item.setEditable(true)
                item.setHelpKey("HELP_SONG_DURATION")
                this.addCell(this.getSectionCount(), item)
            }
        } else {
            if ((this.getSection() == "appearance")) {
                this.addSection(SectionData("appearance"))
                item = ListItem("colorTheme")
                item.setItemType(ListItem.ItemType.segmentedButton)
                item.setTitle(this.context.getString(R.string.COLOR_THEME))
                item.setOptions(App.instance.getColorThemeLabels())
                item.setValue(App.instance.getSetting("colorTheme"))
                item.setHint(this.context.getString(R.string.COLOR_THEME_DARK))
                item.setHelpKey("HELP_COLOR_THEME")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("invertPDFColors")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.INVERT_PDF_COLORS))
                item.setValue(App.instance.getSetting("invertPDFColors"))
                item.setHelpKey("HELP_INVERT_PDF_COLORS")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("lyricsFont")
                item.setItemType(ListItem.ItemType.picker)
                item.setTitle(this.context.getString(R.string.LYRICS_FONT))
                item.setPickerOptions(App.instance.getDatabase().getTableData(BandDataStore.TableName.lyricsFontLabels))
                item.setValue(App.instance.getSetting("lyricsFont"))
                item.setEditable(true)
                item.setHelpKey("HELP_LYRICS_FONT")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("lyricsSolidBackground")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.LYRICS_SOLID_BACKGROUND))
                item.setValue(App.instance.getSetting("lyricsSolidBackground"))
                item.setHelpKey("HELP_LYRICS_SOLID_BACKGROUND")
                this.addCell(this.getSectionCount(), item)
                value = App.instance.getSetting("chordsColor")
                // Copied so the removal below does not touch the database's map.
                var textColors: MutableMap<String, MutableMap<String, String>> = HashMap(App.instance.getDatabase().getTableData(BandDataStore.TableName.textColors))
                // offer only the chord color that fits the current theme
                if ((utils.parseLeadingInt(App.instance.getSetting("colorTheme")) == ColorTheme.light.ordinal)) {
                    textColors.remove("11")
                    if ((value == "11")) {
                        value = "10"
                    }
                } else {
                    textColors.remove("10")
                    if ((value == "10")) {
                        value = "11"
                    }
                }
                item = ListItem("chordsColor")
                item.setItemType(ListItem.ItemType.picker)
                item.setTitle(this.context.getString(R.string.CHORDS_COLOR))
                item.setPickerOptions(textColors)
                item.setValue(value)
                item.setEditable(true)
                item.setHelpKey("HELP_CHORDS_COLOR")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("bracketedChords")
                item.setItemType(ListItem.ItemType.segmentedButton)
                item.setTitle(this.context.getString(R.string.BRACKETED_CHORDS))
                // Only the first two bracketed-chord labels are offered here. The external display
                // row above offers the full list.
                item.setOptions(arrayListOf(App.instance.getBracketedChordsLabels().get(0), App.instance.getBracketedChordsLabels().get(1)))
                item.setValue(App.instance.getSetting("bracketedChords"))
                item.setHint(this.context.getString(R.string.BRACKETS_ABOVE))
                item.setHelpKey("HELP_BRACKETED_CHORDS")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("breakTimer")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.BREAK_TIMER))
                item.setValue(App.instance.getSetting("breakTimer"))
                item.setHelpKey("HELP_BREAK_TIMER")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("pauseTimer")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.PAUSE_TIMER))
                item.setValue(App.instance.getSetting("pauseTimer"))
                item.setHelpKey("HELP_PAUSE_TIMER")
                this.addCell(this.getSectionCount(), item)
                this_section = SectionData("utilityButtons")
                this_section.setHeader(this.context.getString(R.string.TOP_TOOLBAR_BUTTONS))
                this.addSection(this_section)
                // A switch is on when its token appears in the comma-separated utilityButtons
                // setting.
                var utilityButtonsList: MutableList<String> = utils.split(App.instance.getSetting("utilityButtons"), ",")
                item = ListItem("utilityButtonsNotifications")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.NOTIFICATIONS))
                item.setValue((if (utilityButtonsList.contains("notifications")) "1" else "0"))
                item.setHelpKey("HELP_UTILITY_BUTTONS_NOTIFICATIONS")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("utilityButtonsRemoteControl")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.REMOTE_CONTROL))
                item.setValue((if (utilityButtonsList.contains("remoteControl")) "1" else "0"))
                item.setHelpKey("HELP_UTILITY_BUTTONS_REMOTE_CONTROL")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("utilityButtonsMidi")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.MIDI))
                item.setValue((if (utilityButtonsList.contains("midi")) "1" else "0"))
                item.setHelpKey("HELP_UTILITY_BUTTONS_MIDI")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("utilityButtonsLinking")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.LIVE_SHARING))
                item.setValue((if (utilityButtonsList.contains("linking")) "1" else "0"))
                item.setHelpKey("HELP_UTILITY_BUTTONS_LIVE_SHARING")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("utilityButtonsSync")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.ACCOUNT_SYNC))
                item.setValue((if (utilityButtonsList.contains("sync")) "1" else "0"))
                item.setHelpKey("HELP_ACCOUNT_SYNC")
                this.addCell(this.getSectionCount(), item)
                this_section = SectionData("menuShortcuts")
                this_section.setHeader(this.context.getString(R.string.MENU_SHORTCUTS))
                this.addSection(this_section)
                item = ListItem("menuShortcutsSetLists")
                item.setItemType(ListItem.ItemType.numberPicker)
                // localizeHeading chooses the string resource for each heading before it is
                // loaded.
                item.setTitle(this.context.getString(utils.localizeHeading(this.context, R.string.SET_LISTS)))
                // Each shortcut count ranges from 0 to 10.
                item.setMin(0.0)
                item.setMax(10.0)
                item.setStep(1.0)
                item.setValue(App.instance.getSetting("menuShortcutsSetLists"))
                item.setEditable(true)
                item.setHelpKey("HELP_MENU_SHORTCUTS_SET_LISTS")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("menuShortcutsEvents")
                item.setItemType(ListItem.ItemType.numberPicker)
                item.setTitle(this.context.getString(utils.localizeHeading(this.context, R.string.EVENTS)))
                item.setMin(0.0)
                item.setMax(10.0)
                item.setStep(1.0)
                item.setValue(App.instance.getSetting("menuShortcutsEvents"))
                item.setEditable(true)
                item.setHelpKey("HELP_MENU_SHORTCUTS_EVENTS")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("menuShortcutsActions")
                item.setItemType(ListItem.ItemType.numberPicker)
                item.setTitle(this.context.getString(utils.localizeHeading(this.context, R.string.ACTIONS)))
                item.setMin(0.0)
                item.setMax(10.0)
                item.setStep(1.0)
                item.setValue(App.instance.getSetting("menuShortcutsActions"))
                item.setEditable(true)
                item.setHelpKey("HELP_MENU_SHORTCUTS_ACTIONS")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("menuShortcutsChecklists")
                item.setItemType(ListItem.ItemType.numberPicker)
                item.setTitle(this.context.getString(utils.localizeHeading(this.context, R.string.CHECKLISTS)))
                item.setMin(0.0)
                item.setMax(10.0)
                item.setStep(1.0)
                item.setValue(App.instance.getSetting("menuShortcutsChecklists"))
                item.setEditable(true)
                item.setHelpKey("HELP_MENU_SHORTCUTS_CHECKLISTS")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("menuShortcutsNewTransaction")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.NEW_TRANSACTION))
                item.setValue(App.instance.getSetting("menuShortcutsNewTransaction"))
                item.setEditable(true)
                item.setHelpKey("HELP_MENU_SHORTCUTS_NEW_TRANSACTION")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("menuShortcutsNewSession")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.NEW_PRACTICE_SESSION))
                item.setValue(App.instance.getSetting("menuShortcutsNewSession"))
                item.setEditable(true)
                item.setHelpKey("HELP_MENU_SHORTCUTS_NEW_PRACTICE_SESSION")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("menuShortcutsColors")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.COLORS))
                item.setValue(App.instance.getSetting("menuShortcutsColors"))
                item.setEditable(true)
                item.setHelpKey("HELP_MENU_SHORTCUTS_COLORS")
                this.addCell(this.getSectionCount(), item)
            } else {
                if ((this.getSection() == "audio_midi")) {
                    this_section = SectionData("audioOptions")
                    this_section.setHeader(this.context.getString(R.string.AUDIO_OPTIONS))
                    this.addSection(this_section)
                    item = ListItem("continueAudio")
                    item.setItemType(ListItem.ItemType.switchInput)
                    item.setTitle(this.context.getString(R.string.CONTINUE_AUDIO))
                    item.setValue(App.instance.getSetting("continueAudio"))
                    item.setHelpKey("HELP_CONTINUE_AUDIO")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("backgroundAudio")
                    item.setItemType(ListItem.ItemType.switchInput)
                    item.setTitle(this.context.getString(R.string.BACKGROUND_AUDIO))
                    item.setValue(App.instance.getSetting("backgroundAudio"))
                    item.setHelpKey("HELP_BACKGROUND_AUDIO")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("shareAudio")
                    item.setItemType(ListItem.ItemType.switchInput)
                    item.setTitle(this.context.getString(R.string.SHARE_AUDIO))
                    item.setValue(App.instance.getSetting("shareAudio"))
                    item.setHelpKey("HELP_SHARE_AUDIO")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("recordingButtonTimerDirection")
                    item.setItemType(ListItem.ItemType.segmentedButton)
                    item.setTitle(this.context.getString(R.string.RECORDING_BUTTON_TIMER_DIRECTION))
                    item.setOptions(App.instance.getTimerDirectionLabels())
                    item.setValue(App.instance.getSetting("recordingButtonTimerDirection"))
                    item.setHint(this.context.getString(R.string.DOWN))
                    item.setHelpKey("HELP_RECORDING_BUTTON_TIMER_DIRECTION")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("recordingControlsTimerDirection")
                    item.setItemType(ListItem.ItemType.segmentedButton)
                    item.setTitle(this.context.getString(R.string.RECORDING_CONTROLS_TIMER_DIRECTION))
                    item.setOptions(App.instance.getTimerDirectionLabels())
                    item.setValue(App.instance.getSetting("recordingControlsTimerDirection"))
                    item.setHint(this.context.getString(R.string.UP))
                    item.setHelpKey("HELP_RECORDING_CONTROLS_TIMER_DIRECTION")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("recordingSkipAmount")
                    item.setItemType(ListItem.ItemType.numberPicker)
                    item.setTitle(this.context.getString(R.string.RECORDING_SKIP_AMOUNT))
                    // Skip ranges from 1 to 30 and fade from 0 to 30, both whole numbers with no
                    // suffix.
                    item.setMin(1.0)
                    item.setMax(30.0)
                    item.setStep(1.0)
                    item.setSuffix("")
                    item.setValue(App.instance.getSetting("recordingSkipAmount"))
                    item.setEditable(true)
                    item.setHelpKey("HELP_RECORDING_SKIP_AMOUNT")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("recordingFadeDuration")
                    item.setItemType(ListItem.ItemType.numberPicker)
                    item.setTitle(this.context.getString(R.string.FADE_OUT_RECORDINGS))
                    item.setMin(0.0)
                    item.setMax(30.0)
                    item.setStep(1.0)
                    item.setSuffix("")
                    item.setValue(App.instance.getSetting("recordingFadeDuration"))
                    item.setEditable(true)
                    item.setHelpKey("HELP_FADE_OUT_RECORDINGS")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("audioChannelsSpeech")
                    item.setItemType(ListItem.ItemType.segmentedButton)
                    item.setTitle(this.context.getString(R.string.AUDIO_CHANNELS_SPEECH))
                    item.setOptions(App.instance.getAudioPanLabels())
                    item.setValue(App.instance.getSetting("audioChannelsSpeech"))
                    item.setHint(this.context.getString(R.string.CENTER))
                    item.setHelpKey("HELP_AUDIO_CHANNELS_SPEECH")
                    this.addCell(this.getSectionCount(), item)
                    this_section = SectionData("midiOptions")
                    this_section.setHeader(this.context.getString(R.string.MIDI_OPTIONS))
                    this.addSection(this_section)
                    item = ListItem("sendMidiPresetsTogether")
                    item.setItemType(ListItem.ItemType.switchInput)
                    item.setTitle(this.context.getString(R.string.SEND_MIDI_PRESETS_TOGETHER))
                    item.setValue(App.instance.getSetting("sendMidiPresetsTogether"))
                    item.setHelpKey("HELP_SEND_MIDI_PRESETS_TOGETHER")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("sendMidiTogetherDelay")
                    item.setItemType(ListItem.ItemType.numberPicker)
                    item.setTitle(this.context.getString(R.string.MIDI_PRESET_DELAY))
                    // Both delay pickers go from 0 to 2 seconds in 0.1 steps.
                    item.setMin(0.0)
                    item.setMax(2.0)
                    item.setStep(0.1)
                    item.setSuffix(" " + this.context.getString(R.string.SECONDS))
                    // Formatted with the default locale, so some locales show a comma decimal
                    // separator, e.g. "0,5". The size limit and action delay below force
                    // Locale.US.
                    value = String.format("%.1f", utils.parseLeadingDouble(App.instance.getSetting("sendMidiTogetherDelay")))
                    item.setValue(value)
                    item.setEditable(true)
                    item.setHelpKey("HELP_SEND_MIDI_TOGETHER_DELAY")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("sendMidiOrder")
                    item.setItemType(ListItem.ItemType.button)
                    item.setTitle(this.context.getString(R.string.MIDI_PRESET_ORDER))
                    // Shows the preset names for the in-memory order held in midiPresetOrder.
                    item.setValue(this.midiPresetNames(this.midiPresetOrder))
                    item.setOnClick(MidiOrderRef(this))
                    item.setEditable(true)
                    item.setHelpKey("HELP_SEND_MIDI_ORDER")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("sendMidiDelay")
                    item.setItemType(ListItem.ItemType.numberPicker)
                    item.setTitle(this.context.getString(R.string.MIDI_PRESET_DELAY))
                    item.setMin(0.0)
                    item.setMax(2.0)
                    item.setStep(0.1)
                    item.setSuffix(" " + this.context.getString(R.string.SECONDS))
                    value = String.format("%.1f", utils.parseLeadingDouble(App.instance.getSetting("sendMidiDelay")))
                    item.setValue(value)
                    item.setEditable(true)
                    item.setHelpKey("HELP_SEND_MIDI_DELAY")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("midiThru")
                    item.setItemType(ListItem.ItemType.switchInput)
                    item.setTitle(this.context.getString(R.string.MIDI_THRU))
                    item.setValue(App.instance.getSetting("midiThru"))
                    item.setHelpKey("HELP_MIDI_THRU")
                    this.addCell(this.getSectionCount(), item)
                } else {
                    if ((this.getSection() == "tempo_pitch")) {
                        this_section = SectionData("tempoOptions")
                        this_section.setHeader(this.context.getString(R.string.TEMPO_OPTIONS))
                        this.addSection(this_section)
                        item = ListItem("tempoBackgroundFlash")
                        item.setItemType(ListItem.ItemType.switchInput)
                        item.setTitle(this.context.getString(R.string.TEMPO_BACKGROUND_FLASH))
                        item.setValue(App.instance.getSetting("tempoBackgroundFlash"))
                        item.setHelpKey("HELP_TEMPO_BACKGROUND_FLASH")
                        this.addCell(this.getSectionCount(), item)
                        // The vibrate switch is shown only when the device has a vibrator.
                        if ((App.instance.getSystemService("vibrator") as Vibrator).hasVibrator()) {
                            item = ListItem("tempoVibrate")
                            item.setItemType(ListItem.ItemType.switchInput)
                            item.setTitle(this.context.getString(R.string.TEMPO_VIBRATE))
                            item.setValue(App.instance.getSetting("tempoVibrate"))
                            item.setHelpKey("HELP_TEMPO_VIBRATE")
                            this.addCell(this.getSectionCount(), item)
                        }
                        item = ListItem("tempoClickSound")
                        item.setItemType(ListItem.ItemType.picker)
                        item.setTitle(this.context.getString(R.string.TEMPO_CLICK_SOUND))
                        item.setPickerOptions(App.instance.getDatabase().getTableData(BandDataStore.TableName.clickSounds))
                        item.setValue(App.instance.getSetting("tempoClickSound"))
                        item.setEditable(true)
                        item.setHelpKey("HELP_TEMPO_CLICK_SOUND")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("tempoClickVolume")
                        item.setItemType(ListItem.ItemType.sliderInput)
                        item.setTitle(this.context.getString(R.string.TEMPO_CLICK_VOLUME))
                        item.setMin(0.0)
                        item.setMax(1.0)
                        item.setHint(".5")
                        item.setValue(App.instance.getSetting("tempoClickVolume"))
                        item.setHelpKey("HELP_TEMPO_CLICK_VOLUME")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("tempoClickPan")
                        item.setItemType(ListItem.ItemType.sliderInput)
                        item.setTitle(this.context.getString(R.string.TEMPO_CLICK_PAN))
                        // Pan sliders run from -1 to 1 with 0 as the hint. Volume sliders run from
                        // 0 to 1 with .5 as the hint.
                        item.setMin(-1.0)
                        item.setMax(1.0)
                        item.setHint("0")
                        item.setValue(App.instance.getSetting("tempoClickPan"))
                        item.setHelpKey("HELP_TEMPO_CLICK_PAN")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("tempoDownbeatSound")
                        item.setItemType(ListItem.ItemType.picker)
                        item.setTitle(this.context.getString(R.string.TEMPO_DOWNBEAT_SOUND))
                        item.setPickerOptions(App.instance.getDatabase().getTableData(BandDataStore.TableName.downbeatSounds))
                        item.setValue(App.instance.getSetting("tempoDownbeatSound"))
                        item.setEditable(true)
                        item.setHelpKey("HELP_TEMPO_DOWNBEAT_SOUND")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("tempoDownbeatVolume")
                        item.setItemType(ListItem.ItemType.sliderInput)
                        item.setTitle(this.context.getString(R.string.TEMPO_DOWNBEAT_VOLUME))
                        item.setMin(0.0)
                        item.setMax(1.0)
                        item.setHint(".5")
                        item.setValue(App.instance.getSetting("tempoDownbeatVolume"))
                        item.setHelpKey("HELP_TEMPO_DOWNBEAT_VOLUME")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("tempoDownbeatPan")
                        item.setItemType(ListItem.ItemType.sliderInput)
                        item.setTitle(this.context.getString(R.string.TEMPO_DOWNBEAT_PAN))
                        item.setMin(-1.0)
                        item.setMax(1.0)
                        item.setHint("0")
                        item.setValue(App.instance.getSetting("tempoDownbeatPan"))
                        item.setHelpKey("HELP_TEMPO_DOWNBEAT_PAN")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("tempoSubdivisionVolume")
                        item.setItemType(ListItem.ItemType.sliderInput)
                        item.setTitle(this.context.getString(R.string.TEMPO_SUBDIVISION_VOLUME))
                        item.setMin(0.0)
                        item.setMax(1.0)
                        item.setHint(".5")
                        item.setValue(App.instance.getSetting("tempoSubdivisionVolume"))
                        item.setHelpKey("HELP_TEMPO_SUBDIVISION_VOLUME")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("tempoSubdivisionPan")
                        item.setItemType(ListItem.ItemType.sliderInput)
                        item.setTitle(this.context.getString(R.string.TEMPO_SUBDIVISION_PAN))
                        item.setMin(0.0)
                        item.setMax(1.0)
                        item.setHint(".5")
                        item.setValue(App.instance.getSetting("tempoSubdivisionPan"))
                        item.setHelpKey("HELP_TEMPO_SUBDIVISION_PAN")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("tempoAutoStopTime")
                        item.setItemType(ListItem.ItemType.minutesSecondsPicker)
                        item.setTitle(this.context.getString(R.string.TEMPO_AUTO_STOP_TIME))
                        item.setValue(App.instance.getSetting("tempoAutoStopTime"))
                        item.setEditable(true)
                        item.setHelpKey("HELP_TEMPO_AUTO_STOP_TIME")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("tempoAutoStopBars")
                        item.setItemType(ListItem.ItemType.numberPicker)
                        item.setTitle(this.context.getString(R.string.TEMPO_AUTO_STOP_BARS))
                        item.setMin(0.0)
                        // Auto-stop bars range from 0 to 32.
                        item.setMax(32.0)
                        item.setStep(1.0)
                        item.setSuffix("")
                        item.setValue(App.instance.getSetting("tempoAutoStopBars"))
                        item.setEditable(true)
                        item.setHelpKey("HELP_TEMPO_AUTO_STOP_BARS")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("tempoAutoStopDuration")
                        item.setItemType(ListItem.ItemType.switchInput)
                        item.setTitle(this.context.getString(R.string.TEMPO_AUTO_STOP_DURATION))
                        item.setValue(App.instance.getSetting("tempoAutoStopDuration"))
                        item.setHelpKey("HELP_TEMPO_AUTO_STOP_DURATION")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("tempoAutoStopDurationMinus")
                        item.setItemType(ListItem.ItemType.numberPicker)
                        item.setTitle(this.context.getString(R.string.TEMPO_AUTO_STOP_DURATION_MINUS))
                        item.setMin(0.0)
                        item.setMax(60.0)
                        item.setStep(1.0)
                        item.setSuffix("")
                        item.setValue(App.instance.getSetting("tempoAutoStopDurationMinus"))
                        item.setEditable(true)
                        item.setHelpKey("HELP_TEMPO_AUTO_STOP_DURATION_MINUS")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("tempoAutoMute")
                        item.setItemType(ListItem.ItemType.switchInput)
                        item.setTitle(this.context.getString(R.string.TEMPO_AUTO_MUTE))
                        item.setValue(App.instance.getSetting("tempoAutoMute"))
                        item.setHelpKey("HELP_TEMPO_AUTO_MUTE")
                        this.addCell(this.getSectionCount(), item)
                        // MIDI send rows need API 23, the system MIDI feature and
                        // useOldMidiFramework being false. Without them the port built above is
                        // not shown.
                        if (((Build.VERSION.SDK_INT >= 23) && App.instance.getPackageManager().hasSystemFeature("android.software.midi") && !utils.isTruthy(App.instance.getSetting("useOldMidiFramework")))) {
                            item = ListItem("tempoAutoMuteStartMidi")
                            item.setItemType(ListItem.ItemType.switchInput)
                            item.setTitle(this.context.getString(R.string.TEMPO_AUTO_MUTE_START_MIDI))
                            item.setValue(App.instance.getSetting("tempoAutoMuteStartMidi"))
                            item.setHelpKey("HELP_TEMPO_AUTO_MUTE_START_MIDI")
                            this.addCell(this.getSectionCount(), item)
                            item = ListItem("tempoSendMidi")
                            item.setItemType(ListItem.ItemType.switchInput)
                            item.setTitle(this.context.getString(R.string.TEMPO_SEND_MIDI))
                            item.setValue(App.instance.getSetting("tempoSendMidi"))
                            item.setHelpKey("HELP_TEMPO_SEND_MIDI")
                            this.addCell(this.getSectionCount(), item)
                            item = ListItem("tempoSendMidiPort")
                            item.setItemType(ListItem.ItemType.picker)
                            item.setTitle(this.context.getString(R.string.TEMPO_SEND_MIDI_PORT))
                            item.setPickerOptions(portNameValues)
                            item.setValue(selectedMidiPort)
                            item.setEditable(true)
                            item.setHelpKey("HELP_TEMPO_SEND_MIDI_PORT")
                            this.addCell(this.getSectionCount(), item)
                        }
                        item = ListItem("tempoSendBeatBuddy")
                        item.setItemType(ListItem.ItemType.switchInput)
                        item.setTitle(this.context.getString(R.string.TEMPO_SEND_BEATBUDDY))
                        item.setValue(App.instance.getSetting("tempoSendBeatBuddy"))
                        item.setHelpKey("HELP_TEMPO_SEND_BEATBUDDY")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("tempoSendBeatBuddyOnSongSelection")
                        item.setItemType(ListItem.ItemType.switchInput)
                        item.setTitle(this.context.getString(R.string.TEMPO_SEND_BEATBUDDY_ON_SONG_SELECTION))
                        item.setValue(App.instance.getSetting("tempoSendBeatBuddyOnSongSelection"))
                        item.setHelpKey("HELP_TEMPO_SEND_BEATBUDDY_ON_SONG_SELECTION")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("tempoSendBeatBuddyChannel")
                        item.setItemType(ListItem.ItemType.picker)
                        item.setTitle(this.context.getString(R.string.TEMPO_SEND_BEATBUDDY_CHANNEL))
                        // Channels 1 to 16 only. The tempo section never gets the All entry.
                        item.setPickerOptions(portChannelValues)
                        item.setValue(App.instance.getSetting("tempoSendBeatBuddyChannel"))
                        item.setEditable(true)
                        item.setHelpKey("HELP_TEMPO_SEND_BEATBUDDY_CHANNEL")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("tempoSendCustomMidi")
                        item.setItemType(ListItem.ItemType.switchInput)
                        item.setTitle(this.context.getString(R.string.TEMPO_SEND_CUSTOM_MIDI))
                        item.setValue(App.instance.getSetting("tempoSendCustomMidi"))
                        item.setHelpKey("HELP_TEMPO_SEND_CUSTOM_MIDI")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("tempoSendCustomMidiCode")
                        item.setItemType(ListItem.ItemType.textInput)
                        item.setTitle(this.context.getString(R.string.TEMPO_SEND_CUSTOM_MIDI_CODE))
                        item.setValue(App.instance.getSetting("tempoSendCustomMidiCode"))
                        item.setHelpKey("HELP_TEMPO_SEND_CUSTOM_MIDI_CODE")
                        this.addCell(this.getSectionCount(), item)
                        this_section = SectionData("pitchOptions")
                        this_section.setHeader(this.context.getString(R.string.PITCH_OPTIONS))
                        this.addSection(this_section)
                        item = ListItem("pitchVolume")
                        item.setItemType(ListItem.ItemType.sliderInput)
                        item.setTitle(this.context.getString(R.string.PITCH_VOLUME))
                        item.setMin(0.0)
                        item.setMax(1.0)
                        item.setHint(".5")
                        item.setValue(App.instance.getSetting("pitchVolume"))
                        item.setHelpKey("HELP_PITCH_VOLUME")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("pitchPan")
                        item.setItemType(ListItem.ItemType.sliderInput)
                        item.setTitle(this.context.getString(R.string.PITCH_PAN))
                        item.setMin(-1.0)
                        item.setMax(1.0)
                        item.setHint("0")
                        item.setValue(App.instance.getSetting("pitchPan"))
                        item.setHelpKey("HELP_PITCH_PAN")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("pitchPlayOnSelect")
                        item.setItemType(ListItem.ItemType.switchInput)
                        item.setTitle(this.context.getString(R.string.PITCH_PLAY_ON_SELECT))
                        item.setValue(App.instance.getSetting("pitchPlayOnSelect"))
                        item.setHelpKey("HELP_PITCH_PLAY_ON_SELECT")
                        this.addCell(this.getSectionCount(), item)
                    } else {
                        if ((this.getSection() == "remoteControl")) {
                            this.addSection(SectionData("misc"))
                            // Uses the port options built at the top, with the saved midiInputPort
                            // preselected.
                            item = ListItem("midiInputPort")
                            item.setItemType(ListItem.ItemType.picker)
                            item.setTitle(this.context.getString(R.string.MIDI_INPUT_PORT))
                            item.setPickerOptions(portNameValues)
                            item.setValue(selectedMidiPort)
                            item.setEditable(true)
                            item.setHelpKey("HELP_MIDI_INPUT_PORT")
                            this.addCell(this.getSectionCount(), item)
                            item = ListItem("midiInputChannel")
                            item.setItemType(ListItem.ItemType.picker)
                            item.setTitle(this.context.getString(R.string.MIDI_INPUT_CHANNEL))
                            item.setPickerOptions(portChannelValues)
                            item.setValue(App.instance.getSetting("midiInputChannel"))
                            item.setEditable(true)
                            item.setHelpKey("HELP_MIDI_INPUT_CHANNEL")
                            this.addCell(this.getSectionCount(), item)
                            item = ListItem("midiButtonStyle")
                            item.setItemType(ListItem.ItemType.segmentedButton)
                            item.setTitle(this.context.getString(R.string.MIDI_BUTTON_STYLE))
                            item.setOptions(App.instance.getMidiButtonStyleLabels())
                            item.setValue(App.instance.getSetting("midiButtonStyle"))
                            item.setHint("1")
                            item.setHelpKey("HELP_MIDI_BUTTON_STYLE")
                            this.addCell(this.getSectionCount(), item)
                            item = ListItem("documentScrollAmount")
                            item.setItemType(ListItem.ItemType.numberPicker)
                            item.setTitle(this.context.getString(R.string.DOCUMENT_SCROLL_AMOUNT))
                            item.setMin(5.0)
                            item.setMax(75.0)
                            item.setStep(5.0)
                            item.setSuffix("%")
                            // the setting holds a fraction, the picker shows a percentage
                            item.setValue((utils.parseLeadingDouble(App.instance.getSetting("documentScrollAmount")) * 100.0).roundToInt().toString())
                            item.setEditable(true)
                            item.setHelpKey("HELP_DOCUMENT_SCROLL_AMOUNT")
                            this.addCell(this.getSectionCount(), item)
                            // Flic button rows are listed only on API 19 and above.
                            if ((Build.VERSION.SDK_INT >= 19)) {
                                item = ListItem("connectFlicButton")
                                item.setItemType(ListItem.ItemType.button)
                                item.setTitle(this.context.getString(R.string.CONNECT_FLIC_BUTTON))
                                item.setOnClick(FlicConnectRef(this))
                                item.setEditable(true)
                                item.setHelpKey("HELP_CONNECT_FLIC_BUTTON")
                                this.addCell(this.getSectionCount(), item)
                                item = ListItem("connectFlic2Button")
                                item.setItemType(ListItem.ItemType.button)
                                item.setTitle(this.context.getString(R.string.CONNECT_FLIC_2_BUTTON))
                                item.setOnClick(Flic2ConnectRef(this))
                                item.setEditable(true)
                                item.setHelpKey("HELP_CONNECT_FLIC_2_BUTTON")
                                this.addCell(this.getSectionCount(), item)
                                item = ListItem("disconnectFlic2Button")
                                item.setItemType(ListItem.ItemType.button)
                                item.setTitle(this.context.getString(R.string.DISCONNECT_FLIC_2_BUTTON))
                                item.setOnClick(Flic2DisconnectRef(this))
                                item.setEditable(true)
                                item.setHelpKey("HELP_DISCONNECT_FLIC_2_BUTTON")
                                this.addCell(this.getSectionCount(), item)
                            }
                            this_section = SectionData("actions")
                            this_section.setHeader(this.context.getString(R.string.REMOTE_CONTROL_ACTIONS))
                            this.addSection(this_section)
                            // One row per remote action, in sortOrder. IDs with no record are
                            // skipped.
                            for (id in App.instance.getDatabase().listIds(BandDataStore.TableName.remoteControlActions, "sortOrder", false, false)) {
                                var action: DefaultValueMap? = App.instance.getDatabase().getRecord(BandDataStore.TableName.remoteControlActions, id)
                                if (action != null) {
                                    // The cell key is "action_" plus the id. showRemoteActionPopup
                                    // and saveRemoteAction depend on this prefix.
                                    item = ListItem(("action_" + id))
                                    item.setItemType(ListItem.ItemType.button)
                                    item.setTitle(action.get("name"))
                                    item.setValue(this.triggersForAction(id))
                                    item.setOnClick(RemoteControlEditRef(this))
                                    item.setEditable(true)
                                    // The action with id 47 is listed but disabled.
                                    if ((id == "47")) {
                                        item.setDisabled(true)
                                    }
                                    item.setHelpKey("HELP_REMOTE_CONTROL_ACTIONS")
                                    this.addCell(this.getSectionCount(), item)
                                }
                            }
                        } else {
                            if ((this.getSection() == "sync")) {
                                this_section = SectionData("sync")
                                this_section.setHeader(this.context.getString(R.string.SYNCHRONIZATION))
                                this.addSection(this_section)
                                // While sync is idle the row starts a sync. Otherwise it cancels
                                // the running one.
                                if ((App.instance.getSync().getSyncState() == ConnectionState.idle)) {
                                    item = ListItem("syncNow")
                                    item.setItemType(ListItem.ItemType.navigation)
                                    item.setTitle(this.context.getString(R.string.SYNC_NOW))
                                    item.setNote(this.getSyncStatusText())
                                    item.setOnClick(SyncNowRef(this))
                                    item.setEditable(true)
                                    item.setHelpKey("HELP_SYNC_NOW")
                                    this.addCell(this.getSectionCount(), item)
                                } else {
                                    item = ListItem("cancelSync")
                                    item.setItemType(ListItem.ItemType.navigation)
                                    item.setTitle(this.context.getString(R.string.CANCEL_SYNC))
                                    item.setOnClick(CancelSyncRef(this))
                                    item.setEditable(true)
                                    item.setHelpKey("HELP_CANCEL_SYNC")
                                    this.addCell(this.getSectionCount(), item)
                                }
                                item = ListItem("autoSync")
                                item.setItemType(ListItem.ItemType.switchInput)
                                item.setTitle(this.context.getString(R.string.AUTO_SYNC))
                                item.setValue(App.instance.getSetting("autoSync"))
                                item.setHelpKey("HELP_AUTO_SYNC")
                                this.addCell(this.getSectionCount(), item)
                                item = ListItem("autoDownload")
                                item.setItemType(ListItem.ItemType.switchInput)
                                item.setTitle(this.context.getString(R.string.AUTO_DOWNLOAD))
                                item.setValue(App.instance.getSetting("autoDownload"))
                                item.setHelpKey("HELP_AUTO_DOWNLOAD")
                                this.addCell(this.getSectionCount(), item)
                                item = ListItem("autoDownloadSizeLimit")
                                item.setItemType(ListItem.ItemType.numberPicker)
                                item.setTitle("..." + utils.toLowerCaseLocale(this.context.getString(R.string.SMALLER_THAN)))
                                item.setNote(utils.toLowerCaseLocale(this.context.getString(R.string.AUTO_DOWNLOAD_SIZE_LIMIT_NOTE)))
                                item.setMin(0.0)
                                item.setMax(20.0)
                                item.setStep(0.2)
                                item.setSuffix(" MB")
                                // Locale.US keeps the point as the decimal separator, e.g. "2.4".
                                value = String.format(Locale.US, "%.1f", utils.parseLeadingDouble(App.instance.getSetting("autoDownloadSizeLimit")))
                                item.setValue(value)
                                item.setEditable(true)
                                item.setHelpKey("HELP_AUTO_DOWNLOAD_SIZE_LIMIT")
                                this.addCell(this.getSectionCount(), item)
                                if (App.instance.hasConnectedPeersOrCellular()) {
                                    item = ListItem("downloadOverCellular")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.DOWNLOAD_OVER_CELLULAR))
                                    item.setValue(App.instance.getSetting("downloadOverCellular"))
                                    item.setHelpKey("HELP_DOWNLOAD_OVER_CELLULAR")
                                    this.addCell(this.getSectionCount(), item)
                                }
                                // Storage choice appears only when sync is off. API 29 and above
                                // get a removable-storage switch, while older versions get a
                                // directory picker.
                                if (!this.isSyncEnabled()) {
                                    if ((Build.VERSION.SDK_INT >= 29)) {
                                        item = ListItem("useRemovableStorage")
                                        item.setItemType(ListItem.ItemType.switchInput)
                                        item.setTitle(this.context.getString(R.string.USE_REMOVABLE_STORAGE))
                                        // Without second external storage the switch is unchecked
                                        // and its value forced to "0", whatever is saved.
                                        item.setChecked(App.instance.hasSecondExternalStorage())
                                        item.setValue((if (item.getChecked()) App.instance.getSetting("useRemovableStorage") else "0"))
                                        item.setHelpKey("HELP_USE_REMOVABLE_STORAGE")
                                        this.addCell(this.getSectionCount(), item)
                                    } else {
                                        item = ListItem("fileDownloadDirectory")
                                        item.setItemType(ListItem.ItemType.button)
                                        item.setTitle(this.context.getString(R.string.FILE_DOWNLOAD_DIRECTORY))
                                        item.setValue(App.instance.getSetting("fileDownloadDirectory"))
                                        item.setFileBrowser(true)
                                        item.setOnClick(DirectoryPickerRef(this))
                                        item.setShowValue(true)
                                        item.setEditable(true)
                                        item.setHelpKey("HELP_FILE_DOWNLOAD_DIRECTORY")
                                        this.addCell(this.getSectionCount(), item)
                                    }
                                }
                                // Rollback needs sync off and full edit access.
                                if ((!this.isSyncEnabled() && (utils.parseLeadingInt(App.instance.getSetting("editAccess")) == EditAccess.all.ordinal))) {
                                    item = ListItem("rollback")
                                    item.setItemType(ListItem.ItemType.navigation)
                                    item.setTitle(this.context.getString(R.string.ROLL_BACK))
                                    item.setOnClick(RollbackRef(this))
                                    item.setEditable(true)
                                    item.setHelpKey("HELP_ROLL_BACK")
                                    this.addCell(this.getSectionCount(), item)
                                }
                                item = ListItem("resetLocalData")
                                item.setItemType(ListItem.ItemType.navigation)
                                item.setTitle(this.context.getString(R.string.RESET_LOCAL_DATA))
                                item.setOnClick(ResetLocalDataRef(this))
                                item.setEditable(true)
                                item.setHelpKey("HELP_RESET_LOCAL_DATA")
                                this.addCell(this.getSectionCount(), item)
                                item = ListItem("downloadMissingFiles")
                                item.setItemType(ListItem.ItemType.navigation)
                                item.setTitle(this.context.getString(R.string.DOWNLOAD_MISSING_FILES))
                                item.setOnClick(DownloadMissingRef(this))
                                item.setEditable(true)
                                item.setHelpKey("HELP_DOWNLOAD_MISSING_FILES")
                                this.addCell(this.getSectionCount(), item)
                                item = ListItem("removeDownloadedFiles")
                                item.setItemType(ListItem.ItemType.navigation)
                                item.setTitle(this.context.getString(R.string.REMOVE_DOWNLOADED_FILES))
                                item.setOnClick(RemoveDownloadedRef(this))
                                item.setEditable(true)
                                item.setHelpKey("HELP_REMOVE_DOWNLOADED_FILES")
                                this.addCell(this.getSectionCount(), item)
                                // With sync on, a status section follows. Otherwise personal-sync
                                // options follow.
                                if (this.isSyncEnabled()) {
                                    this_section = SectionData("sync")
                                    this_section.setHeader(this.context.getString(R.string.SYNC_STATUS))
                                    this.addSection(this_section)
                                    if ((App.instance.getSync().getSyncState() != ConnectionState.idle)) {
                                        // one progress row per pending request
                                        var this_index: Int = 0
                                        // Iterates a copy, so changes the sync makes to its
                                        // request list during the loop do not reach this
                                        // iteration.
                                        for (request in ArrayList(App.instance.getSync().getWebRequests())) {
                                            value = request.getAttributes().get("label") ?: ""
                                            // Requests with no known total show Waiting instead of
                                            // a byte count.
                                            if ((request.getBytesTotal() > 0)) {
                                                // Bytes are shown as rounded KB, e.g. 1536 of 10240
                                                // bytes gives "2 / 10 kb".
                                                detailText = String.format("%d / %d kb", (request.getBytesDone().toFloat() / 1024.0.toFloat()).roundToInt(), (request.getBytesTotal().toFloat() / 1024.0.toFloat()).roundToInt())
                                            } else {
                                                detailText = this.context.getString(R.string.WAITING)
                                            }
                                            if ((request.getBytesTotal() > 0)) {
                                                // The subtitle carries the progress fraction from 0
                                                // to 1 in US format, e.g. 512 of 1024 gives
                                                // "0.500000".
                                                sectionName = String.format(Locale.US, "%f", (request.getBytesDone().toFloat() / request.getBytesTotal()))
                                            } else {
                                                sectionName = "0"
                                            }
                                            // Progress cells are keyed by their position, "0", "1"
                                            // and so on.
                                            cell = ListItem(this_index.toString())
                                            cell.setItemType(ListItem.ItemType.progress)
                                            cell.setTitle(value)
                                            cell.setValue(detailText)
                                            cell.setSubtitle(sectionName)
                                            this.addCell(this.getSectionCount(), cell)
                                            this_index += 1
                                        }
                                        // Sync is running but has no requests, so a single
                                        // processing row is shown instead.
                                        if ((this_index == 0)) {
                                            cell = ListItem("processing")
                                            cell.setItemType(ListItem.ItemType.plain)
                                            cell.setTitle(this.context.getString(R.string.PROCESSING_DATA))
                                            this.addCell(this.getSectionCount(), cell)
                                        }
                                    } else {
                                        cell = ListItem("processing")
                                        cell.setItemType(ListItem.ItemType.plain)
                                        cell.setTitle(this.context.getString(R.string.IDLE))
                                        this.addCell(this.getSectionCount(), cell)
                                    }
                                } else {
                                    // Refreshes edit access before the personal-sync rows are
                                    // built.
                                    App.instance.updateEditAccess()
                                    this_section = SectionData("personalSync")
                                    this_section.setHeader(this.context.getString(R.string.PERSONAL_SYNC))
                                    this_section.setFooter(this.context.getString(R.string.PERSONAL_SYNC_NOTE))
                                    this.addSection(this_section)
                                    item = ListItem("personalSyncColor")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.COLORS))
                                    item.setValue(App.instance.getSetting("personalSyncColor"))
                                    item.setHelpKey("HELP_PERSONAL_SYNC_COLORS")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("personalSyncPitch")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.STARTING_PITCHES))
                                    item.setValue(App.instance.getSetting("personalSyncPitch"))
                                    item.setHelpKey("HELP_PERSONAL_SYNC_STARTING_PITCHES")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("personalSyncLyrics")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.LYRICS))
                                    item.setValue(App.instance.getSetting("personalSyncLyrics"))
                                    item.setHelpKey("HELP_PERSONAL_SYNC_LYRICS")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("personalSyncLyricsFontSize")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.LYRICS_FONT_SIZES))
                                    item.setValue(App.instance.getSetting("personalSyncLyricsFontSize"))
                                    item.setHelpKey("HELP_PERSONAL_SYNC_LYRICS_FONT_SIZES")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("personalSyncChords")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.CHORDS))
                                    item.setValue(App.instance.getSetting("personalSyncChords"))
                                    item.setHelpKey("HELP_PERSONAL_SYNC_CHORDS")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("personalSyncChordsFontSize")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.CHORDS_FONT_SIZES))
                                    item.setValue(App.instance.getSetting("personalSyncChordsFontSize"))
                                    item.setHelpKey("HELP_PERSONAL_SYNC_CHORDS_FONT_SIZES")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("personalSyncNotes")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.NOTES))
                                    item.setValue(App.instance.getSetting("personalSyncNotes"))
                                    item.setHelpKey("HELP_PERSONAL_SYNC_NOTES")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("personalSyncNotesFontSize")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.NOTES_FONT_SIZES))
                                    item.setValue(App.instance.getSetting("personalSyncNotesFontSize"))
                                    item.setHelpKey("HELP_PERSONAL_SYNC_NOTES_FONT_SIZES")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("personalSyncDocumentZoomPositions")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.DOCUMENT_ZOOM_POSITIONS))
                                    item.setValue(App.instance.getSetting("personalSyncDocumentZoomPositions"))
                                    item.setHelpKey("HELP_PERSONAL_SYNC_DOCUMENT_ZOOM_POSITIONS")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("personalSyncDocumentAnnotations")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.DOCUMENT_ANNOTATIONS))
                                    item.setValue(App.instance.getSetting("personalSyncDocumentAnnotations"))
                                    item.setHelpKey("HELP_PERSONAL_SYNC_DOCUMENT_ANNOTATIONS")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("personalSyncMidi")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.MIDI_SONG_NUMBERS))
                                    item.setValue(App.instance.getSetting("personalSyncMidi"))
                                    item.setHelpKey("HELP_PERSONAL_SYNC_MIDI_SONG_NUMBERS")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("personalSyncAutomation")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.AUTOMATION_TRACKS))
                                    item.setValue(App.instance.getSetting("personalSyncAutomation"))
                                    item.setHelpKey("HELP_PERSONAL_SYNC_AUTOMATION_TRACKS")
                                    this.addCell(this.getSectionCount(), item)
                                }
                            } else {
                                if ((this.getSection() == "deviceLinking")) {
                                    this_section = SectionData("screenSharing")
                                    this_section.setHeader(this.context.getString(R.string.SHARE_SCREENS))
                                    this.addSection(this_section)
                                    item = ListItem("screenBroadcast")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.BROADCAST_SCREEN))
                                    item.setValue(App.instance.getSetting("screenBroadcast"))
                                    item.setHelpKey("HELP_BROADCAST_SCREEN")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("screenDisplay")
                                    item.setItemType(ListItem.ItemType.navigation)
                                    item.setTitle(this.context.getString(R.string.DISPLAY_SCREEN))
                                    item.setOnClick(ScreenDisplayRef(this))
                                    item.setEditable(true)
                                    item.setHelpKey("HELP_DISPLAY_SCREEN")
                                    this.addCell(this.getSectionCount(), item)
                                    this_section = SectionData("remoteControl")
                                    this_section.setHeader(this.context.getString(R.string.SHARE_ACTIONS))
                                    this.addSection(this_section)
                                    item = ListItem("remoteBroadcast")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.BROADCAST_ACTIONS))
                                    item.setValue(App.instance.getSetting("remoteBroadcast"))
                                    item.setHelpKey("HELP_BROADCAST_ACTIONS")
                                    this.addCell(this.getSectionCount(), item)
                                    // Following needs a remote peer address and at least one
                                    // connected peer. Otherwise the row offers to select a peer.
                                    var isFollowing: Boolean = (((App.instance.getDeviceLinker().getRemotePeerAddress() != null)) && (App.instance.getDeviceLinker().getConnectedPeerNames().size > 0))
                                    item = ListItem("remoteFollow")
                                    item.setItemType(ListItem.ItemType.navigation)
                                    item.setTitle(this.context.getString((if (isFollowing) R.string.FOLLOW_ACTIONS_STOP else R.string.FOLLOW_ACTIONS)))
                                    item.setOnClick((if (isFollowing) StopRemoteFollowRef(this) else SelectRemoteFollowRef(this)))
                                    item.setEditable(true)
                                    item.setHelpKey((if (isFollowing) "HELP_FOLLOW_ACTIONS_STOP" else "HELP_FOLLOW_ACTIONS_SELECT"))
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("linkInputSongSelection")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.APP_LINK_SONG_SELECTION))
                                    item.setValue(App.instance.getSetting("linkInputSongSelection"))
                                    item.setHelpKey("HELP_APP_LINK_SONG_SELECTION")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("linkInputGestures")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.APP_LINK_GESTURES))
                                    item.setValue(App.instance.getSetting("linkInputGestures"))
                                    item.setHelpKey("HELP_APP_LINK_GESTURES")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("linkInputPagePosition")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.APP_LINK_PAGE_POSITION))
                                    item.setValue(App.instance.getSetting("linkInputPagePosition"))
                                    item.setHelpKey("HELP_APP_LINK_PAGE_POSITION")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("linkInputLyricsHighlights")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.APP_LINK_LYRICS_HIGHLIGHTS))
                                    item.setValue(App.instance.getSetting("linkInputLyricsHighlights"))
                                    item.setHelpKey("HELP_APP_LINK_LYRICS_HIGHLIGHTS")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("linkInputSetList")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.APP_LINK_SET_LIST))
                                    item.setValue(App.instance.getSetting("linkInputSetList"))
                                    item.setHelpKey("HELP_APP_LINK_SET_LIST")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("linkInputSetListSongs")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.APP_LINK_SET_LIST_SONGS))
                                    item.setValue(App.instance.getSetting("linkInputSetListSongs"))
                                    item.setHelpKey("HELP_APP_LINK_SET_LIST_SONGS")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("linkInputCompletedSongs")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.APP_LINK_COMPLETED_SONGS))
                                    item.setValue(App.instance.getSetting("linkInputCompletedSongs"))
                                    item.setHelpKey("HELP_APP_LINK_COMPLETED_SONGS")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("delaySongSelections")
                                    item.setItemType(ListItem.ItemType.numberPicker)
                                    item.setTitle(this.context.getString(R.string.DELAY_ACTIONS))
                                    item.setMin(0.0)
                                    item.setMax(10.0)
                                    item.setStep(0.05)
                                    item.setSuffix(this.context.getString(R.string.SEC))
                                    // Two decimals to match the 0.05 step, e.g. "0.35".
                                    item.setValue(String.format(Locale.US, "%.2f", utils.parseLeadingDouble(App.instance.getSetting("delaySongSelections"))))
                                    item.setEditable(true)
                                    item.setHelpKey("HELP_DELAY_ACTIONS")
                                    this.addCell(this.getSectionCount(), item)
                                    var ipAddress: String = utils.getFileExtension(App.instance.getDeviceIpAddress())
                                    // The linking ID line appears only under old peer networking.
                                    // Otherwise the footer shows just the peer list, or nothing.
                                    if (utils.isTruthy(App.instance.getSetting("useOldPeerNetworking"))) {
                                        linkingText = (this.context.getString(R.string.LINKING_ID) + ":\n" + ipAddress + "\n")
                                    }
                                    if (App.instance.getDeviceLinker().hasConnectedPeers()) {
                                        value = (linkingText + "\n" + this.context.getString(R.string.CONNECTED_PEERS) + ":\n" + utils.join2(App.instance.getDeviceLinker().getConnectedPeerNames(), "\n") + "\n")
                                    } else {
                                        value = linkingText
                                    }
                                    this_section = SectionData("footer")
                                    this_section.setFooter(value)
                                    this.addSection(this_section)
                                }
                            }
                        }
                    }
                }
            }
        }
        // These run after all cells exist because they act on cells built above.
        if ((this.getSection() == "tempo_pitch")) {
            this.updateTempoAutoMuteMidi()
        }
        if ((this.getSection() == "sync")) {
            this.updateAutoDownloadState()
            this.updatePersonalLyricsState()
            this.updatePersonalChordsState()
            this.updatePersonalNotesState()
        }
    }

    /**
     * A picked directory only updates the field. The save stays pending until the user saves.
     */
    fun onDirectoryPicked(directoryPicked: String) {
        updateFieldValue("fileDownloadDirectory", directoryPicked)
        setSaveNeeded(true)
        updateButtons()
    }

    /**
     * The device address is not used here. It only shows the disconnect hint.
     */
    fun onRefreshRequested(deviceAddress: String?) {
        App.instance.showFlicDisconnectHint()
    }

    /**
     * The status argument is not used. It starts automatic downloads and then schedules the
     * pending sync.
     */
    fun stopListeningSync(status: String?) {
        App.instance.getSync().autoDownloadFiles(this)
        schedulePendingSync()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var switchResults: Boolean = true
        // The Done button saves and closes. Other menu items go to the superclass.
        if ((item.getItemId() == R.id.done_button)) {
            this.saveAndClose()
        } else {
            switchResults = super.onOptionsItemSelected(item)
        }
        return switchResults
    }

    /**
     * The popup gets the current order as a list. Its result returns through saveMidiOrder.
     */
    fun showMidiPresetOrderPopup(key: String?) {
        var fragment: MidiPresetOrderFragment = MidiPresetOrderFragment()
        fragment.setMidiPresetOrder(TextHelper.split(midiPresetOrder, ","))
        App.instance.openPopup(this, fragment, R.id.popupSizeSmall, utils.getViewById(R.id.midiPresetContents))
    }

    fun showRemoteActionPopup(action: String) {
        // Strips the "action_" prefix added when the cell was built, leaving the action id.
        var actionId: String = action.replace("action_", "")
        var fragment: RemoteTriggerFragment = RemoteTriggerFragment()
        fragment.setAction(actionId)
        App.instance.openPopup(this, fragment, R.id.popupSizeSmall, utils.getViewById(R.id.remoteControlAction))
    }

    /**
     * Stores the new order and refreshes the button text. Nothing here writes it to a setting.
     */
    fun saveMidiOrder(presetsOrder: ArrayList<String>?) {
        this.midiPresetOrder = TextHelper.join2(presetsOrder, ",")
        this.updateFieldValue("sendMidiOrder", this.midiPresetNames(this.midiPresetOrder))
    }

    /**
     * The action argument is the bare id, so the prefix is added back to find the cell.
     */
    fun saveRemoteAction(action: String) {
        this.updateFieldValue(("action_" + action), this.triggersForAction(action))
    }

    /**
     * The superclass finishes the picker first, then the pending sync is scheduled.
     */
    override fun onPickerFinished() {
        super.onPickerFinished()
        this.schedulePendingSync()
    }
}
