/*
 * Shows a left or right arrow that runs a stored action while it is enabled. The constructor
 * always loads the arrow as a resizable bitmap and sizes it by host fragment. It then sets enabled
 * from whether an action exists; the enabled setter adds or removes the click listener and changes
 * the tint. invokeAction checks the flag again before calling the action with this view.
 * setLayoutParams fits the image to the new bounds and adds a background when the shape is far
 * from square.
 */
package com.lanritor.bandhelper.buttons

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import app.base.ImportPickerFragment
import app.screens.SetListFragment
import app.util.utils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.superclasses.MoveResizeRotate

@SuppressLint("ViewConstructor")
@Suppress("UNCHECKED_CAST")
class NavigationButton(fragment: ImportPickerFragment, var direction: Int, var action: ((sender: View) -> Unit)?, var target: Any) : RelativeLayout(fragment.context) {
	var fragment: ImportPickerFragment
	var resizeableImage = false
	var button: ImageButton
	/**
	 * The tintImageView branch is the one taken here, because the constructor sets resizeableImage
	 * to true.
	 */
	var buttonTintColor: Int = 0
		set(value) {
			if (this.resizeableImage)
				utils.tintImageView(this@NavigationButton.context, this.button, value)
			else
				this.button.setColorFilter(value, PorterDuff.Mode.SRC_ATOP)
			field = value
		}
	/**
	 * Renames the JVM setter so it does not clash with View.setEnabled(Boolean).
	 */
	@set:JvmName("setEnabledJvm")
	var enabled = false
		set(enabled) {
			field = enabled
			// Enabling clears the disabled filter, reapplies the current buttonTintColor and
			// attaches the listener. Disabling overlays the paginationIndex color and removes the
			// listener, so taps do nothing.
			if (enabled) {
				this.button.clearColorFilter()
				utils.tintImageView(this@NavigationButton.context, this.button, this.buttonTintColor)
				this.button.setOnClickListener { invokeAction(it) }
			} else {
				this.button.setColorFilter(App.instance.paginationIndex, PorterDuff.Mode.SRC_ATOP)
				this.button.setOnClickListener(null)
			}
		}
	var cellId: String? = null
	var automationButton: AutomationButton? = null


	init {
		this.fragment = fragment

		// direction 2 is left, 4 is right
		val imageId: Int
		when (direction) {
			2    -> imageId = R.drawable.left_dark
			4    -> imageId = R.drawable.right_dark
			else -> imageId = 0
		}

		this.resizeableImage = true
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

		if (fragment is SetListFragment) {
			if (App.instance.mainView.usesDialogs())
				utils.setSizeKeepingPosition(btn, utils.doubleDpToPx(this.context, 55.2), utils.dpToPx(this.context, 48))
			else
				utils.setSizeKeepingPosition(btn, utils.doubleDpToPx(this.context, 41.4), utils.dpToPx(this.context, 36))
		} else
			utils.setSizeKeepingPosition(btn, utils.dpToPx(this.context, 42), utils.dpToPx(this.context, 48))
		// The button must be assigned before enabled and buttonTintColor, because both setters use
		// it. A null action leaves the button disabled.
		this.button = btn
		this.enabled = this.action != null
		this.buttonTintColor = App.instance.songsPerSet

		utils.setSizeKeepingPosition(this, btn.width, btn.height)
		this.addView(btn)
	}


	// Public Methods

	fun invokeAction(sender: Any?) {
		if (!this.enabled)
			return
		// Passes this view to the action, not sender.
		this.action?.invoke(this)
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
