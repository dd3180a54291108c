/*
 * Shows a song's notes in a dialog from an image button that is enabled only when the notes hold
 * visible text. Assigning notes sets enabled, which picks a tint color, which then chooses between
 * tintImageView and a color filter. The constructor reassigns notes after it creates the button,
 * so this chain runs once at startup. Showing the notes makes a NotesDialogFragment the alert's
 * target and keeps the alert in notesDialog, which toggleNotes and dismissNotesDialog use later.
 * While automation is recording, opening and closing the notes are logged as events.
 */
package com.lanritor.bandhelper.buttons

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import app.base.ImportPickerFragment
import app.base.InputDialogFragment
import app.screens.MainScreen
import app.screens.SetListFragment
import app.util.TextHelper
import app.util.utils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.superclasses.MoveResizeRotate

@SuppressLint("ViewConstructor")
@Suppress("UNCHECKED_CAST")
class NotesButton(fragment: ImportPickerFragment, inToolbar: Boolean, notes: String) : RelativeLayout(fragment.context) {
	var fragment: ImportPickerFragment
	var inToolbar = false
	var button: ImageButton
	var resizeableImage = false
	/**
	 * tintImageView is used only for a resizable image on an enabled button outside the toolbar;
	 * every other case gets an SRC_ATOP filter.
	 */
	var buttonTintColor: Int = 0
		set(value) {
			if (this.resizeableImage && this.enabled && !this.inToolbar)
				utils.tintImageView(this@NotesButton.context, this.button, value)
			else
				this.button.setColorFilter(value, PorterDuff.Mode.SRC_ATOP)
			field = value
		}
	@set:JvmName("setEnabledJvm")
	var enabled = false
		set(enabled) {
			// The field is stored first because the buttonTintColor setter reads enabled.
			field = enabled
			if (enabled) {
				if (this.fragment is MainScreen)
					this.buttonTintColor = App.instance.songsPerSet
				else
					this.buttonTintColor = App.instance.pitchTextColumn
			} else {
				this.buttonTintColor = App.instance.paginationIndex
			}
		}
	var cellId: String? = null // cell this button belongs to, which may not be the one currently shown
	var moreButton: MoreButton? = null
	var automationButton: AutomationButton? = null
	/**
	 * The initializer stores the field without running the setter, so the constructor's
	 * reassignment is what computes enabled.
	 */
	var notes: String = notes
		set(value) {
			// Trims every character up to a space, control characters included. If nothing
			// remains, the button is disabled, but the raw value is still stored.
			val s = App.instance.stripHtml(value).trim { it <= ' ' }
			this.enabled = s != ""
			field = value
		}
	var notesDialog: DialogFragment? = null

	init {
		this.fragment = fragment
		this.inToolbar = inToolbar

		val imageId: Int
		if (fragment is MainScreen) {
			imageId = R.drawable.notes_both_dark
			this.resizeableImage = true
		} else if (fragment is SetListFragment)
			imageId = if (App.instance.mainView.usesDialogs()) R.drawable.notes_dialog else R.drawable.notes_pop
		else
			imageId = R.drawable.notes_button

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
		btn.setOnClickListener { showNotesDialog(it) }
		this.button = btn

		// This must come after the button is assigned, because the setter chain ends by tinting
		// the button.
		this.notes = notes

		utils.setSizeKeepingPosition(this, btn.width, btn.height)
		this.addView(btn)
	}


	// Public Methods

	fun onClick(sender: View?) {
		if (!this.enabled) return
		// When dialogs are in use this shows the notes; otherwise it dismisses any open notes
		// dialog.
		if (App.instance.mainView.usesDialogs())
			showNotesDialog(sender)
		else
			dismissNotesDialog(sender)
	}

	fun showNotesDialog(sender: View?) {
		if (!this.enabled) return

		val setListFragment = this.fragment as? SetListFragment
		if (setListFragment != null) {
			val cellId = this.cellId
			// If this button belongs to a set list cell other than the selected one, compared by
			// the cellId's leading number, the set list first updates its buttons for that cell.
			if (cellId != null && setListFragment.selectedIndex != TextHelper.parseLeadingInt(cellId))
				setListFragment.updateButtonsForCell(cellId, true)
		}

		val automationButton = this.automationButton
		if (automationButton != null && automationButton.automationIsRecording)
			automationButton.recordEvent("viewNotes", "")

		val notes = this.notes
		// Only text that starts with "<" goes through stripHtml; other notes are shown as stored.
		val message = if (notes.startsWith("<")) App.instance.stripHtml(notes) else notes

		val b = Bundle()
		b.putString("title", "")
		b.putString("message", message)
		b.putString("button1Text", this.context.getString(R.string.BUTTON_DONE))
		val alert = InputDialogFragment()
		alert.arguments = b

		// The helper fragment is added under the tag "notes" and made the alert's target, with
		// toUnsignedShort(R.id.notes) as the request code. Without a fragment manager nothing is
		// shown and notesDialog keeps its old value.
		val f = NotesDialogFragment(this.fragment, this)
		val fragmentManager = this.fragment.fragmentManager
		if (fragmentManager != null) {
			val transaction = fragmentManager.beginTransaction()
			transaction.add(f, "notes").commit()
			alert.setTargetFragment(f, utils.toUnsignedShort(R.id.notes))
			alert.show(fragmentManager, "notes")
			this.notesDialog = alert
		}
	}

	/** Shows the notes, or closes them when shown. */
	fun toggleNotes() {
		// A null or detached dialog counts as closed.
		if (this.notesDialog?.isAdded == true) dismissNotesDialog(null) else showNotesDialog(null)
	}

	fun dismissNotesDialog(sender: View?) {
		val mainScreen = this.fragment as? MainScreen
		// Finds the automation button through a MainScreen host, not through
		// this.automationButton. Other hosts record nothing but still dismiss, and nothing happens
		// when there is no dialog.
		val automationButton = mainScreen?.automationButton

		if (automationButton != null && automationButton.automationIsRecording)
			automationButton.recordEvent("viewNotesFinish", "")
		this.notesDialog?.dismiss()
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


	// Nested Classes

	@SuppressLint("ValidFragment")
	class NotesDialogFragment(fragment: ImportPickerFragment, private var notesButton: NotesButton) : ImportPickerFragment() {
		override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
			// Ignores the request and result codes and closes the notes whenever any result
			// arrives.
			notesButton.dismissNotesDialog(null)
		}
	}
}
