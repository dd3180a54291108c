/*
 * Shows either one MIDI icon button or a scrollable list of named preset buttons, and sends the
 * chosen MIDI presets through a MidiPresetSender. The constructor filters the comma-separated
 * preset IDs against the database, finds paired presets, appends the current layout's presets and
 * builds the buttons. Taps go through selectPreset or sendMidi to sendPresetMidi. That method
 * builds the list to send, swaps in paired presets on alternate sends, hands the list to the
 * sender, then copies the selection and activePairedPresets to the sibling MidiButtons of
 * MainScreen or SetListFragment. midiPresets always holds song presets first and layout presets
 * last, so most methods derive songPresetsCount as midiPresets.count() minus
 * layoutMidiPresets.count(). setLayoutParams places the buttons once the final size is known.
 */
package com.lanritor.bandhelper.buttons

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import app.base.ImportPickerFragment
import app.screens.MainScreen
import app.screens.MidiPresetListFragment
import app.screens.SetListFragment
import app.screens.SongEditor
import app.table.ItemEditFragment
import app.util.LayoutUtils
import app.util.MidiPresetSender
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.EditAccess
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.subclasses.ALHorizontalScrollView
import com.lanritor.bandhelper.subclasses.ALScrollView
import com.lanritor.bandhelper.superclasses.MoveResizeRotate
import kotlin.math.roundToInt

/**
 * midiPresets is a comma-separated string of preset record IDs. multipleButtons picks a list of
 * text buttons over a single ImageButton. multipleButtonsScale is a percentage applied to every dp
 * size of the list buttons.
 */
class MidiButton(fragment: ImportPickerFragment, midiPresets: String, midiSongNumber: String, midiSender: MidiPresetSender?, multipleButtons: Boolean, multipleButtonsScale: Int) : RelativeLayout(fragment.context) {
    public var automationButton: AutomationButton? = null
    public var cellId: String? = null
    public var multipleButtonsHorizontal = false
    /**
     * Only 0 shows both kinds together with a divider; 1 and 2 hide the other kind of button in
     * setLayoutParams.
     */
    public var multipleButtonsContent: Int = 0 // 1=songs, 2=layouts
    /**
     * Created lazily by setLayoutParams, and only while both song and layout buttons are shown.
     */
    public var divider: View? = null
    /**
     * The normal, unselected tint. The setter retints every button before storing the value, and
     * clearButtonHighlight later reapplies it to undo a highlight.
     */
    public var buttonTintColor = 0
        set(value) {
            for (button in this.buttons) {
                // List buttons tint both their left icon and their text. A single button uses
                // LayoutUtils tinting when it is a resizeable interactive image, and a plain color
                // filter otherwise.
                if (multipleButtons) {
                    (button as Button).compoundDrawables[0].setColorFilter(value, PorterDuff.Mode.SRC_ATOP)
                    button.setTextColor(value)
                } else {
                    if (resizeableImage && interactive) {
                        LayoutUtils.utils.tintImageView(context, button as ImageButton, value)
                    } else {
                        (button as ImageButton).setColorFilter(value, PorterDuff.Mode.SRC_ATOP)
                    }
                }
            }
            field = value
        }

    public var fragment: ImportPickerFragment
    public var multipleButtons = false
    public var multipleButtonsScale: Int = 0
    public var midiSongNumber: String
    /**
     * Holds the filtered song preset IDs, with layout preset IDs appended after them by
     * loadLayoutPresets; button indexes match these positions.
     */
    public var midiPresets: ArrayList<String>
    /**
     * Holds the IDs of presets named in a song preset's pairedPreset field that pass the active,
     * project and user checks.
     */
    public var pairedPresets: ArrayList<String>
    public var layoutMidiPresets: ArrayList<String>
    /**
     * Song preset IDs whose next send will use their paired preset instead. sendPresetMidi assigns
     * this same list object to sibling buttons, so they share it.
     */
    public var activePairedPresets: ArrayList<String>
    public var midiSender: MidiPresetSender? = null
    public var verticalScrollView: ALScrollView
    public var horizontalScrollView: ALHorizontalScrollView
    public var innerView: RelativeLayout
    public var resizeableImage = false
    /**
     * Any value of 0 or above is an index into midiPresets.
     */
    public var currentMidiPreset: Int // -1 = none selected, -2 = layout presets
    @JvmField
    var interactive: Boolean
    public var buttons: ArrayList<View>

    init {
        this.fragment = fragment
        this.multipleButtons = multipleButtons
        // A scale of 0 or below falls back to 80 percent. At 80, the 60 dp button height becomes
        // 48 dp.
        this.multipleButtonsScale = if (multipleButtonsScale > 0) multipleButtonsScale else 80

        this.midiSongNumber = midiSongNumber
        this.midiPresets = TextHelper.split(midiPresets, ",")
        this.pairedPresets = ArrayList()
        this.layoutMidiPresets = ArrayList()
        this.activePairedPresets = ArrayList()
        this.midiSender = midiSender

        // Add the scroll view and inner view
        this.verticalScrollView = ALScrollView(this.fragment.activity)
        // The buttons go into innerView inside a horizontal scroll view nested in a vertical one.
        // This lets the list scroll either way; setLayoutParams decides which through
        // multipleButtonsHorizontal.
        this.horizontalScrollView = ALHorizontalScrollView(this.fragment.activity)
        this.innerView = RelativeLayout(this.fragment.activity)
        this.addView(this.verticalScrollView)
        this.verticalScrollView.addView(this.horizontalScrollView)
        this.horizontalScrollView.addView(this.innerView)
        this.verticalScrollView.isVerticalScrollBarEnabled = false;
        this.horizontalScrollView.isHorizontalScrollBarEnabled = false;

        // Choose the icon for the fragment that shows this button
        var drawableId = R.mipmap.midi_icon
        // The icon choice applies only to single buttons. List buttons start with midi_icon, which
        // setLayoutParams later replaces with midi_icon_wide.
        if (!this.multipleButtons) {
            if (this.fragment is MainScreen) {
                drawableId = R.mipmap.midi_icon_wide
                // On MainScreen the image is scaled with CENTER_INSIDE, and setLayoutParams gives
                // it a background color when the shape is far from square.
                this.resizeableImage = true
            } else if (this.fragment is SetListFragment) {
                if (App.instance.mainView.isWideLayout) {
                    drawableId = 2131099955
                } else {
                    drawableId = R.mipmap.midi_icon_card
                }
            }
        }

        // Indexes are collected during the loop and removed afterwards, so the list is never
        // changed while it is being iterated.
        val invalidIndexes = ArrayList<Int>()
        // In the preset list or item editor, inactive presets are kept. Project and user
        // mismatches are also kept there when editing is allowed.
        val inEditor = (this.fragment is MidiPresetListFragment || this.fragment is ItemEditFragment)
        var i = 0
        for (presetId in this.midiPresets) {
            if (presetId == "") {
                invalidIndexes.add(i)
            } else {
                if (App.instance.database.getRecord(BandDataStore.TableName.midiPresets, presetId) == null) {
                    // Record no longer exists
                    invalidIndexes.add(i)
                } else {
                    val active = TextHelper.isTruthy(App.instance.database.getRecordField(BandDataStore.TableName.midiPresets, presetId, "active"))
                    val projects = App.instance.database.getRecordField(BandDataStore.TableName.midiPresets, presetId, "projects")
                    val users = App.instance.database.getRecordField(BandDataStore.TableName.midiPresets, presetId, "users")
                    val addedUser = App.instance.database.getRecordField(BandDataStore.TableName.midiPresets, presetId, "addedUser")
                    val editAccess = TextHelper.parseLeadingInt(App.instance.getSetting("editAccess"))
                    // The leading integer of the editAccess setting is compared with EditAccess
                    // ordinals. all always allows editing. addedOnly allows it only when the
                    // preset's addedUser equals the selected user.
                    val editAllowed = (editAccess == EditAccess.all.ordinal || (editAccess == EditAccess.addedOnly.ordinal && (addedUser != null && addedUser == App.instance.selectedUser)))
                    // A preset is dropped if it is inactive outside an editor, or if it is outside
                    // the selected project. It is also dropped if it has a non-empty users list
                    // without the selected user. The last two rules are waived only in an editor
                    // with edit rights.
                    if (!active && !inEditor) {
                        invalidIndexes.add(i)
                    } else if (!TextHelper.split(projects, ",").contains(App.instance.selectedProject) && (!inEditor || !editAllowed)) {
                        invalidIndexes.add(i)
                    } else if (!users.equals("") && !TextHelper.split(users, ",").contains(App.instance.selectedUser) && (!inEditor || !editAllowed)) {
                        invalidIndexes.add(i)
                    }
                }
            }
            i++
        }
        // Removal runs from the highest collected index down, so earlier removals never shift the
        // indexes still waiting. For example, invalid [1, 3] in a list of five removes 3 first,
        // then 1.
        i = invalidIndexes.size - 1
        if (i >= 0) {
            loop@while (true) {
                this.midiPresets.removeAt(invalidIndexes[i])
                i--
                if (i < 0) {
                    break@loop
                }
            }
        }

        // Find paired presets for the ones in the song view
        for (songPresetId in this.midiPresets) {
            // A song preset with no paired record is skipped by the continue.
            val pairedPresetId = App.instance.database.getRecordField(BandDataStore.TableName.midiPresets, songPresetId, "pairedPreset")
            val pairedPesetRecord = App.instance.database.getRecord(BandDataStore.TableName.midiPresets, pairedPresetId) ?: continue

            val active = TextHelper.isTruthy(pairedPesetRecord["active"] as String)
            val projects = TextHelper.split(pairedPesetRecord["projects"] as String, ",")
            val users = pairedPesetRecord["users"] as String

            // Paired presets get the active, project and user filter with no editor exemption.
            if (active && projects.contains(App.instance.selectedProject) && (users.isEmpty() || TextHelper.split(users, ",").contains(App.instance.selectedUser))) {
                this.pairedPresets.add(pairedPresetId)
            }
        }

        // The midiPresetPosition setting restores the selection and is clamped to the last song
        // preset. For example, 5 with three presets gives 2. A value of 0 or below gives -1. This
        // runs before layout presets are appended, so the clamp counts song presets only.
        if (this.midiPresets.count() > 0) {
            val currentIndexObject = App.instance.getSetting("midiPresetPosition")
            val currentIndex: Int = TextHelper.parseLeadingInt(currentIndexObject)
            if (currentIndex > 0) {
                currentMidiPreset = if (currentIndex > this.midiPresets.count() - 1) (this.midiPresets.count() - 1) else currentIndex
            } else {
                currentMidiPreset = -1
            }
        } else {
            currentMidiPreset = -1
        }
        // Load the layout MIDI presets of the current layout
        val mainView = this.fragment as? MainScreen
        val setListFragment = this.fragment as? SetListFragment
        // Only MainScreen and SetListFragment supply a layout name; for any other fragment null is
        // passed and no layout presets are loaded.
        loadLayoutPresets(if (mainView != null) mainView.currentLayout else setListFragment?.setListView?.currentLayout)

        // The button is interactive when it has presets, or when it is a single button with a song
        // number to send as a note trigger.
        if (this.midiPresets.count() == 0) {
            if (this.midiSongNumber == "" || this.multipleButtons) {
                // Nothing to send: no presets and no song number, or a multiple-button view without presets
                this.midiPresets.clear()
                interactive = false
            } else {
                interactive = true
            }
        } else {
            interactive = true
        }

        // If this shows multiple buttons, allow horizontal/vertical scrolling if it's interactive
        if (this.multipleButtons) {
            // A non-interactive list cannot be scrolled.
            this.horizontalScrollView.scrollEnabled = this.interactive
            this.verticalScrollView.scrollEnabled = this.interactive
        }

        // Calculate how many buttons need to be added
        var buttonCount = 1
        // A list with no presets still shows three unlabeled placeholder buttons, which are
        // non-interactive by the rule above.
        if (this.multipleButtons) {
            buttonCount = if (this.midiPresets.count() > 0) this.midiPresets.count() else 3
        }
        this.buttons = ArrayList()
        if (buttonCount > 0) {
            for (x in 1..buttonCount) {
                // Add a button
                var buttonLabel = ""
                // Only buttons that have a preset get that preset's name as their label.
                if (this.multipleButtons && this.midiPresets.count() > x - 1) {
                    buttonLabel = App.instance.database.getRecordField(BandDataStore.TableName.midiPresets, this.midiPresets[x-1], "name")
                }
                if (buttonCount == 1 && this.midiPresets.count() == 0 && this.midiSongNumber != "") {
                    var midiLabel = context.getString((R.string.MIDI_SONG_NUMBER))
                    // Remove the word MIDI from the label
                    buttonLabel = midiLabel.replace("MIDI ", "")
                }
                var button: View
                // Size is set within setLayoutParams
                if (this.multipleButtons) {
                    button = Button(this.fragment.activity)
                    val drawable = BitmapDrawable(resources, BitmapFactory.decodeResource(resources, drawableId))
                    // Compound drawables need explicit bounds; the icon is 30 by 25 dp times the
                    // scale, for example 24 by 20 dp at 80 percent.
                    drawable.setBounds(0, 0, LayoutUtils.utils.floatDpToPx(context, 30.0f * this.multipleButtonsScale / 100), LayoutUtils.utils.floatDpToPx(context, 25.0f * this.multipleButtonsScale / 100))
                    button.setCompoundDrawables(drawable, null, null, null)
                    button.setCompoundDrawablePadding(LayoutUtils.utils.floatDpToPx(context, 15.0f * this.multipleButtonsScale / 100))
                    button.setBackgroundColor(Color.TRANSPARENT)
                    button.gravity = Gravity.FILL_HORIZONTAL
                    button.ellipsize = TextUtils.TruncateAt.MIDDLE
                    // The text size is given in pixels, converted from 25 dp times the scale.
                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutUtils.utils.floatDpToPx(context, 25.0f * this.multipleButtonsScale / 100).toFloat())
                    button.text = buttonLabel
                    button.setLines(1)
                    var height = LayoutUtils.utils.floatDpToPx(context, 60.0f * this.multipleButtonsScale / 100)
                    // The width wraps the content and the height is 60 dp scaled. setLayoutParams
                    // later replaces both with exact bounds.
                    LayoutUtils.utils.setSizeKeepingPosition(button, ViewGroup.LayoutParams.WRAP_CONTENT, height)
                    if (interactive) {
                        // A list button selects the preset at its own position, found through its
                        // index in buttons.
                        button.setOnClickListener({ v -> selectPresetForButton(v as Button) })
                    }
                } else {
                    button = ImageButton(context)
                    button.setBackgroundColor(Color.TRANSPARENT)
                    button.setPadding(0, 0, 0, 0)
                    if (this.resizeableImage) {
                        button.setImageDrawable(BitmapDrawable(App.instance.resources, BitmapFactory.decodeResource(App.instance.resources, drawableId)))
                        button.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    } else {
                        button.setImageResource(drawableId)
                        button.scaleType = ImageView.ScaleType.CENTER
                    }
                    // Fixed sizes are used: 55.2 by 48 dp in a wide set list, 41.4 by 36 dp in a
                    // narrow one, and 42 by 48 dp elsewhere.
                    if (this.fragment is SetListFragment) {
                        if (App.instance.mainView.isWideLayout) {
                            LayoutUtils.utils.setSizeKeepingPosition(button, LayoutUtils.utils.doubleDpToPx(context, 55.2), LayoutUtils.utils.dpToPx(context, 48))
                        } else {
                            LayoutUtils.utils.setSizeKeepingPosition(button, LayoutUtils.utils.doubleDpToPx(context, 41.4), LayoutUtils.utils.dpToPx(context, 36))
                        }
                    } else {
                        LayoutUtils.utils.setSizeKeepingPosition(button, LayoutUtils.utils.dpToPx(context, 42), LayoutUtils.utils.dpToPx(context, 48))
                    }
                    if (interactive) {
                        // A tap sends MIDI and a long press opens the preset menu. Returning true
                        // consumes the long press, so no click follows it.
                        button.setOnClickListener({ v -> sendMidi(v) })
                        button.setOnLongClickListener(View.OnLongClickListener { v -> showPresetMenu(v); true })
                    }
                }
                // buttons and innerView's children are added in the same order, matching
                // midiPresets positions.
                this.buttons.add(button)
                this.innerView.addView(button)
            }
        }

        // Assigning the tint runs its setter, which colors every button just created.
        if (interactive) {
            if (this.fragment is MainScreen && !this.multipleButtons) {
                buttonTintColor = App.instance.songsPerSet
            } else {
                buttonTintColor = App.instance.pitchTextColumn
            }
        } else {
            buttonTintColor = App.instance.paginationIndex
        }

        if (this.multipleButtons) {
            // A list's width is the button count times the first button's width plus 6 pixels. For
            // example, three 100 px buttons give 318 px.
            LayoutUtils.utils.setSizeKeepingPosition(this, (buttonCount * (this.buttons[0].width + 6)), this.buttons[0].height)
        } else {
            LayoutUtils.utils.setSizeKeepingPosition(this, this.buttons[0].width, this.buttons[0].height)
        }
    }

    /**
     * The integer dp values are truncated before conversion. At scale 80, 34*80/100 gives 27 and
     * 25*80/100 gives 20, so each button counts as 47 dp, multiplied by the button count.
     */
    public fun getTotalButtonWidth(): Double {
        var width: Double
        width = LayoutUtils.utils.dpToPxDouble(context, 34 * this.multipleButtonsScale / 100) + LayoutUtils.utils.dpToPxDouble(context, 25 * this.multipleButtonsScale / 100)
        width *= this.buttons.size / 1.0
        return width
    }

    /**
     * This is the same per-button figure as getTotalButtonWidth, without multiplying by the count.
     */
    public fun getSingleButtonWidth(): Double {
        var width: Double
        width = LayoutUtils.utils.dpToPxDouble(context, 34 * this.multipleButtonsScale / 100) + LayoutUtils.utils.dpToPxDouble(context, 25 * this.multipleButtonsScale / 100)
        return width
    }

    /**
     * Clears the highlight on every list button and marks nothing selected. It sends nothing and
     * leaves activePairedPresets unchanged.
     */
    public fun resetSelection() {
        if (multipleButtons) {
            var i = 0
            val max = this.midiPresets.count() - 1
            if (max >= 0) {
                loop@while (true) {
                    clearButtonHighlight(i)
                    // The post-increment compares before adding, so the loop covers every index
                    // from 0 through max.
                    if (i++ >= max)
                        break@loop
                }
            }
        }
        currentMidiPreset = -1
    }

    /**
     * showPresetMenu inserts "---" after the song presets whenever there are any, so menu indexes
     * past that point are one too high. For example, with song presets A, B and layout preset L,
     * the menu is A, B, ---, L, and menu index 3 maps to 2 (L).
     */
    public fun sendAdditionalMidiByAlteredIndex(index: Int) {
        // If a menu is shown from the menu button this is the index of presets, which includes song presets and layout presets and a dash header
        var alteredIndex = index
        val songPresetsCount = this.midiPresets.count() - this.layoutMidiPresets.count()
        if (songPresetsCount > 0 && alteredIndex >= songPresetsCount) {
            alteredIndex--
        }
        selectPresetAt(alteredIndex)
    }

    /**
     * The new index wraps at both ends. With three presets, current 2 and offset 1 gives 0, and
     * current 0 and offset -1 gives 2. A current of -1 or -2 with offset -1 also goes to the last
     * preset.
     */
    public fun selectAdjacentPreset(offset: Int) {
        // If it's negative, set it to the last preset
        // If it's greater than the last index, set it to the first
        var newIndex = currentMidiPreset + offset
        if (newIndex < 0)
            newIndex = midiPresets.count() - 1
        if (newIndex > midiPresets.count() - 1)
            newIndex = 0

        // Set the preset
        val presetId = this.midiPresets[newIndex]
        selectPreset(presetId, newIndex)
    }

    /**
     * A negative index means look the ID up, first in midiPresets and then in pairedPresets. A
     * non-interactive button or an unknown ID does nothing. A found preset is highlighted, then
     * sent alone.
     */
    fun selectPreset(presetId: String, indexParam: Int) {
        if (!interactive)
            return
        var index = indexParam
        if (index < 0)
            index = this.midiPresets.indexOf(presetId)
        if (index < 0)
            index = this.pairedPresets.indexOf(presetId)
        if (index < 0)
            return

        selectPresetIndex(index)

        // While automation plays back, playing a paired preset marks the song preset at that index
        // as active. Playing a song preset clears its active mark.
        val automationButton = this.automationButton
        if (automationButton != null && automationButton.automationIsPlaying) {
            // Add the sent paired preset (the index will be relative to pairedMidiPresets, but we need it relative to midiPresets
            if (this.pairedPresets.contains(presetId)) {
                val nonPairedPresetId = this.midiPresets[index]
                if (!this.activePairedPresets.contains(nonPairedPresetId)) {
                    this.activePairedPresets.add(nonPairedPresetId)
                }
            } else if (this.activePairedPresets.contains(presetId)) {
                this.activePairedPresets.remove(presetId)
            }
        }
        // Passing true for additional presets forces a single-preset send even when
        // sendMidiPresetsTogether is set. isNoteTrigger true makes the sender's pendingValue the
        // song number.
        sendPresets(null, true, true, true)
    }

    fun selectPresetAt(index: Int) {
        // An index outside midiPresets, such as -1 from a button not found in buttons, is ignored.
        val presetId = this.midiPresets.getOrNull(index) ?: return
        selectPreset(presetId, index)
    }

    /**
     * Sends every layout preset and marks currentMidiPreset as -2, recording the event first if
     * automation is recording.
     */
    fun sendLayoutMidi(sender: Any?) {
        if (!interactive)
            return
        val automationButton = this.automationButton
        if (automationButton != null && automationButton.automationIsRecording)
            automationButton.recordEvent("sendLayoutMidi", "")
        sendPresetMidi(sender, false, false, true, false)
    }

    public fun sendMidi(sender: Any?) {
        if (!interactive)
            return

        val fragment = this.fragment
        if (fragment is SetListFragment) {
            val cellId = this.cellId
            // When the tapped set list cell differs from the selected row, the fragment updates
            // its buttons for that cell before the send.
            if (cellId != null && fragment.selectedIndex != TextHelper.parseLeadingInt(cellId)) {
                fragment.updateButtonsForCell(cellId, true)
            }
        }
        val automationButton = this.automationButton
        if (automationButton != null && automationButton.automationIsRecording)
            automationButton.recordEvent("sendMidi", "")
        // Sends all song presets when sendMidiPresetsTogether is set, and otherwise only the
        // current one.
        sendPresetMidi(sender, false, true, false, true)
    }

    fun sendPresets(sender: Any?, sendAdditionalMidiPresets: Boolean, sendSongMidiPresets: Boolean, isNoteTrigger: Boolean) {
        // If sendAdditionalMidiPresets is true, send only the selected preset, regardless if the setting is set to send MIDI presets together
        // If sendSongMidiPresets is true, send just the selected MIDI preset or the song MIDI presets, depending on preferences
        sendPresetMidi(sender, sendAdditionalMidiPresets, sendSongMidiPresets, false, isNoteTrigger)
    }

    fun sendPresetMidi(sender: Any?, sendAdditionalMidiPresets: Boolean, sendSongMidiPresets: Boolean, sendLayoutMidiPresets: Boolean, isNoteTrigger: Boolean) {
        // Nothing happens without a sender.
        val midiSender = this.midiSender ?: return

        // A send with nothing selected starts at the first preset.
        if (this.currentMidiPreset < 0) {
            this.currentMidiPreset = 0
        }
        val midiPresets: ArrayList<String> = this.midiPresets
        var presets: ArrayList<String>
        // Song presets are sent all together or as the single current one. Layout presets are sent
        // all together. Otherwise an empty list goes to the sender.
        if (sendSongMidiPresets && midiPresets.count() > 0) {
            val sendMidiPresetsTogetherObject = App.instance.getSetting("sendMidiPresetsTogether")
            val sendMidiPresetsTogether = TextHelper.isTruthy(sendMidiPresetsTogetherObject)
            if (sendMidiPresetsTogether && !sendAdditionalMidiPresets) {
                // Send all song MIDI presets
                val midiPresetCount = this.midiPresets.count() - this.layoutMidiPresets.count()
                presets = ArrayList(midiPresets.subList(0, midiPresetCount))
                this.currentMidiPreset = -1
            } else {
                // Send just one MIDI preset at index
                val selectedPreset = midiPresets.getOrNull(this.currentMidiPreset)
                // If the current index is past the end, an empty list is sent.
                presets = if (selectedPreset != null) arrayListOf(selectedPreset) else arrayListOf()
            }
        } else if (sendLayoutMidiPresets) {
            presets = ArrayList(this.layoutMidiPresets)
            // -2 makes selectPresetIndex highlight every layout button.
            this.currentMidiPreset = -2
        } else {
            presets = arrayListOf()
        }

        // Toggle paired presets: the first send marks a preset as active, the next send uses its paired preset instead
        val midiPresetList = this.fragment is MidiPresetListFragment
        var logPreset = ""
        var pairedPresetIndex = -1
        if (!midiPresetList) {
            val max = presets.size - 1
            if (max >= 0) {
                var i = 0
                loop@while (true) {
                    // Each send of a preset with a pairedPreset flips it. For example, if A is
                    // paired with B, the first send sends A and marks A active. The next send
                    // sends B instead, unmarks A and clears A's highlight.
                    val presetId = presets[i]
                    val pairedPresetId = App.instance.database.getRecordField(BandDataStore.TableName.midiPresets, presetId, "pairedPreset")
                    if (pairedPresetId != "") {
                        if (!this.activePairedPresets.contains(presetId)) {
                            this.activePairedPresets.add(presetId)
                        } else {
                            // Use the paired preset ID instead of this one
                            presets[i] = pairedPresetId

                            // Remember the index of the preset whose highlight is cleared
                            pairedPresetIndex = midiPresets.indexOf(presetId)

                            this.activePairedPresets.remove(presetId)
                        }
                    }

                    if (i++ >= max)
                        break@loop
                }
            }
        }

        // Record the additional preset if automation is recording
        val automationButton = this.automationButton
        // Only the first preset ID is recorded as the automation event.
        if (sendAdditionalMidiPresets && automationButton != null && presets.size > 0 && automationButton.automationIsRecording) {
            automationButton.recordEvent("sendAdditionalMidi", presets[0])
        }
        // pendingValue and presets must be set before sendAll, which receives this button as its
        // argument.
        midiSender.pendingValue = (if (isNoteTrigger) this.midiSongNumber else logPreset)
        midiSender.presets = presets
        midiSender.sendAll(this)

        // Copies the selection to the sibling buttons on the same screen. Each sibling gets a
        // reference to this activePairedPresets list, not a copy.
        val mainView = this.fragment as? MainScreen
        val setList = this.fragment as? SetListFragment
        if (mainView != null) {
            // On MainScreen, a single button updates midiButton2 and a list updates midiButton.
            // The set list song button is updated in either case.
            if (!this.multipleButtons && mainView.midiButton2 != null) {
                mainView.midiButton2?.selectPresetIndex(this.currentMidiPreset)
                mainView.midiButton2?.activePairedPresets = this.activePairedPresets
                if (pairedPresetIndex > -1) {
                    mainView.midiButton2?.clearButtonHighlight(pairedPresetIndex)
                }
            } else if (this.multipleButtons && mainView.midiButton != null) {
                mainView.midiButton?.selectPresetIndex(this.currentMidiPreset)
                mainView.midiButton?.activePairedPresets = this.activePairedPresets
                if (pairedPresetIndex > -1) {
                    mainView.midiButton?.clearButtonHighlight(pairedPresetIndex)
                }
            }
            if (mainView.setListViewSongs.midiButton != null) {
                mainView.setListViewSongs.midiButton?.selectPresetIndex(this.currentMidiPreset)
                mainView.setListViewSongs.midiButton?.activePairedPresets = this.activePairedPresets
                if (pairedPresetIndex > -1) {
                    mainView.setListViewSongs.midiButton?.clearButtonHighlight(pairedPresetIndex)
                }
            }
        } else if (setList != null) {
            if (setList.setListView.midiButton != null) {
                setList.setListView.midiButton?.selectPresetIndex(this.currentMidiPreset)
                setList.setListView.midiButton?.activePairedPresets = this.activePairedPresets
                if (pairedPresetIndex > -1) {
                    setList.setListView.midiButton?.clearButtonHighlight(pairedPresetIndex)
                }
            }
            if (setList.setListView.midiButton2 != null) {
                setList.setListView.midiButton2?.selectPresetIndex(this.currentMidiPreset)
                setList.setListView.midiButton2?.activePairedPresets = this.activePairedPresets
                if (pairedPresetIndex > -1) {
                    setList.setListView.midiButton2?.clearButtonHighlight(pairedPresetIndex)
                }
            }
        }

        // Finally updates this button's own highlight; selectPresetIndex also stores the index
        // back into currentMidiPreset.
        selectPresetIndex(this.currentMidiPreset)
        if (pairedPresetIndex > -1) {
            clearButtonHighlight(pairedPresetIndex)
        }
    }

    fun selectPresetForButton(button: Button) {
        // List buttons sit at the same positions as their presets, so a button's index is its
        // preset index.
        this.selectPresetAt(this.buttons.indexOf(button))
    }

    fun clearButtonHighlight(index: Int) {
        var index = index
        // A single button always uses index 0.
        if (!multipleButtons)
            index = 0
        val button: View? = this.buttons.getOrNull(index)
        // A tag of "" means the button is already cleared. A button whose tag was never set is not
        // equal to "", so it is still tinted.
        if (button == null || button.tag == "") {
            return
        }
        if (multipleButtons) {
            (button as Button).compoundDrawables[0].setColorFilter(this.buttonTintColor, PorterDuff.Mode.SRC_ATOP)
        } else {
            if (resizeableImage && interactive) {
                LayoutUtils.utils.tintImageView(context, button as ImageButton, this.buttonTintColor)
            } else {
                (button as ImageButton).setColorFilter(this.buttonTintColor, PorterDuff.Mode.SRC_ATOP)
            }
        }
        button.setTag("") // This doubles as meaning the button is not selected
    }

    /**
     * The selected index is shifted to match the menu. For example, with two song presets and one
     * layout preset, current 2 becomes menu index 3. Negative values are passed through unchanged,
     * and the callback reverses the shift.
     */
    fun showPresetMenu(sender: View) {
        var selectedIndex = this.currentMidiPreset
        val count = this.midiPresets.count()
        // Add song MIDI presets
        // Add a dash between song presets and layout MIDI presets
        val songPresetsCount = count - this.layoutMidiPresets.count()
        val presets = ArrayList<String>()
        var i = 0
        if (count > 0) {
            loop@while (true) {
                // The dash appears only when the loop reaches songPresetsCount, which happens only
                // if layout presets follow song presets.
                if (songPresetsCount > 0 && i == songPresetsCount) {
                    presets.add("---")
                    if (selectedIndex >= songPresetsCount)
                        selectedIndex++
                }
                presets.add(App.instance.database.getRecordField(BandDataStore.TableName.midiPresets, this.midiPresets[i], "name"))

                if (i++ >= count - 1)
                    break@loop
            }
        }

        val title = context.getString(TextHelper.localizeHeading(context, R.string.MIDI_PRESETS))
        // A chosen menu entry goes to sendAdditionalMidiByAlteredIndex, which maps it back to a
        // midiPresets index and sends it.
        this.fragment.showSimplePopupMenu("midiButton", title, presets, selectedIndex, ::sendAdditionalMidiByAlteredIndex, this, sender)
    }

    /**
     * A single button always uses index 0. A negative or out-of-range index is ignored by
     * getOrNull. The "selected" tag stops a button from being tinted twice.
     */
    fun highlightButton(indexParam: Int) {
        if (!interactive)
            return
        var index = indexParam
        if (!multipleButtons)
            index = 0
        val buttonObject: View? = this.buttons.getOrNull(index)
        val button = buttonObject ?: return
        if (button.tag == "selected") {
            return
        }
        if (multipleButtons) {
            (button as Button).compoundDrawables[0].setColorFilter(App.instance.presetCount, PorterDuff.Mode.SRC_ATOP)
        } else {
            if (resizeableImage && interactive) {
                LayoutUtils.utils.tintImageView(context, button as ImageButton, App.instance.presetCount)
            } else {
                (button as ImageButton).setColorFilter(App.instance.presetCount, PorterDuff.Mode.SRC_ATOP)
            }
        }
        button.setTag("selected")
    }

    /**
     * Changes only the visual selection and currentMidiPreset, and never sends. A list clears
     * every highlight, highlights by index, and then highlights any active paired presets.
     */
    public fun selectPresetIndex(indexParam: Int) {
        var index = indexParam
        if (this.multipleButtons == true) {
            // Remove the highlight from all preset buttons
            var i = 0
            val max = this.midiPresets.count() - 1
            if (max >= 0) {
                loop@while (true) {
                    clearButtonHighlight(i)
                    if (i++ >= max)
                        break@loop
                }
            }

            // Highlight the selected preset, all song presets (-1) or all layout presets (-2)
            val songPresetsCount = this.midiPresets.count() - this.layoutMidiPresets.count()
            // With three song and two layout presets, -2 highlights buttons 3 and 4, and -1
            // highlights 0, 1 and 2. Any other index highlights one button.
            when (index) {
                -2 -> {
                    if (songPresetsCount < this.midiPresets.count()) {
                        i = songPresetsCount
                        loop@ do {
                            highlightButton(i)
                            i++
                        } while (i < this.midiPresets.count())
                    }
                }
                -1 -> {
                    if (songPresetsCount > 0) {
                        i = 0
                        loop@ do {
                            highlightButton(i)
                            i++
                        } while (i < songPresetsCount)
                    }
                }
                else -> highlightButton(index)
            }

            // Highlight the paired MIDI buttons
            for (presetId in this.activePairedPresets) {
                // Each button whose preset is waiting to switch to its pair stays highlighted. An
                // ID not found gives -1, which highlightButton ignores.
                highlightButton(this.midiPresets.indexOf(presetId))
            }

            // Scroll to the selected preset unless it is -1
            // If this controller is currently recording an automation event, don't scroll to the selected option
            val automationButton = this.automationButton
            // For -2 the list scrolls to the first layout button. For -1 it does not scroll, and
            // it does not scroll while automation is recording.
            val scrollButton = this.buttons.getOrNull(if (index == -2) songPresetsCount else index)
            if (index != -1 && scrollButton != null && (automationButton == null || !automationButton.automationIsRecording)) {
                if (this.multipleButtonsHorizontal) {
                    this.horizontalScrollView.smoothScrollTo(scrollButton.left, 0)
                } else {
                    this.verticalScrollView.smoothScrollTo(0, scrollButton.top)
                }
            }
        }
        // In the song editor, highlight the single button while a paired preset is active
        if (this.fragment is SongEditor) {
            if (this.activePairedPresets.count() > 0) {
                highlightButton(0)
            } else {
                clearButtonHighlight(0)
            }
        }
        // The index is stored even for single buttons, so later sends know the selection.
        this.currentMidiPreset = index
    }

    /**
     * Presets listed on the named layout that still exist and pass the active, project and user
     * filter are collected in order. They are then appended after the song presets. A null layout
     * name adds nothing.
     */
    public fun loadLayoutPresets(layoutName: String?) {
        // Load the MIDI presets of the layout from the database and save them into the variable
        this.layoutMidiPresets.clear()

        if (layoutName != null) {
            val presetsObject = App.instance.database.getRecordField(BandDataStore.TableName.layouts, layoutName, "midiPresets")
            val presetIds = TextHelper.split(presetsObject, ",")
            for (presetId in presetIds) {
                // Check if the ID had been deleted
                val record = App.instance.database.getRecord(BandDataStore.TableName.midiPresets, presetId) ?: continue

                val active = TextHelper.isTruthy(record["active"] as String)
                val projects = TextHelper.split(record["projects"] as String, ",")
                val users = record["users"] as String

                if (active && projects.contains(App.instance.selectedProject) && (users.isEmpty() || TextHelper.split(users, ",").contains(App.instance.selectedUser))) {
                    this.layoutMidiPresets.add(presetId)
                }
            }
        }
        // Appending at the end keeps the rule that song presets come first, which every
        // songPresetsCount calculation depends on.
        this.midiPresets.addAll(this.layoutMidiPresets)
    }

    override fun setLayoutParams(params: ViewGroup.LayoutParams) {
        super.setLayoutParams(params)
        // Both scroll views take the full given size, while innerView is sized to the content
        // below so it can scroll.
        LayoutUtils.utils.setSizeKeepingPosition(this.verticalScrollView, params.width, params.height)
        LayoutUtils.utils.setSizeKeepingPosition(this.horizontalScrollView, params.width, params.height)

        // The sizes are in pixels: a 34 dp cell, 25 dp text, an 18 dp padding and a 30 by 26 dp
        // icon, all times the scale, plus a fixed 12 dp icon padding.
        if (this.multipleButtons) {
            // These are in pixels
            val height = LayoutUtils.utils.floatDpToPx(context, 34.0f * this.multipleButtonsScale / 100).toFloat()
            val xPadding = LayoutUtils.utils.floatDpToPx(context, 18.0f * this.multipleButtonsScale / 100).toFloat()
            var textHeight = LayoutUtils.utils.floatDpToPx(context, 25.0f * this.multipleButtonsScale / 100).toFloat()
            val imageWidth = LayoutUtils.utils.floatDpToPx(context, 30.0f * this.multipleButtonsScale / 100).toFloat()
            val imageHeight = LayoutUtils.utils.floatDpToPx(context, 26.0f * this.multipleButtonsScale / 100).toFloat()
            val imagePadding = LayoutUtils.utils.dpToPx(context, 12).toFloat()

            // Reapply the text size in case the scale changed
            for (button in this.buttons) {
                (button as Button).setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight)
            }

            // Set the correct visibility to buttons
            for (button in this.buttons) {
                val index = this.buttons.indexOf(button)

                // Hide song or layout preset buttons
                val songPresetsCount = this.midiPresets.count() - this.layoutMidiPresets.count()
                // Content mode 1 hides layout buttons and mode 2 hides song buttons.
                if (this.multipleButtonsContent == 1 && index >= songPresetsCount) {
                    button.setVisibility(View.GONE)
                } else if (this.multipleButtonsContent == 2 && index < songPresetsCount) {
                    button.setVisibility(View.GONE)
                } else {
                    button.setVisibility(View.VISIBLE)
                }
            }

            // Size the views; on a wide layout a fragment view narrower than 768dp keeps the buttons in rows
            if (params.height < height + (textHeight + height) && !(App.instance.mainView.isWideLayout && (this.fragment.view?.width ?: 0) < LayoutUtils.utils.dpToPx(context, 768))) {
                this.multipleButtonsHorizontal = true

                // Width is based on the characters in the button
                val maxWidth = LayoutUtils.utils.dpToPx(context, 360).toFloat()
                val paint = Paint()
                var innerViewWidth = 0f
                var x = 0f
                for (button in this.buttons) {
                    if (button.visibility == View.VISIBLE) {
                        paint.setTextSize((button as Button).textSize)
                        paint.setTypeface(button.typeface)
                        var sizeOffset = LayoutUtils.utils.dpToPx(context, 15).toFloat()
                        // Each width is the icon, its padding, the measured text times 1.2, 15 dp
                        // and the x padding, capped at 360 dp. Only visible buttons are placed,
                        // side by side from x = 0.
                        var width = imageWidth + imagePadding + (paint.measureText(button.text, 0, button.getText().length) * 1.2f + sizeOffset) + xPadding
                        width = width.coerceAtMost(maxWidth)
                        LayoutUtils.utils.setRelativeBounds(button, x.roundToInt(), 0f.roundToInt(), width.roundToInt(), (height + textHeight).roundToInt())
                        x += width
                        innerViewWidth += width
                    }
                }
                LayoutUtils.utils.setSizeKeepingPosition(this.innerView, innerViewWidth.roundToInt(), params.height)
            } else {
                // In a vertical list each button takes the full width and is cell plus text tall,
                // which is 59 dp at scale 100. The stacked total sets innerView's height.
                this.multipleButtonsHorizontal = false
                var y = 0f
                var innerViewHeight = 0f
                var width: Float

                for (button in this.buttons) {
                    width = params.width / 1f
                    LayoutUtils.utils.setRelativeBounds(button, 0f.roundToInt(), (0f + y).roundToInt(), width.roundToInt(), (height + textHeight).roundToInt())
                    y += height + textHeight
                    innerViewHeight += height + textHeight
                }
                LayoutUtils.utils.setSizeKeepingPosition(this.innerView, params.width, innerViewHeight.roundToInt())
            }

            // Add a divider if there are song buttons and layout buttons visible
            val songPresetsCount = this.midiPresets.count() - this.layoutMidiPresets.count()
            val layoutPresetsCount = this.layoutMidiPresets.count()
            // The divider needs content mode 0 and at least one song and one layout preset. Then
            // buttons[songPresetsCount] is the first layout button.
            if (this.multipleButtonsContent == 0 && this.buttons.size > 0 && songPresetsCount > 0 && layoutPresetsCount > 0) {
                if (this.divider == null) {
                    this.divider = View(context)
                    (this.divider as View).setBackgroundColor(App.instance.dividerColor)
                }
                val buttonView = this.buttons[songPresetsCount]
                if (this.multipleButtonsHorizontal) {
                    // In a row, the divider is a 1 px vertical line half the x padding left of the
                    // first layout button. In a column, it is a 1 px horizontal line at that
                    // button's top.
                    LayoutUtils.utils.setRelativeBounds((this.divider as View), (buttonView.x - xPadding / 2f).roundToInt(), 0, 1, 0 + this.height)
                } else {
                    LayoutUtils.utils.setRelativeBounds((this.divider as View), 0, buttonView.y.roundToInt(), 0 + this.width, 1)
                }
                // The divider is added to this view, not innerView, and only once.
                if ((this.divider as View).parent == null) {
                    this.addView(this.divider)
                }
            } else {
                // Remove the divider if it shouldn't be shown
                LayoutUtils.utils.removeFromParent(this.divider)
            }

            // Every list icon is replaced with midi_icon_wide at the scaled bounds, tinted with
            // the current buttonTintColor.
            for (button in this.buttons) {
                val drawable = BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.mipmap.midi_icon_wide))
                drawable.colorFilter = PorterDuffColorFilter(this.buttonTintColor, PorterDuff.Mode.SRC_ATOP)
                drawable.setBounds(0, 0, imageWidth.roundToInt(), imageHeight.roundToInt())
                (button as Button).setCompoundDrawables(drawable, null, null, null)
            }
        } else {
            val button = this.buttons[0]

            // A single button fills the whole given size.
            LayoutUtils.utils.setRelativeBounds(button, 0, 0, params.width, params.height)
            if (this.resizeableImage) {
                val moveableLayout = this.parent as? MoveResizeRotate
                var hasBackground = false
                if (moveableLayout != null) {
                    hasBackground = (moveableLayout.background != null)
                }
                // A shape outside roughly 0.615 to 1.625 gets a background color unless the parent
                // MoveResizeRotate already has a background. For example, 200 by 100 px gives a
                // ratio of 2.0, so the button is filled.
                val aspectRatio = params.width.toDouble() / params.height
                if ((aspectRatio > 1.625) || (aspectRatio < 0.615)) {
                    if (!hasBackground) {
                         button.setBackgroundColor(App.instance.columnCount)
                    } else {
                         button.setBackgroundColor(Color.TRANSPARENT)
                    }
                } else {
                     button.setBackgroundColor(Color.TRANSPARENT)
                }
            }
        }
    }
}
