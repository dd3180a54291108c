package com.lanritor.bandhelper.buttons

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import app.base.ImportPickerFragment
import app.screens.SetListFragment
import app.util.TextHelper
import app.util.utils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R

class NumberedButton// create the view elements
	(var fragment: ImportPickerFragment
	 , var number: Int
	 , var visibleSize: Int) : RelativeLayout(fragment.context) {
	var cellId: String? = null // used to assign completed status to a field in the database
	var numberedImageResource: Int = 0
	var completedImageResource: Int = 0
	var button: Button
	var numberedImage: BitmapDrawable
	var completedImage: BitmapDrawable
	var numberDisplay: TextView

	/**
	 * Overridden so the value can be reflected in the visuals
	 *
	 */
	var buttonTintColor: Int = 0
		set(theValue) {
			// remember and use the new value
			field = theValue

			// set the class instance images according to the current conditions
			numberedImage.setColorFilter(theValue, android.graphics.PorterDuff.Mode.SRC_ATOP)
			completedImage.setColorFilter(theValue, android.graphics.PorterDuff.Mode.SRC_ATOP)
			numberDisplay.setTextColor(theValue)
			button.setTextColor(theValue)
		}

	/**
	 * Overridden so the value can be reflected in the visuals
	 *
	 */
	var completed: Boolean = false
		@JvmName("setCompletedJvm")
		set(theValue) {
			// remember and use the new value
			field = theValue

			// set the appearance and the number as appropriate
			if (!theValue) {
				// Zero and negative numbers show no digit, only the empty numbered image.
				if (number > 0) {
					numberDisplay.text = number.toString()
				} else {
					numberDisplay.text = ""
				}
				button.setCompoundDrawables(numberedImage, null, null, null)
			} else {
				numberDisplay.text = ""
				button.setCompoundDrawables(completedImage, null, null, null)
			}
		}

	// Toggles the completed state, then writes it to the database only when the owning fragment is
	// a SetListFragment; other fragments only see the visual change.
	fun handleClick(sender: Any?) {
		// toggle the completed status.
		// the property setter will update the appearance and number.
		completed = !completed

		// set the completed field in the database
		val thisFragment = fragment as? SetListFragment
		if (thisFragment != null) {
			// a) make sure the fragment's underlying data matches the UI
			thisFragment.refreshTable(false)

			// b) use a method in setListFragment to accomplish the field update
			thisFragment.setCompletedFlag(completed, TextHelper.parseLeadingInt(cellId))
		}
	}

	init {

		// Depending on the size of the button, use bigger (readable) images,
		// or smaller (not readable) images.
		if (visibleSize > 20) {
			numberedImageResource = R.drawable.numbered_button_lg
			completedImageResource = R.drawable.square_completed_button_lg
		} else {
			numberedImageResource = R.drawable.numbered_button_sm
			completedImageResource = R.drawable.square_completed_button_sm
		}

		// create the image button.
		button = Button(fragment.activity)

		// get bitmaps from the image resources, used in creating drawables.
		// A drawable can be placed into the image button, but the bitmaps cannot.
		val numberedImageBitmap = BitmapFactory.decodeResource(resources, numberedImageResource)
		val completedImageBitmap = BitmapFactory.decodeResource(resources, completedImageResource)
		numberedImage = BitmapDrawable(resources, numberedImageBitmap)
		completedImage = BitmapDrawable(resources, completedImageBitmap)

		numberedImage.gravity = Gravity.CENTER
		completedImage.gravity = Gravity.CENTER
		// validate input
		if (this.visibleSize == 0) {
			this.visibleSize = 32
		}
		numberedImage.setBounds(0, 0, visibleSize, visibleSize)
		completedImage.setBounds(0, 0, visibleSize, visibleSize)
		button.setCompoundDrawables(numberedImage, null, null, null)
		button.setBackgroundColor(Color.TRANSPARENT)

		// create the text view to display the number
		numberDisplay = TextView(context)
		numberDisplay.setBackgroundColor(Color.TRANSPARENT)
		numberDisplay.gravity = Gravity.CENTER
		utils.setRelativeBounds(numberDisplay, 0, 0, visibleSize, visibleSize)

		// adjust the text size and vertical placement to eliminate extra space.
		val fontSizeRatio = if (number < 100) 0.7f else 0.5f
		val fontSize = utils.intPxToDp(context, visibleSize) * fontSizeRatio
		// A negative top padding of 7% of the font size shifts the text upward to remove the
		// font's extra space; a 28 font gives a padding of -2.
		numberDisplay.setPadding(0, Math.round(0.0 - fontSize * 0.07).toInt(), 0, 0)
		numberDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, utils.floatDpToPx(context, fontSize).toFloat())

		// set the app buttons size
		utils.setSizeKeepingPosition(button, visibleSize, visibleSize)

		// define padding on the button (wipe out anything already there), then add a click event handler
		button.setPadding(0, 0, 0, 0)
		button.setOnClickListener { k -> handleClick(k) }

		// add the number button and number view as child elements
		addView(numberDisplay)

		// set the tint color, then the completed property to reflect the current state.
		this.buttonTintColor = App.instance.pitchTextColumn
		// Setting this runs the setter, which shows the number, or blank for 0 or negative
		// numbers, and puts the numbered image on the button.
		this.completed = false

		// resize the view to the passed size, positioning at the upper left corner
		utils.setSizeKeepingPosition(this, this.visibleSize, this.visibleSize)

		// add the button itself
		this.gravity = Gravity.CENTER
		addView(button)
	}
}
