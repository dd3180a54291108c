/*
 * An Android view group that acts as an annotation layer over a set of pages: pen and marker
 * strokes are held as CanvasItem records with point lists and painted in onDraw, while text notes
 * live as ALEditText children inside MoveResizeRotate wrappers. Item coordinates are kept in base
 * units, meaning view pixels divided by currentScale, which maps baseWidth onto the view width.
 * loadItems turns stored single-column positions into the on-screen multi-column layout, and
 * serializeItems turns them back. Undo and redo keep whole JSON snapshots from serializeItems, so
 * pushUndoState must run before each change to capture the state that came before it.
 */
package com.lanritor.bandhelper.helpers

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import app.base.ImportPickerFragment
import app.util.CanvasItem
import app.util.FormatHelper
import app.util.TextHelper
import app.util.utils

import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.subclasses.ALEditText
import com.lanritor.bandhelper.superclasses.MoveResizeRotate
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import java.util.Locale

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Each text view registers this canvas as its TextWatcher and each wrapper uses it as its
 * delegate, so edits, moves and removals all report back here.
 */
class ALCanvas (fragment: ImportPickerFragment): ViewGroup(fragment.activity), MoveResizeRotate.MoveResizeRotateListener, TextWatcher {
	/**
	 * Set by every edit path and reset to false only at the end of loadItems.
	 */
	var changed = false
	/**
	 * Pushes the editing mode to every wrapper and enables or disables each text view. Touch
	 * handling and the undo/redo buttons also check this flag.
	 */
	var active = false
		set(value) {
			field = value

			for (wrapper in wrappers) {
				wrapper.editing = value

				if (wrapper.view is ALEditText) {
					(wrapper.view as ALEditText).isEnabled = value
				}
			}
		}

	/**
	 * Set when a second finger lands. While it is set, touches are ignored until ACTION_UP, which
	 * also throws away the stroke in progress.
	 */
	var multiTouch = false
	/**
	 * pageHeight and spaceBetweenPages are in view pixels. They are compared with coordinates
	 * already multiplied by currentScale.
	 */
	var pageHeight = 0.0
	var spaceBetweenPages = 0.0
	var strokeWidth = 0.0
	var strokeColor = 0
	/**
	 * The stroke being drawn between ACTION_DOWN and ACTION_UP. It is already in items, so it is
	 * drawn live while the finger moves.
	 */
	var newItem: CanvasItem? = null
	/**
	 * These flags change how pushUndoState behaves while undo or redo is reloading state.
	 */
	var undoing = false
	var redoing = false
	var tool:CanvasTool = CanvasTool.none
	var fragment: ImportPickerFragment = fragment
	/**
	 * For example, a width of 2048 gives currentScale 2.0 on a single page. With pageCount 3 and
	 * presentation 2, the same width gives 1.0.
	 */
	var baseWidth = 1024.0
	var currentScale = 1.0
	var pageCount = 1
	/**
	 * The number of pages per row. The setter recomputes currentScale the same way onLayout does.
	 */
	var presentation = 1
		set(value) {
			field = value

			if (width > 0) {
				if (pageCount > 1) {
					currentScale = (width / baseWidth) / presentation
				}
				else {
					currentScale = width / baseWidth
				}
			}
		}

	var undoButton:ImageButton? = null
	var redoButton:ImageButton? = null
	/**
	 * Read once here for stroke drawing. addTextView reads the setting again for each text box.
	 */
	var invertPDFColors = TextHelper.isTruthy(App.instance.getSetting("invertPDFColors"))
	/**
	 * (-1, -1) means there is no previous touch. eraseAt treats x <= -1 as a single point rather
	 * than a segment.
	 */
	var lastLocation = Point(-1, -1)
	var items = ArrayList<CanvasItem>()
	var wrappers = ArrayList<MoveResizeRotate>()
	/**
	 * JSON snapshots, with the newest last. An empty string stands for a canvas with nothing on
	 * it.
	 */
	var undoStates = ArrayList<String>()
	var redoStates = ArrayList<String>()

	init {
		// A ViewGroup skips onDraw by default. Turning that off lets the strokes be painted.
		this.setWillNotDraw(false)
	}

	fun refresh() {
		this.invalidate()
	}

	/**
	 * Each button is greyed out and disabled when its stack is empty or the canvas is not being
	 * edited.
	 */
	fun updateUndoRedoButtons() {
		if (undoStates.size == 0 || !active) {
			undoButton?.alpha = 0.3f
			undoButton?.isEnabled = false
		}
		else {
			undoButton?.alpha = 1.0f
			undoButton?.isEnabled = true
		}

		if (redoStates.size == 0 || !active) {
			redoButton?.alpha = 0.3f
			redoButton?.isEnabled = false
		}
		else {
			redoButton?.alpha = 1.0f
			redoButton?.isEnabled = true
		}
	}

	/**
	 * The snapshot is taken before the wrapper is removed, so an undo brings the text back.
	 */
	override fun onRemoveRequested(wrapper: MoveResizeRotate) {
		pushUndoState()
		this.wrappers.remove(wrapper)
		utils.removeFromParent(wrapper)
		changed = true
	}

	override fun afterTextChanged(s: Editable) {
		changed = true
	}

	override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
	}

	override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
	}

	/**
	 * Pinches reach the detector only while editing. Returning false lets the text view still
	 * handle the touch itself.
	 */
	private fun handleTextTouch (canvas: ALCanvas, tvGestureDetector: ScaleGestureDetector, view: View, motionEvent: MotionEvent):Boolean {
		if (canvas.active) {
			tvGestureDetector.onTouchEvent(motionEvent);
		}
		return false
	}

	inner class PinchScaleListener(private val textView: ALEditText): ScaleGestureDetector.SimpleOnScaleGestureListener() {
		override fun onScale(detector: ScaleGestureDetector): Boolean {
			this@ALCanvas.scaleText(textView, detector.scaleFactor)
			return true
		}

		override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
			this@ALCanvas.beginTextScale(textView, detector.scaleFactor)
			return true
		}

		override fun onScaleEnd(detector: ScaleGestureDetector) {
			this@ALCanvas.endTextScale(textView, detector.scaleFactor)
		}
	}

	fun scaleText (textView: ALEditText, factor: Float) {
		// The pinch factor times unscaledTextSize is clamped to the range 8..160 and then
		// converted from dp to pixels. For example, 100 × 2 gives 200, which is clamped to 160.
		val size = (textView.unscaledTextSize * factor).coerceAtLeast(8f).coerceAtMost(160f)
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, utils.floatDpToPxExact(this@ALCanvas.context, size))
	}

	fun beginTextScale (textView: ALEditText, factor: Float) {

	}

	fun endTextScale (textView: ALEditText, factor: Float) {

	}

	/**
	 * Works only while active with the text tool. location is in view pixels, so the 200×150 dp
	 * default box and the position are divided by currentScale. With scale 2.0, a tap at (400,
	 * 600) gives left 200 and top 300.
	 */
	fun addTextItem (location: Point) {
		if (active && tool == CanvasTool.text) {
			pushUndoState()
			val width = utils.dpToPx(this.context, 200)
			val height = utils.dpToPx(this.context, 150)
			val left = (location.x / currentScale).roundToInt()
			val top = (location.y / currentScale).roundToInt()
			val right = ((location.x + width) / currentScale).roundToInt()
			val bottom = ((location.y + height) / currentScale).roundToInt()
			val rect = arrayListOf(left, top, right, bottom)
			val item = CanvasItem()
			item.tool = CanvasTool.text
			item.rect = rect
			item.angle = "0"
			item.strokeColor = FormatHelper.toHexString(strokeColor, true)
			item.text = ""
			// Locale.US keeps the decimal point as '.', so parseLeadingDouble can read the value
			// back on any locale.
			item.textSize = String.format(Locale.US, "%f", utils.dpToPx(this.context, 24) / currentScale)
			this.items.add(item)
			addTextView(item)
			// addTextView appends its wrapper, so the new text box is the last one in wrappers.
			val newWrapper = this.wrappers.last()
			newWrapper.editing = true
			val editText = newWrapper.view as ALEditText
			editText.isEnabled = true
			editText.requestFocus()
			changed = true
		}
	}

	/**
	 * Takes a snapshot before a wrapper is dragged or resized, so the earlier geometry can be
	 * restored.
	 */
	override fun onItemTouched(wrapper: MoveResizeRotate) {
		pushUndoState()
	}

	/**
	 * undoStates must not be empty, because last() throws on an empty list. The current state goes
	 * onto the redo stack before the popped state is loaded. changed is set after loadItems
	 * because loadItems clears it.
	 */
	fun undo() {
		undoing = true
		val state = undoStates.last()
		val curState = serializeItems()
		this.redoStates.add(curState)
		undoStates.removeLast()
		updateUndoRedoButtons()
		this.loadItems(state)
		active = true
		changed = true
		undoing = false
	}

	/**
	 * The popped state is swapped for the current one. redoing stops pushUndoState from clearing
	 * the redo states that remain.
	 */
	fun redo() {
		redoing = true
		val state = redoStates.last()
		redoStates.removeLast()
		pushUndoState()
		this.loadItems(state)
		active = true
		changed = true
		redoing = false
	}

	fun clearHistory() {
		this.undoStates.clear()
		this.redoStates.clear()
		updateUndoRedoButtons()
	}

	/**
	 * A snapshot that equals the newest one is skipped, so repeated touches without a change add
	 * no undo steps. A fresh user action clears the redo stack.
	 */
	fun pushUndoState() {
		if (!undoing) {
			val curState = serializeItems()

			if (curState != undoStates.lastOrNull()) {
				undoStates.add(curState)

				if (!redoing) {
					redoStates.clear()
				}

				updateUndoRedoButtons()
			}
		}
	}

	/**
	 * A snapshot is taken only when there was something to clear. Rebuilding from the now empty
	 * list removes every text wrapper.
	 */
	fun clearItems() {
		if (this.items.size > 0) {
			pushUndoState()
			changed = true
		}

		this.items.clear()
		this.rebuildTextViews()
		refresh()
	}

	/**
	 * If the JSON cannot be read, the error is logged and the canvas stays empty. Each item is
	 * then moved from the stored single-column layout into the on-screen layout, and the result
	 * replaces items.
	 */
	fun loadItems (data: String?) {
		this.items = ArrayList<CanvasItem>()

		if (data != null && data.length > 0) {
			try {
				items = jacksonObjectMapper().readValue<ArrayList<CanvasItem>>(data, object: TypeReference<ArrayList<CanvasItem>>(){})
			}
			catch (ex: Exception) {
				Log.e("Canvas", "error unserializing data: $ex")
				ex.printStackTrace()
			}
		}

		var pageWidth = this.width.toFloat()
		var onPage = 0
		var offsetX = 0.0
		var offsetY = 0.0

		if (pageCount > 1) {
			pageWidth = (this.width / presentation).toFloat()
		}

		val unscaledItems = ArrayList<CanvasItem>()

		// The rect and points lists are copied into new ArrayLists for the new item.
		for (unscaledItem in items) {
			val item = CanvasItem(unscaledItem)
			item.rect = ArrayList(unscaledItem.rect!!)
			item.points = ArrayList(unscaledItem.points ?: ArrayList())

			// Items whose rect does not hold exactly four values are dropped.
			if (unscaledItem.rect!!.size != 4) {
				continue
			}

			val left = unscaledItem.rect!![0].toDouble() * currentScale
			val top = unscaledItem.rect!![1].toDouble() * currentScale
			val right = unscaledItem.rect!![2].toDouble() * currentScale
			val bottom = unscaledItem.rect!![3].toDouble() * currentScale
			offsetX = 0.0
			offsetY = 0.0
			// Example with pageHeight 1000, gap 20, presentation 2, pageCount 3 and page width w.
			// A top of 2500 gives page 2 and offsetY +40. It is in column 0 of row 1, so offsetY
			// becomes 40 − 1020 = −980 and scaledTop is 1520. Being alone on the last row, it also
			// gets offsetX + w/2.
			onPage = if (pageHeight > 0) floor(top / pageHeight).toInt() else 0

			if (top > pageHeight) {
				offsetY += onPage * spaceBetweenPages
			}

			// move stored single-column coordinates onto the multi-column page layout
			if (presentation > 1 && pageCount > 1 && pageHeight > 0) {
				// Both branches give onPage % presentation, which is the column within the row.
				val pageInRow = if (onPage < presentation) onPage else onPage % presentation
				val row = if (onPage < presentation) 0 else (onPage - pageInRow) / presentation

				offsetX = pageWidth * pageInRow + 0.0
				offsetY -= (onPage - row).toDouble() * (pageHeight + spaceBetweenPages)

				// a last page alone on its row is centered
				if (onPage == pageCount - 1 && pageInRow == 0) {
					offsetX += pageWidth / 2
				}
			}

			val scaledTop = offsetY + top
			val scaledRight = offsetX + right
			val scaledBottom = offsetY + bottom
			// The results are divided by currentScale, so rect stays in base units but now
			// describes on-screen positions. The source item's rect is changed in place as well.
			unscaledItem.rect!![0] = ((left + offsetX) / currentScale).roundToInt()
			unscaledItem.rect!![1] = (scaledTop / currentScale).roundToInt()
			unscaledItem.rect!![2] = (scaledRight / currentScale).roundToInt()
			unscaledItem.rect!![3] = (scaledBottom / currentScale).roundToInt()
			item.rect = unscaledItem.rect

			// Stroke points are shifted by the same offsets. The offsets are truncated to Int
			// before they are added.
			if (unscaledItem.tool == CanvasTool.pen || unscaledItem.tool == CanvasTool.marker) {
				val points = unscaledItem.points ?: ArrayList<ArrayList<Int>>()
				var i = points.size - 1

				while (i >= 0) {
					val x = (points[i][0].toFloat() * currentScale).roundToInt()
					val y = (points[i][1].toFloat() * currentScale).roundToInt()
					points[i][0] = ((x + offsetX.toInt()) / currentScale).roundToInt()
					points[i][1] = ((y + offsetY.toInt()) / currentScale).roundToInt()
					i--
				}

				item.points = points
			}

			unscaledItems.add(item)
		}

		// changed is cleared because the canvas now matches the data it was loaded from.
		items = unscaledItems
		rebuildTextViews()
		refresh()
		changed = false
	}

	/**
	 * Text items come from the live wrappers, not from items, so the text and geometry shown on
	 * screen are what get saved. Positions are then mapped back to the single-column layout and
	 * written as JSON.
	 */
	fun serializeItems():String {
		var allItems = ArrayList<CanvasItem>()

		for (item in items) {
			if (item.tool != CanvasTool.text) {
				allItems.add(CanvasItem(item))
			}
		}

		for (wrapper in wrappers) {
			allItems.add(wrapperToItem(wrapper))
		}

		var pageWidth = this.width.toFloat()

		if (pageCount > 1) {
			pageWidth = (this.width / presentation).toFloat()
		}

		var scaledItems = ArrayList<CanvasItem>()
		var onPage = 0
		var offsetX = 0.0
		var offsetY = 0.0

		for (item in allItems) {
			val rect = item.rect
			if (item.rect!!.size != 4) {
				continue
			}

			val left = rect[0].toDouble() * currentScale
			val top = rect[1].toDouble() * currentScale
			val right = rect[2].toDouble() * currentScale
			val bottom = rect[3].toDouble() * currentScale

			offsetX = 0.0
			offsetY = 0.0

			// move multi-column page layout coordinates back to the stored single-column layout
			if (presentation > 1 && pageCount > 1 && pageHeight > 0) {
				// Reverse of the loadItems example. left 0.6w and top 1520 give column 0, row 1
				// and page 2, so offsetY becomes 1000. The centered last page subtracts w/2. The
				// gap step below then removes 20, which gives top 2500 again.
				onPage = floor(left / pageWidth).toInt()
				val onRow = floor(top / (pageHeight + spaceBetweenPages)).toInt()
				var inferredPage = (onRow * presentation) + onPage

				// On the centered last row, the right half of the box reads as column 1, for
				// example left 1.2w. That gives page pageCount, which does not exist, so it is
				// moved back to column 0 of the real last page.
				if (inferredPage == pageCount) {
					onPage--
					inferredPage--
				}

				offsetX = 0.0 - (pageWidth * onPage)
				offsetY = 0.0 + 0.0
				offsetY += (inferredPage - onRow) * pageHeight

				if (inferredPage == (pageCount - 1) && onPage == 0) {
					offsetX -= pageWidth / 2
				}
			}

			// Removes one spaceBetweenPages for each full page-plus-gap above the item.
			if (top > pageHeight + spaceBetweenPages) {
				var offset = 0.0
				offset = if (pageHeight > 0) {
					floor(top / (pageHeight + spaceBetweenPages)).toInt().toDouble()
				}
				else {
					0.0
				}
				offsetY -= offset * spaceBetweenPages
			}

			val scaledTop = top + offsetY
			val scaledRight = right + offsetX
			val scaledBottom = bottom + offsetY
			rect[0] = ((left + offsetX) / currentScale).roundToInt()
			rect[1] = (scaledTop / currentScale).roundToInt()
			rect[2] = (scaledRight / currentScale).roundToInt()
			rect[3] = (scaledBottom / currentScale).roundToInt()

			item.rect = rect

			if (item.tool == CanvasTool.pen || item.tool == CanvasTool.marker) {
				val points = item.points ?: ArrayList<ArrayList<Int>>()
				var i = points.size - 1

				while (i >= 0) {
					val x = (points[i][0].toFloat() * currentScale).roundToInt()
					val y = (points[i][1].toFloat() * currentScale).roundToInt()
					// Points get the same truncated offsets as the rect.
					points[i][0] = ((x + offsetX.toInt()) / currentScale).roundToInt()
					points[i][1] = ((y + offsetY.toInt()) / currentScale).roundToInt()
					i--
				}

				item.points = points
			}

			scaledItems.add(item)
		}

		// An empty canvas returns "" rather than "[]". A serialization failure also falls through
		// to "".
		if (scaledItems.size > 0) {
			try {
				return jacksonObjectMapper().writeValueAsString(scaledItems)
			}
			catch (ex: Exception) {
				Log.e("Canvas", "error serializing data: $ex")
				ex.printStackTrace()
			}
		}

		return ""
	}

	/**
	 * All wrappers are discarded and rebuilt from the text items in items. Wrapper contents are
	 * not read back, so text typed since the last load survives only through serializeItems.
	 */
	fun rebuildTextViews() {
		for (wrapper in wrappers) {
			utils.removeFromParent(wrapper)
		}

		wrappers.clear()

		for (item in items) {
			if (item.tool == CanvasTool.text) {
				addTextView(item)
			}
		}
	}

	override fun onItemChanged(wrapper: MoveResizeRotate) {
		changed = true
	}

	/**
	 * The rect comes from the wrapper's position and size divided by currentScale. The strokeColor
	 * field carries the box's background color, and angle and textSize are Locale.US strings.
	 */
	fun wrapperToItem (wrapper: MoveResizeRotate):CanvasItem {
		val left = (wrapper.position.x / currentScale).roundToInt()
		val top = (wrapper.position.y / currentScale).roundToInt()
		val right = ((wrapper.position.x + wrapper.size.width()) / currentScale).roundToInt()
		val bottom = ((wrapper.position.y + wrapper.size.height()) / currentScale).roundToInt()
		val rect = arrayListOf(left, top, right, bottom)
		val item = CanvasItem()
		item.tool = CanvasTool.text
		item.rect = rect
		item.angle = String.format(Locale.US, "%f", wrapper.angle)
		item.strokeColor = FormatHelper.toHexString(wrapper.roundedCornerBackgroundColor, true)
		item.text = (wrapper.view as TextView).text.toString()
		item.textSize = String.format(Locale.US, "%f", (wrapper.view as TextView).textSize / currentScale)
		return item
	}

	fun addTextView(item:CanvasItem) {
		if (item.tool != CanvasTool.text) {
			return
		}

		// Converts the stored base-unit rect into view pixels for the wrapper's position and size.
		val left = item.rect!![0].toDouble() * currentScale
		val top = item.rect!![1].toDouble() * currentScale
		val width = (item.rect!![2].toDouble() * currentScale - left).roundToInt()
		val height = (item.rect!![3].toDouble() * currentScale - top).roundToInt()
		val position = PointF(left.toFloat(), top.toFloat())
		val size = Rect(0, 0, width, height)
		val angle = TextHelper.parseLeadingDouble(item.angle)
		val textSize = TextHelper.parseLeadingDouble(item.textSize) * currentScale
		val text = item.text
		val color = FormatHelper.parseHexColor(item.strokeColor, true)
		val textView = ALEditText(this.context)
		utils.setRelativeBounds(textView, 0, 0, width, height)

		// View.setBackground needs API 16. Older devices get a flat color without the 12 dp
		// rounded corners.
		if (Build.VERSION.SDK_INT >= 16) {
			val bg = GradientDrawable()
			bg.cornerRadius = utils.dpToPx(this.context, 12).toFloat()
			bg.setColor(color)
			textView.background = bg
		}
		else {
			textView.setBackgroundColor(color)
		}

		textView.typeface = Typeface.DEFAULT
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
		textView.setTextColor(Color.BLACK)
		textView.setText(text)
		// The text view starts disabled. The active setter or addTextItem enables it.
		textView.isEnabled = false
		textView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE

		textView.addTextChangedListener(this)

		val scaleGestureListener = PinchScaleListener(textView)
		// Each text view gets its own detector and listener, so each pinch resizes only the box
		// under the fingers.
		val scaleGestureDetector = ScaleGestureDetector(fragment.activity, scaleGestureListener)

		textView.setOnTouchListener { view, event -> handleTextTouch(this, scaleGestureDetector, view, event) }

		val wrapper:MoveResizeRotate = MoveResizeRotate(fragment, this, "textAnnotation", size)
		wrapper.size = size
		wrapper.position = position
		wrapper.angle = angle
		wrapper.view = textView
		wrapper.delegate = this
		wrapper.iconColor = Color.DKGRAY
		wrapper.configurable = false
		wrapper.rotatable = true
		wrapper.resizable = true
		wrapper.wobblesWhenEditing = false
		wrapper.roundedCornerBackgroundColor = color

		// The same fixed color is used for the default, selected and editing states. The invert
		// setting picks which of two colors is used.
		val defaultColor = if (TextHelper.isTruthy(App.instance.getSetting("invertPDFColors")))
			Color.parseColor("#E6000000")
		else
			Color.parseColor("#E6FFFFFF")

		wrapper.defaultBackgroundColor = defaultColor
		wrapper.selectedBackgroundColor = defaultColor
		wrapper.editingBackgroundColor = defaultColor

		wrappers.add(wrapper)
		this.addView(wrapper)
	}

	/**
	 * Only pen and marker strokes are painted here. Text is drawn by the child views.
	 */
	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		drawItems(canvas, items)
	}

	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		// Empty bounds are skipped, so the scale is never computed from a zero width.
		if (right - left == 0 && bottom - top == 0) {
			return
		}

		if (width > 0) {
			if (pageCount > 1) {
				currentScale = (width / baseWidth) / presentation
			}
			else {
				currentScale = width / baseWidth
			}
		}

		// Text views are rebuilt only when not editing. A rebuild would drop open editors, their
		// focus and unsaved wrapper state.
		if (!active) {
			// never perform draw-related changes with the editor open
			rebuildTextViews()
		}
	}

	/**
	 * Touches are handled only while active. Pen and marker add points to newItem, the eraser
	 * removes items it crosses, and a short tap with the text tool creates a text box.
	 */
	override fun onTouchEvent(event: MotionEvent): Boolean {
		val actionCode = event.action and MotionEvent.ACTION_MASK

		if (!active) {
			return false
		}

		if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
			multiTouch = true
		}

		if (multiTouch) {
			if (actionCode == MotionEvent.ACTION_UP) {
				newItem?.let { this.items.remove(it) }
				newItem = null
				multiTouch = false
			}

			return false
		}

		val eventX = event.getX()
		val eventY = event.getY()
		val clientX = eventX.roundToInt()
		val clientY = eventY.roundToInt()
		val dimPoint = Point(clientX, clientY)
		// point is in base units. The page-gap step below removes the gaps above the touch. For
		// example, eventY 2100 with pageHeight 1000 and gap 20 subtracts 40 before dividing by
		// currentScale.
		var point = Point((eventX / currentScale).roundToInt(), (eventY / currentScale).roundToInt())
		changed = true

		if (spaceBetweenPages > 0) {
			val page = (floor(eventY / pageHeight).toInt() * spaceBetweenPages).roundToInt()
			point.y = ((eventY - page) / currentScale).roundToInt()
		}

		when (actionCode) {
			MotionEvent.ACTION_DOWN -> {
				// A snapshot is taken on every ACTION_DOWN, whatever the tool. Duplicates are
				// skipped inside pushUndoState.
				pushUndoState()

				if (tool == CanvasTool.pen || tool == CanvasTool.marker) {
					val startCoords = arrayListOf(point.x, point.y)
					var item = CanvasItem()
					item.points = arrayListOf(startCoords)
					item.tool = tool
					item.strokeColor = FormatHelper.toHexString(strokeColor, true)
					item.strokeWidth = strokeWidth.roundToInt()
					items.add(item)
					newItem = item
				}

				if (tool == CanvasTool.eraser) {
					eraseAt(point)
				}

				lastLocation = point
				return true
			}
			MotionEvent.ACTION_UP,
			MotionEvent.ACTION_CANCEL -> {
				if (tool == CanvasTool.pen || tool == CanvasTool.marker) {
					var moveCoords = arrayListOf(point.x, point.y)
					newItem?.points?.add(moveCoords)

					val points = newItem?.points

					if (points != null) {
						// The bounding box of all points becomes the stroke's rect. eraseAt uses
						// it for hit tests and the layout mappers use it for paging.
						var left = Int.MAX_VALUE
						var top = Int.MAX_VALUE
						var right = 0
						var bottom = 0

						for (thisPoint in points) {
							val x = thisPoint[0]
							val y = thisPoint[1]

							if (x < left) {
								left = x
							}

							if (y < top) {
								top = y
							}

							if (x > right) {
								right = x
							}

							if (y > bottom) {
								bottom = y
							}
						}

						newItem?.rect = arrayListOf(left, top, right, bottom)
					}

					this.refresh()
					newItem = null
				}

				// A tap is a release within 6 base units of the down point. dimPoint is passed on
				// in view pixels because addTextItem divides by currentScale itself.
				if (tool == CanvasTool.text && abs(lastLocation.x - point.x) < 6 && abs(lastLocation.y - point.y) < 6) {
					addTextItem(dimPoint)
				}

				if (tool == CanvasTool.eraser) {
					eraseAt(point)
				}

				lastLocation = Point(-1, -1)
			}
			MotionEvent.ACTION_MOVE -> {
				if (tool == CanvasTool.pen || tool == CanvasTool.marker) {
					var moveCoords = arrayListOf(point.x, point.y)
					newItem?.points?.add(moveCoords)
					this.refresh()
				}

				if (tool == CanvasTool.eraser) {
					eraseAt(point)
				}

				// The text tool keeps the down position, so the tap test compares the release
				// against where the finger first landed.
				if (tool != CanvasTool.text) {
					lastLocation = point
				}
			}
		}

		return true;
	}

	/**
	 * The eraser rect spans the previous and current touch points, so a fast swipe still hits
	 * items between samples. At most one item is removed per call.
	 */
	fun eraseAt(location: Point) {
		var prevLoc = lastLocation
		var curLoc = location

		if (lastLocation.x <= -1) {
			prevLoc = location
			curLoc = location
		}

		val eraserRect = Rect()

		if (prevLoc.x < curLoc.x) {
			eraserRect.left = prevLoc.x
			eraserRect.right = curLoc.x
		}
		else {
			eraserRect.left = curLoc.x
			eraserRect.right = prevLoc.x
		}

		if (prevLoc.y < curLoc.y) {
			eraserRect.top = prevLoc.y
			eraserRect.bottom = curLoc.y
		}
		else {
			eraserRect.top = curLoc.y
			eraserRect.bottom = prevLoc.y
		}

		val doomed = ArrayList<CanvasItem>()

		for (item in items) {
			val left = item.rect!![0]
			val top = item.rect!![1]
			val right = item.rect!![2]
			val bottom = item.rect!![3]

			// removes the first whole item whose bounding rect touches the eraser rect
			if (eraserRect.intersect(left, top, right, bottom)) {
				doomed.add(item)
				break
			}
		}

		items.removeAll(doomed)

		if (doomed.size > 0) {
			refresh()
		}
	}

	/**
	 * Only pen and marker items with a positive width, a non-empty color and at least one point
	 * are drawn. A null width counts as 1.
	 */
	fun drawItems(canvas: Canvas, items:ArrayList<CanvasItem>) {
		val paint = Paint()
		paint.strokeCap = Paint.Cap.ROUND
		paint.strokeJoin = Paint.Join.ROUND
		paint.style = Paint.Style.STROKE

		for (item in items) {
			if (item.tool != CanvasTool.pen && item.tool != CanvasTool.marker) {
				continue
			}

			if ((item.strokeWidth ?: 1) <= 0 || item.strokeColor == "") {
				continue
			}

			if ((item.points?.size ?: 0) <= 0) {
				continue
			}

			val path = Path()
			var strokeColor = FormatHelper.parseHexColor(item.strokeColor, true)

			// The color swap is made only for display. The item keeps its stored color.
			if (invertPDFColors) {
				// this isn't something that is allowed to ever actually reach the DB
				if (item.tool == CanvasTool.pen && strokeColor == Color.BLACK) {
					strokeColor = Color.WHITE
				}
				else if (item.tool == CanvasTool.marker && strokeColor == Color.WHITE) {
					strokeColor = Color.BLACK
				}
			}

			paint.color = strokeColor
			// The stroke width is stored in base units and scaled to pixels here.
			paint.strokeWidth = ((item.strokeWidth ?: 1).toDouble() * currentScale).toFloat()
			val points = item.points ?: ArrayList<ArrayList<Int>>()
			var i = 0

			while (i < points.size) {
				val x = (points[i][0].toFloat().toDouble() * currentScale).roundToInt()
				var y = (points[i][1].toFloat().toDouble() * currentScale).roundToInt()

				// Adds one gap for each page above the point. For example, y 2100 with pageHeight
				// 1000 and gap 20 is drawn at 2140.
				if (spaceBetweenPages > 0) {
					y += (floor(y.toDouble() / pageHeight).toInt() * spaceBetweenPages).roundToInt()
				}

				if (i == 0) {
					path.moveTo(x.toFloat(), y.toFloat())
				}
				else {
					path.lineTo(x.toFloat(), y.toFloat())
				}
				i++
			}

			canvas.drawPath(path, paint)
		}
	}
}
