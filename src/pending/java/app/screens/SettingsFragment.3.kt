package app.screens

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.os.Vibrator
import app.base.InputDialogFragment
import app.table.ItemEditFragment
import app.util.PeerLinker
import app.util.SyncManager
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.EditAccess
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import java.util.Locale

class SettingsFragment : ItemEditFragment(), SyncManager.SyncListener,
    PeerLinker.LinkingListener {

    /**
     * This is held for an action to run later.
     */
    private var pendingAction2: Runnable? = null
    lateinit var section: String
    private var debugMode: Boolean = false

    /** The order of the MIDI presets */
    private var midiPresetOrder: String = ""

    override fun resetEditor(): Boolean {

        // Don't save anything if nothing changed
        if (!saveNeeded) {
            return true
        }

        // Check to see that the Account Name and password have entered
        if (section == "general") {
            // Each failed check shows a one-button dialog targeting this fragment and returns
            // false, so later checks and saves do not run.
            if (getEditTextValue("accountname").isEmpty()) {
                val newFragment = InputDialogFragment()
                val args = Bundle()
                args.putString("title", "")
                args.putString("message", String.format(context.getString(R.string.VALIDATE_ACCOUNT_NAME), TextHelper.helpers.toLowerCaseLocale(context.getString(R.string.VALIDATE_ACCOUNT_NAME))))
                args.putString("button1Text",context.getString(R.string.BUTTON_OK))
                newFragment.arguments = args
                newFragment.setTargetFragment(this, 0)
                newFragment.show(fragmentManager,"validateAccountName")
                return false
            }
            if (!newItem) {
                val oldName = App.instance2.database.getRecordField(
                    BandDataStore.TableName.users, App.instance2.selectedUser, "username"
                )
                // An empty stored name means there is nothing to compare against, so no notice is
                // shown.
                if (oldName != "") {
                    // The comparison ignores case, so "Joe" and "joe" count as the same name. This
                    // notice does not return false, so the save carries on after it is shown.
                    if (getEditTextValue("username").toLowerCase() != oldName.toLowerCase()) {
                        val newFragment = InputDialogFragment()
                        val args = Bundle()
                        args.putString("title", "")
                        args.putString("message", context.getString(R.string.VALIDATE_ACCOUNT_USERNAME_CHANGED))
                        args.putString("button1Text", context.getString(R.string.BUTTON_OK))
                        newFragment.arguments = args
                        newFragment.setTargetFragment(this, 0)
                        newFragment.show(fragmentManager, "validateUserName")
                    }
                }
            }
            if (getEditTextValue("username").isEmpty()) {
                val newFragment = InputDialogFragment()
                val args = Bundle()
                args.putString("title", "")
                args.putString("message", context.getString(R.string.VALIDATE_ACCOUNT_USERNAME))
                args.putString("button1Text", context.getString(R.string.BUTTON_OK))
                newFragment.arguments = args
                newFragment.setTargetFragment(this, 0)
                newFragment.show(fragmentManager, "validateUserName")
                return false
            }
            if (getEditTextValue("password").isEmpty()) {
                val newFragment = InputDialogFragment()
                val args = Bundle()
                args.putString("title", "")
                args.putString("message", context.getString(R.string.VALIDATE_ACCOUNT_PASSWORD))
                args.putString("button1Text", context.getString(R.string.BUTTON_OK))
                newFragment.arguments = args
                newFragment.setTargetFragment(this, 0)
                newFragment.show(fragmentManager, "validatePassword")
                return false
            }
        }

        // Make sure that the account name isn't already used
        if (section == "general") {
            // The duplicate check runs only for a new account or when the account name differs
            // from the saved one. Re-saving the current account would otherwise find itself and be
            // rejected.
            if (itemId == null || getEditTextValue("accountname") != App.instance2.getSetting("accountname")) {
                // The devSite switch is not always on the form. When it is absent, the lookup
                // falls back to false.
                val devSite = if (getFieldView("devSite") != null) {
                    isSwitchChecked("devSite")
                } else {
                    false
                }
                // The lookup uses the same devSite flag that setup will use, so the name is
                // checked against the matching site.
                if (App.instance2.hasAccount(getEditTextValue("accountname"), devSite)) {
                    val newFragment = InputDialogFragment()
                    val args = Bundle()
                    args.putString("title", "")
                    args.putString(
                        "message",
                        String.format(
                            context.getString(R.string.VALIDATE_ACCOUNT_NAME_DUPLICATE),
                            getEditTextValue("accountname")
                        )
                    )
                    args.putString("button1Text",context.getString(R.string.BUTTON_OK))
                    newFragment.arguments = args
                    newFragment.setTargetFragment(this, 0)
                    newFragment.show(fragmentManager,"validateAccountNameDuplicate")
                    return false
                }
            }
        }

        // If adding an account, set it up
        if (itemId == null) {
            val devSite = if (getFieldView("devSite") != null) {
                isSwitchChecked("devSite")
            } else {
                false
            }
            // Characters at or below a space are trimmed from each credential before setup,
            // matching how they are trimmed when saved below.
            App.instance2.sync.setupAccount(
                getEditTextValue("accountname").trim { it <= ' ' },
                getEditTextValue("username").trim { it <= ' ' },
                getEditTextValue("password").trim { it <= ' ' }, devSite, this
            )
            // Setup is handed to the sync manager with this fragment as its listener. Returning
            // false leaves the editor open while that runs, and none of the section saves below
            // apply to a new account.
            return false
        }

        // Determine some settings that will require save notifications to be updated
        val updateSaveNotifications = section == "general" && isSwitchChecked("germanChordNames") != TextHelper.helpers.isTruthy(App.instance2.getSetting("germanChordNames"))
        val updateColors = section == "appearance" && getRadioValue("colorTheme") != App.instance2.getSetting("colorTheme")
        val updateAudio  = section == "audio_midi" && (isSwitchChecked("backgroundAudio") != TextHelper.helpers.isTruthy(App.instance2.getSetting("backgroundAudio")) || isSwitchChecked("shareAudio") != TextHelper.helpers.isTruthy(App.instance2.getSetting("shareAudio")))

        // Save the chosen settings for the general section
        if (section == "general") {
            App.instance2.putSetting("accountname", getEditTextValue("accountname").trim { it <= ' ' })
            App.instance2.putSetting("username", getEditTextValue("username").trim { it <= ' ' })
            App.instance2.putSetting("password", getEditTextValue("password").trim { it <= ' ' })
            // devSite is written only in debug mode on a beta build or with a debugger attached.
            // Otherwise the stored value is left as it was.
            if (debugMode && (App.instance2.isBetaVersion || Debug.isDebuggerConnected())) {
                val devSite = if (getFieldView("devSite") != null) {
                    isSwitchChecked("devSite")
                } else {
                    false
                }
                App.instance2.putSetting("devSite", if (devSite) "1" else "0")
            }

            // The following only apply when creating a new accounts
            if (newItem) {
                App.instance2.putSetting("autoDownload", getSwitchString("autoDownload"))
                // Locale.US keeps the decimal separator as a dot whatever the device locale is, so
                // 2.5 is stored as "2.500000".
                App.instance2.putSetting("autoDownloadSizeLimit", String.format(Locale.US, "%f", getDoubleValue("autoDownloadSizeLimit")))
                // downloadOverCellular is saved only while the network is connected. When offline,
                // the stored value is kept.
                if (App.instance2.isNetworkConnected) {
                    App.instance2.putSetting("downloadOverCellular", getSwitchString("downloadOverCellular"))
                }
            }

            // The following only apply when editing existing accounts
            if (!newItem) {
                val interfaceLanguage = findKeyForName("interfaceLanguage")
                // The locale is applied only when the language actually changed. The edit is
                // committed first so that applyInterfaceLocale reads the new value.
                if (interfaceLanguage != App.instance2.getSetting("interfaceLanguage")) {
                    App.instance2.putSetting("interfaceLanguage", interfaceLanguage)
                    App.instance2.commitEdits()
                    App.instance2.applyInterfaceLocale()
                }
                App.instance2.putSetting("documentSize", getRadioValue("documentSize"))
                App.instance2.putSetting("germanChordNames", getSwitchString("germanChordNames"))
                // saveAddedSongs is saved only when the leading number of editAccess equals the
                // ordinal of EditAccess.all.
                if (TextHelper.helpers.parseLeadingInt(App.instance2.getSetting("editAccess")) == EditAccess.all.ordinal) {
                    App.instance2.putSetting("saveAddedSongs", getSwitchString("saveAddedSongs"))
                }
                App.instance2.putSetting("weekStartDay", getRadioValue("weekStartDay"))
                App.instance2.putSetting("negativeFormat", getRadioValue("negativeFormat"))
                App.instance2.putSetting("autoScrollCalculation", getRadioValue("autoScrollCalculation"))
                App.instance2.putSetting("autoScrollRecalculates", getSwitchString("autoScrollRecalculates"))
                App.instance2.putSetting("autoScrollList", getSwitchString("autoScrollList"))
                // The external display settings are written only on API 17 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    App.instance2.putSetting("externalDisplayContent", getRadioValue("externalDisplayContent"))
                    App.instance2.putSetting("externalDisplayFields", getRadioValue("externalDisplayFields"))
                    App.instance2.putSetting("externalDisplayBracketedChords", getRadioValue("externalDisplayBracketedChords"))
                    App.instance2.putSetting("externalDisplayPagination", getRadioValue("externalDisplayPagination"))
                    // The radio value is a 1-based index turned into degrees: "1" stores 0, "2"
                    // stores 90, "4" stores 270. A value with no leading number goes through
                    // parseLeadingInt, so its result decides the angle.
                    App.instance2.putSetting("externalDisplayRotation", String.format("%d", (TextHelper.helpers.parseLeadingInt(getRadioValue("externalDisplayRotation")) - 1) * 90))
                    App.instance2.putSetting("externalDisplayPlaceholder", getSwitchString("externalDisplayPlaceholder"))
                }
                // The field shows 1-based positions and the setting stores them 0-based, so 3 is
                // saved as "2". An empty or zero field would give -1, which coerceAtLeast raises
                // to "0".
                App.instance2.putSetting("documentPosition", (getIntValue("documentPosition") - 1).coerceAtLeast(0).toString())
                App.instance2.putSetting("recordingPosition", (getIntValue("recordingPosition") - 1).coerceAtLeast(0).toString())
                App.instance2.putSetting("midiPresetPosition", (getIntValue("midiPresetPosition") - 1).coerceAtLeast(0).toString())
                App.instance2.putSetting("timeDuringBreaks", getIntegerValue("timeDuringBreaks"))
                App.instance2.putSetting("timeDuringPauses", getIntegerValue("timeDuringPauses"))
                App.instance2.putSetting("timeBetweenSongs", getIntegerValue("timeBetweenSongs"))
                App.instance2.putSetting("songDuration", getIntegerValue("songDuration"))
            }
        }

        // Other sections reset the timer starting positions
        else {
            App.instance2.putSetting("documentPosition", "0")
            App.instance2.putSetting("recordingPosition", "0")
            App.instance2.putSetting("midiPresetPosition", "0")
        }

        // Save the chosen settings for the appearance section
        if (section == "appearance") {
            App.instance2.putSetting("colorTheme", getRadioValue("colorTheme"))
            App.instance2.putSetting("invertPDFColors", getSwitchString("invertPDFColors"))
            App.instance2.putSetting("lyricsFont", findKeyForName("lyricsFont"))
            App.instance2.putSetting("lyricsSolidBackground", getSwitchString("lyricsSolidBackground"))
            val chordsColor:String = findKeyForName("chordsColor")
            // A chosen key of "11" is stored as "10". Every other key is stored unchanged.
            App.instance2.putSetting("chordsColor", if (chordsColor == "11") "10" else chordsColor)
            App.instance2.putSetting("bracketedChords", getRadioValue("bracketedChords"))
            App.instance2.putSetting("breakTimer", getSwitchString("breakTimer"))
            App.instance2.putSetting("pauseTimer", getSwitchString("pauseTimer"))
            // "help" is always the first entry. The other buttons follow in a fixed order, so with
            // notifications and sync on the stored string is "help,notifications,sync".
            val utilityButtons = arrayListOf("help")
            if (isSwitchChecked("utilityButtonsNotifications")) { utilityButtons.add("notifications") }
            if (isSwitchChecked("utilityButtonsRemoteControl")) { utilityButtons.add("remoteControl") }
            if (isSwitchChecked("utilityButtonsMidi")) { utilityButtons.add("midi") }
            if (isSwitchChecked("utilityButtonsLinking")) { utilityButtons.add("linking") }
            if (isSwitchChecked("utilityButtonsSync")) { utilityButtons.add("sync") }
            App.instance2.putSetting("utilityButtons", TextHelper.helpers.join2(utilityButtons, ","))
            // A negative count is stored as "0".
            App.instance2.putSetting("menuShortcutsSetLists", getIntValue("menuShortcutsSetLists").coerceAtLeast(0).toString())
            App.instance2.putSetting("menuShortcutsEvents",   getIntValue("menuShortcutsEvents").coerceAtLeast(0).toString())
            App.instance2.putSetting("menuShortcutsActions",  getIntValue("menuShortcutsActions").coerceAtLeast(0).toString())
            App.instance2.putSetting("menuShortcutsChecklists",      getIntValue("menuShortcutsChecklists").coerceAtLeast(0).toString())
            App.instance2.putSetting("menuShortcutsNewTransaction",  getSwitchString("menuShortcutsNewTransaction"))
            App.instance2.putSetting("menuShortcutsNewSession",      getSwitchString("menuShortcutsNewSession"))
            App.instance2.putSetting("menuShortcutsColors", getSwitchString("menuShortcutsColors"))
        }

        // Save the chosen settings for the audio section
        if (section == "audio_midi") {
            App.instance2.putSetting("continueAudio", getSwitchString("continueAudio"))
            App.instance2.putSetting("backgroundAudio", getSwitchString("backgroundAudio"))
            App.instance2.putSetting("shareAudio", getSwitchString("shareAudio"))
            App.instance2.putSetting("recordingButtonTimerDirection", getRadioValue("recordingButtonTimerDirection"))
            App.instance2.putSetting("recordingControlsTimerDirection", getRadioValue("recordingControlsTimerDirection"))
            // Zero or negative values are stored as an empty string rather than "0". The same
            // applies to the other "> 0" checks below.
            App.instance2.putSetting("recordingFadeDuration", if (getIntValue("recordingFadeDuration") > 0) getIntValue("recordingFadeDuration").toString() else "")
            App.instance2.putSetting("recordingSkipAmount", if (getIntValue("recordingSkipAmount") > 0) getIntValue("recordingSkipAmount").toString() else "")
            App.instance2.putSetting("audioChannelsSpeech", getRadioValue("audioChannelsSpeech"))
            App.instance2.putSetting("sendMidiPresetsTogether", getSwitchString("sendMidiPresetsTogether"))
            // The delay is stored with three decimals using a dot, so 0.05 becomes "0.050".
            App.instance2.putSetting("sendMidiTogetherDelay", if (getDoubleValue("sendMidiTogetherDelay") > 0) String.format(Locale.US, "%.3f", getDoubleValue("sendMidiTogetherDelay")) else "")
            App.instance2.putSetting("sendMidiOrder", midiPresetOrder)
            App.instance2.putSetting("sendMidiDelay", if (getDoubleValue("sendMidiDelay") > 0) String.format(Locale.US, "%.3f", getDoubleValue("sendMidiDelay")) else "")
            App.instance2.putSetting("midiThru", getSwitchString("midiThru"))
        }

        // Save the chosen settings for the tempo and pitch section
        if (section == "tempo_pitch") {
            App.instance2.putSetting("tempoBackgroundFlash", getSwitchString("tempoBackgroundFlash"))
            // tempoVibrate is saved only on devices that have a vibrator.
            val vibrator = App.instance2.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (vibrator.hasVibrator()) {
                App.instance2.putSetting("tempoVibrate", getSwitchString("tempoVibrate"))
            }
            App.instance2.putSetting("tempoClickSound", findKeyForName("tempoClickSound"))
            App.instance2.putSetting("tempoClickVolume", String.format(Locale.US, "%.3f", getSliderValue("tempoClickVolume")))
            App.instance2.putSetting("tempoClickPan", String.format(Locale.US, "%.3f", getSliderValue("tempoClickPan")))
            App.instance2.putSetting("tempoDownbeatSound", findKeyForName("tempoDownbeatSound"))
            App.instance2.putSetting("tempoDownbeatVolume", String.format(Locale.US, "%.3f", getSliderValue("tempoDownbeatVolume")))
            App.instance2.putSetting("tempoDownbeatPan", String.format(Locale.US, "%.3f", getSliderValue("tempoDownbeatPan")))
            App.instance2.putSetting("tempoSubdivisionVolume", String.format(Locale.US, "%.3f", getSliderValue("tempoSubdivisionVolume")))
            App.instance2.putSetting("tempoSubdivisionPan", String.format(Locale.US, "%.3f", getSliderValue("tempoSubdivisionPan")))
            App.instance2.putSetting("tempoAutoStopTime", getIntegerValue("tempoAutoStopTime"))
            App.instance2.putSetting("tempoAutoStopBars", if (getIntValue("tempoAutoStopBars") > 0) getIntValue("tempoAutoStopBars").toString() else "")
            App.instance2.putSetting("tempoAutoStopDuration", getSwitchString("tempoAutoStopDuration"))
            App.instance2.putSetting("tempoAutoStopDurationMinus", if (getIntValue("tempoAutoStopDurationMinus") > 0) getIntValue("tempoAutoStopDurationMinus").toString() else "")
            App.instance2.putSetting("tempoAutoMute", getSwitchString("tempoAutoMute"))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The MIDI tempo settings are saved only on API 23 and later, when the device has
                // the MIDI feature and useOldMidiFramework is not truthy.
                if (App.instance2.packageManager.hasSystemFeature(PackageManager.FEATURE_MIDI) && !TextHelper.helpers.isTruthy(App.instance2.getSetting("useOldMidiFramework"))) {
                    App.instance2.putSetting("tempoAutoMuteStartMidi", getSwitchString("tempoAutoMuteStartMidi"))
                    App.instance2.putSetting("tempoSendMidi", getSwitchString("tempoSendMidi"))
                    App.instance2.putSetting("tempoSendMidiPort", findKeyForName("tempoSendMidiPort"))
                }
            }
            App.instance2.putSetting("tempoSendBeatBuddy", getSwitchString("tempoSendBeatBuddy"))
            App.instance2.putSetting("tempoSendBeatBuddyOnSongSelection", getSwitchString("tempoSendBeatBuddyOnSongSelection"))
            App.instance2.putSetting("tempoSendBeatBuddyChannel", findKeyForName("tempoSendBeatBuddyChannel"))
            App.instance2.putSetting("tempoSendCustomMidi", getSwitchString("tempoSendCustomMidi"))
            App.instance2.putSetting("tempoSendCustomMidiCode", getEditTextValue("tempoSendCustomMidiCode"))
            App.instance2.putSetting("pitchVolume", String.format(Locale.US, "%.3f", getSliderValue("pitchVolume")))
            App.instance2.putSetting("pitchPan", String.format(Locale.US, "%.3f", getSliderValue("pitchPan")))
            App.instance2.putSetting("pitchPlayOnSelect", getSwitchString("pitchPlayOnSelect"))
        }

        // Save the chosen settings for the remote control section
        if (section == "remoteControl") {
            App.instance2.putSetting("midiInputPort", findKeyForName("midiInputPort"))
            App.instance2.putSetting("midiInputChannel", findKeyForName("midiInputChannel"))
            App.instance2.putSetting("midiButtonStyle", getRadioValue("midiButtonStyle"))
            // The form shows a percentage and the setting stores a fraction, so 50 is saved as
            // "0.500000".
            App.instance2.putSetting("documentScrollAmount", String.format(Locale.US, "%f", getDoubleValue("documentScrollAmount") / 100.0))
        }

        // Save the chosen settings for the sync section
        if (section == "sync") {
            App.instance2.putSetting("autoSync", getSwitchString("autoSync"))
            App.instance2.putSetting("autoDownload", getSwitchString("autoDownload"))
            App.instance2.putSetting("autoDownloadSizeLimit", String.format(Locale.US, "%f", getDoubleValue("autoDownloadSizeLimit")))
            if (App.instance2.isNetworkConnected) {
                App.instance2.putSetting("downloadOverCellular", getSwitchString("downloadOverCellular"))
            }
            if (!isRestricted()) {
                // From API 29 on, only the removable-storage choice is saved, and only when a
                // second external storage exists. Before that, a directory is saved instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (App.instance2.hasSecondExternalStorage()) {
                        App.instance2.putSetting("useRemovableStorage", getSwitchString("useRemovableStorage"))
                    }
                } else {
                    var keyValue = getFieldValue("fileDownloadDirectory")
                    // An empty directory falls back to the app's external files directory. If that
                    // is also null, the empty string is stored.
                    if (keyValue == "" && App.instance2.getExternalFilesDir(null) != null) {
                        keyValue = App.instance2.getExternalFilesDir(null).toString()
                    }
                    App.instance2.putSetting("fileDownloadDirectory", keyValue)
                }
            }
            if (!isRestricted()) {
                App.instance2.putSetting("personalSyncColor", getSwitchString("personalSyncColor"))
                App.instance2.putSetting("personalSyncPitch", getSwitchString("personalSyncPitch"))
                App.instance2.putSetting("personalSyncDocumentZoomPositions", getSwitchString("personalSyncDocumentZoomPositions"))
                App.instance2.putSetting("personalSyncDocumentAnnotations", getSwitchString("personalSyncDocumentAnnotations"))
                App.instance2.putSetting("personalSyncLyrics", getSwitchString("personalSyncLyrics"))
                App.instance2.putSetting("personalSyncLyricsFontSize", getSwitchString("personalSyncLyricsFontSize"))
                App.instance2.putSetting("personalSyncChords", getSwitchString("personalSyncChords"))
                App.instance2.putSetting("personalSyncChordsFontSize", getSwitchString("personalSyncChordsFontSize"))
                App.instance2.putSetting("personalSyncNotes", getSwitchString("personalSyncNotes"))
                App.instance2.putSetting("personalSyncNotesFontSize", getSwitchString("personalSyncNotesFontSize"))
                App.instance2.putSetting("personalSyncMidi", getSwitchString("personalSyncMidi"))
                App.instance2.putSetting("personalSyncAutomation", getSwitchString("personalSyncAutomation"))
            }
        }

        // Save the chosen settings for the device linking section
        if (section == "deviceLinking") {
            App.instance2.putSetting("screenBroadcast", getSwitchString("screenBroadcast"))
            App.instance2.putSetting("remoteBroadcast", getSwitchString("remoteBroadcast"))
            App.instance2.putSetting("linkInputSongSelection", getSwitchString("linkInputSongSelection"))
            App.instance2.putSetting("linkInputGestures", getSwitchString("linkInputGestures"))
            App.instance2.putSetting("linkInputPagePosition", getSwitchString("linkInputPagePosition"))
            App.instance2.putSetting("linkInputLyricsHighlights", getSwitchString("linkInputLyricsHighlights"))
            App.instance2.putSetting("linkInputSetList", getSwitchString("linkInputSetList"))
            App.instance2.putSetting("linkInputSetListSongs", getSwitchString("linkInputSetListSongs"))
            App.instance2.putSetting("linkInputCompletedSongs", getSwitchString("linkInputCompletedSongs"))
            // The settings are committed before updateListening so that the linker reads the new
            // values.
            App.instance2.putSetting("delaySongSelections", String.format(Locale.US, "%.2f", getDoubleValue("delaySongSelections")))
            App.instance2.commitEdits()

            // Apply the new linking settings
            App.instance2.deviceLinker.updateListening()
        }

        // If the color theme changed, immediately apply it
        if (updateColors) {
            // The theme is committed before it is applied so that applyColorTheme sees the new
            // value.
            App.instance2.commitEdits()
            App.instance2.applyColorTheme(true)
        }

        // Save the settings and sync
        val skipPersonalizationPicker = !newItem && !edited
        App.instance2.saveAndSync(true, skipPersonalizationPicker)

        // If necessary, update the current audio focus
        if (updateAudio) {
            App.instance2.updateAudioFocus()
        }

        // If there were changes to the utility buttons, update them now
        if (section == "appearance") {
            App.instance2.utilityToolbar.updateButtons(this)
        }

        // If an account was added or edited, update the screens that show it
        if (newItem || edited) {
            // Picking is completed only for a new account that has not been edited.
            if (!edited) {
                App.instance2.navigationController.completePicking()
            }
            if (App.instance2.mainView.isSplitView()) {
                setSectionName(context.getString(R.string.GENERAL_SETTINGS))
                if (App.instance2.navigationController is AccountListFragment) {
                    val accountList = App.instance2.navigationController as AccountListFragment
                    // The item id is captured now because the runnable runs a second later.
                    val s1 = itemId
                    val runnable = Runnable { saveAccountName(accountList, s1) }
                    App.instance2.timerHandler.postDelayed(runnable, 1000)
                }
            } else {
                // Outside split view, showing the account list is delayed by one second through
                // the timer handler.
                val settings = this
                val runnable = Runnable { showAccountsIfMultiple(settings) }
                App.instance2.timerHandler.postDelayed(runnable, 1000)
            }
        }

        // Both branches reset the base editor. A new item then also completes picking.
        if (newItem) {
            super.resetEditor()
            completePicking()
        } else {
            super.resetEditor()
        }

        // If there were changes to the sync section, update the indicators
        if (section == "sync") {
            App.instance2.utilityToolbar.updateIndicator("sync")
        }

        // If the chord naming changed, reset the chord names
        if (updateSaveNotifications) {
            App.instance2.database.resetChordNames()
        }

        // Returning true tells the caller the editor may close. Every validation failure above
        // returns false and leaves it open.
        return true
    }

}
