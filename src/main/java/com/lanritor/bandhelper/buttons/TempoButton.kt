/*
 * Builds a metronome button that starts and stops a TempoPlayer using this button's tempo, time
 * signature, subdivisions and duration. The init block picks images and size from the hosting
 * fragment. updateEnabledState then uses tempo to decide whether taps are wired and which tint
 * applies, and setting the tint redraws the default image. A tap goes through onPressed, which
 * stops a player owned by another button, may update the set-list cell, and then toggles play or
 * stop.
 */
package com.lanritor.bandhelper.buttons

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import app.base.ImportPickerFragment
import app.screens.MainScreen
import app.screens.SetListFragment
import app.util.DisplayUtils
import app.util.PrefUtils
import app.util.TempoPlayer
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.superclasses.MoveResizeRotate

class TempoButton(
    var fragment: ImportPickerFragment, var tempo: Double, var timeSignature: String,
    var subdivisions: String, var songDuration: Int, var tempoPlayer: TempoPlayer?
) : RelativeLayout(fragment.requireContext()) {

    var button: ImageButton
    /**
     * Every assignment redraws the default image through refreshDefaultImage, so changing the tint
     * also replaces any flash image on screen.
     */
    var buttonTintColor = 0
        set(value) {
            field = value
            refreshDefaultImage()
        }
    var defaultImage: BitmapDrawable? = null
    var flashImage: BitmapDrawable? = null
    var defaultImageResource = 0
    var flashImageResource = 0
    /**
     * The JVM setter is renamed so it does not clash with View.setEnabled. This flag gates taps
     * and image handling, not the View's own enabled state.
     */
    @set:JvmName("setEnabledJvm")
    var enabled = false
    var automationButton: AutomationButton? = null
    var cellId: String? = null
    /**
     * This is true only for MainScreen. It selects decoded bitmaps tinted through DisplayUtils
     * instead of resource images with a color filter, and it turns on the aspect-ratio background
     * in setLayoutParams.
     */
    var resizeableImage = false

    init {
        defaultImageResource = R.drawable.metronome_alternate_button
        flashImageResource = R.drawable.metronome_button
        if (fragment is MainScreen) {
            defaultImageResource = R.drawable.metronome_pausebutton
            flashImageResource = R.drawable.metronome_stopbutton
            resizeableImage = true
        } else if (fragment is SetListFragment) {
            if (App.instance.mainView.isWideLayout) {
                defaultImageResource = R.drawable.metronome_pausebutton_material_set_list
                flashImageResource = R.drawable.metronome_stopbutton_material
            } else {
                defaultImageResource = R.drawable.metronome_pausebutton_set_list
                flashImageResource = R.drawable.metronome_stopbutton_set_list
            }
        }

        // Button image
        button = ImageButton(context)
        button.setBackgroundColor(Color.TRANSPARENT)
        button.setPadding(0, 0, 0, 0)
        // Resizeable images are scaled CENTER_INSIDE to fit the bounds; the others are drawn
        // unscaled and centered.
        if (resizeableImage) {
            val defaultImage = BitmapDrawable(App.instance.resources, BitmapFactory.decodeResource(App.instance.resources, defaultImageResource))
            button.setImageDrawable(defaultImage)
            button.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
        } else {
            button.setImageResource(defaultImageResource)
            button.setScaleType(ImageView.ScaleType.CENTER)
        }
        // Wide set lists use 55.2 by 48 dp and narrow ones 41.4 by 36 dp; everything else uses 42
        // by 48 dp.
        if (fragment is SetListFragment) {
            if (App.instance.mainView.isWideLayout) {
                DisplayUtils.setSizeKeepingPosition(button, DisplayUtils.doubleDpToPx(context, 55.2), DisplayUtils.dpToPx(context, 48))
            } else {
                DisplayUtils.setSizeKeepingPosition(button, DisplayUtils.doubleDpToPx(context, 41.4), DisplayUtils.dpToPx(context, 36))
            }
        } else {
            DisplayUtils.setSizeKeepingPosition(button, DisplayUtils.dpToPx(context, 42), DisplayUtils.dpToPx(context, 48))
        }
        DisplayUtils.setSizeKeepingPosition(this, button.width, button.height)

        // Parent layout
        this.addView(button)
        // This must run after button exists, because it attaches the click listener and sets the
        // tint, whose setter draws the first image.
        updateEnabledState()
    }

    fun play(sender: Any?) {
        if (!enabled) return
        // The event is recorded before the player null check, so it is logged even when no player
        // is attached.
        if (automationButton?.automationIsRecording == true) {
            automationButton?.recordEvent("playTempo", "")
        }
        val tempoPlayer = tempoPlayer ?: return
        tempoPlayer.bpm = tempo
        tempoPlayer.timeSignature = timeSignature
        tempoPlayer.subdivision = subdivisions
        tempoPlayer.stopDuration = songDuration
        // Storing this lets onPressed tell playback owned by another button apart from its own.
        tempoPlayer.button = this
        tempoPlayer.start(this)
    }

    fun refreshDefaultImage() {
        if (resizeableImage && enabled) {
            button.setImageDrawable(BitmapDrawable(App.instance.resources, BitmapFactory.decodeResource(App.instance.resources, defaultImageResource)))
            // Clearing first removes a SRC_ATOP filter left by the other branch before the
            // DisplayUtils tint is applied.
            button.clearColorFilter()
            DisplayUtils.tintImageView(context, button, buttonTintColor)
        } else {
            button.setImageResource(defaultImageResource)
            button.setColorFilter(buttonTintColor, PorterDuff.Mode.SRC_ATOP)
        }
    }

    /**
     * This mirrors refreshDefaultImage but shows the flash image tinted with
     * App.instance.setIndexOffset.
     */
    fun refreshFlashImage() {
        if (resizeableImage && enabled) {
            button.setImageDrawable(BitmapDrawable(App.instance.resources, BitmapFactory.decodeResource(App.instance.resources, flashImageResource)))
            button.clearColorFilter()
            DisplayUtils.tintImageView(context, button, App.instance.setIndexOffset)
        } else {
            button.setImageResource(flashImageResource)
            button.setColorFilter(App.instance.setIndexOffset, PorterDuff.Mode.SRC_ATOP)
        }
    }

    fun refreshFlashImageSecondary() {
        if (resizeableImage && enabled) {
            button.setImageDrawable(BitmapDrawable(App.instance.resources, BitmapFactory.decodeResource(App.instance.resources, flashImageResource)))
            button.clearColorFilter()
            DisplayUtils.tintImageView(context, button, App.instance.presetCount)
        } else {
            button.setImageResource(flashImageResource)
            button.setColorFilter(App.instance.presetCount, PorterDuff.Mode.SRC_ATOP)
        }
    }

    /**
     * This draws the default image tinted with App.instance.presetCount and ignores
     * buttonTintColor.
     */
    fun refreshDefaultImageSecondary() {
        if (resizeableImage && enabled) {
            button.setImageDrawable(BitmapDrawable(App.instance.resources, BitmapFactory.decodeResource(App.instance.resources, defaultImageResource)))
            button.clearColorFilter()
            DisplayUtils.tintImageView(context, button, App.instance.presetCount)
        } else {
            button.setImageResource(defaultImageResource)
            button.setColorFilter(App.instance.presetCount, PorterDuff.Mode.SRC_ATOP)
        }
    }

    fun stop(sender: Any?) {
        if (!enabled) return
        // Like play, this records the event before checking that a player exists.
        if (automationButton?.automationIsRecording == true) {
            automationButton?.recordEvent("stopTempo", "")
        }
        val tempoPlayer = tempoPlayer ?: return
        tempoPlayer.stop(this)
    }

    fun onPressed(sender: Any?) {
        val tempoPlayer = tempoPlayer ?: return
        // If another button's tempo is playing, it is stopped first. The isPlaying check below
        // then decides whether this button starts.
        if (tempoPlayer.isPlaying() && tempoPlayer.button != this) {
            stop(sender)
        }
        val setFragment = fragment as? SetListFragment
        if (setFragment != null) {
            val cellId = cellId
            // In a set list, tapping a button on a row other than the selected one first updates
            // the buttons for that cell. The row is the leading integer parsed from cellId.
            if (cellId != null && setFragment.selectedIndex != PrefUtils.parseLeadingInt(cellId)) {
                setFragment.updateButtonsForCell(cellId, true)
            }
        }
        if (!tempoPlayer.isPlaying()) {
            play(sender)
        } else {
            stop(sender)
        }
    }

    fun updateEnabledState() {
        // A tempo of zero or below disables the button: the click listener is removed and the
        // paginationIndex tint is used. Example: 0.0 gives disabled, 120.0 enabled.
        enabled = tempo > 0
        if (enabled) {
            button.setOnClickListener { view -> onPressed(view) }
        } else {
            button.setOnClickListener(null)
        }
        if (enabled) {
            if (fragment is MainScreen) {
                buttonTintColor = App.instance.songsPerSet
            } else {
                buttonTintColor = App.instance.pitchTextColumn
            }
        } else {
            buttonTintColor = App.instance.paginationIndex
        }
    }

    override fun setLayoutParams(params: ViewGroup.LayoutParams) {
        super.setLayoutParams(params)
        DisplayUtils.setRelativeBounds(button, 0, 0, params.width, params.height)
        // Only resizeable images get the ratio rule: transparent within 0.615..1.625 or when a
        // MoveResizeRotate parent has a background, otherwise App.instance.columnCount. Other
        // buttons keep the transparent background set in init.
        if (resizeableImage) {
            val parent = this.parent
            val backgroundColor = (if (parent is MoveResizeRotate) parent.background else null) != null
            if (!(params.width.toDouble() / params.height > 1.625) && !(params.width.toDouble() / params.height < 0.615) || backgroundColor) {
                button.setBackgroundColor(Color.TRANSPARENT)
            } else {
                button.setBackgroundColor(App.instance.columnCount)
            }
        }
    }

}
