/*
 * A pitch button that plays a stored pitch sound when tapped and opens a list of pitch sounds on a
 * long press. The constructor picks an image and a size from the hosting fragment type and the
 * wide-layout flag. It then calls refreshState, which derives enabled from the pitch string,
 * attaches or clears both listeners and sets the tint. A tap runs play, which may first ask a
 * SetListFragment to update the buttons for this cell, records an automation event while
 * recording, and then hands the pitch to the SoundPlayer. Choosing a menu entry calls
 * playAdditionalPitchByIndex, which stores that pitch and plays it.
 */
package com.lanritor.bandhelper.buttons

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import app.base.ImportPickerFragment
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.MoveResizeRotate
import app.screens.MainScreen
import app.screens.SetListFragment
import app.util.DisplayUtils
import app.util.SoundPlayer
import app.util.TextHelper

class PitchButton(fragment: ImportPickerFragment, pitch: String, pitchPlayer: SoundPlayer?) : RelativeLayout(fragment.context) {
    var fragment: ImportPickerFragment = fragment
    var cellId: String? = null
    var pitch: String = pitch
        get() {
            return field
        }
        set(value) {
            field = value
        }
    var resizeableImage: Boolean = false
        get() {
            return field
        }
        set(value) {
            field = value
        }
    lateinit var button: ImageButton
    var pitchPlayer: SoundPlayer? = pitchPlayer
        get() {
            return field
        }
        set(value) {
            field = value
        }
    var automationButton: AutomationButton? = null
    /**
     * The setter gets its own JVM name so it does not clash with View.setEnabled. It keeps a
     * separate flag and never changes the view's own enabled state.
     */
    @set:JvmName("setEnabledJvm")
    var enabled: Boolean = false
        get() {
            return field
        }
        set(value) {
            field = value
        }
    var buttonTintColor: Int = 0
        get() {
            return field
        }
        set(value) {
            // Only resizable images (MainScreen) are tinted through DisplayUtils, and only while
            // enabled; every other case gets a SRC_ATOP colour filter. Because of this, enabled
            // must be set before the tint, which is the order refreshState uses.
            if (this.resizeableImage && enabled) {
                DisplayUtils.tintImageView(this.context, this.button, value)
            } else {
                this.button.setColorFilter(value, PorterDuff.Mode.SRC_ATOP)
            }
            field = value
        }

    init {
        val imageResourceToUse: Int
        if (fragment is MainScreen) {
            imageResourceToUse = R.drawable.pitchesgrid
            // Only this branch marks the image resizable, which selects bitmap decoding,
            // CENTER_INSIDE scaling, the DisplayUtils tint path and the aspect-ratio background in
            // setLayoutParams.
            resizeableImage = true
        } else if (fragment is SetListFragment) {
            imageResourceToUse = if (App.instance.mainView.isWideLayout) {
                R.drawable.pitchesdrawer
            } else {
                R.drawable.piano
            }
        } else {
            imageResourceToUse = R.drawable.pitches
        }

        button = ImageButton(this.context)
        button.setBackgroundColor(Color.TRANSPARENT)
        button.setPadding(0, 0, 0, 0)
        if (resizeableImage) {
            val b = BitmapFactory.decodeResource(App.instance.resources, imageResourceToUse)
            val d = BitmapDrawable(App.instance.resources, b)
            button.setImageDrawable(d)
            button.scaleType = ImageView.ScaleType.CENTER_INSIDE
        } else {
            button.setImageResource(imageResourceToUse)
            button.scaleType = ImageView.ScaleType.CENTER
        }
        val du = DisplayUtils
        // Set-list buttons are 55.2×48 dp in the wide layout and 41.4×36 dp otherwise; every other
        // host uses 42×48 dp.
        if (this.fragment is SetListFragment) {
            if (App.instance.mainView.isWideLayout) {
                du.setSizeKeepingPosition(button, du.doubleDpToPx(this.context, 55.2), du.dpToPx(this.context, 48))
            } else {
                du.setSizeKeepingPosition(button, du.doubleDpToPx(this.context, 41.4), du.dpToPx(this.context, 36))
            }
        } else {
            du.setSizeKeepingPosition(button, du.dpToPx(this.context, 42), du.dpToPx(this.context, 48))
        }
        du.setSizeKeepingPosition(this, button.width, button.height)
        this.addView(button)
        // This must run after button is assigned, because it sets listeners and the tint on it.
        refreshState()
    }

    private fun handleClick(button: PitchButton, sender: View) {
        button.play(sender)
    }

    /**
     * Returning true consumes the long press, so no click fires after the picker opens.
     */
    private fun handleLongClick(button: PitchButton, sender: View): Boolean {
        button.showPitchPicker(sender)
        return true
    }

    fun playAdditionalPitchByIndex(index: Int) {
        Log.d("playAddlPitchByIndex", "play pitch $index")
        // Menu indexes are 0-based and pitches are 1-based, so index 2 stores "3". play still
        // returns early if the button was disabled when refreshState last ran.
        pitch = (index + 1).toString()
        play(button)
    }

    fun play(sender: Any?) {
        if (!enabled) {
            return
        }
        val fv = fragment
        // On a set list, a tap from a cell other than the selected one first updates the buttons
        // for that cell. The cell's leading integer is what is compared with selectedIndex.
        if (fv is SetListFragment && cellId != null) {
            if (fv.selectedIndex != TextHelper.parseLeadingInt(cellId!!)) {
                fv.updateButtonsForCell(cellId!!, true)
            }
        }
        // record event (if applicable)
        automationButton?.let {
            if (it.automationIsRecording) {
                it.recordEvent("playPitch", "")
            }
        }
        // play the pitch
        pitchPlayer?.setSoundKey(pitch)
        pitchPlayer?.playSound(this)
    }

    fun showPitchPicker(sender: View) {
        val app = App.instance
        val ids = app.database.listIds(BandDataStore.TableName.pitchSounds, "sortOrder", false, false)
        val names = app.database.getColumnForKeys(BandDataStore.TableName.pitchSounds, "name", ids)
        // A pitch of "3" preselects menu entry 2.
        val selectedIndex = TextHelper.parseLeadingInt(pitch) - 1 /* adjust for 1-based index */
        this.fragment.showPopupMenu("pitchButton", this.context.getString(R.string.PITCH),
            names.filterNotNull(), selectedIndex, ArrayList(), true,
            this::playAdditionalPitchByIndex, this, sender
        )
    }

    fun refreshState() {
        // A pitch whose leading integer is 0 or less disables the button, clears both listeners
        // and takes its tint from App.instance.paginationIndex. Enabled buttons use
        // App.instance.songsPerSet on MainScreen and App.instance.pitchTextColumn elsewhere.
        enabled = TextHelper.parseLeadingInt(pitch) > 0
        if (enabled) {
            button.setOnClickListener { button -> handleClick(this, button) }
        } else {
            button.setOnClickListener(null)
        }
        if (enabled) {
            button.setOnLongClickListener { button -> handleLongClick(this, button) }
        } else {
            button.setOnLongClickListener(null)
        }
        buttonTintColor = if (enabled) {
            if (fragment is MainScreen) {
                App.instance.songsPerSet
            } else {
                App.instance.pitchTextColumn
            }
        } else {
            App.instance.paginationIndex
        }
    }

    override fun setLayoutParams(params: ViewGroup.LayoutParams) {
        super.setLayoutParams(params)
        DisplayUtils.setRelativeBounds(button, 0, 0, params.width, params.height)
        if (resizeableImage) {
            val moveResizeRotate = this.parent as? MoveResizeRotate
            val hasBackground = (moveResizeRotate?.background != null)
            // Width becomes a Double so the ratio keeps its fraction. For example, 200×100 gives
            // 2.0, which is above 1.625, so a button without a background gets the
            // App.instance.columnCount colour; 100×100 gives 1.0 and stays transparent.
            val width = params.width.toDouble()
            val height = params.height
            if ((((width / height) > 1.625) || ((width / height) < 0.615)) && !hasBackground) {
                this.button.setBackgroundColor(App.instance.columnCount)
            } else {
                this.button.setBackgroundColor(Color.TRANSPARENT)
            }
        }
    }
}
