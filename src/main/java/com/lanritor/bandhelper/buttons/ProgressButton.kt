/*
 * A three-state progress toggle drawn as a tinted icon that cycles through not started, in
 * progress and done on each tap. The constructor chooses large or small bitmaps by visibleSize,
 * builds the three drawables and sizes the button and its container. It then applies the tint and
 * the starting progress through their setters, which use the drawables and so must come after
 * them. Each tap runs advance, which moves to the next state and tells the delegate.
 */
package com.lanritor.bandhelper.buttons

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import app.base.ImportPickerFragment
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import app.util.DisplayUtils

class ProgressButton(fragment: ImportPickerFragment, progress: Int, visibleSize: Int) : RelativeLayout(fragment.context) {
    var fragment: ImportPickerFragment = fragment
    var delegate: ProgressButtonDelegate? = null
    var cellId: String? = null
    var progress: Int = progress
        get() {
            return field
        }
        set(value) {
            // Only 2 and 3 have their own image; 0, 1 and any other value show the not-started
            // icon.
            when (value) {
                2 -> button.setCompoundDrawables(inProgressImage, null, null, null)
                3 -> button.setCompoundDrawables(doneImage, null, null, null)
                else -> button.setCompoundDrawables(notStartedImage, null, null, null)
            }
            field = value
        }
    var visibleSize: Int = visibleSize
    lateinit var button: Button
    var notStartedImageResource: Int = 0
    var inProgressImageResource: Int = 0
    var doneImageResource: Int = 0
    lateinit var notStartedImage: BitmapDrawable
    lateinit var inProgressImage: BitmapDrawable
    lateinit var doneImage: BitmapDrawable
    var buttonTintColor: Int = 0
        get() {
            return field
        }
        set(value) {
            notStartedImage.setColorFilter(value, PorterDuff.Mode.SRC_ATOP)
            inProgressImage.setColorFilter(value, PorterDuff.Mode.SRC_ATOP)
            doneImage.setColorFilter(value, PorterDuff.Mode.SRC_ATOP)
            button.setTextColor(value)
            field = value
        }

    init {
        // Sizes above 20 pick the large images, and 20 or below pick the small ones.
        if (visibleSize > 20) {
            notStartedImageResource = R.drawable.progressnotstartedlarge
            inProgressImageResource = R.drawable.progressinprogresslarge
            doneImageResource = R.drawable.progressdonelarge
        } else {
            notStartedImageResource = R.drawable.progressnotstarted
            inProgressImageResource = R.drawable.progressinprogress
            doneImageResource = R.drawable.progressdone
        }

        button = Button(fragment.activity)
        val notStartedImg = BitmapFactory.decodeResource(this.resources, notStartedImageResource)
        val inProgressImg = BitmapFactory.decodeResource(this.resources, inProgressImageResource)
        val doneImg = BitmapFactory.decodeResource(this.resources, doneImageResource)
        notStartedImage = BitmapDrawable(this.resources, notStartedImg)
        inProgressImage = BitmapDrawable(this.resources, inProgressImg)
        doneImage = BitmapDrawable(this.resources, doneImg)
        notStartedImage.gravity = Gravity.CENTER
        inProgressImage.gravity = Gravity.CENTER
        doneImage.gravity = Gravity.CENTER
        // A visibleSize of 0 falls back to 32 for the drawable bounds and both view sizes. The
        // image choice above has already used 0, so the small set is kept.
        if (this.visibleSize == 0) {
            this.visibleSize = 32
        }
        notStartedImage.setBounds(0, 0, this.visibleSize, this.visibleSize)
        inProgressImage.setBounds(0, 0, this.visibleSize, this.visibleSize)
        doneImage.setBounds(0, 0, this.visibleSize, this.visibleSize)
        button.setBackgroundColor(Color.TRANSPARENT)
        DisplayUtils.setSizeKeepingPosition(button, this.visibleSize, this.visibleSize)
        button.setPadding(0, 0, 0, 0)
        button.setOnClickListener { button -> handleClick(this, button) }
        if (this.visibleSize == 0) {
            this.visibleSize = 32
        }
        DisplayUtils.setSizeKeepingPosition(this, this.visibleSize, this.visibleSize)
        this.gravity = Gravity.CENTER

        // The property's starting value was stored without its setter, so this line and the next
        // run the setters to apply the tint and the state image to the new drawables.
        this.buttonTintColor = App.instance.pitchTextColumn
        this.progress = progress
        this.addView(button)
    }

    private fun handleClick(button: ProgressButton, sender: View) {
        button.advance(sender)
    }

    fun advance(sender: Any?) {
        val next = progress + 1
        // Progress cycles 1→2→3→1, and 0 moves to 1. A value of 3 or more wraps to 1; for example,
        // 5 gives 6, which is above 3, so the result is 1. The delegate is told only after the new
        // state is stored.
        progress = if (next <= 3) next else 1
        delegate?.onProgressAdvanced(this)
    }

    /**
     * Receives every tap-driven state change, with the button whose progress already holds the new
     * value.
     */
    interface ProgressButtonDelegate {
        fun onProgressAdvanced(progressButton: ProgressButton)
    }
}
