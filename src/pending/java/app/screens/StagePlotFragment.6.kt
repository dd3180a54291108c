package app.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Point
import android.graphics.PointF
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.base.ImportPickerFragment
import app.base.InputDialogFragment
import app.util.DefaultValueMap
import app.util.LayoutUtils
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.lanritor.bandhelper.subclasses.ALTextView
import com.lanritor.bandhelper.subclasses.TouchRelativeLayout
import com.lanritor.bandhelper.superclasses.MoveResizeRotate
import com.lanritor.bandhelper.superclasses.MoveResizeRotateGroup
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.Locale
import kotlin.math.roundToInt

class StagePlotFragment :
	ImportPickerFragment(),
	MoveResizeRotate.MoveResizeRotateListener,
	ElementEditFragment.Listener,
	View.OnClickListener,
	TouchRelativeLayout.TouchLayoutListener {

	lateinit var plotId: String
	lateinit var canvas: TouchRelativeLayout

	private var zoomLevel = 0.0
	fun getZoomLevel() = zoomLevel
	private var scale = 0.0
	private var baseScale = 0.0
	fun getBaseScale() = baseScale
	private var currentScale = 0.0

	private var lastTouchTime: Long = 0
	fun getLastTouchTime() = lastTouchTime

	private var addingItem = false
	private var selectionGroup: MoveResizeRotateGroup? = null

	private var textColor = 0
	private var defaultTextColor = 0

	lateinit var layoutGrid: RelativeLayout
	lateinit var sectionLabel: TextView
	lateinit var itemsLayout: LinearLayout

	lateinit var summaryText: ALTextView
	lateinit var notesLayout: LinearLayout

	lateinit var inputListHeading: TextView
	lateinit var outputListHeading: TextView
	lateinit var otherListHeading: TextView
	lateinit var notesHeading: TextView
	lateinit var inputListText: TextView
	lateinit var outputListText: TextView
	lateinit var otherListText: TextView

	lateinit var notesText: ALTextView
	lateinit var emailButton: ImageButton
	lateinit var exportButton: ImageButton
	lateinit var printButton: ImageButton

	private var fileName = ""
	private var dirty = false
	private var itemKeys = ArrayList<String>()
	private var noteIds = ArrayList<String>()

	private var lastDragPoint: Point? = null
	private var downPoint = Point()
	private var dragOffset = Point()
	fun setOffset(dragOffset: Point) {
		this.dragOffset = dragOffset
	}

	private var dragOffset2 = Point()
	fun getDragOffset2() = dragOffset2
	val touchPoint: PointF get() { return anchorPoint }
	private lateinit var groupNames: HashMap<String, DefaultValueMap>
	/**
	 * Any single tap on the anchored view goes to onCanvasTapped with the tap's view-local
	 * coordinates.
	 */
	inner class SingleTapListener(private val anchorView: View) : GestureDetector.SimpleOnGestureListener() {
		override fun onSingleTapUp(e: MotionEvent): Boolean {
			onCanvasTapped(e.x, e.y)
			return true
		}
	}

	private var anchorPoint = PointF()

	fun getWrapperGroup() = selectionGroup

	fun setWrapperGroup(wrapperGroup: MoveResizeRotateGroup?) {
		selectionGroup = wrapperGroup
	}

	fun setScale(currentScale: Double) {
		this.currentScale = currentScale
	}

	// MoveResizeRotateListener methods

	override fun onItemChanged(item: MoveResizeRotate) {
		dirty = true
		updateUndoRedoButtons()
		if (item.name == "riser") {
			val box = item.size
			// Tags 101 and 102 mark a riser's image and label views. The same label tag is used in
			// updateLabelText.
			val imageView = item.view?.findViewWithTag<ImageView>(101)
			val labelView = item.view?.findViewWithTag<TextView>(102)
			if (imageView != null) {
				val oldHeight = imageView.height.toFloat()
				LayoutUtils.setLinearBounds(imageView, 0, 0, box.width(), box.height())
				if (labelView != null) {
					// The label is centered horizontally on the new box width. Its top is moved by
					// the image's old height, so it keeps its place relative to the resized image.
					val left = ((box.width() - labelView.width) / 2.0f)
					val top = labelView.y - oldHeight
					LayoutUtils.setLinearBounds(labelView, left.roundToInt(), top.roundToInt(), labelView.width, labelView.height)
				}
			}
		}
	}

	override fun onItemDeleted(deletedItem: MoveResizeRotate) {
		// The item is selected and moved back to the front of the content view at index 0. It is
		// selected again after a delay, once the canvas has laid it out.
		deletedItem.setSelectedJvm(true)
		LayoutUtils.removeFromParent(deletedItem)
		contentView.addView(deletedItem, 0)
		val fragment = this
		// select the item again once it has been laid out in the canvas
		App.instance.timerHandler.postDelayed(Runnable {
			selectItem(fragment, deletedItem)
		}, App.instance.pageLimit)
		updateStagePlot()
		rebuildOutputItems()
		rebuildOtherItems()
		layoutSections()
	}

	override fun onItemCreated(createdItem: MoveResizeRotate) {
		onRemoveRequested(createdItem)
		layoutSections()
	}

	override fun onItemsChanged(addedItems: ArrayList<MoveResizeRotate>) {
		if (addedItems.size > 0) {
			val strings = ArrayList<String>()
			for (item in addedItems) {
				strings.add(serializeWrapper(item))
			}
			var serializedText = ""
			try {
				val mapper = ObjectMapper()
				serializedText = mapper.writeValueAsString(strings)
			} catch (e: Exception) {
				Log.e("copyItems", "error serializing data: $e")
				e.printStackTrace()
			}
			// An empty string means serialization failed, and in that case the clipboard is left
			// unchanged.
			if (serializedText != "") {
				val clipboard = App.instance.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
				val clip = ClipData.newPlainText("stagePlots", serializedText)
				clipboard.primaryClip = clip
			}
		}
	}

	override fun onItemDeselected(deselectedItem: MoveResizeRotate) {
		val fragment = ElementEditFragment()
		val wrapperDefaults = groupNames[deselectedItem.name]
		// The generic group name is used when the item has no defaults or its defaults have no
		// "name".
		val groupName = if (wrapperDefaults != null) {
			wrapperDefaults["name"] as String? ?: context!!.getString(R.string.GROUP)
		} else {
			context!!.getString(R.string.GROUP)
		}
		fragment.setCellName(groupName)
		fragment.wrapper = deselectedItem
		fragment.listener3 = this
		App.instance.openPopup(this, fragment, R.id.popupSizeSmall,
			LayoutUtils.toUnsignedShort(R.id.songViewItemEdit))
	}

	// ElementEditFragment.Listener methods

	override fun onRearranged(rearrangedFragment: ElementEditFragment) {
		rearrangedFragment.dismissPopup()
		dirty = true
		updateUndoRedoButtons()
	}

	// ImportPickerFragment methods

	override fun onLeave(nextFragment: android.support.v4.app.f_2?) {
		super.onLeave(nextFragment)
		// Leaving the screen in editing mode saves the plot; saveStagePlot still skips the write
		// if nothing changed.
		if (addingItem) {
			saveStagePlot(true)
		}
		// -1 is MATCH_PARENT, so the window is restored to full size for the next screen.
		getActivity2().window.setLayout(-1, -1)
		// restore the toolbar margin for the next screen
		val params = App.instance.toolbar.layoutParams as Toolbar.LayoutParams
		params.rightMargin = 0
		App.instance.toolbar.layoutParams = params
		App.instance.mainView.setCanvasActive(false)
	}

	override fun cancelPicking() {
		fitPageToScreen()
	}

	override fun completePicking() {
		super.completePicking()
		if (addingItem) {
			updateStagePlot()
			rebuildOutputItems()
			rebuildOtherItems()
			layoutSections()
		} else {
			fitPageToScreen()
			loadStagePlot()
			exitEditModeIfIdle()
		}
	}

	fun updateLabelText(item: MoveResizeRotate) {
		val labelView = item.view?.findViewWithTag<TextView>(102)
		if (labelView != null) {
			val label = item.label ?: ""
			val number = item.number ?: ""
			var description = ""
			// The number and label are joined only when the label is shown. A hidden label falls
			// back to the number alone, and an empty string is used when neither applies.
			if (label.isNotEmpty() && item.showLabel && number.isNotEmpty()) {
				description = "$number - $label"
			} else if (label.isNotEmpty() && item.showLabel) {
				description = label
			} else if (number.isNotEmpty()) {
				description = number
			}
			labelView.text = description
		}
	}

	// View.OnClickListener methods

	override fun onClick(view: View) {
		when (view.id) {
			R.id.save_button -> {
				saveStagePlot(true)
			}
			R.id.revert_button -> {
				showRevertConfirm()
			}
			R.id.print_button -> {
				printDocument()
			}
			R.id.email_button -> {
				shareStagePlotByEmail()
			}
			R.id.export_button -> {
				exportPdf()
			}
			else -> {
				editItemFromView(view)
			}
		}
	}

	// save/revert

	fun saveStagePlot(showConfirmation: Boolean): Boolean {
		// Saving only writes when the screen is in editing mode and has changes; otherwise it
		// still returns true.
		if (addingItem && dirty) {

			deselectAll()
			refreshItemLabels()

			var jsonData = ""
			// With no items the stored "items" field is an empty string rather than "[]".
			if (itemKeys.size > 0) {
				try {
					val mapper = ObjectMapper()
					jsonData = mapper.writeValueAsString(itemKeys)
				} catch (e: Exception) {
					Log.e("Canvas", "error serializing data: $e")
					e.printStackTrace()
					// A serialization failure returns before anything is written, so the stored
					// plot keeps its previous contents.
					return false
				}
			}

			App.instance.database.writeField(TableName.stagePlots, plotId, "items", jsonData)
			App.instance.database.writeField(TableName.stagePlots, plotId, "notes", TextHelper.join(noteIds, ","))

			App.instance.saveAndSync(showConfirmation, showConfirmation)
			// With a confirmation the plot counts as saved and clean; a silent save leaves it
			// dirty.
			dirty = !showConfirmation

			updateUndoRedoButtons()

			if (!App.instance.mainView.isNavigationEnabled) {
				getActivity2().setDrawerEnabled(false)
			}
		}
		return true
	}

	fun discardChanges() {
		val wasEditing = addingItem
		addingItem = false
		loadStagePlot()
		// Edit mode is re-entered after reloading because addingItem was cleared so the reload
		// runs as a non-editing load.
		if (wasEditing) {
			setEditMode(wasEditing)
		}
		dirty = false
		updateUndoRedoButtons()
	}

	fun showRevertConfirm() {
		val fragment = InputDialogFragment()
		val args = Bundle()
		args.putString("title", "")
		args.putString("message", context!!.getString(R.string.CONFIRM_REVERT))
		args.putString("button1Text", context!!.getString(R.string.BUTTON_REVERT))
		args.putString("button2Text", context!!.getString(R.string.BUTTON_CANCEL))
		fragment.arguments = args
		fragment.setTargetFragment(this, LayoutUtils.toUnsignedShort(R.id.confirmRevert))
		fragment.show(fragmentManager, "confirmRevert")
	}

	// zoom

	fun applyCanvasScale() {
		// The translation is first set to the negated pivot plus offset, and after scaling it is
		// set to the positive pivot plus offset. The last assignment is the one that stays.
		contentView.translationX = (0 - downPoint.x).toFloat() - dragOffset.x
		contentView.translationY = (0 - downPoint.y).toFloat() - dragOffset.y
		contentView.pivotX = downPoint.x.toFloat()
		contentView.pivotY = downPoint.y.toFloat()
		contentView.scaleX = currentScale.toFloat()
		contentView.scaleY = currentScale.toFloat()
		contentView.translationX = downPoint.x.toFloat() + dragOffset.x
		contentView.translationY = downPoint.y.toFloat() + dragOffset.y
	}

	fun serializeWrapper(wrapper: MoveResizeRotate): String {
		val label = wrapper.label?.replace(",", "") ?: ""
		val number = wrapper.number?.replace(",", "") ?: ""
		var left = wrapper.position.x
		var top = wrapper.position.y
		val group = wrapper.group
		// A grouped item's position is relative to its group, so the group's offset is added to
		// get canvas coordinates before saving.
		if (group != null) {
			left += group.left.toFloat()
			top += group.top.toFloat()
		}
		// Fields are comma-separated and label and number have their commas stripped above, so
		// each record splits back into nine fields. Locale.US keeps the decimal separator a period
		// whatever the device locale. Coordinates are divided by scale to store them unscaled; at
		// scale 2.0 a left of 300 px is written as 150.00.
		return String.format(Locale.US, "%s,%.2f,%.2f,%.2f,%.2f,%.2f,%s,%s,%d",
			wrapper.name,
			left / scale,
			top / scale,
			wrapper.size.width() / scale,
			wrapper.size.height() / scale,
			wrapper.angle,
			label,
			number,
			if (wrapper.showLabel) 1 else 0
		)
	}

	// export

	fun savePdf(content: ByteArray) {
		// "/" becomes "-" and "?" is removed, because both can break a file name.
		saveTempFile(content, fileName.replace("/", "-").replace("?", ""), "pdf")
	}

}
