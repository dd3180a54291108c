package app.screens

import android.graphics.PointF
import android.graphics.Rect
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import app.base.ImportPickerFragment
import app.util.utils
import com.lanritor.bandhelper.subclasses.TouchRelativeLayout
import com.lanritor.bandhelper.superclasses.MoveResizeRotate
import java.util.ArrayList
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

class StagePlotFragment : ImportPickerFragment(),
    MoveResizeRotate.MoveResizeRotateListener,
    StagePlotPanel.StagePlotListener,
    View.OnClickListener,
    TouchRelativeLayout.TouchLayoutListener {

    private var canvasHeight : Int = 0
    private var scale : Double = 0.0
    private var currentIndex : Int = 0
    private var inputListIcons : ArrayList<ImageView> = ArrayList()
    private var outputListIcons : ArrayList<ImageView> = ArrayList()
    private var otherListIcons : ArrayList<ImageView> = ArrayList()
    private var inputListHotspots : ArrayList<View> = ArrayList()
    private var outputListHotspots : ArrayList<View> = ArrayList()
    private var otherListHotspots : ArrayList<View> = ArrayList()

    inner class CanvasGestureListener(private val view: View) : GestureDetector.SimpleOnGestureListener() {

        override fun onSingleTapUp(event: MotionEvent): Boolean {
            onCanvasTapped(event.x, event.y)
            return true
        }
    }

    // Lays out the title and the input list, output list, other list, notes and contact
    // sections of the stage plot canvas, one column per section that has text.
    fun layoutSections() {
        // All sizes are design units times scale. With scale 1, margin is 26 and the header is 44
        // tall.
        val margin = scale * 26
        val headerHeight = scale * 44
        var rowCount = 0
        if (inputListText.text != "") rowCount++
        if (outputListText.text != "") rowCount++
        if (otherListText.text != "") rowCount++
        if (notesText.text != "") rowCount++
        if (contactText.text != "") rowCount++
        val rowSpacing = ((canvasHeight.toDouble()) - (rowCount+2)*margin) / rowCount

        // The title spans the full canvasHeight less a margin on each side, and sits one margin
        // from the top and left.
        utils.setRelativeBounds(titleHeading, margin.roundToInt(), margin.roundToInt(), (canvasHeight.toDouble()-2*margin).roundToInt(), headerHeight.roundToInt())

        // Counts the columns used so far. A section whose text is empty takes no column, so the
        // later sections shift left.
        var row = 0
        if (inputListText.text != "") {
            val iconSize = scale * 13
            val textPadding = scale * 6
            val lineHeight = inputListText.lineHeight.toFloat()
            // One text line per icon, plus 5 units of slack. The text box and section height
            // therefore follow the icon count, not the number of lines in the text.
            val height = lineHeight * inputListIcons.size + 5
            val p = TextPaint()
            p.textSize = inputListText.textSize
            // The 10000 layout width keeps the first line from wrapping, so getLineWidth(0) gives
            // its natural width.
            val staticLayout = StaticLayout(inputListText.text, p, 10000, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
            val width = staticLayout.getLineWidth(0)
            var featureWidth = iconSize+width+textPadding
            // A section is never narrower than one column. It grows only when icon, padding and
            // first line together exceed rowSpacing.
            if (!(featureWidth > rowSpacing)) featureWidth = rowSpacing
            val sectionWidth = featureWidth
            val sectionHeight = margin + height
            val n = row
            row++
            var rowWidth = rowSpacing + margin
            // Finds the left edge of column n, then moves to its centre. A section wider than
            // rowSpacing is pushed right by half the overflow, so its left edge stays on the
            // column edge. With margin 26, rowSpacing 163.6, n 1 and sectionWidth 200: 26 + 189.6
            // + 81.8 + 18.2 = 315.6.
            var col = margin + rowWidth * n
            col += rowSpacing / 2
            col += (sectionWidth - rowSpacing) / 2
            var sectionWrapper = findItemByName("inputList")
            if (sectionWrapper == null) {
                // A new wrapper is described as "name,x,y,width,height", with x and y as its
                // centre, and every value divided by scale to return to unscaled units. Locale.US
                // keeps the decimal point a '.' so it cannot be read as the comma field separator.
                val wrapperData = "inputList,%.2f,%.2f,%.2f,%.2f".format(
                    Locale.US,
                    (col / scale),
                    ((margin + headerHeight + sectionHeight / 2.0) / scale),
                    (sectionWidth / scale),
                    (sectionHeight / scale),
                )
                addWrapperForItem(wrapperData)
                // Looks the wrapper up again after adding it. If the lookup still finds nothing,
                // the null check below skips all child placement.
                sectionWrapper = findItemByName("inputList")
            } else {
                // An existing wrapper is always resized to the new measurements.
                sectionWrapper.setSize(Rect(0, 0, sectionWidth.roundToInt(), sectionHeight.roundToInt()))
                val desiredY = (margin + headerHeight + sectionHeight / 2)
                // The wrapper is snapped back to the computed centre only while its y is still
                // within 1 unit of the computed y. Any other position is left as it is.
                if (abs(sectionWrapper.position.y.toDouble() - desiredY) < 1.0) {
                    sectionWrapper.position = PointF(col.toFloat(), desiredY.toFloat())
                }
            }
            if (sectionWrapper != null) {

                // Every pass gives the wrapper a fresh container sized to the section. Children
                // placed in the old container are moved into this one below.
                val view = RelativeLayout(this.getContext3())
                utils.setRelativeBounds(view, 0, 0, sectionWidth.roundToInt(), sectionHeight.roundToInt())
                sectionWrapper.view = view

                // The heading fills the first margin-high strip. The text starts below it,
                // indented past the icon and padding.
                utils.setRelativeBounds(inputListHeading, 0, 0, sectionWidth.roundToInt(), margin.roundToInt())
                utils.setRelativeBounds(inputListText, (iconSize+textPadding).roundToInt(), margin.roundToInt(), width.roundToInt(), height.roundToInt())
                // A view that already has a parent cannot be added to another ViewGroup, so each
                // child is detached first.
                utils.removeFromParent(inputListHeading)
                utils.removeFromParent(inputListText)
                (sectionWrapper.view as ViewGroup?)!!.addView(inputListHeading)
                (sectionWrapper.view as ViewGroup?)!!.addView(inputListText)
                for (i in 0..< inputListIcons.size) {
                    val v = inputListIcons[i]
                    // Icons are stacked one per lineHeight and start 2 units below the heading
                    // strip, so each lines up with its text line.
                    utils.setRelativeBounds(v, 0, (2.0 + margin + i*lineHeight).roundToInt(), iconSize.roundToInt(), iconSize.roundToInt())
                    utils.removeFromParent(v)
                    (sectionWrapper.view as ViewGroup?)?.addView(v)
                }
                for (i in 0..< inputListHotspots.size) {
                    val v = inputListHotspots[i]
                    // Hotspots follow the same rows as the icons but start 1 unit lower. Each is
                    // one lineHeight tall and keeps its current width.
                    utils.setRelativeBounds(v, 0, (3.0 + margin + i*lineHeight).roundToInt(), v.width.toFloat().roundToInt(), lineHeight.roundToInt())
                    utils.removeFromParent(v)
                    (sectionWrapper.view as ViewGroup?)?.addView(v)
                }
            }
        } else {
            // When the text is empty, the section's wrapper is removed if one exists. If not, the
            // heading and text are only detached so they do not stay on the canvas.
            findItemByName("inputList")?.let {
                onRemoveRequested(it)
            } ?: run {
                utils.removeFromParent(inputListHeading)
                utils.removeFromParent(inputListText)
            }
        }

        if (outputListText.text != "") {
            val iconSize = scale * 13
            val textPadding = scale * 6
            val lineHeight = outputListText.lineHeight.toFloat()
            val height = lineHeight * outputListIcons.size + 5
            val p = TextPaint()
            p.textSize = outputListText.textSize
            val staticLayout = StaticLayout(outputListText.text, p, 10000, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
            val width = staticLayout.getLineWidth(0)
            var featureWidth = iconSize+width+textPadding
            if (!(featureWidth > rowSpacing)) featureWidth = rowSpacing
            val sectionWidth = featureWidth
            // Same placement as the input list, using the output list's own icons and hotspots.
            val sectionHeight = height + margin
            val n = row
            row++
            var rowWidth = rowSpacing + margin
            var col = margin + rowWidth * n
            col += rowSpacing / 2
            col += (sectionWidth - rowSpacing) / 2
            var sectionWrapper = findItemByName("outputList")
            if (sectionWrapper == null) {
                val wrapperData = "outputList,%.2f,%.2f,%.2f,%.2f".format(
                    Locale.US,
                    (col / scale),
                    ((margin + headerHeight + sectionHeight / 2.0) / scale),
                    (sectionWidth / scale),
                    (sectionHeight / scale),
                )
                addWrapperForItem(wrapperData)
                sectionWrapper = findItemByName("outputList")
            } else {
                sectionWrapper.setSize(Rect(0, 0, sectionWidth.roundToInt(), sectionHeight.roundToInt()))
                val desiredY = (margin + headerHeight + sectionHeight / 2)
                if (abs(sectionWrapper.position.y.toDouble() - desiredY) < 1.0) {
                    sectionWrapper.position = PointF(col.toFloat(), desiredY.toFloat())
                }
            }
            if (sectionWrapper != null) {
                val view = RelativeLayout(this.getContext3())
                utils.setRelativeBounds(view, 0, 0, sectionWidth.roundToInt(), sectionHeight.roundToInt())
                sectionWrapper.view = view
                utils.setRelativeBounds(outputListHeading, 0, 0, sectionWidth.roundToInt(), margin.roundToInt())
                utils.setRelativeBounds(outputListText, (iconSize+textPadding).roundToInt(), margin.roundToInt(), width.roundToInt(), height.roundToInt())
                utils.removeFromParent(outputListHeading)
                utils.removeFromParent(outputListText)
                (sectionWrapper.view as ViewGroup?)?.addView(outputListHeading)
                (sectionWrapper.view as ViewGroup?)?.addView(outputListText)
                for (i in 0..< outputListIcons.size) {
                    val v = outputListIcons[i]
                    utils.setRelativeBounds(v, 0, (2.0 + margin + i*lineHeight).roundToInt(), iconSize.roundToInt(), iconSize.roundToInt())
                    utils.removeFromParent(v)
                    (sectionWrapper.view as ViewGroup?)?.addView(v)
                }
                for (i in 0..< outputListHotspots.size) {
                    val v = outputListHotspots[i]
                    utils.setRelativeBounds(v, 0, (3.0 + margin + i*lineHeight).roundToInt(), v.width.toFloat().roundToInt(), lineHeight.roundToInt())
                    utils.removeFromParent(v)
                    (sectionWrapper.view as ViewGroup?)?.addView(v)
                }
            }
        } else {
            findItemByName("outputList")?.let {
                onRemoveRequested(it)
            } ?: run {
                utils.removeFromParent(outputListHeading)
                utils.removeFromParent(outputListText)
            }
        }

        if (otherListText.text != "") {
            val iconSize = scale * 13
            val textPadding = scale * 6
            val lineHeight = otherListText.lineHeight.toFloat()
            val height = lineHeight * otherListIcons.size + 5
            val p = TextPaint()
            p.textSize = otherListText.textSize
            val staticLayout = StaticLayout(otherListText.text, p, 10000, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
            val width = staticLayout.getLineWidth(0)
            var featureWidth = iconSize+width+textPadding
            if (!(featureWidth > rowSpacing)) featureWidth = rowSpacing
            val sectionWidth = featureWidth
            // Same placement as the input list, using the other list's icons and hotspots.
            val sectionHeight = height + margin
            val n = row
            row++
            var rowWidth = rowSpacing + margin
            var col = margin + rowWidth * n
            col += rowSpacing / 2
            col += (sectionWidth - rowSpacing) / 2
            var sectionWrapper = findItemByName("otherList")
            if (sectionWrapper == null) {
                val wrapperData = "otherList,%.2f,%.2f,%.2f,%.2f".format(
                    Locale.US,
                    (col / scale),
                    ((margin + headerHeight + sectionHeight / 2.0) / scale),
                    (sectionWidth / scale),
                    (sectionHeight / scale),
                )
                addWrapperForItem(wrapperData)
                sectionWrapper = findItemByName("otherList")
            } else {
                sectionWrapper.setSize(Rect(0, 0, sectionWidth.roundToInt(), sectionHeight.roundToInt()))
                val desiredY = (margin + headerHeight + sectionHeight / 2)
                if (abs(sectionWrapper.position.y.toDouble() - desiredY) < 1.0) {
                    sectionWrapper.position = PointF(col.toFloat(), desiredY.toFloat())
                }
            }
            if (sectionWrapper != null) {

                val view = RelativeLayout(this.getContext3())
                utils.setRelativeBounds(view, 0, 0, sectionWidth.roundToInt(), sectionHeight.roundToInt())
                sectionWrapper.view = view

                utils.setRelativeBounds(otherListHeading, 0, 0, sectionWidth.roundToInt(), margin.roundToInt())
                utils.setRelativeBounds(otherListText, (iconSize+textPadding).roundToInt(), margin.roundToInt(), width.roundToInt(), height.roundToInt())
                utils.removeFromParent(otherListHeading)
                utils.removeFromParent(otherListText)
                (sectionWrapper.view as ViewGroup?)?.addView(otherListHeading)
                (sectionWrapper.view as ViewGroup?)?.addView(otherListText)
                for (i in 0..< otherListIcons.size) {
                    val v = otherListIcons[i]
                    utils.setRelativeBounds(v, 0, (2.0 + margin + i*lineHeight).roundToInt(), iconSize.roundToInt(), iconSize.roundToInt())
                    utils.removeFromParent(v)
                    (sectionWrapper.view as ViewGroup?)?.addView(v)
                }
                for (i in 0..< otherListHotspots.size) {
                    val v = otherListHotspots[i]
                    utils.setRelativeBounds(v, 0, (3.0 + margin + i*lineHeight).roundToInt(), v.width.toFloat().roundToInt(), lineHeight.roundToInt())
                    utils.removeFromParent(v)
                    (sectionWrapper.view as ViewGroup?)?.addView(v)
                }
            }
        } else {
            findItemByName("otherList")?.let {
                onRemoveRequested(it)
            } ?: run {
                utils.removeFromParent(otherListHeading)
                utils.removeFromParent(otherListText)
            }
        }

        if (notesText.text != "") {
            // Notes and contact have no icons. Their height comes from the text content, and they
            // are always exactly one column wide.
            val height = notesText.contentHeight.toFloat()
            val width = rowSpacing
            val sectionHeight = margin + height
            val col = row
            row++
            val desiredX = (margin + (rowSpacing + margin) * col + rowSpacing / 2)
            val desiredY = (margin + headerHeight + sectionHeight / 2)
            var sectionWrapper = findItemByName("notes")
            if (sectionWrapper == null) {
                val wrapperData = "notes,%.2f,%.2f,%.2f,%.2f".format(
                    Locale.US,
                    (desiredX / scale),
                    (desiredY / scale),
                    (width / scale),
                    (sectionHeight / scale),
                )
                addWrapperForItem(wrapperData)
                sectionWrapper = findItemByName("notes")
            } else {
                sectionWrapper.setSize(Rect(0, 0, width.roundToInt(), sectionHeight.roundToInt()))
                // As with the lists, the notes wrapper is moved only when its y is still within 1
                // unit of the computed y.
                if (abs(sectionWrapper.position.y.toDouble() - desiredY) < 1.0) {
                    sectionWrapper.position = PointF(desiredX.toFloat(), desiredY.toFloat())
                }
            }
            if (sectionWrapper != null) {

                val view = RelativeLayout(this.getContext3())
                utils.setRelativeBounds(view, 0, 0, width.roundToInt(), sectionHeight.roundToInt())
                sectionWrapper.view = view

                utils.setRelativeBounds(notesHeading, 0, 0, width.roundToInt(), margin.roundToInt())
                utils.setRelativeBounds(notesText, 0, margin.roundToInt(), width.roundToInt(), height.roundToInt())
                utils.removeFromParent(notesHeading)
                utils.removeFromParent(notesText)
                (sectionWrapper.view as ViewGroup?)?.addView(notesHeading)
                (sectionWrapper.view as ViewGroup?)?.addView(notesText)
            }
        } else {
            findItemByName("notes")?.let {
                onRemoveRequested(it)
            } ?: run {
                utils.removeFromParent(notesHeading)
                utils.removeFromParent(notesText)
            }
        }

        if (contactText.text != "") {
            val height = contactText.contentHeight.toFloat()
            val width = rowSpacing
            val sectionHeight = margin + height
            // Contact is the last section, so row is not advanced after it.
            val col = row
            val desiredX = (margin + (rowSpacing + margin) * col + rowSpacing / 2)
            val desiredY = (margin + headerHeight + sectionHeight / 2)
            var sectionWrapper = findItemByName("contact")
            if (sectionWrapper == null) {
                val wrapperData = "contact,%.2f,%.2f,%.2f,%.2f".format(
                    Locale.US,
                    (desiredX / scale),
                    (desiredY / scale),
                    (width / scale),
                    (sectionHeight / scale),
                )
                addWrapperForItem(wrapperData)
                sectionWrapper = findItemByName("contact")
            } else {
                sectionWrapper.setSize(Rect(0, 0, width.roundToInt(), sectionHeight.roundToInt()))
                if (abs(sectionWrapper.position.y.toDouble() - desiredY) < 1.0) {
                    sectionWrapper.position = PointF(desiredX.toFloat(), desiredY.toFloat())
                }
            }
            if (sectionWrapper != null) {

                val view = RelativeLayout(this.getContext3())
                utils.setRelativeBounds(view, 0, 0, width.roundToInt(), sectionHeight.roundToInt())
                sectionWrapper.view = view

                utils.setRelativeBounds(contactHeading, 0, 0, width.roundToInt(), margin.roundToInt())
                utils.setRelativeBounds(contactText, 0, margin.roundToInt(), width.roundToInt(), height.roundToInt())
                utils.removeFromParent(contactHeading)
                utils.removeFromParent(contactText)
                (sectionWrapper.view as ViewGroup?)?.addView(contactHeading)
                (sectionWrapper.view as ViewGroup?)?.addView(contactText)
            }
        } else {
            findItemByName("contact")?.let {
                onRemoveRequested(it)
            } ?: run {
                utils.removeFromParent(contactHeading)
                utils.removeFromParent(contactText)
            }
        }
    }

}
