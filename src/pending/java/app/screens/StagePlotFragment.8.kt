package app.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import app.base.ImportPickerFragment
import app.util.TextHelper
import app.util.utils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.subclasses.ALTextView
import com.lanritor.bandhelper.subclasses.TouchRelativeLayout
import com.lanritor.bandhelper.superclasses.MoveResizeRotate
import com.lanritor.bandhelper.superclasses.MoveResizeRotateGroup
import kotlin.math.roundToInt

class StagePlotFragment : ImportPickerFragment(), MoveResizeRotate.MoveResizeRotateListener, StagePlotListener, View.OnClickListener, TouchRelativeLayout.TouchLayoutListener {

    private var editing = false
    private var selectionView: View? = null
    private var zoomLevel: Double = 0.0
    private var createMode: Int = 0
    private var anchorPoint: PointF = PointF()

    private var lastDragPoint: Point = Point()
    lateinit var revertButton: ImageButton
    lateinit var saveButton: ImageButton
    lateinit var infoText: ALTextView
    lateinit var canvasLayout2: RelativeLayout
    lateinit var countLabel: TextView
    lateinit var notesView: TextView

    companion object {

        const val ONE = 1.0

    }

    fun isEditing(): Boolean {
        return editing
    }

    fun getSelectionView(): View? {
        return selectionView
    }

    fun setScaleFactor(value: Double) {
        zoomLevel = value
    }

    fun setAnchorPoint(value: PointF) {
        anchorPoint = value
    }

    override fun onInterceptTouchEvent2(view: ViewGroup, event: MotionEvent): Boolean {
        return false
    }

    // One-finger drag: pans the page while editing, otherwise drags out a selection rectangle
    inner class ScrollListener(private val anchorView: View) : GestureDetector.SimpleOnGestureListener() {

        // Groups the items covered by the selection rectangle, then hides the rectangle
        fun selectIntersecting() {

            if (isEditing()) {
                setLongPressActive(false)
                setLastTouchPoint(Point(0, 0))
            } else if (getSelectionView() != null) {
                if (getSelectionView()?.parent != null) {

                    val selectionIntersects = ArrayList<MoveResizeRotate>()
                    for (token in getItems()) {
                        if (Rect.intersects(utils.getViewRect(token), utils.getViewRect(getSelectionView()))) {
                            selectionIntersects.add(token)
                        }
                    }

                    // A group is only formed when at least two items fall inside the rectangle. A
                    // single hit is left as a plain selection.
                    if (selectionIntersects.size > 1) {

                        // The wrapper group is created once and attached to the content view.
                        // Later selections reuse it and only replace its members.
                        if (wrapperGroup == null) {
                            wrapperGroup = MoveResizeRotateGroup(this@StagePlotFragment, getContentView(), "group").apply {
                                setButtonSize((buttonSize / getBaseScale()).roundToInt())
                                setIconColor(gridSize)
                                setEditingBackgroundColor(maxX)
                                setSelectedBackgroundColor(maxY)
                                resizable = false
                                isRotatable = true
                                isConfigurable = true
                                setDelegate(this@StagePlotFragment)
                                getContentView().addView(this)
                            }
                        }

                        wrapperGroup?.apply {
                            members = selectionIntersects
                        }

                        wrapperGroup?.apply {
                            isEditing = true
                        }
                    }

                    // The rectangle is detached and zeroed so the next onScroll finds no parent.
                    // It then starts a fresh rectangle instead of resizing this one.
                    utils.apply {
                        removeFromParent(getSelectionView())
                        setRelativeBounds(getSelectionView(), 0, 0, 0, 0)
                    }
                }
            }
        }

        override fun onScroll(event1: MotionEvent, event2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (isHintShown()) {
                setLongPressActive(false)
            }

            if (isEditing()) {
                // At the base scale the page fits the screen, so there is nothing to pan.
                if (getZoom() == getBaseScale()) {
                    return false
                }
                val position = Point(event2.x.roundToInt(), event2.y.roundToInt())
                // A start point of (0,0) is treated as no pan in progress. The first scroll event
                // records the position and the snap bounds, and selectIntersecting resets the
                // point to (0,0) when editing.
                if (getScrollStartPoint().x == 0 && getScrollStartPoint().y == 0) {
                    setLastTouchPoint(position)
                    setSnapBounds(utils.getViewRect(getContentView()))
                }
                val xOffset = position.x - getScrollStartPoint().x.toFloat()
                val yOffset = position.y - getScrollStartPoint().y.toFloat()
                setOffset(Point(getDragOffset().x + xOffset.roundToInt(), getDragOffset().y + yOffset.roundToInt()))
                fitPageToScreen()
            } else {
                // The touch point is only updated while no rectangle is on screen, so the drag's
                // origin is fixed for the rest of the gesture.
                if (getSelectionView() == null || getSelectionView()?.parent == null) {
                    setTouchPoint2(Point(event2.x.roundToInt(), event2.y.roundToInt()))
                }

                val finger = Point(event2.x.roundToInt(), event2.y.roundToInt())
                // The rectangle is built from whichever corner is smaller, so dragging up or left
                // works too. With start (100,50) and finger (40,80) this gives left 40, top 50,
                // width 60, height 30.
                val left: Float = getStartPoint().x.coerceAtMost(finger.x).toFloat()
                val top: Float = getStartPoint().y.coerceAtMost(finger.y).toFloat()
                val width: Float = Math.abs(getStartPoint().x - finger.x).toFloat()
                val height: Float = Math.abs(getStartPoint().y - finger.y).toFloat()

                if (getSelectionView() == null) {
                    setSelectionView(View(context))
                    // Alpha 127.5 rounds to 128, giving a roughly half-transparent light grey.
                    getSelectionView()?.setBackgroundColor(Color.argb(127.5f.roundToInt(), 204f.roundToInt(), 204f.roundToInt(), 204f.roundToInt()))
                }
                // The rectangle is added only once per drag. Adding it also clears the previous
                // selection so only items under the new rectangle end up selected.
                if (getSelectionView()?.parent == null) {
                    getContentView().addView(getSelectionView())
                    deselectAll()
                }
                utils.setRelativeBounds(getSelectionView(), left.roundToInt(), top.roundToInt(), width.roundToInt(), height.roundToInt())
                for (token in getItems()) {
                    val intersects = Rect.intersects(utils.getViewRect(token), utils.getViewRect(getSelectionView()))
                    if (intersects) {

                        // Items marked tapToEdit enter editing as soon as the rectangle touches
                        // them.
                        if (token.tapToEdit) {
                            token.isEditing = true
                        }

                        token.selected = true
                    }
                }
            }
            return true
        }
    }

    // Single taps on the canvas:
    inner class SingleTapListener(private val anchorView: View) : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(event: MotionEvent): Boolean {
            onCanvasTapped(event.x, event.y)
            return true
        }
    }

    // Two-finger pinch:
    inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val factor = detector.scaleFactor.toDouble()
            val zoom = getZoomLevel()

            setScaleFactor(factor)
            // When the pinch factor and the value from getZoomLevel() are on opposite sides of
            // 1.0, this event returns without rescaling. The zoom level is read before
            // setScaleFactor stores the new factor, so a change of pinch direction skips one
            // event.
            if (factor > ONE && zoom < ONE || factor < ONE && zoom > ONE) {
                return true
            }

            // This triples the pinch's deviation from 1.0 so zooming reacts faster. A factor of
            // 1.02 becomes 1.06, and 0.98 becomes 0.94.
            val newFactor2 = 1 + 3 * (factor - ONE)
            val newScale = newFactor2 * getZoom()
            setScale(newScale)
            fitPageToScreen()
            return true
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            setLongPressActive(false)
            setLoaded(true)
            // The pinch focus is stored as the touch-down point. Any selection is cleared so the
            // pinch does not act on items.
            setTouchDownPoint(Point(detector.focusX.roundToInt(), detector.focusY.roundToInt()))
            deselectAll()
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            setLoaded(false)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent) {
        // Request codes are compared through toUnsignedShort, so the same conversion must be used
        // wherever these codes are issued.
        if (requestCode == utils.toUnsignedShort(R.id.documentDirectoryPicker) && resultCode != Activity.RESULT_CANCELED) {
            // The old picker returns a directory name in the "directoryPicked" extra. The system
            // picker returns a URI in the result's data instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || TextHelper.isTrue(App.getInstance().getSetting("useOldFilePicker"))) {
                resultData.apply {
                    val directoryName = getStringExtra("directoryPicked")
                    if (directoryName != null) {
                        finishExport(directoryName, null)
                    }
                }
            } else {
                resultData.data?.apply {
                    finishExport(null, this)
                }
            }
        } else if (requestCode == utils.toUnsignedShort(R.id.confirmRevert) && resultCode == 1) {
            discardChanges()
        } else {
            super.onActivityResult(requestCode, resultCode, resultData)
        }
    }

    override fun onItemBackgroundChanged(wrapper: MoveResizeRotate) {
        // Only a selected item is passed to addItem after its background changes.
        if (wrapper.selected) {
            addItem(wrapper)
        }
    }

    fun getStartPoint(): Point {
        return lastDragPoint
    }

    fun adjustRect(rect: Rect, zoom: Double): Rect {
        return rect
    }

    fun setSnapBounds(rect: Rect) {
    }
}
