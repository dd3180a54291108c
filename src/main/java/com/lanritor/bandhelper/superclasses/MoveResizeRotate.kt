/*
 * Wraps one content view in a layout that can be moved, resized and rotated, with four corner
 * handle buttons, and sorts each touch between the handles, a pinch detector, the content view and
 * dragging. onTouchEvent picks the target for each gesture. The handlers turn raw screen
 * coordinates into parent-local points and update size, position or angle. Property setters keep
 * handle visibility, background color, handle tint and the wobble animation in step with the
 * editing, selected and capability flags, so assigning a flag refreshes the UI. Siblings that are
 * selected or grouped move along with a dragged item, and a delegate is told about touches,
 * changes, removals and editing or background changes.
 */
package com.lanritor.bandhelper.superclasses

import android.annotation.SuppressLint
import android.graphics.Point
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.Rect
import android.util.Log
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageButton
import android.widget.RelativeLayout
import app.base.ImportPickerFragment
import app.util.utils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.DocumentViewer
import com.lanritor.bandhelper.subclasses.ALTextView
import java.util.Date
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.roundToInt

/**
 * Has two constructors. The primary one builds the hidden handles. The secondary one then sets
 * padding, content view, size, position and angle in that order, because each step relies on the
 * ones before it.
 */
open class MoveResizeRotate : RelativeLayout {
    var fragment: ImportPickerFragment
    var parentView: ViewGroup
    /**
     * All four handles are created in the primary constructor. The buttonSize setter pins them to
     * the corners: remove top-left, options top-right, rotate bottom-left and resize bottom-right.
     */
    var removeButton: ImageButton
    var optionsButton: ImageButton
    var rotateButton: ImageButton
    var resizeButton: ImageButton

    /**
     * The handle is shown only while editing and configurable, and is otherwise GONE. The three
     * methods below apply the same rule to their own flag and handle.
     */
    fun updateOptionsButtonVisibility() {
        if (editing) {
            optionsButton.visibility = if (configurable) View.VISIBLE else View.GONE
        } else {
            optionsButton.visibility = View.GONE
        }
    }

    fun updateResizeButtonVisibility() {
        if (editing) {
            resizeButton.visibility = if (resizable) View.VISIBLE else View.GONE
        } else {
            resizeButton.visibility = View.GONE
        }
    }

    fun updateRotateButtonVisibility() {
        if (editing) {
            rotateButton.visibility = if (rotatable) View.VISIBLE else View.GONE
        } else {
            rotateButton.visibility = View.GONE
        }
    }

    fun updateRemoveButtonVisibility() {
        if (editing) {
            removeButton.visibility = if (removable) View.VISIBLE else View.GONE
        } else {
            removeButton.visibility = View.GONE
        }
    }

    /**
     * Builds the ScaleGestureDetector, wired to ZoomListener, that onTouchEvent feeds during
     * multi-touch gestures.
     */
    fun updateZoomGestureDetector() {
        if (zoomable && zoomGestureDetector == null) {
            zoomGestureDetector = ScaleGestureDetector(context, ZoomListener())
        } else if (zoomGestureDetector != null) {
            zoomGestureDetector = null
        }
    }

    /**
     * Applies clipOverflow to this layout and also to the content's own children when the content
     * is itself a ViewGroup.
     */
    fun updateClipChildren() {
        clipChildren = clipOverflow
        if (view !is ViewGroup) {
            return
        }
        (view as ViewGroup).clipChildren = clipOverflow
    }

    /**
     * A grouped item is never in edit mode itself. An ungrouped item edits right away unless
     * tapToEdit makes it wait for a touch.
     */
    fun updateEditingFromGroup() {
        if (group != null) {
            editing = false
        } else {
            editing = !tapToEdit
        }
    }

    /**
     * Acts only on a real change. Entering edit mode shows each handle its flag allows, uses the
     * editing color and starts the wobble. Leaving edit mode stops the wobble and makes all four
     * handles INVISIBLE rather than GONE, so they keep their layout space. The delegate is told in
     * both cases.
     */
    fun onEditingChanged(aOldEditing: Boolean) {
        if (editing != aOldEditing) {
            if (editing) {
                if (removable) {
                    removeButton.visibility = View.VISIBLE
                }
                if (resizable) {
                    resizeButton.visibility = View.VISIBLE
                }
                if (rotatable) {
                    rotateButton.visibility = View.VISIBLE
                }
                if (configurable) {
                    optionsButton.visibility = View.VISIBLE
                }
                // The self-assignment runs the iconColor setter, which tints all four handle
                // backgrounds again with the current color.
                iconColor = iconColor
                setBackgroundColor(editingBackgroundColor)
                if (view != null) {
                    startWobble()
                }
            } else {
                if (view != null) {
                    stopWobble()
                }
                removeButton.visibility = View.INVISIBLE
                resizeButton.visibility = View.INVISIBLE
                rotateButton.visibility = View.INVISIBLE
                optionsButton.visibility = View.INVISIBLE
                setBackgroundColor(defaultBackgroundColor)
            }
            delegate?.onItemEditingChanged(this@MoveResizeRotate)
        }
    }

    /**
     * The selected color takes priority over the editing color, which takes priority over the
     * default. The delegate is told only when the selection flag actually changed.
     */
    fun applySelectedBackground(aOldSelected: Boolean) {
        if (selected != aOldSelected) {
            if (selected) {
                setBackgroundColor(selectedBackgroundColor)
            } else if (editing) {
                setBackgroundColor(editingBackgroundColor)
            } else {
                setBackgroundColor(defaultBackgroundColor)
            }
            delegate?.onItemBackgroundChanged(this@MoveResizeRotate)
        }
    }

    /**
     * Running the size setter again lays the item out with the new padding, which changes the
     * outer width and height. The old center is restored afterwards because position is measured
     * from the center.
     */
    fun reapplyPadding(aOldPosition: PointF) {
        size = size
        position = aOldPosition
    }

    /**
     * Assigning new content runs updateView, which detaches the old view and inserts the new one
     * below the handles.
     */
    var view: View? = null
        set(aView) {
            val oldView = field
            field = aView
            updateView(oldView)
        }
    open var label: String? = null
    /**
     * Tag put on the content view so that updateView can find the child and remove it when view
     * becomes null.
     */
    var viewTag = 1

    var showInitially: String? = null
    var coverTopToolbar: String? = null
    var configurable = false
        set(aConfigurable) {
            field = aConfigurable
            updateOptionsButtonVisibility()
        }
    var resizable = true
        set(aResizable) {
            field = aResizable
            updateResizeButtonVisibility()
        }
    var zoomable = false
        set(aZoomable) {
            field = aZoomable
            updateZoomGestureDetector()
        }
    var removable = true
        set(aRemovable) {
            field = aRemovable
            updateRemoveButtonVisibility()
        }
    var rotatable = false
        set(aRotatable) {
            field = aRotatable
            updateRotateButtonVisibility()
        }
    var showLabel = false
    var name: String
    var number: String? = null
    var className: String? = null
    open var color: String? = null
    var siblings = ArrayList<MoveResizeRotate>()

    // Renamed on the JVM so it does not clash with View.setSelected
    var selected = false
        @JvmName("setSelectedJvm")
        set(aSelected) {
            val oldSelected = field
            field = aSelected
            applySelectedBackground(oldSelected)
        }
    /**
     * Every change goes through onEditingChanged, which ignores assignments of the same value.
     */
    var editing: Boolean = false
        set(aEditing) {
            val oldEditing = field
            field = aEditing
            onEditingChanged(oldEditing)
        }
    /**
     * The new color is applied at once only when neither the editing color nor the selected color
     * currently takes priority.
     */
    var defaultBackgroundColor = 0
        set(value) {
            field = value
            if (!editing && !selected) {
                setBackgroundColor(value)
            }
        }
    var editingBackgroundColor = App.instance.columnCount
        set(value) {
            field = value
            if (editing) {
                setBackgroundColor(value)
            }
        }
    var selectedBackgroundColor = App.instance.sortIndex
        set(value) {
            field = value
            if (selected) {
                setBackgroundColor(value)
            }
        }
    var roundedCornerBackgroundColor = 0
    /**
     * Assigning a group recomputes editing, so joining a group takes the item out of edit mode.
     */
    var group: MoveResizeRotateGroup? = null
        set(value) {
            field = value
            updateEditingFromGroup()
        }
    var content: String? = null
    var presentation: String? = null
    var hideLyricsSections: String? = null
    /**
     * The center is read before the new padding is stored, so reapplyPadding can put the item back
     * on the same center.
     */
    var padding = 0
        set(value) {
            val oldPosition = position
            field = value
            reapplyPadding(oldPosition)
        }
    var defaultSize: Rect
    var clipOverflow = true
        set(aClipOverflow) {
            field = aClipOverflow
            updateClipChildren()
        }
    var wrapLines: String? = null
    /**
     * A width of -1 means unlocked. onMeasure overrides the measured size only while the width is
     * above -1.
     */
    var lockedSize: Rect = Rect(0, 0, -1, -1)
    var textScale: String? = null
    /**
     * Per-step pinch factor during a zoom gesture. ZoomListener puts it back to 1.0 when the
     * gesture ends.
     */
    var zoomScale = 1.0
    var alignment: String? = null
    /**
     * Stored in radians. The setter also turns this view through View.rotation, which takes
     * degrees, so PI/2 gives rotation 90f.
     */
    var angle: Double = 0.0
        set(aAngle) {
            field = aAngle
            rotation = toDegrees(aAngle).toFloat()
        }
    var angleInDegrees: Double
        get() = toDegrees(angle)
        set(value) {
            angle = toRadians(value)
        }
    /**
     * Inner size, which is the laid-out size minus padding on both sides. For example, a width of
     * 120 with padding 10 gives 100.
     */
    var size: Rect
        get() {
            val w = width - padding*2
            val h = height - padding*2
            return Rect(0, 0, w, h)
        }
        set(value) {
            updateSize(value)
        }

    /**
     * Keeps the current x and y as the top-left corner and lays the wrapper out at the requested
     * inner size plus padding on each side. It then places the content inside and finally runs the
     * buttonSize setter again, so the corner handles follow the new edges.
     */
    fun updateSize(aSize: Rect) {
        var width = aSize.width().toFloat()
        var height = aSize.height().toFloat()
        // Every item except the named list, notes and contact items keeps each outer side at least
        // 32dp, because padding is added back afterwards. For example, at density 2 with padding
        // 4, the inner width is kept at 56px or more.
        if (name != "inputList" && name != "outputList" && name != "otherList" && name != "notes" && name != "contact") {
            width = width.coerceAtLeast(utils.dpToPx(context, 32).toFloat() - padding * 2)
            height = height.coerceAtLeast(utils.dpToPx(context, 32).toFloat() - padding * 2)
        }
        utils.setRelativeBounds(
            this,
            x.roundToInt(),
            y.roundToInt(),
            width.roundToInt() + padding * 2,
            height.roundToInt() + padding * 2
        )
        val contentView = view
        if (contentView != null) {
            var textSize = 0f
            if (contentView is ALTextView) {
                textSize = contentView.textSize
            } else if (contentView is DocumentViewer) {
                if (contentView.textView != null) {
                    val textView = contentView.textView
                    if (textView != null) {
                        textSize = textView.getTextSize()
                    }
                }
            }
            // A label shifts the content down only when the text is under 72dp. The shift is 16dp
            // minus a sixth of the text size plus 2dp. For example, at density 2 with textSize
            // 30px, that is 32 - 5 + 4 = 31px, and the content's height shrinks by the same 31px.
            if (label != null && textSize < utils.dpToPx(context, 72)) {
                // Leave room above the content for the label
                val verticalPadding = utils.dpToPx(context, 16) - (textSize / 6).roundToInt() + utils.dpToPx(context, 2)
                utils.setRelativeBounds(
                    contentView,
                    padding,
                    padding + verticalPadding,
                    width.roundToInt(),
                    height.roundToInt() - verticalPadding
                )
            } else {
                utils.setRelativeBounds(
                    contentView,
                    padding,
                    padding,
                    width.roundToInt(),
                    height.roundToInt()
                )
            }
        }
        // The self-assignment runs the buttonSize setter, which pins the handles again against the
        // current width and height.
        this.buttonSize = buttonSize
    }

    /**
     * Detaches the old content, and the new content from any earlier parent, then adds the new
     * content at index 0 so the handles, which were added earlier, draw above it.
     */
    fun updateView(aOldView: View?) {
        utils.removeFromParent(aOldView)
        val contentView = view
        if (contentView != null) {
            if (name == "documentViewer") {
                Log.e("updateView", "parent before: " + contentView.parent)
            }
            utils.removeFromParent(contentView)
            if (name == "documentViewer") {
                Log.e("updateView", "parent after 1: " + contentView.parent)
            }
            var contentWidth = width
            var contentHeight = height
            var contentPadding = padding
            // Before the first layout, width and height are both 0. In that case the content is
            // sized from defaultSize and padding is dropped.
            if (contentWidth == 0 && contentHeight == 0) {
                contentWidth = defaultSize.width()
                contentHeight = defaultSize.height()
                contentPadding = 0
            }
            contentView.tag = viewTag
            this.addView(contentView, 0)
            utils.setRelativeBounds(
                contentView,
                contentPadding,
                contentPadding,
                contentWidth - contentPadding * 2,
                contentHeight - contentPadding * 2
            )
            // Only the first content assignment pins the handles again. Replacing existing content
            // leaves them where they are.
            if (aOldView == null) {
                this.buttonSize = buttonSize
            }
        } else {
            // With no content, whichever child carries viewTag is detached.
            utils.removeFromParent(this.findViewWithTag<View>(viewTag))
        }
    }

    /**
     * Freezes the current inner size, excluding padding. onMeasure reports this size until
     * clearLockedSize unlocks it.
     */
    fun lockSizeToContent() {
        lockedSize = Rect(0, 0, this.size.width(), this.size.height())
    }

    /**
     * Clears selection and leaves the actual removal to the delegate.
     */
    open fun onRemove() {
        selected = false
        delegate?.onRemoveRequested(this)
    }

    fun clearLockedSize() {
        lockedSize = Rect(0, 0, -1, -1)
    }

    /**
     * Center in parent coordinates, padding included. For example, x 40 and width 100 give a
     * center x of 90.
     */
    var position: PointF
        get() = PointF(x + width / 2f, y + height / 2f)
        set(value) {
            updatePosition(value)
        }

    /**
     * Moves the wrapper so its center lands on aPosition, with width and height unchanged. For
     * textAnnotation items, the frames of the content and of the remove, rotate and resize handles
     * are captured first and applied again after the move, so their placement inside the wrapper
     * stays as it was.
     */
    fun updatePosition(aPosition: PointF) {
        val newLeft = aPosition.x - width / 2.0f
        val newTop = aPosition.y - height / 2.0f
        val contentView = view
        var beforeWindowContent: Rect? = null
        var beforeRemoveButton: Rect? = null
        var beforeRotateButton: Rect? = null
        var beforeResizeButton: Rect? = null
        if (contentView != null && name == "textAnnotation") {
            beforeWindowContent = utils.makeRect(
                contentView.left,
                contentView.top,
                contentView.width,
                contentView.height
            )
            beforeRemoveButton = utils.makeRect(
                removeButton.left, removeButton.top, removeButton.width, removeButton.height
            )
            beforeRotateButton = utils.makeRect(
                rotateButton.left,
                rotateButton.top,
                rotateButton.width,
                rotateButton.height
            )
            beforeResizeButton = utils.makeRect(
                resizeButton.left,
                resizeButton.top,
                resizeButton.width,
                resizeButton.height
            )
        }
        utils.setRelativeBounds(this, newLeft.roundToInt(), newTop.roundToInt(), width, height)
        if (contentView != null && beforeWindowContent != null && beforeRemoveButton != null && beforeRotateButton != null && beforeResizeButton != null && name == "textAnnotation") {
            utils.setRelativeLayout(contentView, beforeWindowContent)
            utils.setRelativeLayout(removeButton, beforeRemoveButton)
            utils.setRelativeLayout(rotateButton, beforeRotateButton)
            utils.setRelativeLayout(resizeButton, beforeResizeButton)
        }
    }

    /**
     * Relative move of the center. For example, a center at (100, 50) moved by (5, -3) ends up at
     * (105, 47).
     */
    fun moveBy(aXOffset: Float, aYOffset: Float) {
        position = PointF(
            position.x + aXOffset,
            position.y + aYOffset
        )
    }

    /**
     * Runs only when wobblesWhenEditing is set. The animation is built once and then reused. Its
     * swing in degrees is 125 divided by the larger side, so a 250x100 item swings between -0.5
     * and 0.5 degrees around its center, 100 ms each way, reversing forever. Only the content view
     * wobbles, not the handles.
     */
    fun startWobble() {
        if (!wobblesWhenEditing) {
            return
        }
        if (wobbleAnimation == null) {
            val max = 125f / width.coerceAtLeast(height)
            val animation = RotateAnimation(
                (0 - max), max, width / 2f, height / 2f
            )
            wobbleAnimation = animation
            animation.duration = 100
            wobbleAnimation?.repeatMode = Animation.REVERSE
            wobbleAnimation?.repeatCount = Animation.INFINITE
        }
        view?.startAnimation(wobbleAnimation)
    }

    /**
     * Cancels and resets the shared animation so that a later startWobble can run it again. Does
     * nothing if the animation was never built.
     */
    fun stopWobble() {
        if (!wobblesWhenEditing) {
            return
        }
        if (wobbleAnimation == null) {
            return
        }
        wobbleAnimation?.cancel()
        wobbleAnimation?.reset()
    }

    /**
     * The initial value does not run the setter, so the handles stay at the constructor's 24dp
     * until something assigns buttonSize. Each assignment places the four square handles of the
     * given side against the current width and height.
     */
    var buttonSize = utils.dpToPx(context, 21)
        get() {
            return field
        }
        set(value) {
            field = value
            utils.setRelativeBounds(removeButton, 0, 0, value, value)
            utils.setRelativeBounds(optionsButton, width - value, 0, value, value)
            utils.setRelativeBounds(rotateButton, 0, height - value, value, value)
            utils.setRelativeBounds(resizeButton, width - value, height - value, value, value)
        }

    /**
     * SRC_ATOP keeps each drawable's shape and replaces its color. The initializer does not run
     * the setter, so the constructor tints the handles with this value itself.
     */
    var iconColor = App.instance.pitchTextColumn
        set(aColor) {
            field = aColor
            removeButton.background.setColorFilter(aColor, PorterDuff.Mode.SRC_ATOP)
            resizeButton.background.setColorFilter(aColor, PorterDuff.Mode.SRC_ATOP)
            rotateButton.background.setColorFilter(aColor, PorterDuff.Mode.SRC_ATOP)
            optionsButton.background.setColorFilter(aColor, PorterDuff.Mode.SRC_ATOP)
        }

    /**
     * The order matters. Padding comes before the view so updateView uses it. Size comes before
     * position because centering reads width and height. The angle comes last.
     */
    constructor(
        aFragment: ImportPickerFragment,
        parentView: ViewGroup, aName: String, aDefaultSize: Rect, aPadding: Int,
        aContentView: View, aPosition: PointF, aSize: Rect, aAngle: Double
    ) : this(
        aFragment, parentView,
        aName, aDefaultSize
    ) {
        padding = aPadding
        view = aContentView
        size = aSize
        position = aPosition
        angle = aAngle
    }

    /**
     * A locked size replaces whatever the children measured, for both width and height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (lockedSize.width() > -1) {
            setMeasuredDimension(lockedSize.width(), lockedSize.height())
        }
    }

    /**
     * For example, 180 degrees gives PI and 90 degrees gives PI/2. toDegrees below is the exact
     * inverse.
     */
    fun toRadians(aDegrees: Double): Double {
        return aDegrees * PI / 180
    }

    fun toDegrees(aRadians: Double): Double {
        return aRadians / PI * 180
    }

    var wobbleAnimation: RotateAnimation? = null
    var wobblesWhenEditing = false
    /**
     * Null unless zoomable. onTouchEvent feeds it only while a multi-touch zoom is in progress.
     */
    var zoomGestureDetector: ScaleGestureDetector? = null

    /**
     * Unlike onRemove, this reports onItemDeselected. A tap on the options handle calls it.
     */
    fun deselect() {
        selected = false
        delegate?.onItemDeselected(this)
    }

    /**
     * Grouped siblings are included even when they are not selected. A sibling that is both
     * selected and grouped is added once.
     */
    val selectedSiblings: ArrayList<MoveResizeRotate>
        get() {
            val result = ArrayList<MoveResizeRotate>()
            for (p in siblings) {
                if (p == this) {
                    continue
                }
                if (p.selected) {
                    result.add(p)
                } else if (p.group != null) {
                    result.add(p)
                }
            }
            return result
        }

    /**
     * Other siblings that are editing or grouped. handleDrag uses this list to end their edit mode
     * before a tapToEdit item starts editing.
     */
    val editingSiblings: ArrayList<MoveResizeRotate>
        get() {
            val result = ArrayList<MoveResizeRotate>()
            for (p in siblings) {
                if (p == this) {
                    continue
                }
                if (p.editing) {
                    result.add(p)
                }
                if (p.group != null) {
                    result.add(p)
                }
            }
            return result
        }

    /**
     * Uses the same test as selectedSiblings, so grouped siblings count as selected. After a drag,
     * handleDrag keeps this item selected while the result is true.
     */
    fun hasSelectedSibling(): Boolean {
        for (p in siblings) {
            if (p == this) {
                continue
            }
            if (p.selected) {
                return true
            }
            if (p.group != null) {
                return true
            }
        }
        return false
    }

    fun notifyGestureStart() {
        delegate?.onItemTouched(this)
    }

    /**
     * Called at the end of each drag, resize and rotate, after a reset or snap, and on every pinch
     * step.
     */
    fun notifyChanged() {
        delegate?.onItemChanged(this)
    }

    var mirrorImage: String? = null
    var delegate: MoveResizeRotateListener? = null

    /**
     * Each callback has an empty default body, so a listener overrides only what it needs. This
     * class never calls onItemCreated, onItemDeleted or onItemsChanged.
     */
    interface MoveResizeRotateListener {
        fun onItemCreated(wrapper: MoveResizeRotate) {}
        fun onItemTouched(wrapper: MoveResizeRotate) {}
        fun onRemoveRequested(wrapper: MoveResizeRotate) {}
        fun onItemDeleted(wrapper: MoveResizeRotate) {}
        fun onItemDeselected(wrapper: MoveResizeRotate) {}
        fun onItemChanged(wrapper: MoveResizeRotate) {}
        fun onItemsChanged(items: ArrayList<MoveResizeRotate>) {}
        fun onItemEditingChanged(wrapper: MoveResizeRotate) {}
        fun onItemBackgroundChanged(wrapper: MoveResizeRotate) {}
    }

    /**
     * Copy of the last intercepted ACTION_DOWN for list-like items. onTouchEvent sends it to the
     * content when a quick tap completes.
     */
    var lastMoveEvent: MotionEvent? = null
    /**
     * Last parent-local touch point for each gesture kind. Null means no gesture of that kind is
     * in progress, and the remove and options handles respond only while all three are null.
     */
    var movePreviousPosition: Point? = null
    var resizePreviousPosition: Point? = null
    var rotatePreviousPosition: Point? = null
    var rotatePreviousAngle = 0.0
    /**
     * Millisecond timestamps. A second UP within 300 ms counts as a double tap on a handle, and an
     * UP within 150 ms of the stored DOWN counts as a quick tap.
     */
    var lastResizeTapTime: Long = 0
    var lastRotateTapTime: Long = 0
    var lastMoveTapTime: Long = 0
    var tapToEdit = false
    var interactiveView = true
    var preserveAspectRatio = false
    /**
     * These flags are set once the pointer moves during that gesture, so later events keep going
     * to the same handler even after the finger leaves the handle bounds. UP or CANCEL clears
     * them.
     */
    var resizing = false
    var zooming = false
    var rotating = false

    /**
     * Creates each handle hidden, tinted and 24dp square at the top-left corner. The handles are
     * added before any content, and updateView inserts content at index 0, so the handles draw on
     * top.
     */
    constructor(
        aFragment: ImportPickerFragment,
        parentView: ViewGroup, aName: String, aDefaultSize: Rect
    ) : super(aFragment.context) {
        fragment = aFragment
        this.parentView = parentView
        name = aName
        defaultSize = aDefaultSize
        removeButton = ImageButton(aFragment.requireActivity())
        removeButton.setBackgroundResource(R.drawable.cancel_button)
        removeButton.background.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
        removeButton.visibility = View.INVISIBLE
        utils.setRelativeBounds(removeButton, 0, 0, utils.dpToPx(context, 24), utils.dpToPx(context, 24))
        addView(removeButton)
        optionsButton = ImageButton(aFragment.requireActivity())
        optionsButton.setBackgroundResource(R.drawable.more_button)
        optionsButton.background.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
        optionsButton.visibility = View.INVISIBLE
        utils.setRelativeBounds(
            optionsButton,
            0,
            0,
            utils.dpToPx(context, 24),
            utils.dpToPx(context, 24)
        )
        addView(optionsButton)
        rotateButton = ImageButton(aFragment.requireActivity())
        rotateButton.setBackgroundResource(R.drawable.rotate_button)
        rotateButton.background.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
        rotateButton.visibility = View.INVISIBLE
        utils.setRelativeBounds(rotateButton, 0, 0, utils.dpToPx(context, 24), utils.dpToPx(context, 24))
        addView(rotateButton)
        resizeButton = ImageButton(aFragment.requireActivity())
        resizeButton.setBackgroundResource(R.drawable.resize_button)
        resizeButton.background.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
        resizeButton.visibility = View.INVISIBLE
        utils.setRelativeBounds(resizeButton, 0, 0, utils.dpToPx(context, 24), utils.dpToPx(context, 24))
        addView(resizeButton)
    }

    /**
     * Returning true sends the rest of the gesture to onTouchEvent instead of the children.
     * Grouped items always intercept. An ungrouped interactive item that is neither editing nor
     * waiting for tapToEdit leaves touches to its children. Otherwise, touches are intercepted,
     * and an ACTION_DOWN is time-stamped and copied for textAnnotation and songList items, and for
     * the three list items only while editing.
     */
    override fun onInterceptTouchEvent(aEvent: MotionEvent): Boolean {
        val event = aEvent.action and MotionEvent.ACTION_MASK
        var result = true
        if (group == null) {
            if (!editing && !tapToEdit && interactiveView) {
                result = false
            } else if ((name == "textAnnotation" || name == "songList" || name == "inputList" || name == "outputList" || name == "otherList") && event == MotionEvent.ACTION_DOWN && (name != "inputList" && name != "outputList" && name != "otherList" || editing)) {
                lastMoveTapTime = Date().time
                lastMoveEvent = MotionEvent.obtain(aEvent)
            }
        }
        return result
    }

    /**
     * scaleFactor is the change since the previous pinch step rather than since the gesture began,
     * and each step is reported through notifyChanged.
     */
    inner class ZoomListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoomScale = detector.scaleFactor.toDouble()
            notifyChanged()
            return true
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            notifyGestureStart()
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            zoomScale = 1.0
        }
    }

    /**
     * Drags this item together with its selected or grouped siblings, clamped so the group stays
     * inside the parent.
     */
    fun handleDrag(aEvent: MotionEvent) {
        if (!editing && !tapToEdit) {
            return
        }
        // Turns raw screen coordinates into parent-local ones and undoes the parent's scale. For
        // example, a rawX of 300 with the parent's left at 100 and scaleX 2 gives 100.
        val parentRect = utils.getViewScreenRect(parentView)
        var x = aEvent.rawX - parentRect.left
        var y = aEvent.rawY - parentRect.top
        if (parentView.scaleX != 1f || parentView.scaleY != 1f) {
            x = x / parentView.scaleX
            y = y / parentView.scaleY
        }
        val touch = Point(x.roundToInt(), y.roundToInt())
        // A DOWN, or any event while no drag is in progress, starts a drag. With tapToEdit, other
        // editing or grouped siblings are ungrouped, deselected and taken out of edit mode before
        // this item enters it.
        if (aEvent.action == MotionEvent.ACTION_DOWN || movePreviousPosition == null) {
            movePreviousPosition = touch
            notifyGestureStart()
            if (tapToEdit && !editing) {
                for (p in editingSiblings) {
                    p.group?.ungroup()
                    p.selected = false
                    p.editing = false
                }
                editing = true
            }
            selected = true
        } else if (aEvent.action == MotionEvent.ACTION_MOVE) {
            val offset = PointF(
                touch.x.toFloat() - (movePreviousPosition?.x ?: 0),
                touch.y.toFloat() - (movePreviousPosition?.y ?: 0)
            )
            // Steps under one pixel on both axes are skipped, and the previous point is not
            // updated, so small moves add up until they pass the threshold.
            if (abs(offset.x) < 1 && abs(offset.y) < 1) {
                return
            }
            val parentGroup = parent as ViewGroup
            val parentWidth = parentGroup.width.toFloat()
            val parentHeight = parentGroup.height.toFloat()
            // The selected item and its siblings cannot be moved outside the parent view
            var left = this.left.toFloat()
            var top = this.top.toFloat()
            var right = this.right.toFloat()
            var bottom = this.bottom.toFloat()
            // Widens the box to cover every moving sibling, so a single offset keeps the whole
            // group inside the parent.
            for (item in selectedSiblings) {
                if (item.x < left) {
                    left = item.x
                }
                if (item.x + item.width > right) {
                    right = item.x + item.width
                }
                if (item.y < top) {
                    top = item.y
                }
                if (item.y + item.height > bottom) {
                    bottom = item.y + item.height
                }
            }
            // For example, if the group's left edge is at 10 and the finger moved -25, the offset
            // becomes -10, which stops the group flush with the parent's left side.
            if (offset.x + left < 0) {
                offset.x = 0 - left
            }
            if (offset.y + top < 0) {
                offset.y = 0 - top
            }
            if (offset.x + right > parentWidth) {
                offset.x = parentWidth - right
            }
            if (offset.y + bottom > parentHeight) {
                offset.y = parentHeight - bottom
            }
            moveBy(offset.x, offset.y)
            for (sibling in selectedSiblings) {
                sibling.moveBy(offset.x, offset.y)
            }
            movePreviousPosition = touch
        } else {
            // Ends the drag. Selection is dropped only if no other sibling is selected or grouped.
            if (movePreviousPosition != null && aEvent.action == MotionEvent.ACTION_UP) {
                movePreviousPosition = null
                if (!hasSelectedSibling()) {
                    selected = false
                }
                notifyChanged()
            }
        }
    }


    /**
     * Changes the inner size by the finger's movement since the last event. The top-left corner
     * stays fixed, because updateSize lays out from the current x and y.
     */
    open fun handleResize(aEvent: MotionEvent) {
        if (!editing) {
            return
        }
        val parentRect = utils.getViewScreenRect(parentView)
        var x = aEvent.rawX - parentRect.left
        var y = aEvent.rawY - parentRect.top
        if (parentView.scaleX != 1f || parentView.scaleY != 1f) {
            x = x / parentView.scaleX
            y = y / parentView.scaleY
        }
        val priorTouch = Point(x.roundToInt(), y.roundToInt())
        if (aEvent.action == MotionEvent.ACTION_DOWN || resizePreviousPosition == null) {
            resizePreviousPosition = priorTouch
            notifyGestureStart()
        } else if (aEvent.action == MotionEvent.ACTION_MOVE) {
            val offset = PointF(
                priorTouch.x.toFloat() - (resizePreviousPosition?.x ?: 0),
                priorTouch.y.toFloat() - (resizePreviousPosition?.y ?: 0)
            )
            // The larger signed component drives the other. For example, at 200x100 (ratio 2), an
            // offset of (10, 4) becomes (10, 5).
            if (preserveAspectRatio) {
                val aspectRatio = size.width().toFloat() / size.height()
                if (offset.x > offset.y) {
                    offset.y = offset.x / aspectRatio
                } else {
                    offset.x = aspectRatio * offset.y
                }
            }
            val priorSize = size
            val newWidth = priorSize.width() + offset.x
            val newHeight = priorSize.height() + offset.y
            val parentView = parent as ViewGroup
            // The resized item cannot extend past the parent view
            val clampedWidth = if (this.x + newWidth > parentView.width) parentView.width - this.x else newWidth
            val clampedHeight = if (this.y + newHeight > parentView.height) parentView.height - this.y else newHeight
            size = Rect(0, 0, clampedWidth.roundToInt(), clampedHeight.roundToInt())
            resizePreviousPosition = priorTouch
        } else {
            // Unlike a drag, ending a resize always deselects the item.
            if (resizePreviousPosition != null && aEvent.action == MotionEvent.ACTION_UP) {
                resizePreviousPosition = null
                selected = false
                notifyChanged()
            }
        }
    }

    /**
     * Snaps the current size to defaultSize's aspect ratio by shrinking the side that is too long.
     * For example, with a default of 200x100 (ratio 2), a size of 300x100 has ratio 3 > 2 and
     * becomes 200x100, while 100x100 keeps its width and becomes 100x50.
     */
    fun handleResizeTap(aEvent: MotionEvent) {
        if (!editing) {
            return
        }
        if (aEvent.action == MotionEvent.ACTION_UP) {
            notifyGestureStart()
            val newWidth = size.width().toFloat()
            val newHeight = size.height().toFloat()
            val ratio = defaultSize.width()
                .toFloat() / defaultSize.height()
            if (newWidth / newHeight > ratio) {
                size =
                    Rect(0, 0, (newHeight * ratio).roundToInt(), newHeight.roundToInt())
            } else {
                size =
                    Rect(0, 0, newWidth.roundToInt(), (newWidth / ratio).roundToInt())
            }
            selected = false
            notifyChanged()
        }
    }

    /**
     * Called on a double tap of the rotate handle. It puts the angle back to zero, then deselects
     * and notifies.
     */
    fun resetAngle() {
        if (!editing) {
            return
        }
        notifyGestureStart()
        angle = 0.0
        selected = false
        notifyChanged()
    }

    /**
     * Turns the item toward the finger around its center. A MOVE that arrives before any DOWN is
     * ignored, because rotatePreviousPosition is still null.
     */
    fun handleRotate(aEvent: MotionEvent) {
        if (!editing) {
            return
        }
        val parentRect = utils.getViewScreenRect(parentView)
        var x = aEvent.rawX - parentRect.left
        var y = aEvent.rawY - parentRect.top
        if (parentView.scaleX != 1f || parentView.scaleY != 1f) {
            x = x / parentView.scaleX
            y = y / parentView.scaleY
        }
        val priorTouch = Point(x.roundToInt(), y.roundToInt())
        if (aEvent.action == MotionEvent.ACTION_DOWN) {
            rotatePreviousPosition = priorTouch
            notifyGestureStart()
        } else if ((rotatePreviousPosition != null) && (aEvent.action == MotionEvent.ACTION_MOVE)) {
            // Steps under 6px on both axes are skipped, and the previous point is kept.
            if (abs(priorTouch.x - (rotatePreviousPosition?.x ?: 0)) < 6 &&
                abs(priorTouch.y - (rotatePreviousPosition?.y ?: 0)) < 6
            ) {
                return
            }
            // position is the center in parent coordinates, the same space as the touch point, so
            // this is the finger's offset from the center.
            val offsetX = priorTouch.x - position.x
            // Offset by 225 degrees so the rotate handle's resting corner maps to zero
            var newAngle = atan2(priorTouch.y - position.y, offsetX).toDouble() + 3.9269907f
            // atan2 returns at most PI, so adding the offset can go past PI. In that case the
            // constant is subtracted once to pull the angle back down.
            if (newAngle > PI) {
                newAngle -= 6.2831855f
            }
            angle = newAngle
            rotatePreviousPosition = priorTouch
        } else if ((rotatePreviousPosition != null) && (aEvent.action == MotionEvent.ACTION_UP)) {
            rotatePreviousPosition = null
            selected = false
            notifyChanged()
        }
    }

    /**
     * Checks in priority order: quick-tap passthrough for list-like items, an active or starting
     * pinch, the remove handle, the options handle, the rotate handle, the resize handle, and
     * finally dragging.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(aEvent: MotionEvent): Boolean {
        val event = aEvent.action and MotionEvent.ACTION_MASK
        val eventX = aEvent.x
        val eventY = aEvent.y
        if (!editing && !tapToEdit) {
            return false
        }
        // For list-like items, touches outside any active remove or options handle can go to the
        // content. Multi-finger events are forwarded and refused. An UP within 150 ms of the
        // stored DOWN replays that DOWN and then the UP to the content and cancels the drag that
        // began, so a tap reaches the list.
        if ((name == "textAnnotation" || name == "songList" || name == "inputList" || name == "outputList" || name == "otherList") && ((!removable || eventX < removeButton.left || eventX > removeButton.right || eventY < removeButton.top || eventY > removeButton.bottom) && (!configurable
                    || eventX < optionsButton.left || eventX > optionsButton.right || eventY < optionsButton.top || eventY > optionsButton.bottom))
        ) {
            if (aEvent.pointerCount > 1) {
                view?.dispatchTouchEvent(aEvent)
                return false
            }
            if (event == MotionEvent.ACTION_UP && Date().time - lastMoveTapTime < 150) {
                val previousEvent = lastMoveEvent
                if (previousEvent != null) {
                    view?.dispatchTouchEvent(previousEvent)
                    lastMoveEvent = null
                }
                movePreviousPosition = null
                view?.dispatchTouchEvent(aEvent)
                return false
            }
        }
        // Once zooming is set, every event up to UP or CANCEL goes to the pinch detector.
        if (zooming || (zoomable && aEvent.pointerCount > 1)) {
            if (event == MotionEvent.ACTION_MOVE) {
                zooming = true
            } else if (event == MotionEvent.ACTION_CANCEL) {
                zooming = false
            } else if (event == MotionEvent.ACTION_UP) {
                zooming = false
            }
            zoomGestureDetector?.onTouchEvent(aEvent)
        } else if (removable && editing && eventX >= removeButton.left && eventX <= removeButton.right && eventY >= removeButton.top && eventY <= removeButton.bottom && movePreviousPosition == null && resizePreviousPosition == null && rotatePreviousPosition == null) {
            if (event == MotionEvent.ACTION_UP) {
                onRemove()
            }
        } else if (configurable && editing && eventX >= optionsButton.left && eventX <= optionsButton.right && eventY >= optionsButton.top && eventY <= optionsButton.bottom && movePreviousPosition == null && resizePreviousPosition == null && rotatePreviousPosition == null) {
            if (event == MotionEvent.ACTION_UP) {
                deselect()
            }
        } else if (rotating || (rotatable && editing && eventX >= rotateButton.left && eventX <= rotateButton.right && eventY >= rotateButton.top && eventY <= rotateButton.bottom)) {
            if (event == MotionEvent.ACTION_MOVE) {
                rotating = true
            } else if (event == MotionEvent.ACTION_CANCEL) {
                rotating = false
            } else if (event == MotionEvent.ACTION_UP) {
                rotating = false
            }
            if (event == MotionEvent.ACTION_UP) {
                val tapTime = Date().time
                if (tapTime - lastRotateTapTime < 300) {
                    rotatePreviousPosition = null
                    resetAngle()
                    return true
                }
                lastRotateTapTime = tapTime
            }
            handleRotate(aEvent)
        } else if (resizing || (resizable && editing && eventX >= resizeButton.left && eventX <= resizeButton.right && eventY >= resizeButton.top && eventY <= resizeButton.bottom)) {
            if (event == MotionEvent.ACTION_MOVE) {
                resizing = true
            } else if (event == MotionEvent.ACTION_CANCEL) {
                resizing = false
            } else if (event == MotionEvent.ACTION_UP) {
                resizing = false
            }
            if (event == MotionEvent.ACTION_UP) {
                val tapTime = Date().time
                if (tapTime - lastResizeTapTime < 300) {
                    resizePreviousPosition = null
                    handleResizeTap(aEvent)
                    return true
                }
                lastResizeTapTime = tapTime
            }
            handleResize(aEvent)
        } else {
            // Any other touch, including one on the content, drags the item.
            handleDrag(aEvent)
        }
        // Consuming the event keeps the rest of the gesture coming to this view.
        return true
    }
}
