/*
 * Builds a "more" button that gathers several linked button views behind one popup menu. The
 * constructor picks an image and size from the kind of host fragment, and only when linked views
 * exist does it add a click that lists them by type. Picking a menu entry clicks the button
 * children of the matching linked view, so each action still runs in its own linked view. The tint
 * setter, the constructor and setLayoutParams all read resizeableImage and hasLinkedButtons, which
 * the constructor sets before any tint is applied.
 */
package com.lanritor.bandhelper.buttons

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import app.base.ImportPickerFragment
import app.screens.MainScreen
import app.screens.SetListFragment
import app.util.TextHelper
import app.util.utils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.superclasses.MoveResizeRotate

@SuppressLint("ViewConstructor")
class MoreButton(fragment: ImportPickerFragment, linkedButtons: ArrayList<View>) : RelativeLayout(fragment.context) {
	var fragment: ImportPickerFragment
	var linkedButtons: ArrayList<View>
	var resizeableImage = false
	@JvmField
	var hasLinkedButtons = false
	var button: ImageButton
	/**
	 * Only a MainScreen host with linked buttons goes through utils.tintImageView; every other
	 * case gets an SRC_ATOP color filter. This setter reads button, so the button must be assigned
	 * before any tint is set.
	 */
	var buttonTintColor: Int = 0
		set(value) {
			if (this.resizeableImage && this.hasLinkedButtons)
				utils.tintImageView(this@MoreButton.context, this.button, value)
			else
				this.button.setColorFilter(value, PorterDuff.Mode.SRC_ATOP)
			field = value
		}
	var cellId: String? = null


	init {
		this.fragment = fragment
		this.linkedButtons = linkedButtons
		val imageId: Int
		if (fragment is MainScreen) {
			imageId = R.drawable.more_both_dark
			this.resizeableImage = true
		} else if (fragment is SetListFragment)
			imageId = if (App.instance.mainView.usesDialogs()) R.drawable.more_dialog else R.drawable.more_pop
		else
			imageId = R.drawable.more_button

		this.hasLinkedButtons = linkedButtons.size > 0
		val btn = ImageButton(this.context)
		btn.setBackgroundColor(Color.TRANSPARENT)
		btn.setPadding(0, 0, 0, 0)
		if (this.resizeableImage) {
			val resources = App.instance.resources
			val bitmap = BitmapFactory.decodeResource(resources, imageId)
			btn.setImageDrawable(BitmapDrawable(resources, bitmap))
			btn.scaleType = ImageView.ScaleType.CENTER_INSIDE
		} else {
			btn.setImageResource(imageId)
			btn.scaleType = ImageView.ScaleType.CENTER
		}

		// Sizes in dp: 55.2x48 with dialogs or 41.4x36 with popups in a set list, and 42x48 for
		// any other host.
		if (fragment is SetListFragment) {
			if (App.instance.mainView.usesDialogs())
				utils.setSizeKeepingPosition(btn, utils.doubleDpToPx(this.context, 55.2), utils.dpToPx(this.context, 48))
			else
				utils.setSizeKeepingPosition(btn, utils.doubleDpToPx(this.context, 41.4), utils.dpToPx(this.context, 36))
		} else
			utils.setSizeKeepingPosition(btn, utils.dpToPx(this.context, 42), utils.dpToPx(this.context, 48))
		// Without linked views the button gets no click listener and takes the paginationIndex
		// tint.
		if (this.hasLinkedButtons)
			btn.setOnClickListener { showMoreMenu(it as ImageButton) }
		// Assigned before the tint below, because the buttonTintColor setter uses button.
		this.button = btn
		if (this.hasLinkedButtons)
			if (fragment is MainScreen)
				this.buttonTintColor = App.instance.songsPerSet
			else
				this.buttonTintColor = App.instance.pitchTextColumn
		else
			this.buttonTintColor = App.instance.paginationIndex

		utils.setSizeKeepingPosition(this, btn.width, btn.height)
		this.addView(btn)

		// Points each linked NotesButton back to this container.
		for (linkedButton in linkedButtons) {
			if (linkedButton is NotesButton) {
				linkedButton.moreButton = this
			}
		}
	}


	// Public Methods

	fun moreSelected(itemId: Int) {
		// itemId is an index into linkedButtons, and an out-of-range index does nothing. The
		// linked view must be a ViewGroup or the cast throws; each Button or ImageButton among its
		// child views is clicked.
		val childLinkedButton = this.linkedButtons.getOrNull(itemId) ?: return
		for (childView in utils.getChildViews(childLinkedButton as ViewGroup)) {
			if (childView is Button || childView is ImageButton) {
				childView.performClick()
			}
		}
	}

	fun showMoreMenu(sender: View) {
		val optionList = ArrayList<String>()
		// Adds one label per linked view of a known type, in list order; a view of none of these
		// types adds no entry.
		for (linkedButton in this.linkedButtons) {
			if (linkedButton is NotesButton) {
				optionList.add(this.context.getString(R.string.NOTES))
			}
			if (linkedButton is DocumentButton) {
				optionList.add(this.context.getString(R.string.DOCUMENTS))
			}
			if (linkedButton is MidiButton) {
				optionList.add(this.context.getString(R.string.MIDI))
			}
			if (linkedButton is TempoButton) {
				optionList.add(this.context.getString(R.string.TEMPO))
			}
			if (linkedButton is PitchButton) {
				optionList.add(this.context.getString(R.string.STARTING_PITCH))
			}
			if (linkedButton is RecordingButton) {
				optionList.add(this.context.getString(R.string.RECORDINGS))
			}
			if (linkedButton is AutomationButton) {
				optionList.add(this.context.getString(R.string.AUTOMATION))
			}
		}

		this.fragment.showSimplePopupMenu("moreButton", this.context.getString(TextHelper.localizeHeading(this.context, R.string.BUTTON_MORE)), optionList, -1, this::moreSelected, this, sender)
	}


	// Overrides

	override fun setLayoutParams(params: ViewGroup.LayoutParams) {
		super.setLayoutParams(params)
		utils.setRelativeBounds(this.button, 0, 0, params.width, params.height)
		if (this.resizeableImage) {
			val rotatorView = this.parent as? MoveResizeRotate
			val hasBackground = rotatorView?.background != null
			// a stretched image gets a solid background unless the parent view has its own background
			if ((params.width / params.height.toDouble() > 1.625 || params.width / params.height.toDouble() < 0.615) && !hasBackground)
				this.button.setBackgroundColor(App.instance.columnCount)
			else
				this.button.setBackgroundColor(Color.TRANSPARENT)
		}
	}
}
