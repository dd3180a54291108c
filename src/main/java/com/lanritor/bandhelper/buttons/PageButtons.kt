package com.lanritor.bandhelper.buttons

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import app.base.ImportPickerFragment
import app.util.TextHelper
import app.util.utils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.DocumentViewer
import kotlin.math.roundToInt

class PageButtons(var fragment: ImportPickerFragment
				  , var documentViewer: DocumentViewer?) : RelativeLayout(fragment.context) {
	var automationButton: AutomationButton? = null
	var enabled: Boolean = true
		@JvmName("setEnabledJvm")
		set
	var selectedPage: Int = -1 // highlight the button when set
		set(newValue) {
			// select the right button in the view before overwriting
			this.highlightButton(newValue)

			field = newValue
		}
	var buttons: ArrayList<Button>
	var pageCapacity: Int = 0

	var pageCount: Int = 0 // update buttons when set
		set(newValue) {
			field = newValue

			// update buttons
			this.updateButtons()
		}
	var defaultImageResource: Int = 0

	/**
	 * Adjust the buttons to reflect the current number of pages and their width.
	 * This method is called when the length property changes.
	 *
	 */
	fun updateButtons() {

		// don't do anything if there aren't at least 2 pages; remove the buttons if they exist.
		if (this.pageCount < 2) {
			// remove all buttons
			for (oldButton in buttons)
				utils.removeFromParent(oldButton)
			return
		}

		// get the actual number of buttons to display (buttons beyond the capacity go in an overflow menu)
		val showing = Math.min(this.pageCount, pageCapacity)

		// add or remove buttons
		for (i in 0 until showing) {
			var button: Button
			var page: Int
			page = i + 1

			// add a new button if necessary
			if (buttons.size <= i) {
				// provide a button instance
				button = Button(fragment.activity)

				// set its background
				if (Build.VERSION.SDK_INT >= 16) {
					@Suppress("DEPRECATION")
					val backgroundImageBitmap = BitmapFactory.decodeResource(resources, this.defaultImageResource)
					@Suppress("DEPRECATION")
					button.background = BitmapDrawable(resources, backgroundImageBitmap)
				} else {
					button.setBackgroundResource(this.defaultImageResource)
				}

				// personalize
				utils.tintButton(context, button, App.instance.songsPerSet)
				button.setTextColor(App.instance.maxZoom)
				button.typeface = App.instance.regularFont
				button.setLines(1)

				// add tag to identify the button
				button.tag = i.toString()

				// keep track of the instance
				buttons.add(button)

				addView(button)
			} else {
				// make sure the previously added button is still part of the view, because the view could have been remade while buttons remained in the array.
				button = buttons[i]
				// Buttons stay in the list after being removed, so one that is reused must be
				// added to the view again.
				if (button.parent == null)
					addView(button)
			}

			// differentiate between a normal button and the "overflow" button
			if (this.pageCount > this.pageCapacity && i == this.pageCapacity - 1) {
				button.text = "..."
				button.setOnClickListener { k -> this.showPagePopup(k as Button) }
			} else {
				button.text = i.plus(1).toString()
				button.setOnClickListener { k -> selectPageFromButton(k as Button) }
			}
		}

		// remove right-most buttons if necessary
		if (showing < buttons.size) {
			for (i in showing until buttons.size) {
				// remove this button from the view
				utils.removeFromParent(buttons[i])
			}
		}

		// adapt
		this.layoutButtons()
	}

	/**
	 * Size and position all buttons to fit in the current frame size.
	 * This method is called in response to a change in size, and does not modify the number of buttons showing.
	 *
	 */
	fun layoutButtons() {
		// use the current width to determine the size and position of the buttons
		val realWidth = this.width.toFloat()
		val realHeight = this.height.toFloat()

		// arrange the buttons in a single row or column.
		if (realWidth > realHeight) {

			// The buttons fill 80% of the short side, with a 10% margin on each side that is also
			// used as the gap between them; a height of 50 gives 40-pixel buttons at 5, 50, 95 and
			// so on.
			var buttonSize = realHeight
			buttonSize *= 0.8f
			val offset = (realHeight - buttonSize) / 2

			val textSize = buttonSize * 0.5f
			var position = offset
			// Every button in the list is positioned, including ones that are not currently in the
			// view.
			for (myButton in buttons) {
				val oldFrame = utils.getViewRect(myButton)
				oldFrame.left = position.roundToInt()
				oldFrame.right = (position + buttonSize).roundToInt()
				oldFrame.top = offset.roundToInt()
				oldFrame.bottom = (offset + buttonSize).roundToInt()
				utils.setRelativeLayout(myButton, oldFrame)
				myButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
				position += offset + buttonSize
			}
		} else {
			// orient the stack vertically, again with 80% of the current size.
			var centerSpace = realWidth
			centerSpace *= 0.8f
			val horizontalOffset = (realWidth - centerSpace) / 2
			var verticalOffset = horizontalOffset
			val buttonSize = centerSpace
			val textSize = buttonSize * 0.5f
			for (ndx in buttons.indices) {
				val myButton = buttons[ndx]
				val oldFrame = utils.getViewRect(myButton)
				oldFrame.left = horizontalOffset.roundToInt()
				oldFrame.right = (horizontalOffset + buttonSize).roundToInt()
				oldFrame.top = verticalOffset.roundToInt()
				oldFrame.bottom = (verticalOffset + buttonSize).roundToInt()
				utils.setRelativeLayout(myButton, oldFrame)
				myButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
				verticalOffset += horizontalOffset + buttonSize
			}
		}
	}

	/**
	 * Call the delegate with the requested page.
	 *
	 * @param targetPage    page to show
	 */
	fun goToPage(targetPage: Int) {
		// Pages are numbered from zero, so the last valid page is pageCount - 1.
		if (targetPage >= this.pageCount)                    // bounds-check the page
			return

		// call the delegate with the requested page, using the offset within the full list
		if (null != this.documentViewer) {
			this.documentViewer!!.scrollToPage(targetPage)
		}
	}

	fun selectPageFromButton(sender: Button) {
		val pageNumber = TextHelper.parseLeadingInt(sender.tag as String)
		goToPage(pageNumber)
	}

	fun selectPageFromPopup(selection: Int) {
		// The popup index is zero-based, so the first overflow entry (index 0) goes to page
		// pageCapacity - 1, the page whose slot shows "...".
		goToPage(selection + this.pageCapacity - 1)
	}

	/**
	 * Restore the default style of a button.
	 * Called from highlightButton.
	 *
	 * @param incomingFileNdx    index of the button to reset
	 */
	fun resetButtonStyle(incomingFileNdx: Int) {
		// use the pre-defined image to mark the selected button.
		if (Build.VERSION.SDK_INT < 16) {
			return
		}

		// reset the currently highlighted button; extract references while checking bounds
		var theButton = this.buttons.getOrNull(incomingFileNdx)
		// An index past the end of the list falls back to the last button, which is the overflow
		// button when there are more pages than slots.
		if (theButton == null)
			theButton = this.buttons.lastOrNull()

		if (theButton != null)
			utils.tintButton(context, theButton, App.instance.songsPerSet)
	}

	fun showPagePopup(caller: Button) {
		// build the list of overflow pages and find the preselected one
		val contents = ArrayList<String>()
		val lastNdx = this.pageCount

		val firstNdx = this.pageCapacity
		var selected = -1
		// This range includes both ends, so the list runs from pageCapacity up to pageCount shown
		// as numbers; the selected index is counted from the first entry.
		for (i in firstNdx..lastNdx) {
			// add this item to the list
			contents.add(i.toString())

			if (i == selectedPage + 1) {
				selected = i - pageCapacity
			}
		}

		// localize for the screen heading
		val heading = context.getString(TextHelper.localizeHeading(context, R.string.PAGES))

		fragment.showSimplePopupMenu("pageOverflow", heading, contents, selected, this::selectPageFromPopup, this, caller)
	}

	/**
	 * Select the right button in the view, after overwriting
	 * Called from the selectedPage property setter.
	 */
	fun highlightButton(incomingFileNdx: Int) {

		// reset the current selection, if it exists
		if (this.selectedPage > -1) {
			// This is run by the selectedPage setter before it stores the new value, so
			// selectedPage still holds the old page here.
			this.resetButtonStyle(this.selectedPage)
		}

		// use the pre-defined image to mark the selected button.
		if (Build.VERSION.SDK_INT < 16) {
			return
		}

		// highlight the newly selected button
		var theButton = this.buttons.getOrNull(incomingFileNdx)
		if (theButton == null)
			theButton = this.buttons.lastOrNull()

		if (theButton != null)
			utils.tintButton(context, theButton, App.instance.presetCount)
	}

	/**
	 * Overriding setLayoutParams, so I can maintain the correct count of buttons, etc.
	 */
	override fun setLayoutParams(params: ViewGroup.LayoutParams) {
		super.setLayoutParams(params)

		// define how many pages will fit into the available space
		val parentRatio = if (width > height)
			// Capacity is how many times the short side fits into the long side, rounded down; for
			// example, 400 by 60 fits 6 square buttons.
			Math.floor(width.toDouble() / height.toDouble())
		else
			Math.floor(height.toDouble() / width.toDouble())

		// if the new page capacity is different, set it and refresh the buttons.
		val newValue = parentRatio.toInt()
		// The count of buttons only changes when the capacity changes; otherwise the existing
		// buttons are just repositioned to the new size.
		if (newValue != pageCapacity) {
			pageCapacity = newValue

			// update buttons
			this.updateButtons()
		} else {
			// otherwise, just layout the buttons
			this.layoutButtons()
		}
	}

	init {
		this.buttons = ArrayList()

		this.defaultImageResource = 2131099831
	}
}
