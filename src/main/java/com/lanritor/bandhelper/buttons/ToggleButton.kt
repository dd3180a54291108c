/*
 * Provides an image button with a selected flag that flips on each tap while enabled and reports
 * the change to a ToggleListener. The displayed image follows the flag through buttonImage.
 * Disabling dims the whole view to 30% alpha rather than changing View's enabled state.
 */
package com.lanritor.bandhelper.buttons

import android.graphics.Color
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import app.base.ImportPickerFragment
import app.util.DisplayUtils
import com.lanritor.bandhelper.App

class ToggleButton(fragment: ImportPickerFragment, var name: String, var defaultImageResource: Int, var selectedImageResource: Int, private var selected: Boolean)
    : RelativeLayout(fragment.requireContext()) {

    var button: ImageButton
    var enabled = false
        private set
    var buttonTintColor = 0
        private set
    var delegate: ToggleListener? = null
    var fragment: ImportPickerFragment = fragment
    var cellId: String? = null

    /**
     * This is recomputed on every read, so reassigning either resource takes effect at the next
     * setSelectedJvm.
     */
    val buttonImage: Int
        get() = if (selected) selectedImageResource else defaultImageResource

    fun isToggled(): Boolean {
        return selected
    }

    init {
        // Button image
        val imageResource = buttonImage
        button = ImageButton(fragment.requireActivity())
        button.setImageResource(imageResource)
        button.setBackgroundColor(Color.TRANSPARENT)
        button.setOnClickListener { view -> toggleSelection(view) }
        DisplayUtils.setSizeKeepingPosition(button, DisplayUtils.dpToPx(context, 42), DisplayUtils.dpToPx(context, 48))

        // Parent layout
        DisplayUtils.setSizeKeepingPosition(this, button.width, button.height)
        // Init enables the button and reapplies selected, which redraws the image from
        // buttonImage.
        setButtonTintColor(App.instance.pitchTextColumn)
        setEnabledJvm(true)
        setSelectedJvm(selected)
        this.addView(button)
    }

    fun toggleSelection(sender: View?) {
        // The selection changes before the delegate is called, so isToggled() already returns the
        // new state inside onToggled.
        if (!enabled) return
        setSelectedJvm(!selected)
        delegate?.onToggled(this)
    }

    fun setButtonTintColor(value: Int) {
        // ImageView.setColorFilter(int) tints the image using SRC_ATOP.
        button.setColorFilter(value)
        buttonTintColor = value
    }

    fun setEnabledJvm(enabled: Boolean) {
        if (enabled) {
            this.setAlpha(1.0f)
        } else {
            this.setAlpha(0.3f)
        }
        this.enabled = enabled
    }

    fun setSelectedJvm(selected: Boolean) {
        this.selected = selected
        button.setImageResource(buttonImage)
    }

    interface ToggleListener {
        fun onToggled(toggleButton: ToggleButton)
    }
}
