/*
 * An image button that shows the icon of the selected option and, when tapped while enabled, opens
 * a popup of option names. Choosing an entry calls selectOption, which stores the index, swaps the
 * icon, reapplies the tint and notifies the delegate.
 */
package com.lanritor.bandhelper.buttons

import android.graphics.Color
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.view.View
import app.base.ImportPickerFragment
import com.lanritor.bandhelper.App
import app.util.DisplayUtils

class SelectButton(
    var fragment: ImportPickerFragment, name: String, displayName: String,
    optionIds: List<String>, optionNames: List<String>, optionIcons: List<String>, selectedIndex: Int
) : RelativeLayout(fragment.context) {

    // MARK: Properties
    var cellId: String? = null
    var delegate: SelectButtonDelegate? = null
    var displayName: String = displayName
    var name: String = name
    lateinit var button: ImageButton
    var optionIds: List<String> = optionIds
    var optionNames: List<String> = optionNames
    var optionIcons: List<String> = optionIcons
    var buttonTintColor: Int = 0
        get() {
            return field
        }
        set(value) {
            // For the "color" select, only options whose icon name contains "none" are tinted; the
            // others have their filter cleared and keep their own colours.
            if (name == "color") {
                val iconName = this.optionIcons.getOrNull(selectedIndex)
                if (iconName == null || !iconName.contains("none")) {
                    this.button.clearColorFilter()
                } else {
                    this.button.setColorFilter(value)
                }
            } else {
                button.setColorFilter(value)
            }
            field = value
        }
    val buttonImage: Int
        get() {
            // An index with no matching icon gives resource id 0.
            val iconName = this.optionIcons.getOrNull(selectedIndex)
            if (iconName == null) {
                return 0
            } else {
                return DisplayUtils.getResourceId(this.context, iconName, "drawable")
            }
        }
    @set:JvmName("setEnabledJvm")
    var enabled: Boolean = false
        get() {
            return field
        }
        set(value) {
            // Disabled buttons are dimmed to 30% opacity, and showOptions ignores taps while
            // disabled.
            this.alpha = if (value) 1f else 0.3f
            field = value
        }
    var selectedIndex: Int = selectedIndex
        get() {
            return field
        }
        set(value) {
            // Values outside 0..optionIds.size are ignored without notice. Assigning the current
            // tint back to itself re-runs that setter, so the "color" rule is checked against the
            // new icon.
            if (value >= 0 && value <= this.optionIds.size) {
                field = value
                button.setImageResource(buttonImage)
                buttonTintColor = buttonTintColor
            }
        }

    init {
        button = ImageButton(fragment.activity)
        button.setImageResource(buttonImage)
        button.setBackgroundColor(Color.TRANSPARENT)
        button.setOnClickListener { button -> handleClick(this, button) }
        val du = DisplayUtils
        du.setSizeKeepingPosition(button, du.dpToPx(this.context, 42), du.dpToPx(this.context, 48))
        du.setSizeKeepingPosition(this, button.width, button.height)
        // The tint is applied after button exists, and enabled starts true at full opacity.
        buttonTintColor = App.instance.pitchTextColumn
        this.enabled = true
        this.addView(button)
    }

    private fun handleClick(selectButton: SelectButton, sender: View) {
        selectButton.showOptions(sender)
    }

    // MARK: Methods
    fun selectOption(index: Int) {
        // Out-of-range indexes return before the delegate call, so the delegate hears only about
        // stored selections.
        if (index < 0 || index > optionIds.size) {
            return
        }
        selectedIndex = index
        delegate?.onOptionSelected(this)
    }

    fun showOptions(sender: View) {
        if (!enabled) {
            return
        }
        // The popup is anchored to the inner button rather than to sender, and it calls
        // selectOption with the chosen index.
        this.fragment.showSimplePopupMenu(
            name, displayName, optionNames, selectedIndex,
            this::selectOption,
            this, button
        )
    }

    interface SelectButtonDelegate {
        fun onOptionSelected(selectButton: SelectButton)
    }
}
