/*
 * Edits a stage plot as a landscape page of draggable MoveResizeRotate wrappers on contentView,
 * and renders that page to PDF bytes for email, printing and export. onViewCreated fixes the page
 * size in points and the scale factor. onActivityCreated fills categoriesByKey and groupNames with
 * the item catalogue, and completePicking then loads the plot's saved item strings through
 * loadStagePlot. Each item is one comma-separated string of type, position, size, angle, label,
 * number and label flag, with lengths divided by scale, and the list is saved in the plot record
 * as a JSON array. After every change the input, output and other lists are rebuilt from items,
 * and layoutSections places them, the notes and the contact text as extra wrappers in page
 * columns.
 */
package app.screens

import android.content.ClipDescription
import android.content.ClipboardManager
import android.graphics.Color
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.base.ImportPickerFragment
import app.util.DefaultValueMap
import app.util.LayoutUtils
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.subclasses.ALTextView
import com.lanritor.bandhelper.subclasses.TouchRelativeLayout
import com.lanritor.bandhelper.superclasses.MoveResizeRotate
import com.lanritor.bandhelper.superclasses.MoveResizeRotateGroup
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.support.v4.content.FileProvider
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import java.io.File
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import app.util.utils
import java.util.ArrayList
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.print.PrintAttributes
import android.print.PrintManager
import android.widget.Toolbar
import com.google.android.cloudprint.PrintDialog
import android.graphics.Canvas
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.pdf.PdfDocument
import app.pdf.PdfContentWriter
import java.io.ByteArrayOutputStream
import kotlin.math.cos
import kotlin.math.sin
import android.content.ClipData
import app.base.InputDialogFragment
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.HashMap
import android.app.Activity
import android.widget.Toast
import app.util.FormatHelper
import app.util.ViewUtils
import com.lanritor.bandhelper.ColorTheme
import com.fasterxml.jackson.core.type.TypeReference
import java.io.FileOutputStream
import java.io.IOException

// Stage plot editor: places items on the plot, keeps the input list, notes and contact text
// up to date, and shares the plot by email.
class StagePlotFragment : ImportPickerFragment(),
    MoveResizeRotate.MoveResizeRotateListener, ElementEditFragment.Listener, View.OnClickListener,
    TouchRelativeLayout.TouchLayoutListener {

    lateinit var canvasLayout: RelativeLayout
    lateinit var editToolbarBorder: LinearLayout
    lateinit var canvas: TouchRelativeLayout
    lateinit var deleteButton: ImageButton
    lateinit var canvasLayout2: RelativeLayout
    lateinit var rotateButton: ImageButton
    /**
     * Short side of the page in points, set in onViewCreated to 595 for A4 or 612 for US letter.
     * layoutSections uses it as the total width it divides into section columns.
     */
    private var canvasHeight = 0
    lateinit var emailButton: ImageButton
    /**
     * Equals canvasHeight. renderToBytes uses it as the PDF page height and flips every y value
     * against it for the custom writer.
     */
    private var maxItemSize = 0
    lateinit var printButton: ImageButton
    /**
     * Page-to-canvas factor canvasHeightInternal / 1024, about 0.822 for A4 (842 / 1024) and 0.773
     * for letter (792 / 1024). Stored item coordinates and sizes are divided by it, and text sizes
     * are multiplied by it.
     */
    private var scale = 0.0
    lateinit var doneButton: ImageButton
    /**
     * Upper clamp for currentScale in fitPageToScreen, taken as 3 dp in pixels.
     */
    private var maxScale = 0.0
    lateinit var startHint: View
    /**
     * Zoom at which the whole page just fits the free screen area. It stays 0 until
     * fitPageToScreen runs, and addWrapperForItem divides button sizes and the label width by it.
     */
    private var baseScale = 0.0
    lateinit var startHintText: TextView
    /**
     * Zoom applied to contentView by applyCanvasScale. fitPageToScreen raises it to baseScale when
     * it falls below and caps it at maxScale.
     */
    private var currentScale = 0.0
    private lateinit var exportFilePath: String
    /**
     * Holds the raw scaleFactor of the last pinch frame, set by ScaleListener.onScale.
     * onCanvasTouch and onScroll compare it with baseScale.
     */
    private var zoomLevel = 0.0
    /**
     * Pinch focus in view pixels, captured in onScaleBegin. applyCanvasScale uses it as the pivot
     * and as part of the translation.
     */
    private var downPoint: Point = Point()
    /**
     * Accumulated pan in pixels, added to the translation in applyCanvasScale. fitPageToScreen
     * resets it to (0, 0) when the zoom drops back to the fit scale.
     */
    private var dragOffset: Point = Point()
    /**
     * Finger position of the previous pan step. (0, 0) means no pan is in progress: onScroll then
     * records a fresh start and selectIntersecting resets it on finger up.
     */
    var lastTouchPoint: Point = Point()
    var hintShown = false
    /**
     * Edit-mode flag. addingItem and isReady both read and write it, so the three always agree.
     */
    var editing = false
    /**
     * Category key to a map holding the display name and a sortOrder, filled in onActivityCreated
     * and read whenever the add-item menu is built or resolved.
     */
    private var categoriesByKey: HashMap<String, DefaultValueMap> = HashMap()
    /**
     * Catalogue keyed by item type, such as "vocalMic", "user<id>", "note<id>" or "inputList".
     * Each entry holds name, sortOrder, image, width, height, contentHeight, category and
     * optionally zIndex, label, active and projects.
     */
    private var groupNames: HashMap<String, DefaultValueMap> = HashMap()
    /**
     * Every wrapper on the canvas, the list, notes and contact sections included. Its indexes are
     * written into list hotspot tags as wrapperIndex, so any rebuild of the lists must follow a
     * change to it.
     */
    var items: ArrayList<MoveResizeRotate> = ArrayList()
    /**
     * Alias of editing. Reading or writing either one changes the same flag.
     */
    private var addingItem: Boolean
        get() = editing
        set(value) { editing = value }
    /**
     * Set by any edit and cleared by a confirmed save or a revert. updateUndoRedoButtons enables
     * the save and revert buttons from it.
     */
    private var dirty = false
    var inputsLocked = false
    /**
     * Plot name from the record. It is used for the title, the email subject, the print job name
     * and the PDF file names.
     */
    private var fileName = ""
    /**
     * Serialized item strings. loadStagePlot fills them from the record, refreshItemLabels
     * rebuilds them from items, and saveStagePlot writes them back as JSON.
     */
    private var itemKeys: ArrayList<String> = ArrayList()
    /**
     * Ids of the notes printed on the plot, in the order they were picked. The add menu toggles
     * them and saveStagePlot stores them comma-joined.
     */
    private var noteIds: ArrayList<String> = ArrayList()
    /**
     * Zero-size red view placed at the tap point. It serves as the anchor of the add-item menu and
     * is reused on later taps.
     */
    private var addItemMarker: View? = null
    /**
     * Tap position in canvas pixels. New items are placed here, and pasted groups are centered on
     * it.
     */
    private var originPoint: Point = Point()
    /**
     * Corner where the current selection drag started, returned by getStartPoint.
     */
    private var lastDragPoint: Point = Point()
    /**
     * Translucent rectangle shown while dragging out a selection. It is created lazily and
     * detached again by selectIntersecting.
     */
    private var selectionView: View? = null
    /**
     * Single group wrapper, created the first time more than one item is selected and reused
     * afterwards with new members.
     */
    private var selectionGroup: MoveResizeRotateGroup? = null
    private var actionMode = 0
    private var textColor = 0
    var defaultTextColor = 0
    var gridColor = 0
    var gridSize = 0
    lateinit var titleHeading: TextView
    lateinit var inputListHeading: TextView
    lateinit var emptyHint: TextView
    lateinit var notesView: TextView
    lateinit var countLabel: TextView
    lateinit var sectionLabel: TextView
    lateinit var inputListText: TextView
    lateinit var helpText: TextView
    lateinit var footerText: TextView
    lateinit var infoText: ALTextView
    lateinit var stagePlotTitleView: ALTextView
    /**
     * One icon per input list line, rebuilt by updateStagePlot. dotImages and arrowImages play the
     * same role for the output and other lists, and layoutSections sizes each section from these
     * counts.
     */
    private var inputImages: ArrayList<ImageView> = ArrayList()
    private var dotImages: ArrayList<ImageView> = ArrayList()
    private var arrowImages: ArrayList<ImageView> = ArrayList()
    /**
     * Clickable strips over each input list line, tagged with the wrapper index so onClick can
     * open that item. dotViews and arrowViews play the same role for the output and other lists.
     */
    private var inputListHotspots: ArrayList<View> = ArrayList()
    private var dotViews: ArrayList<View> = ArrayList()
    private var arrowViews: ArrayList<View> = ArrayList()
    lateinit var bottomBar: LinearLayout
    lateinit var plotId: String

    private val touchRect: Rect = Rect()

    /**
     * Detaches the wrapper and drops it from items, then rebuilds every list and the section
     * layout. layoutSections also calls this when a section's text has become empty, so it runs
     * layoutSections once more from inside itself; that inner pass finds no wrapper and only
     * detaches the heading and text.
     */
    override fun onRemoveRequested(wrapper: MoveResizeRotate) {
        LayoutUtils.removeFromParent(wrapper)
        items.remove(wrapper)
        updateStagePlot()
        rebuildOutputItems()
        rebuildOtherItems()
        layoutSections()
        dirty = true
        updateUndoRedoButtons()
    }

    /**
     * Only inflates the layout. onViewCreated binds the views and sets up the page afterwards.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.stage_plot_layout_edit, container, false)
    }

    /**
     * Linear scan returning the first wrapper with the given type name, or null. The section names
     * are unique because layoutSections only adds a section wrapper when this returns null.
     */
    fun findItemByName(itemName: String): MoveResizeRotate? {

        items.forEach {
            if (it.name == itemName) {
                return it
            }
        }
        return null
    }

    // while adding items, a tap marks the spot and opens the categorized menu of items to add there
    fun onCanvasTapped(x: Float, y: Float) {
        // Taps outside edit mode do nothing.
        if (!addingItem) {
            return
        }

        // With anything selected or being edited, a tap only clears that state and opens no menu.
        if (isAnyEditing()) {
            deselectAll()
            return
        }

        // The marker is created once and then only moved, so repeated taps never stack markers.
        var marker = addItemMarker
        if (marker == null) {
            marker = View(context)
            marker.setBackgroundColor(Color.RED)
        }
        // Zero size at the tap point, so the marker is just a position for the menu to attach to.
        LayoutUtils.setRelativeBounds(marker, x.roundToInt(), y.roundToInt(), 0, 0)
        if (marker.parent == null) {
            contentView.addView(marker)
        }
        addItemMarker = marker

        val sectionNames = ArrayList<String>()
        val itemNamesBySection = HashMap<String, List<String>>()

        // Each listIds call reads the temp table put just before it, sorted by sortOrder, so every
        // put must stay directly before its listIds.
        App.instance.database.putTempTable(categoriesByKey)
        val categoryIds = App.instance.database.listIds(BandDataStore.TableName.temp, "sortOrder", false, false)
        App.instance.database.putTempTable(groupNames)
        val itemIds = App.instance.database.listIds(BandDataStore.TableName.temp, "sortOrder", false, false)
        // Project ids of this plot, from its comma-separated "projects" field. Performers must
        // share at least one of them.
        val selectedProjectIds = TextHelper.split(
            App.instance.database.getRecordField(BandDataStore.TableName.stagePlots, plotId, "projects"), ",")

        for (categoryId in categoryIds) {
            // The "lists" category is never offered, because layoutSections creates those wrappers
            // itself. It has the highest category sortOrder, so skipping it does not shift the
            // section indexes that onSectionItemClicked maps back through the same sorted list.
            if (categoryId == "lists") {
                continue
            }
            // A category without a name is left out of the menu entirely.
            val sectionName = categoriesByKey[categoryId]?.get("name") ?: continue
            sectionNames.add(sectionName)
            val sectionItems = ArrayList<String>()
            for (itemId in itemIds) {
                val item = groupNames[itemId] ?: continue
                if (item["category"] != categoryId) {
                    continue
                }
                // only active performers who belong to one of the plot's projects are offered
                val include = if (categoryId == "performers") {
                    TextHelper.isTruthy(item["active"]) &&
                        App.instance.hasCommonElement(TextHelper.split(item["projects"], ","), selectedProjectIds)
                } else {
                    true
                }
                if (include) {
                    sectionItems.add(item["name"])
                }
            }
            // A section with no matching items still appears with an empty item list.
            itemNamesBySection[sectionName] = sectionItems
        }

        // A paste entry is offered only when the clipboard holds plain text that starts with "[",
        // which is the JSON array that onItemsChanged copies.
        val clipboard = App.instance.getSystemService("clipboard") as ClipboardManager
        val description = clipboard.primaryClipDescription
        val clip = clipboard.primaryClip
        if (description != null && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) && clip != null
            && clip.getItemAt(0).text.toString().startsWith("[")) {
            // The "---" entry and the paste entry come after all categories, so their section
            // indexes lie beyond the categories that onSectionItemClicked resolves.
            sectionNames.add("---")
            sectionNames.add(context.getString(R.string.PASTE_ITEMS))
        }

        val prompt = context.getString(R.string.ADD_AN_ITEM)

        showCategorizedMenuFaded("stagePlotItems", prompt, sectionNames, itemNamesBySection,
            -1, ::onSectionItemClicked, this, marker)

        // The tap point is kept after the menu opens, because onSectionItemClicked and pasteItems
        // read it only later, when the user picks an entry.
        originPoint = Point(x.roundToInt(), y.roundToInt())
    }

    /**
     * Resolves the menu pick back to a catalogue key by repeating the sorting and filtering used
     * to build the menu. If the two filters ever differ, the row index picks the wrong item.
     */
    fun onSectionItemClicked(section: Int, row: Int) {
        // Paste is recognized by comparing the section's text with the PASTE_ITEMS string, not by
        // its index.
        if (menuItems[section] as String == context.getText(R.string.PASTE_ITEMS)) {
            pasteItems()
        } else {
            // identify the section
            App.instance.database.putTempTable(categoriesByKey)
            val categoryKeysSorted = App.instance.database.listIds(BandDataStore.TableName.temp, "sortOrder", false, false)
            // Section index to category key, using the same sortOrder as the menu. For example,
            // section 0 is "inputs" because that category was added first.
            val categoryId = categoryKeysSorted[section]
            // filter down to the set of items in this section
            App.instance.database.putTempTable(groupNames)
            // All catalogue entries of the chosen category, in the same order the menu listed them
            // once sorted.
            var matchingRows = App.instance.database.filterRowsByField(BandDataStore.TableName.temp, "category", categoryId)

            if (categoryId == "performers") {
                // skip inactive group members (like former members) and
                // performers who are not a member of any selected project
                val selectedProjectIds = TextHelper.split(
                    App.instance.database.getRecordField(BandDataStore.TableName.stagePlots, plotId, "projects"), ",")
                val skipNames = ArrayList<String>()
                for (key in matchingRows.keys) {
                    val record = matchingRows[key] ?: continue
                    val name = key
                    if (!TextHelper.isTruthy(record["active"])) {
                        skipNames.add(name)
                    } else if (!App.instance.hasCommonElement(TextHelper.split(record["projects"], ","), selectedProjectIds)) {
                        skipNames.add(name)
                    }
                }

                // Removing keys from the key view removes those entries from matchingRows, so the
                // sorted list below matches the performers the menu showed.
                matchingRows.keys.removeAll(skipNames)
            }
            App.instance.database.putTempTable(matchingRows)
            // find the key of the clicked item
            val categoryItemKeysSorted = App.instance.database.listIds(BandDataStore.TableName.temp, "sortOrder", false, false)
            // row counts within the filtered and sorted category, the same ordering the menu
            // displayed.
            val itemId2 = categoryItemKeysSorted[row]

            // Note entries are keyed "note<id>", so "note42" gives id "42". Picking a note again
            // removes it from the plot instead of adding it twice.
            if (itemId2.startsWith("note")) {
                val noteId = itemId2.replace("note", "")
                if (!noteIds.contains(noteId)) {
                    noteIds.add(noteId)
                } else {
                    noteIds.remove(noteId)
                }
                updateNotes()
                layoutSections()
            } else {
                // add the clicked item to the canvas
                val wrapperData = String.format(Locale.US, "%s,%.2f,%.2f", itemId2,
                    originPoint.x / scale, originPoint.y / scale)
                addWrapperForItem(wrapperData)
                updateStagePlot()
                rebuildOutputItems()
                rebuildOtherItems()
                layoutSections()
            }
        }

        // Adding, pasting and toggling notes all mark the plot unsaved.
        dirty = true
        updateUndoRedoButtons()
        updateStartHint()
    }

    /**
     * Single-finger events go to the tap and drag detectors and two-finger events go to the pinch
     * detector. The listener then tracks timing for the long press and drag forwarding, and always
     * returns false.
     */
    private fun onCanvasTouch(addItemTap: GestureDetector, selectOrScrollPan: GestureDetector,
        zoomPinch: ScaleGestureDetector, scrollListener: ScrollListener, view: View, event: MotionEvent): Boolean {

        // isReady mirrors the edit flag, so no gesture is handled outside edit mode.
        if (!isReady) {
            return false
        }

        if (event.pointerCount == 1) {
            addItemTap.onTouchEvent(event)
            selectOrScrollPan.onTouchEvent(event)
        } else if (event.pointerCount == 2) {
            zoomPinch.onTouchEvent(event)
        }

        if (event.action == MotionEvent.ACTION_DOWN) {
            // Start time and position of a possible long press.
            lastTouchTime = System.nanoTime()
            dragOffset2 = Point(event.x.roundToInt(), event.y.roundToInt())
        } else if (event.action == MotionEvent.ACTION_MOVE) {
            // More than one second since ACTION_DOWN (nanoseconds divided by 1e9). The press
            // counts only for one finger while zoomed in past the fit scale.
            if (lastTouchTime > 0 && (System.nanoTime() - lastTouchTime) / 1000000000.0f > 1) {
                if (event.pointerCount == 1 && !editing && getZoomLevel() > getBaseScale()) {
                    // check motion
                    val p = Point(event.x.roundToInt(), event.y.roundToInt())
                    // The finger must stay within 2 dp of its down position on both axes to count
                    // as held still.
                    if (abs(dragOffset2.x - p.x) < LayoutUtils.dpToPx(context, 2) &&
                            abs(dragOffset2.y - p.y) < LayoutUtils.dpToPx(context, 2)) {
                        // delayed long-press
                        editing = true

                        // Flashes the canvas grey, and resetCanvasColor restores it 100 ms later
                        // as feedback for the long press.
                        contentView.setBackgroundColor(Color.rgb(229, 229, 229))
                        val runnable = Runnable { resetCanvasColor() }
                        App.instance.handler.postDelayed(runnable, 100)
                    }
                }
            }

            // Moves of more than 2 dp since the previous event feed onScroll directly while
            // editing. Both event arguments are the current event, and onScroll only reads the
            // second one.
            if ((abs(anchorPoint.x - event.rawX) > LayoutUtils.dpToPxDouble(context, 2) ||
                        abs(anchorPoint.y - event.rawY) > LayoutUtils.dpToPxDouble(context, 2)) && editing) {
                // drag selection
                scrollListener.onScroll(event, event, 0.0f, 0.0f)
            }
        } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            // Lifting or cancelling ends the gesture, turning the selection rectangle into a group
            // or ending a pan.
            scrollListener.selectIntersecting()
        }

        // Updated on every event, so the 2 dp test above compares consecutive events rather than
        // the gesture start.
        anchorPoint = PointF(event.rawX, event.rawY)
        return false
    }

    private fun resetCanvasColor() {
        // -1 is the color int for opaque white, the canvas background set in onViewCreated.
        contentView.setBackgroundColor(actionModeInternal)
    }

    /**
     * Single-tap forwarding like CanvasTapListener. onViewCreated wires AddItemTapListener rather
     * than this class.
     */
    inner class SingleTapListener(private val anchorView: View) :
        GestureDetector.SimpleOnGestureListener() {

        override fun onSingleTapUp(event: MotionEvent): Boolean {
            // Returning true marks the tap consumed by the detector.
            onCanvasTapped(event.x, event.y)
            return true
        }
    }



    // References
    lateinit var contactInfoView: TextView

    lateinit var headerView: View

    lateinit var titleText: TextView

    /**
     * Caption field bound nowhere in this class.
     */
    lateinit var captionText: ALTextView

    var selectedView: View? = null

    /**
     * Selected background given to each item wrapper in addWrapperForItem.
     */
    private var selectionColor = 0

    /**
     * Icon color given to each item wrapper in addWrapperForItem.
     */
    private var highlightColor = 0

    // Forwards single taps on the plot to onCanvasTapped
    inner class CanvasTapListener(private val view: View) : GestureDetector.SimpleOnGestureListener() {

        override fun onSingleTapUp(event: MotionEvent): Boolean {
            onCanvasTapped(event.x, event.y)
            return true
        }
    }

    /**
     * Parses "type,x,y[,width,height,angle,label,number,showLabel]" and builds a vertical
     * image-plus-label view inside a new MoveResizeRotate. The new wrapper is added to items and
     * inserted into contentView by zIndex. An unknown type returns without adding anything.
     */
    fun addWrapperForItem(item: String) {
        val utils = LayoutUtils

        // 80 dp turned into canvas pixels through baseScale. It only decides the bottom padding of
        // items narrower than that.
        val labelWidth = utils.dpToPx(context, 80).toDouble() / baseScale
        // In spite of its name, this value becomes the label view's width and is used to center
        // the label horizontally.
        val labelHeight = utils.dpToPx(context, 200).toFloat()
        val helpers = TextHelper

        // Parse item definition
        val parts = helpers.split(item, ",")
        val itemType = parts[0]
        // Unknown types, such as a removed performer, are dropped silently.
        val currentGroup = groupNames[itemType] ?: return
        val category = currentGroup["category"]
        val img = currentGroup["image"]
        val label = currentGroup["label"]
        val zIndex = helpers.parseLeadingInt(currentGroup["zIndex"])
        // Catalogue widths are already canvas pixels (e.g. 36 * scale), while a stored width in
        // parts[3] is page units and is multiplied by scale.
        var width = helpers.parseLeadingDouble(currentGroup["width"])
        val baseHeight = helpers.parseLeadingDouble(currentGroup["height"])
        // Stored x and y are page units, turned back into canvas pixels here.
        val wrapperX = scale * helpers.parseLeadingDouble(parts[1])
        val wrapperY = helpers.parseLeadingDouble(parts[2]) * scale
        if (parts.size > 3) {
            width = helpers.parseLeadingDouble(parts[3]) * scale
        }
        // A plain "vocalMic,500,365" keeps the catalogue size of 36 * scale, about 29.6 px square
        // on A4, with angle 0, no label, no number and the label hidden.
        val height = if (parts.size > 4) helpers.parseLeadingDouble(parts[4]) * scale else baseHeight
        val wrapperRot = if (parts.size > 5) helpers.parseLeadingDouble(parts[5]) else 0.0
        val wrapperLabel = if (parts.size > 6) parts[6] else ""
        val number = if (parts.size > 7) parts[7] else ""
        val showLabel = if (parts.size > 8) helpers.isTruthy(parts[8]) else false

        // Calculate content item size and offset
        val contentHeight = helpers.parseLeadingDouble(currentGroup["contentHeight"])
        // contentHeight is the height of the drawn artwork, stretched by how much the item was
        // resized; a riser subtracts 16 first. With no resize, a wedge monitor keeps 35.
        val adjustedContentHeight = (if (itemType == "riser") contentHeight - 16 else contentHeight) * height / baseHeight
        // Half the unused height, negative. A wedge monitor on A4 is 59.2 px tall with 35 px of
        // artwork, giving -(59.2 - 35) / 2 = -12.1, which is used as the label's top offset.
        val imgOffsetY = if (height > adjustedContentHeight) -(height - adjustedContentHeight) / 2 else 0.0
        // Height of one label row, 18 page units (about 14.8 px on A4).
        val labelHeightValue = 18.0f * scale

        // Create content item
        val wrapper = LinearLayout(context)
        // Vertical, so the label follows the image and its top offset is relative to the image
        // bottom.
        wrapper.orientation = LinearLayout.VERTICAL
        utils.setRelativeBounds(wrapper, 0, 0, width.roundToInt(), height.roundToInt())

        // Create image
        var imageView : ImageView? = null
        if (img.isNotEmpty()) {
            // Performer images are "user<id>" and come from a downloaded photo document rather
            // than a drawable.
            if (img.contains("user")) {
                // User supplied image
                val fileId = img.replace("user", "")
                val app = App.instance
                // The photo document is the one whose table is "user" and whose record is this
                // user id.
                val documentId = app.database.findIdByFields(BandDataStore.TableName.documents, arrayListOf("table", "record"), arrayListOf("user", fileId))
                val originalFileName = app.database.getRecordField(BandDataStore.TableName.users, fileId, "username")
                val format = app.database.getRecordField(BandDataStore.TableName.documents, documentId, "format")
                // The expected download name is "<username> - <documentId>.<format>". The fallback
                // below strips the id part and tries "<username>.<format>".
                val userImage = "$originalFileName - $documentId.$format"
                var userImagePath = app.getSetting("fileDownloadDirectory") + File.separator + userImage

                // Fall back to the file name without the document id
                if (!File(userImagePath).exists()) {
                    userImagePath = userImagePath.replace(" - $documentId.$format", ".$format")
                }
                if (File(userImagePath).exists()) {
                    imageView = ImageView(context)
                    var bitmap = BitmapFactory.decodeFile(userImagePath)
                    // On a decode failure the empty ImageView is still sized and added below.
                    if (bitmap == null) {
                        Log.d("addWrapperForItem", "error decoding photo")
                    } else {
                        // Crop photo
                        var zoomPosition = app.database.getRecordField(BandDataStore.TableName.documents, documentId, "zoomPosition")
                        // An empty zoom position means the crop starts at the top left and is not
                        // zoomed.
                        if (zoomPosition == "") {
                            zoomPosition = "0,0,1"
                        }
                        val crop = helpers.split(zoomPosition, ",")
                        // The crop is "fx,fy,zoom": fx and fy are fractions of the document's
                        // stored width and height, and the side is the shorter side divided by
                        // zoom. A 1000x800 document with "0.1,0.05,2" cuts a 400x400 square at
                        // (100, 40) and scales it to 250x250.
                        if (crop.size == 3) {
                            val cropWidth = helpers.parseLeadingDouble(app.database.getRecordField(BandDataStore.TableName.documents, documentId, "width"))
                            val cropHeight = helpers.parseLeadingDouble(app.database.getRecordField(BandDataStore.TableName.documents, documentId, "height"))
                            val zoom = helpers.parseLeadingDouble(crop[2])
                            val cropX = helpers.parseLeadingDouble(crop[0]) * cropWidth
                            val cropY = helpers.parseLeadingDouble(crop[1]) * cropHeight
                            val cropSide = cropWidth.coerceAtMost(cropHeight)
                            val cropX1 = cropX.roundToInt()
                            val cropY1 = cropY.roundToInt()
                            val cropSize = cropSide / zoom
                            bitmap = Bitmap.createScaledBitmap(Bitmap.createBitmap(bitmap, cropX1, cropY1, cropSize.roundToInt(), cropSize.roundToInt()), 250.0f.roundToInt(), 250.0f.roundToInt(), false)
                        }

                        // Show photo
                        imageView.setImageBitmap(bitmap)
                    }
                }
            } else {
                // Local image
                val imgFileName = "stage_plot_item_${img}"
                val imgResId = utils.getResourceId(context, imgFileName, "drawable")
                val bitmap = BitmapFactory.decodeResource(App.instance.resources, imgResId)
                imageView = ImageView(context)
                imageView.setImageBitmap(bitmap)
                if (itemType == "riser") {
                    // Risers stretch to fill the view, so resizing a riser changes the artwork's
                    // shape instead of letterboxing it.
                    imageView.scaleType = ImageView.ScaleType.FIT_XY
                }
            }
            if (imageView != null) {
                utils.setSizeKeepingPosition(imageView, width.roundToInt(), height.roundToInt())
                // Tag 101 marks the image, so onItemChanged and renderToBytes can find it inside
                // the wrapper.
                imageView.tag = 101
                wrapper.addView(imageView)
            }
        }

        // Create label
        if (label.isNotEmpty() || category == "inputs" || category == "outputs" || category == "instruments" || category == "other") {
            val labelView = TextView(context)
            // Without an image the label starts at the full item height, below the empty area.
            val labelY = if (imageView != null) imgOffsetY.roundToInt() else height.roundToInt()
            // Centers the wider label over the item. Its left edge is negative for narrow items,
            // e.g. (29.6 - 200) / 2 = -85.2 px at density 1.
            val labelX = ((width - labelHeight) / 2).roundToInt()
            utils.setLinearBounds(labelView, labelX, labelY, labelHeight.roundToInt(), labelHeightValue.roundToInt())
            labelView.setTextColor(textColorInternal)
            // 13 page units, the same size as the list text.
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.toFloat() * 13.0f)
            labelView.gravity = Gravity.CENTER
            // Tag 102 marks the label text for updateLabelText, onItemChanged and renderToBytes.
            labelView.tag = 102
            wrapper.addView(labelView)

        }

        // Create moveable wrapper
        var paddingBottom = if (category == "lists" || width >= labelWidth) 0.0 else (labelWidth - width) / 2
        // Instruments, XLR inputs and power outlets instead get a fixed 12 dp padding at the
        // current zoom.
        when (category) {
            "instruments" -> {
                paddingBottom = utils.dpToPx(context, 12).toDouble() / currentScale
            }

            else -> {
                when (itemType) {
                    "xlrInput", "powerOutlet" -> {
                        paddingBottom = utils.dpToPx(context, 12).toDouble() / currentScale
                    }
                }
            }
        }
        // The padding must leave one label row below the artwork. For the wedge monitor, 0 -
        // (-12.1) is less than 14.8, so the padding becomes -12.1 + 14.8 = 2.7.
        when (category) {
            "inputs", "outputs", "other", "instruments", "performers" -> {
                if (paddingBottom - imgOffsetY < labelHeightValue) {
                    paddingBottom = imgOffsetY + labelHeightValue
                }
            }
        }

        val noRect = utils.makeRect(0, 0, width.roundToInt(), height.roundToInt())
        val translation = PointF(wrapperX.toFloat(), wrapperY.toFloat())
        val moveable = MoveResizeRotate(this, contentView, itemType, noRect, paddingBottom.roundToInt(), wrapper, translation, noRect, wrapperRot)
        // Handle size shrinks by the fit zoom, so handles keep their intended on-screen size once
        // the page is scaled.
        moveable.buttonSize = (moveable.buttonSize / baseScale).roundToInt()
        moveable.iconColor = highlightColor
        moveable.editingBackgroundColor = defaultTextColor
        moveable.selectedBackgroundColor = selectionColor
        // Only risers become resizable below. Every item can rotate except lists.
        moveable.resizable = false
        moveable.rotatable = true
        moveable.delegate = this

        when (category) {
            "inputs", "outputs" -> {
                // Inputs and outputs carry a number and an optional label, which updateLabelText
                // combines.
                moveable.configurable = true
                moveable.number = number
                moveable.label = wrapperLabel
                moveable.showLabel = showLabel
                moveable.clipOverflow = false
                updateLabelText(moveable)
            }
            "instruments", "other" -> {
                moveable.configurable = true
                moveable.label = wrapperLabel
                moveable.showLabel = showLabel
                moveable.clipOverflow = false
                updateLabelText(moveable)
                if (moveable.name == "riser") {
                    moveable.resizable = true
                }
            }
            "performers" -> {
                // Performers always show their catalogue name, with no number.
                moveable.label = label
                moveable.showLabel = true
                moveable.clipOverflow = false
                updateLabelText(moveable)
            }
            "lists" ->{
                // List sections cannot be deleted or rotated by the user. They appear and
                // disappear only through layoutSections.
                moveable.removable = false
                moveable.rotatable = false
                moveable.configurable = true
            }
        }

        // New items follow the current edit mode, as setEditMode does for existing ones.
        moveable.tapToEdit = this.addingItem
        moveable.siblings = (items)
        items.add(moveable)

        // Arrange
        var added = false
        // Inserts before the first plain item with a higher zIndex, so items with a lower zIndex
        // are drawn underneath. Adding stairs (-11) therefore places them below an existing riser
        // (-10). Group wrappers are skipped.
        for (subView in utils.getChildViews(contentView)) {
            if (subView is MoveResizeRotate && subView !is MoveResizeRotateGroup) {
                val checkZIndex = helpers.parseLeadingInt(groupNames[subView.name]?.get("zIndex"))
                if (checkZIndex > zIndex) {
                    contentView.addView(moveable, contentView.indexOfChild(subView))
                    added = true
                    break
                }
            }
        }
        // With no higher zIndex found, the item goes on top.
        if (!added) {
            contentView.addView(moveable)
        }

    }

    /**
     * True while a group is being edited, any item is selected, or an item in tap-to-edit mode is
     * editing.
     */
    fun isAnyEditing(): Boolean {
        if (selectionGroup?.editing == true) {
            return true
        }
        for (item in items) {
            if (item.selected) {
                return true
            }
            if (item.tapToEdit && item.editing) {
                return true
            }
        }
        return false
    }

    /**
     * Clears every selection, ends editing of tap-to-edit items, and ungroups an active group,
     * returning its members to single items.
     */
    fun deselectAll () {
        for (item in this.items) {
            item.selected = false
            if (item.tapToEdit) {
                item.editing = false
            }
        }
        val group = this.selectionGroup
        if (group != null && group.editing) {
            group.ungroup()
            group.editing = false
        }
    }

    /**
     * Builds up to three lines (name, email, phone) from the account record, skipping empty
     * fields. An all-empty result makes layoutSections remove the contact section.
     */
    fun updateContactInfo() {
        val contactInfoLines = ArrayList<String>()

        for (infoField in arrayListOf("contactInfoName", "contactInfoEmail", "contactInfoPhone")) {
            val lineValue = App.instance.database.getRecordField(BandDataStore.TableName.account, App.instance.accountId, infoField)
            if (lineValue != "") {
                contactInfoLines.add(lineValue)
            }
        }

        contactText.text = TextHelper.join2(contactInfoLines, "\n")
    }

    fun deselectWrapper(wrapper: MoveResizeRotate) {
        wrapper.selected = false
    }

    /**
     * Rebuilds the input list text, one line per input item sorted by number, together with a
     * matching icon and click hotspot per line. layoutSections places them afterwards.
     */
    fun updateStagePlot() {

        // The previous icons and hotspots are detached before the lists are recreated, so no stale
        // view stays inside the section.
        for (imageView in inputImages) {
            LayoutUtils.removeFromParent(imageView)
        }
        for (inputListHotspot in inputListHotspots) {
            LayoutUtils.removeFromParent(inputListHotspot)
        }

        // 13 page units, the icon width. It is added to the hotspot width so the hotspot covers
        // icon, gap and text.
        val textLeading = 13.0 * scale
        val indent = scale * 6.0
        val itemNames = HashMap<String, DefaultValueMap>()
        for (key in 0..<items.size) {
            val wrapper = items[key]
            val currentGroup = groupNames[wrapper.name]
            if (currentGroup != null) {
                if (currentGroup["category"] == "inputs") {
                    val tempValues = DefaultValueMap()
                    tempValues["number"] = wrapper.number ?: ""
                    // Numbered inputs sort by their number. Unnumbered ones get the catalogue
                    // sortOrder plus 100, e.g. a vocal mic (catalogue 1) gets "101".
                    tempValues["sortOrder"] = (wrapper.number ?: "").ifEmpty {
                        (TextHelper.parseLeadingInt(currentGroup["sortOrder"]) + 100).toString()
                    }
                    // The line shows the custom label or else the catalogue name, prefixed with
                    // the number, e.g. "3 - Lead".
                    tempValues["name"] = (wrapper.label ?: "").ifEmpty { currentGroup["name"] }.let {
                        if (wrapper.number != "") "${wrapper.number} - ${it}" else it
                    }
                    tempValues["image"] = currentGroup["image"]

                    // Index into items at build time. The hotspot carries it so a click can open
                    // that wrapper.
                    tempValues["wrapperIndex"] = key.toString()
                    // Keys "0", "1" and so on keep each entry unique. The order comes from
                    // sortOrder, not from the keys.
                    itemNames[itemNames.size.toString()] = tempValues
                }
            }
        }

        App.instance.database.putTempTable(itemNames)

        val ids = App.instance.database.listIds(BandDataStore.TableName.temp, "sortOrder", false, false)

        val inputListItems = ArrayList<String>()
        inputImages.clear()
        inputListHotspots.clear()
        for (id in ids) {
            val tempDict = itemNames[id] ?: continue

            val name = tempDict["name"]
            inputListItems.add(name)

            val paint = Paint()
            paint.textSize = inputListText.textSize
            val textWidth = paint.measureText(name, 0, name.length)

            val imageTag = "stage_plot_item_${tempDict["image"]}"

            val imageView = ImageView(context)
            imageView.setImageResource(LayoutUtils.getResourceId(context, imageTag, "drawable"))
            inputImages.add(imageView)

            val hotspot = View(context)
            // Placed at the origin and sized only. layoutSections moves it under its line.
            LayoutUtils.setRelativeBounds(
                hotspot,
                0,
                0,
                (textLeading + indent + textWidth).roundToInt(),
                inputListText.textSize.roundToInt()
            )
            // Hotspot clicks fall through to the else branch of onClick, which calls
            // editItemFromView.
            hotspot.setOnClickListener(this)
            hotspot.tag = tempDict["wrapperIndex"]
            inputListHotspots.add(hotspot)

        }
        // Lines are in the same order as inputImages, so icon i lines up with line i in
        // layoutSections.
        inputListText.text = TextHelper.join2(inputListItems, "\n")
    }

    /**
     * Numbers the selected notes "1. text", "2. text" and so on. A note id with no record is
     * skipped and uses up no number.
     */
    fun updateNotes() {
        val noteNames = ArrayList<String>()
        for (noteID in noteIds) {
            val note = App.instance.database.getRecord(BandDataStore.TableName.notes, noteID) ?: continue
            val noteText = note["text"]
            val displayText = String.format("%d. %s", noteNames.size + 1, noteText)
            noteNames.add(displayText)
        }
        notesText.text = TextHelper.join2(noteNames, "\n")
    }

    /**
     * Turns edit mode on when not editing and inputs are not locked. completePicking calls it
     * after loading.
     */
    fun exitEditModeIfIdle() {
        if (!this.addingItem && !this.inputsLocked) {
            this.setEditMode(true)
        }
    }

    /**
     * Saves, renders the page to PDF bytes, writes them to a temp file and offers them through a
     * send chooser with subject and body filled in.
     */
    fun shareStagePlotByEmail() {

        saveStagePlot(true)

        // Without storage permission the request is shown and sharing stops here; the user has to
        // tap email again.
        if (!activity.requestPermissionIfNeeded(Manifest.permission.WRITE_EXTERNAL_STORAGE, LayoutUtils.toUnsignedShort(R.id.permissionsWriteFiles))) {
            return
        }

        val content = this.renderToBytes()

        // Email
        val intent = Intent(Intent.ACTION_SEND)
        // The rfc822 type limits the chooser to apps that handle email.
        intent.type = "message/rfc822"

        // Subject
        val subject = String.format("%s %s", this.fileName, TextHelper.toLowerCaseLocale(context.getString(R.string.STAGE_PLOT)))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)

        // Body
        val body = String.format(context.getString(R.string.EMAIL_STAGE_PLOT_TAGLINE), App.instance.bandName, App.instance.platformName)
        intent.putExtra(Intent.EXTRA_TEXT, body)

        // Attachment
        savePdf(content)
        // If the temp file could not be written, nothing is sent.
        val tempPath = savedTempPath ?: return
        // The authority "<package>.provider" must match a FileProvider declared in the manifest,
        // or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${App.instance.packageName}.provider", File(tempPath))
        intent.putExtra(Intent.EXTRA_STREAM, uri)

        // Send
        val chooser = Intent.createChooser(intent, null)
        startActivity(chooser)
    }

    private var currentIndex : Int = 0

    private var inputListIcons : ArrayList<ImageView> = ArrayList()

    private var outputListIcons : ArrayList<ImageView> = ArrayList()

    private var otherListIcons : ArrayList<ImageView> = ArrayList()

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
        // Page margin and title band in canvas pixels, about 21.4 and 36.2 on A4.
        val margin = scale * 26
        val headerHeight = scale * 44
        var rowCount = 0
        // Counts the sections that have text. Each gets one column across the page.
        if (inputListText.text != "") rowCount++
        if (outputListText.text != "") rowCount++
        if (otherListText.text != "") rowCount++
        if (notesText.text != "") rowCount++
        if (contactText.text != "") rowCount++
        val rowSpacing = ((canvasHeight.toDouble()) - (rowCount+2)*margin) / rowCount

        // The title spans the page width between the two margins.
        utils.setRelativeBounds(titleHeading, margin.roundToInt(), margin.roundToInt(), (canvasHeight.toDouble()-2*margin).roundToInt(), headerHeight.roundToInt())

        // Column index. It only advances for sections that are shown, so the sections pack left
        // without gaps.
        var row = 0
        if (inputListText.text != "") {
            val iconSize = scale * 13
            val textPadding = scale * 6
            val lineHeight = inputListText.lineHeight.toFloat()
            // One line per icon plus 5 px. inputImages holds one icon per list line.
            val height = lineHeight * inputImages.size + 5
            val p = TextPaint()
            p.textSize = inputListText.textSize
            // The 10000 layout width keeps every line from wrapping, so the widest getLineWidth
            // gives the natural width of the longest line.
            val staticLayout = StaticLayout(inputListText.text, p, 10000, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
            // Widest rendered line. Because the layout is 10000 px wide, no line wraps.
            val width = (0 until staticLayout.lineCount).maxOf { staticLayout.getLineWidth(it) }
            var featureWidth = iconSize+width+textPadding
            // A section is never narrower than one column. It grows only when icon, padding and
            // longest line together exceed rowSpacing.
            if (!(featureWidth > rowSpacing)) featureWidth = rowSpacing
            val sectionWidth = featureWidth
            val sectionHeight = margin + height
            val n = row
            row++
            var rowWidth = rowSpacing + margin
            // Horizontal center of the section: column start, plus half a column, plus half of any
            // extra width. For the first column of the A4 example: 21.38 + 81.35 = 102.7. A wider
            // section keeps its left edge at the column start.
            var col = margin + rowWidth * n
            col += rowSpacing / 2
            col += (sectionWidth - rowSpacing) / 2
            // The section wrapper is created on first need from a serialized string. The values
            // are divided by scale because addWrapperForItem multiplies them back.
            var sectionWrapper = findItemByName("inputList")
            if (sectionWrapper == null) {
                val wrapperData = "inputList,%.2f,%.2f,%.2f,%.2f".format(
                    Locale.US,
                    (col / scale),
                    ((margin + headerHeight + sectionHeight / 2.0) / scale),
                    (sectionWidth / scale),
                    (sectionHeight / scale),
                )
                addWrapperForItem(wrapperData)
                sectionWrapper = findItemByName("inputList")
            } else {
                // An existing section is resized every pass. It moves back to its column only
                // while its y is within 1 px of the computed y; a section dragged elsewhere keeps
                // its place.
                sectionWrapper.size = Rect(0, 0, sectionWidth.roundToInt(), sectionHeight.roundToInt())
                val desiredY = (margin + headerHeight + sectionHeight / 2)
                if (abs(sectionWrapper.position.y.toDouble() - desiredY) < 1.0) {
                    sectionWrapper.position = PointF(col.toFloat(), desiredY.toFloat())
                }
            }
            if (sectionWrapper != null) {

                // A fresh container is built each pass. The heading, text, icons and hotspots are
                // detached first, because a view with a parent cannot be added to another one.
                val view = RelativeLayout(this.context)
                utils.setRelativeBounds(view, 0, 0, sectionWidth.roundToInt(), sectionHeight.roundToInt())
                sectionWrapper.view = view

                utils.setRelativeBounds(inputListHeading, 0, 0, sectionWidth.roundToInt(), margin.roundToInt())
                // The text sits right of the icon column, starting below the heading band.
                utils.setRelativeBounds(inputListText, (iconSize+textPadding).roundToInt(), margin.roundToInt(), width.roundToInt(), height.roundToInt())
                utils.removeFromParent(inputListHeading)
                utils.removeFromParent(inputListText)
                (sectionWrapper.view as ViewGroup?)!!.addView(inputListHeading)
                (sectionWrapper.view as ViewGroup?)!!.addView(inputListText)
                for (i in 0..< inputImages.size) {
                    val v = inputImages[i]
                    // Icon i sits 2 px below the top of line i.
                    utils.setRelativeBounds(v, 0, (2.0 + margin + i*lineHeight).roundToInt(), iconSize.roundToInt(), iconSize.roundToInt())
                    utils.removeFromParent(v)
                    (sectionWrapper.view as ViewGroup?)?.addView(v)
                }
                for (i in 0..< inputListHotspots.size) {
                    val v = inputListHotspots[i]
                    // Hotspot i covers line i, one line tall, and keeps the width set when it was
                    // built.
                    utils.setRelativeBounds(v, 0, (3.0 + margin + i*lineHeight).roundToInt(), v.width.toFloat().roundToInt(), lineHeight.roundToInt())
                    utils.removeFromParent(v)
                    (sectionWrapper.view as ViewGroup?)?.addView(v)
                }
            }
        } else {
            // An empty list removes its wrapper, which runs this layout once more. When there is
            // no wrapper, only the heading and text are detached.
            findItemByName("inputList")?.let {
                onRemoveRequested(it)
            } ?: run {
                utils.removeFromParent(inputListHeading)
                utils.removeFromParent(inputListText)
            }
        }

        // Same layout as the input list, using the output icons and hotspots built by
        // rebuildOutputItems.
        if (outputListText.text != "") {
            val iconSize = scale * 13
            val textPadding = scale * 6
            val lineHeight = outputListText.lineHeight.toFloat()
            val height = lineHeight * dotImages.size + 5
            val p = TextPaint()
            p.textSize = outputListText.textSize
            val staticLayout = StaticLayout(outputListText.text, p, 10000, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
            val width = (0 until staticLayout.lineCount).maxOf { staticLayout.getLineWidth(it) }
            var featureWidth = iconSize+width+textPadding
            if (!(featureWidth > rowSpacing)) featureWidth = rowSpacing
            val sectionWidth = featureWidth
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
                sectionWrapper.size = Rect(0, 0, sectionWidth.roundToInt(), sectionHeight.roundToInt())
                val desiredY = (margin + headerHeight + sectionHeight / 2)
                if (abs(sectionWrapper.position.y.toDouble() - desiredY) < 1.0) {
                    sectionWrapper.position = PointF(col.toFloat(), desiredY.toFloat())
                }
            }
            if (sectionWrapper != null) {
                val view = RelativeLayout(this.context)
                utils.setRelativeBounds(view, 0, 0, sectionWidth.roundToInt(), sectionHeight.roundToInt())
                sectionWrapper.view = view
                utils.setRelativeBounds(outputListHeading, 0, 0, sectionWidth.roundToInt(), margin.roundToInt())
                utils.setRelativeBounds(outputListText, (iconSize+textPadding).roundToInt(), margin.roundToInt(), width.roundToInt(), height.roundToInt())
                utils.removeFromParent(outputListHeading)
                utils.removeFromParent(outputListText)
                (sectionWrapper.view as ViewGroup?)?.addView(outputListHeading)
                (sectionWrapper.view as ViewGroup?)?.addView(outputListText)
                for (i in 0..< dotImages.size) {
                    val v = dotImages[i]
                    utils.setRelativeBounds(v, 0, (2.0 + margin + i*lineHeight).roundToInt(), iconSize.roundToInt(), iconSize.roundToInt())
                    utils.removeFromParent(v)
                    (sectionWrapper.view as ViewGroup?)?.addView(v)
                }
                for (i in 0..< dotViews.size) {
                    val v = dotViews[i]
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

        // Same layout again for the other list, using the icons and hotspots from
        // rebuildOtherItems.
        if (otherListText.text != "") {
            val iconSize = scale * 13
            val textPadding = scale * 6
            val lineHeight = otherListText.lineHeight.toFloat()
            val height = lineHeight * arrowImages.size + 5
            val p = TextPaint()
            p.textSize = otherListText.textSize
            val staticLayout = StaticLayout(otherListText.text, p, 10000, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
            val width = (0 until staticLayout.lineCount).maxOf { staticLayout.getLineWidth(it) }
            var featureWidth = iconSize+width+textPadding
            if (!(featureWidth > rowSpacing)) featureWidth = rowSpacing
            val sectionWidth = featureWidth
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
                sectionWrapper.size = Rect(0, 0, sectionWidth.roundToInt(), sectionHeight.roundToInt())
                val desiredY = (margin + headerHeight + sectionHeight / 2)
                if (abs(sectionWrapper.position.y.toDouble() - desiredY) < 1.0) {
                    sectionWrapper.position = PointF(col.toFloat(), desiredY.toFloat())
                }
            }
            if (sectionWrapper != null) {

                val view = RelativeLayout(this.context)
                utils.setRelativeBounds(view, 0, 0, sectionWidth.roundToInt(), sectionHeight.roundToInt())
                sectionWrapper.view = view

                utils.setRelativeBounds(otherListHeading, 0, 0, sectionWidth.roundToInt(), margin.roundToInt())
                utils.setRelativeBounds(otherListText, (iconSize+textPadding).roundToInt(), margin.roundToInt(), width.roundToInt(), height.roundToInt())
                utils.removeFromParent(otherListHeading)
                utils.removeFromParent(otherListText)
                (sectionWrapper.view as ViewGroup?)?.addView(otherListHeading)
                (sectionWrapper.view as ViewGroup?)?.addView(otherListText)
                for (i in 0..< arrowImages.size) {
                    val v = arrowImages[i]
                    utils.setRelativeBounds(v, 0, (2.0 + margin + i*lineHeight).roundToInt(), iconSize.roundToInt(), iconSize.roundToInt())
                    utils.removeFromParent(v)
                    (sectionWrapper.view as ViewGroup?)?.addView(v)
                }
                for (i in 0..< arrowViews.size) {
                    val v = arrowViews[i]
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

        // Notes take exactly one column and have no icons. The position is computed directly as
        // the column center.
        if (notesText.text != "") {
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
                sectionWrapper.size = Rect(0, 0, width.roundToInt(), sectionHeight.roundToInt())
                if (abs(sectionWrapper.position.y.toDouble() - desiredY) < 1.0) {
                    sectionWrapper.position = PointF(desiredX.toFloat(), desiredY.toFloat())
                }
            }
            if (sectionWrapper != null) {

                val view = RelativeLayout(this.context)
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
            // Contact comes last, so row is read but not advanced.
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
                sectionWrapper.size = Rect(0, 0, width.roundToInt(), sectionHeight.roundToInt())
                if (abs(sectionWrapper.position.y.toDouble() - desiredY) < 1.0) {
                    sectionWrapper.position = PointF(desiredX.toFloat(), desiredY.toFloat())
                }
            }
            if (sectionWrapper != null) {

                val view = RelativeLayout(this.context)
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


    /**
     * Long side of the page in points, 842 for A4 or 792 for letter. It serves as the page and PDF
     * width.
     */
    private var canvasHeightInternal = 0

    private lateinit var highlightView: View

    /**
     * Canvas background color, set to white (-1) in onViewCreated and restored after the
     * long-press flash.
     */
    private var actionModeInternal = 0

    /**
     * Black, used for all headings, list text and item labels.
     */
    private var textColorInternal = 0

    private var defaultTextColorInternal = 0

    private var gridColorInternal = 0

    private var gridSizeInternal = 0

    private var initialPoint: Point? = null

    inner class AddItemTapListener(private val view: View) : GestureDetector.SimpleOnGestureListener() {
        /**
         * Same single-tap forwarding as CanvasTapListener. This is the class onViewCreated
         * actually wires to the canvas.
         */
        override fun onSingleTapUp(event: MotionEvent): Boolean {
            val x = event.x
            val y = event.y
            this@StagePlotFragment.onCanvasTapped(x, y)
            return true
        }
    }

    /**
     * Re-serializes every wrapper in items order into itemKeys. saveStagePlot calls it just before
     * writing.
     */
    fun refreshItemLabels() {
        itemKeys.clear()
        for (item in items) {
            itemKeys.add(serializeWrapper(item))
        }
    }

    /**
     * Binds the views, wires the buttons and the touch detectors, and sets the page size, scale,
     * fonts and colors. onActivityCreated builds the catalogue with the scale set here, so this
     * must run first.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        canvasLayout = view.findViewById(R.id.view)
        contentView = view.findViewById(R.id.contentView)
        canvasLayout2 = view.findViewById(R.id.layoutGrid)
        startHint = view.findViewById(R.id.startHint)
        startHintText = view.findViewById(R.id.startHintText)
        bottomBar = view.findViewById(R.id.edit_toolbar)
        editToolbarBorder = view.findViewById(R.id.edit_toolbar_border)
        revertButton = view.findViewById<View>(R.id.revert_button) as ImageButton
        saveButton = view.findViewById<View>(R.id.save_button) as ImageButton
        emailButton = view.findViewById<View>(R.id.email_button) as ImageButton
        printButton = view.findViewById<View>(R.id.print_button) as ImageButton
        exportButton = view.findViewById<View>(R.id.export_button) as ImageButton
        titleHeading = view.findViewById(R.id.title_heading)
        inputListHeading = view.findViewById(R.id.input_list_heading)
        outputListHeading = view.findViewById(R.id.output_list_heading)
        otherListHeading = view.findViewById(R.id.other_list_heading)
        notesHeading = view.findViewById(R.id.notes_heading)
        contactHeading = view.findViewById(R.id.contact_heading)
        inputListText = view.findViewById(R.id.input_list_text)
        outputListText = view.findViewById(R.id.output_list_text)
        otherListText = view.findViewById(R.id.other_list_text)
        notesText = view.findViewById<View>(R.id.notes_text) as ALTextView
        contactText = view.findViewById<View>(R.id.contact_text) as ALTextView

        canvasLayout.setBackgroundColor(App.instance.maxZoom)
        bottomBar.setBackgroundColor(App.instance.rowCount)

        editToolbarBorder.setBackgroundColor(App.instance.pageIndex)
        revertButton.setColorFilter(App.instance.span)
        saveButton.setColorFilter(App.instance.span)
        emailButton.setColorFilter(App.instance.span)
        printButton.setColorFilter(App.instance.span)
        exportButton.setColorFilter(App.instance.span)

        revertButton.setOnClickListener(this)
        saveButton.setOnClickListener(this)
        emailButton.setOnClickListener(this)
        printButton.setOnClickListener(this)
        exportButton.setOnClickListener(this)
        // The canvas reports touch interception back through onInterceptTouchEvent2.
        contentView.setListener(this)
        // All three detectors share one touch listener. scrollListener is also passed in directly
        // so selectIntersecting can run on finger up.
        val addItemTap = GestureDetector(context, AddItemTapListener(contentView))
        val scrollListener = ScrollListener(contentView)
        val selectOrScrollPan = GestureDetector(context, scrollListener)
        val zoomPinch = ScaleGestureDetector(context, ScaleListener())
        contentView.setOnTouchListener(View.OnTouchListener { view, event -> onCanvasTouch(addItemTap, selectOrScrollPan, zoomPinch, scrollListener, view, event) })
        // page size in points (72 per inch): A4 when documentSize is "2", otherwise US letter
        val factor = if (App.instance.getSetting("documentSize") == "2") 11.69 else 11.0
        canvasHeightInternal = (72 * factor).roundToInt()
        // Short side of the page: 8.27 in (595 pt) for A4, otherwise 8.5 in (612 pt).
        val factor2 = if (App.instance.getSetting("documentSize") == "2") 8.27 else 8.5
        canvasHeight = (72 * factor2).roundToInt()
        maxItemSize = canvasHeight
        maxScale = utils.doubleDpToPxExact(context, 3.0)
        // Both zooms stay 0 until the first fitPageToScreen.
        baseScale = 0.0
        currentScale = 0.0
        // 1024 is the reference page width that stored coordinates use. On A4 this gives 842 /
        // 1024, about 0.822.
        scale = canvasHeightInternal / 1024.0
        // Text sizes are page units times scale: title 32, headings 18, list text 13.
        titleHeading.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.toFloat() * 32.0f)
        inputListHeading.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.toFloat() * 18.0f)
        outputListHeading.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.toFloat() * 18.0f)
        otherListHeading.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.toFloat() * 18.0f)
        notesHeading.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.toFloat() * 18.0f)
        contactHeading.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.toFloat() * 18.0f)
        inputListText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.toFloat() * 13.0f)
        outputListText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.toFloat() * 13.0f)
        otherListText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.toFloat() * 13.0f)
        notesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.toFloat() * 13.0f)
        contactText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.toFloat() * 13.0f)
        // The line-height multiplier scales with the page, about 1.17 on A4 (1.42 * 0.822).
        inputListText.setLineSpacing(0.0f, scale.toFloat() * 1.42f)
        outputListText.setLineSpacing(0.0f, scale.toFloat() * 1.42f)
        otherListText.setLineSpacing(0.0f, scale.toFloat() * 1.42f)
        notesText.setLineSpacing(0.0f, scale.toFloat() * 1.42f)
        contactText.setLineSpacing(0.0f, scale.toFloat() * 1.42f)
        inputListHeading.text = context.getString(R.string.INPUT_LIST)
        outputListHeading.text = context.getString(R.string.OUTPUT_LIST)
        otherListHeading.text = context.getString(R.string.OTHER_LIST)
        notesHeading.text = context.getString(R.string.NOTES)
        contactHeading.text = context.getString(R.string.CONTACT_INFO)
        saveButton.setContentDescription(context.getString(R.string.BUTTON_SAVE))
        emailButton.setContentDescription(context.getString(R.string.BUTTON_EMAIL))
        printButton.setContentDescription(context.getString(R.string.BUTTON_PRINT))
        exportButton.setContentDescription(context.getString(R.string.BUTTON_SAVE))
        actionModeInternal = -1
        textColorInternal = Color.BLACK
        // Half values round up: 127.5 gives alpha 128 and 229.5 gives 230.
        defaultTextColorInternal = Color.argb(127.5f.roundToInt(), 229.5f.roundToInt(), 229.5f.roundToInt(), 229.5f.roundToInt())
        gridColorInternal = Color.argb(127.5f.roundToInt(), 153.0f.roundToInt(), 153.0f.roundToInt(), 153.0f.roundToInt())
        gridSizeInternal = Color.argb(255.0.roundToInt(), 153.0f.roundToInt(), 153.0f.roundToInt(), 153.0f.roundToInt())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Each fragment gets its own drawable instance from the shared constant state instead
            // of the shared drawable itself.
            canvasLayout.background = App.instance.backgroundDrawable?.constantState?.newDrawable()
        }
        contentView.setBackgroundColor(actionModeInternal)
        titleHeading.setTextColor(textColorInternal)
        inputListHeading.setTextColor(textColorInternal)
        outputListHeading.setTextColor(textColorInternal)
        otherListHeading.setTextColor(textColorInternal)
        notesHeading.setTextColor(textColorInternal)
        contactHeading.setTextColor(textColorInternal)
        inputListText.setTextColor(textColorInternal)
        outputListText.setTextColor(textColorInternal)
        otherListText.setTextColor(textColorInternal)
        notesText.setTextColor(textColorInternal)
        contactText.setTextColor(textColorInternal)
    }

    /**
     * True only in edit mode.
     */
    val isReady: Boolean

        get() = addingItem

    /**
     * Saves, then prints in one of three ways. Before KitKat the cloud print app receives the PDF
     * file, and a store page opens instead when that app is missing. The useOldPrintSystem setting
     * sends the file to PrintDialog. Otherwise PrintManager prints the bytes as a landscape job.
     */
    fun printDocument() {
        saveStagePlot(true)
        // Without storage permission only the request is shown, and nothing prints.
        if (activity.requestPermissionIfNeeded("android.permission.WRITE_EXTERNAL_STORAGE", utils.toUnsignedShort(R.id.permissionsWriteFiles))) {
            var v: String
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                var googleCloudInstalled = false
                try {
                    // getPackageInfo throws NameNotFoundException for a missing package, which
                    // leaves the flag false.
                    App.instance.packageManager.getPackageInfo("com.google.android.apps.cloudprint", 0)
                    googleCloudInstalled = true
                } catch (e: PackageManager.NameNotFoundException) {
                }

                if (!googleCloudInstalled) {
                    val uri = Uri.parse("market://details?id=com.google.android.apps.cloudprint")
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                    // The store page replaces printing, and the user must print again after
                    // installing.
                    return
                }
            }
            val printData = renderToBytes()
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                savePdf(printData)
                val uri = Uri.parse("file://" + savedTempPath)
                val intent = Intent(Intent.ACTION_SEND)
                intent.setPackage("com.google.android.apps.cloudprint")
                intent.type = "application/pdf"
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                intent.putExtra(Intent.EXTRA_TITLE, fileName)
                startActivity(intent)
            } else if (TextHelper.isTruthy(App.instance.getSetting("useOldPrintSystem"))) {
                savePdf(printData)
                val uri = Uri.parse("file://" + savedTempPath)
                val intent = Intent(context, PrintDialog::class.java)
                intent.setDataAndType(uri, "application/pdf")
                intent.putExtra(Intent.EXTRA_TITLE, fileName)
                startActivity(intent)
            } else {
                val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                // The job name is "<plot name> <lower-cased stage plot>".
                v = String.format("%s %s", fileName, TextHelper.toLowerCaseLocale(context.getString(R.string.STAGE_PLOT)))
                printManager.print(v, BytesPrintAdapter(printData, v), PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE).build())
            }
        }
    }

    /**
     * Fits the page into the area above the bottom toolbar and sets baseScale. The current zoom is
     * kept between that fit and maxScale, then applied.
     */
    fun fitPageToScreen() {
        val screenWidth = canvasLayout.getWidth().toFloat()
        // Free height is the layout height minus the toolbar and its border.
        val screenHeight = (canvasLayout.getHeight() - bottomBar.getHeight()).toFloat() - editToolbarBorder.getHeight()
        val screenRatio = screenWidth / screenHeight
        val canvasRatio = canvasHeightInternal.toFloat() / canvasHeight
        // when the page is larger than the available space, enlarge the window so the page still fits
        if (canvasHeightInternal > screenWidth || canvasHeight > screenHeight) {
            (canvasLayout.parent as ViewGroup).setClipChildren(false)
            canvasLayout.setClipChildren(false)
            contentView.setClipChildren(false)
            var diff1 = 0.0f
            var diff2 = 0.0f
            if (canvasHeightInternal > screenWidth) {
                diff1 = canvasHeightInternal - screenWidth
            }
            if (canvasHeight > screenHeight) {
                diff2 = canvasHeight - screenHeight
            }
            val screenRect = utils.getScreenRect(activity)
            // The window grows by the overflow in each direction. The same size goes to the parent
            // view, this layout and the window so they stay in step.
            utils.setSizeKeepingPosition(canvasLayout.parent as View, (screenRect.width() + diff1).roundToInt(), (screenRect.height() + diff2).roundToInt())
            utils.setSizeKeepingPosition(canvasLayout, (screenRect.width() + diff1).roundToInt(), (screenRect.height() + diff2).roundToInt())
            activity.getWindow().setLayout((screenRect.width() + diff1).roundToInt(), (screenRect.height() + diff2).roundToInt())
            (editToolbarBorder.layoutParams as RelativeLayout.LayoutParams).removeRule(RelativeLayout.ABOVE)
            (bottomBar.layoutParams as RelativeLayout.LayoutParams).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            utils.setRelativeBounds(editToolbarBorder, 0, screenHeight.roundToInt(), screenWidth.roundToInt(), editToolbarBorder.height)
            utils.setRelativeBounds(bottomBar, 0, screenHeight.roundToInt() + editToolbarBorder.height, screenWidth.roundToInt(), bottomBar.height)
            val params = App.instance.utilityToolbar.layoutParams as Toolbar.LayoutParams
            params.rightMargin = diff1.roundToInt()
            App.instance.utilityToolbar.layoutParams = params
        }
        val contentHeight: Float
        val contentWidth: Float
        // The page is wider relative to its height than the screen area, so width limits. For a
        // 1080x1600 area and A4 (ratio 1.415), contentWidth is 1080, contentHeight is 763, and
        // baseScale is 1080 / 842 = 1.283.
        if (canvasRatio > screenRatio) {
            contentHeight = screenWidth / canvasRatio
            contentWidth = screenWidth
        } else {
            // Otherwise height limits, and the width follows from the page ratio.
            contentWidth = canvasRatio * screenHeight
            contentHeight = screenHeight
        }
        baseScale = contentWidth.toDouble() / canvasHeightInternal.toDouble()
        // Zoom never goes below the fit. Returning to the fit also drops any pan offset.
        if (currentScale <= baseScale) {
            currentScale = baseScale
            dragOffset = Point(0, 0)
        }
        if (currentScale > maxScale) {
            currentScale = maxScale
        }
        applyCanvasScale()
        // Centers the page in the free area. This is applied only at fit zoom, because while
        // zoomed the translation from applyCanvasScale positions it.
        val newRect = utils.makeRect(((screenWidth - contentWidth) / 2.0f).roundToInt(), ((screenHeight - contentHeight) / 2.0f).roundToInt(), canvasHeightInternal, canvasHeight)
        if (currentScale == baseScale) {
            utils.setRelativeLayout(contentView, newRect)
        }
    }

    /**
     * Called after a wrapper is edited. The label is refreshed before the lists, because list
     * lines use the same label and number.
     */
    override fun onChanged(wrapper: MoveResizeRotate) {
        updateLabelText(wrapper)
        updateStagePlot()
        rebuildOutputItems()
        rebuildOtherItems()
        layoutSections()
        dirty = true
        updateUndoRedoButtons()
    }

	private var touchedView: View? = null

	private var touchX = 0

	private var touchY = 0

	lateinit var labelView: TextView

	/**
	 * Draws the title, each list section and every item into one PDF page. It uses PdfDocument on
	 * API 19 and up and PdfContentWriter below that. Section contents are measured inside their
	 * section wrapper and shifted by the wrapper's left and top. adjustRect returns its rect
	 * unchanged, so these rects are view pixels.
	 */
	fun renderToBytes(): ByteArray {
		val bodyHeadingTextSize = titleHeading.textSize
		val sectionHeadingTextSize = inputListHeading.textSize
		val listTextSize = inputListText.textSize
		// all text is drawn in black
		val bodyHeadingTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
		bodyHeadingTextPaint.color = -0x1000000
		bodyHeadingTextPaint.textSize = bodyHeadingTextSize
		bodyHeadingTextPaint.typeface = Typeface.DEFAULT
		val sectionHeadingTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
		sectionHeadingTextPaint.color = -0x1000000
		sectionHeadingTextPaint.textSize = sectionHeadingTextSize
		sectionHeadingTextPaint.typeface = Typeface.DEFAULT
		val listTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
		listTextPaint.color = -0x1000000
		listTextPaint.textSize = listTextSize
		listTextPaint.typeface = Typeface.DEFAULT
		val dotTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
		dotTextPaint.color = -0x1000000
		dotTextPaint.textSize = listTextSize
		dotTextPaint.typeface = Typeface.DEFAULT
		// Centered text is used for item labels, which are drawn around the item's center after
		// the canvas is moved there.
		dotTextPaint.textAlign = Paint.Align.CENTER
		var page: PdfDocument.Page? = null
		var pdfDocument: PdfDocument? = null
		val bitmapCanvas: Canvas?
		var pdfWriter: PdfContentWriter? = null
		if (Build.VERSION.SDK_INT < 19) {
			bitmapCanvas = null
			pdfDocument = null
			// if running on android older version than 4.4, use the custom PDF encoder
			pdfWriter = PdfContentWriter(canvasHeightInternal, maxItemSize)
		} else {
			pdfDocument = PdfDocument()
			// Page width is canvasHeightInternal and page height is maxItemSize, and the page number is
			// the current page count, which is 0 for a new document. Every PDF y value below is
			// flipped against maxItemSize, so both must match the page height.
			val pageInfo = PdfDocument.PageInfo.Builder(canvasHeightInternal, maxItemSize,
				pdfDocument.pages.size).create()
			page = pdfDocument.startPage(pageInfo)
			bitmapCanvas = page.canvas
		}
		var rect = utils.getViewRect(titleHeading)
		rect = adjustRect(rect, 1.0 / scale)
		if (pdfWriter != null) {
			pdfWriter.setFont("Type1", "Helvetica")
			// The custom writer measures y from the page bottom. A title with top 21 and size 26
			// on A4 goes at 595 - 21 - 26 = 548.
			pdfWriter.writeText(rect.left, maxItemSize - rect.top - bodyHeadingTextSize.roundToInt(),
				bodyHeadingTextSize.roundToInt(), titleHeading.text.toString())
		} else if (bitmapCanvas != null) {
			// drawText takes the baseline, so the top plus one text size.
			bitmapCanvas.drawText(titleHeading.text.toString(), rect.left.toFloat(),
				rect.top + bodyHeadingTextSize, bodyHeadingTextPaint)
		}

		// Typed as RelativeLayout, so MoveResizeRotate must be a RelativeLayout subclass. The
		// section is skipped entirely when its wrapper is absent.
		var viewList: RelativeLayout? = findItemByName("inputList")
		if (viewList != null) {
			var headingRect = utils.getViewRect(inputListHeading)
			headingRect = adjustRect(headingRect, 1.0 / scale)
			// Moves a rect relative to the section into page coordinates.
			headingRect.offset(viewList.left, viewList.top)
			if (pdfWriter != null) {
				pdfWriter.setFont("Type1", "Helvetica")
				pdfWriter.writeText(headingRect.left, maxItemSize - headingRect.top - sectionHeadingTextSize.roundToInt(),
					sectionHeadingTextSize.roundToInt(), inputListHeading.text.toString())
			} else if (bitmapCanvas != null) {
				bitmapCanvas.drawText(inputListHeading.text.toString(), headingRect.left.toFloat(),
					headingRect.top + sectionHeadingTextSize, sectionHeadingTextPaint)
			}

			// draw each of the list rows onto the canvas
			var viewRect = utils.getViewRect(inputListText)
			viewRect = adjustRect(viewRect, 1.0 / scale)
			viewRect.offset(viewList.left, viewList.top)
			if (pdfWriter != null) {
				// The custom writer draws line by line, with line jj one lineHeight lower than the
				// line before.
				val displayText = TextHelper.split(inputListText.text.toString(), "\n")
				val lh = inputListText.lineHeight.toFloat()
				for (jj in displayText.indices) {
					var rowRect = utils.makeRect(viewRect.left, viewRect.top + (jj * lh).roundToInt(), viewRect.width(), Math.ceil(
						lh.toDouble()).toFloat().toInt())
					pdfWriter.setFont("Type1", "Helvetica")
					pdfWriter.writeText(rowRect.left, maxItemSize - rowRect.top - listTextSize.roundToInt(),
						listTextSize.roundToInt(), displayText[jj])
				}
			} else if (bitmapCanvas != null) {
				// On the bitmap path one StaticLayout draws the whole list. Its spacing add is
				// 1.42 / scale for A4 (about 1.73 px) and 1.42 * scale otherwise (about 1.10 px).
				val inputListLineSpacing = if (App.instance.getSetting("documentSize") == "2") (1.42f / scale).toDouble() else (1.42f * scale).toDouble()
				val listLayout = StaticLayout(inputListText.text, listTextPaint, viewRect.width(),
					Layout.Alignment.ALIGN_NORMAL, 1.0f, inputListLineSpacing.toFloat(), true)
				bitmapCanvas.save()
				// The layout draws from its own origin, so the canvas is moved to the text rect
				// and restored afterwards.
				bitmapCanvas.translate(viewRect.left.toFloat(), viewRect.top.toFloat())
				listLayout.draw(bitmapCanvas)
				bitmapCanvas.restore()
			}
			for (jj in inputImages.indices) {
				var imageView = inputImages[jj]
				viewRect = utils.getViewRect(imageView)
				viewRect = adjustRect(viewRect, 1.0 / scale)
				viewRect.offset(viewList.left, viewList.top)
				//! we should also define what to do with images that are not BitmapDrawable
				val iconDrawable = imageView.drawable as BitmapDrawable
				val icon = iconDrawable.bitmap
				if (pdfWriter != null) {
					// The writer places images by their lower-left corner, hence the bottom edge
					// for y.
					pdfWriter.drawBitmap(viewRect.left, maxItemSize - viewRect.bottom, viewRect.width(), viewRect.height(), icon)
				} else if (bitmapCanvas != null) {
					bitmapCanvas.drawBitmap(icon, utils.makeRect(0, 0, icon.width, icon.height),
						viewRect, listTextPaint)
				}
			}
		}

		viewList = findItemByName("outputList")
		if (viewList != null) {
			var headingRect = utils.getViewRect(outputListHeading)
			headingRect = adjustRect(headingRect, 1.0 / scale)
			headingRect.offset(viewList.left, viewList.top)
			if (pdfWriter != null) {
				pdfWriter.setFont("Type1", "Helvetica")
				pdfWriter.writeText(headingRect.left, maxItemSize - headingRect.top - sectionHeadingTextSize.roundToInt(),
					sectionHeadingTextSize.roundToInt(), outputListHeading.text.toString())
			} else if (bitmapCanvas != null) {
				bitmapCanvas.drawText(outputListHeading.text.toString(), headingRect.left.toFloat(),
					headingRect.top + sectionHeadingTextSize, sectionHeadingTextPaint)
			}

			// draw each of the list rows onto the canvas
			var viewRect = utils.getViewRect(outputListText)
			viewRect = adjustRect(viewRect, 1.0 / scale)
			viewRect.offset(viewList.left, viewList.top)
			if (pdfWriter != null) {
				val lines = TextHelper.split(outputListText.text.toString(), "\n")
				val lineHeight = outputListText.lineHeight.toFloat()
				var nn = 0
				while (nn < lines.size) {
					var rowRect = utils.makeRect(viewRect.left, viewRect.top + (nn * lineHeight).roundToInt(), viewRect.width(), Math.ceil(
						lineHeight.toDouble()).toFloat().toInt())
					pdfWriter.setFont("Type1", "Helvetica")
					pdfWriter.writeText(rowRect.left, maxItemSize - rowRect.top - listTextSize.roundToInt(),
						listTextSize.roundToInt(), lines[nn])
					nn++
				}
			} else if (bitmapCanvas != null) {
				val outputListLineSpacing = if (App.instance.getSetting("documentSize") == "2") (1.42f /scale).toDouble() else (1.42f * scale).toDouble()
				val listLayout = StaticLayout(outputListText.text, listTextPaint, viewRect.width(),
					Layout.Alignment.ALIGN_NORMAL, 1.0f, outputListLineSpacing.toFloat(), true)
				bitmapCanvas.save()
				bitmapCanvas.translate(viewRect.left.toFloat(), viewRect.top.toFloat())
				listLayout.draw(bitmapCanvas)
				bitmapCanvas.restore()
			}
			for (jj in dotImages.indices) {
				var imageView = dotImages[jj]
				viewRect = utils.getViewRect(imageView)
				viewRect = adjustRect(viewRect, 1.0 / scale)
				viewRect.offset(viewList.left, viewList.top)
				//! we should also define what to do with images that are not BitmapDrawable
				val iconDrawable = imageView.drawable as BitmapDrawable
				val icon = iconDrawable.bitmap
				if (pdfWriter != null) {
					pdfWriter.drawBitmap(viewRect.left, maxItemSize - viewRect.bottom, viewRect.width(), viewRect.height(), icon)
				} else if (bitmapCanvas != null) {
					bitmapCanvas.drawBitmap(icon, utils.makeRect(0, 0, icon.width, icon.height),
						viewRect, listTextPaint)
				}
			}
		}
		viewList = findItemByName("otherList")
		if (viewList != null) {
			var headingRect = utils.getViewRect(otherListHeading)
			headingRect = adjustRect(headingRect, 1.0 / scale)
			headingRect.offset(viewList.left, viewList.top)
			if (pdfWriter != null) {
				pdfWriter.setFont("Type1", "Helvetica")
				pdfWriter.writeText(headingRect.left, maxItemSize - headingRect.top - sectionHeadingTextSize.roundToInt(),
					sectionHeadingTextSize.roundToInt(), otherListHeading.text.toString())
			} else if (bitmapCanvas != null) {
				bitmapCanvas.drawText(otherListHeading.text.toString(), headingRect.left.toFloat(),
					headingRect.top + sectionHeadingTextSize, sectionHeadingTextPaint)
			}

			// draw each of the list rows onto the canvas
			var viewRect = utils.getViewRect(otherListText)
			viewRect = adjustRect(viewRect, 1.0 / scale)
			viewRect.offset(viewList.left, viewList.top)
			if (pdfWriter != null) {
				val lines = TextHelper.split(otherListText.text.toString(), "\n")
				val lineHeight = otherListText.lineHeight.toFloat()
				for (ll in lines.indices) {
					var rowRect = utils.makeRect(viewRect.left, viewRect.top + (ll * lineHeight).roundToInt(), viewRect.width(), Math.ceil(
						lineHeight.toDouble()).toFloat().toInt())
					pdfWriter.setFont("Type1", "Helvetica")
					pdfWriter.writeText(rowRect.left, maxItemSize - rowRect.top - listTextSize.roundToInt(),
						listTextSize.roundToInt(), lines[ll])
				}
			} else if (bitmapCanvas != null) {
				val otherListLineSpacing = if (App.instance.getSetting("documentSize") == "2") (1.42/scale).toDouble() else (1.42 * scale).toDouble()
				val listLayout = StaticLayout(otherListText.text, listTextPaint, viewRect.width(),
					Layout.Alignment.ALIGN_NORMAL, 1.0f, otherListLineSpacing.toFloat(), true)
				bitmapCanvas.save()
				bitmapCanvas.translate(viewRect.left.toFloat(), viewRect.top.toFloat())
				listLayout.draw(bitmapCanvas)
				bitmapCanvas.restore()
			}
			for (jj in arrowImages.indices) {
				var imageView = arrowImages[jj]
				viewRect = utils.getViewRect(imageView)
				viewRect = adjustRect(viewRect, 1.0 / scale)
				viewRect.offset(viewList.left, viewList.top)
				//! we should also define what to do with images that are not BitmapDrawable
				val iconDrawable = imageView.drawable as BitmapDrawable
				val icon = iconDrawable.bitmap
				if (pdfWriter != null) {
					pdfWriter.drawBitmap(viewRect.left, maxItemSize - viewRect.bottom, viewRect.width(), viewRect.height(), icon)
				} else if (bitmapCanvas != null) {
					bitmapCanvas.drawBitmap(icon, utils.makeRect(0, 0, icon.width, icon.height),
						viewRect, listTextPaint)
				}
			}
		}
		viewList = findItemByName("notes")
		if (viewList != null) {
			var headingRect = utils.getViewRect(notesHeading)
			headingRect = adjustRect(headingRect, 1.0 / scale)
			headingRect.offset(viewList.left, viewList.top)
			if (pdfWriter != null) {
				pdfWriter.setFont("Type1", "Helvetica")
				pdfWriter.writeText(headingRect.left, maxItemSize - headingRect.top - sectionHeadingTextSize.roundToInt(),
					sectionHeadingTextSize.roundToInt(), notesHeading.text.toString())
			} else if (bitmapCanvas != null) {
				bitmapCanvas.drawText(notesHeading.text.toString(), headingRect.left.toFloat(),
					headingRect.top + sectionHeadingTextSize, sectionHeadingTextPaint)
			}

			// draw each of the list rows onto the canvas
			var viewRect = utils.getViewRect(notesText)
			viewRect = adjustRect(viewRect, 1.0 / scale)
			viewRect.offset(viewList.left, viewList.top)
			if (pdfWriter != null) {
				val lines = TextHelper.split(notesText.text.toString(), "\n")
				val lineHeight = notesText.lineHeight.toFloat()
				for (ll in lines.indices) {
					var rowRect = utils.makeRect(viewRect.left, viewRect.top + (ll * lineHeight).roundToInt(), viewRect.width(),
						Math.ceil(lineHeight.toDouble()).toInt())
					pdfWriter.setFont("Type1", "Helvetica")
					pdfWriter.writeText(rowRect.left, maxItemSize - rowRect.top - listTextSize.roundToInt(),
						listTextSize.roundToInt(), lines[ll])
				}
			} else if (bitmapCanvas != null) {
				val notesLineSpacing = if (App.instance.getSetting("documentSize") == "2") (1.42/scale).toDouble() else (1.42 * scale).toDouble()
				val listLayout = StaticLayout(notesText.text, listTextPaint, viewRect.width(),
					Layout.Alignment.ALIGN_NORMAL, 1.0f, notesLineSpacing.toFloat(), true)
				bitmapCanvas.save()
				bitmapCanvas.translate(viewRect.left.toFloat(), viewRect.top.toFloat())
				listLayout.draw(bitmapCanvas)
				bitmapCanvas.restore()
			}
		}
		viewList = findItemByName("contact")
		if (viewList != null) {
			var headingRect = utils.getViewRect(contactHeading)
			headingRect = adjustRect(headingRect, 1.0 / scale)
			headingRect.offset(viewList.left, viewList.top)
			if (pdfWriter != null) {
				pdfWriter.setFont("Type1", "Helvetica")
				pdfWriter.writeText(headingRect.left, maxItemSize - headingRect.top - sectionHeadingTextSize.roundToInt(),
					sectionHeadingTextSize.roundToInt(), contactHeading.text.toString())
			} else if (bitmapCanvas != null) {
				bitmapCanvas.drawText(contactHeading.text.toString(), headingRect.left.toFloat(),
					headingRect.top + sectionHeadingTextSize, sectionHeadingTextPaint)
			}

			// draw each of the list rows onto the canvas
			var viewRect = utils.getViewRect(contactText)
			viewRect = adjustRect(viewRect, 1.0 / scale)
			viewRect.offset(viewList.left, viewList.top)
			if (pdfWriter != null) {
				val lines = TextHelper.split(contactText.text.toString(), "\n")
				val lineHeight = contactText.lineHeight.toFloat()
				for (ll in lines.indices) {
					var rowRect = utils.makeRect(viewRect.left, viewRect.top + (ll * lineHeight).roundToInt(), viewRect.width(),
						Math.ceil(lineHeight.toDouble()).toInt())
					pdfWriter.setFont("Type1", "Helvetica")
					pdfWriter.writeText(rowRect.left, maxItemSize - rowRect.top - listTextSize.roundToInt(),
						listTextSize.roundToInt(), lines[ll])
				}
			} else if (bitmapCanvas != null) {
				val contactLineSpacing = if (App.instance.getSetting("documentSize") == "2") (1.42/scale).toDouble() else (1.42 * scale).toDouble()
				val listLayout = StaticLayout(contactText.text, listTextPaint, viewRect.width(),
					Layout.Alignment.ALIGN_NORMAL, 1.0f, contactLineSpacing.toFloat(), true)
				bitmapCanvas.save()
				bitmapCanvas.translate(viewRect.left.toFloat(), viewRect.top.toFloat())
				listLayout.draw(bitmapCanvas)
				bitmapCanvas.restore()
			}
		}
		// Every wrapper on the canvas is visited, list sections included. Sections contain no
		// tagged image or label, so for them only the save, rotate and restore happen.
		for (child in utils.getChildViews(contentView)) {
			var viewRect: Rect
			val choice = child
			if (choice is MoveResizeRotate) {
				viewRect = utils.getViewRect(child)
				viewRect = adjustRect(viewRect, 1.0 / scale)
				val mrr = choice

				// A wrapper without a content view draws nothing.
				if (mrr.view == null) continue
				// rotation matrix for the PDF encoder
				var matrix: String? = ""
				if (pdfWriter != null) {
					val angle: Double = Math.toRadians(mrr.angleInDegrees)
					// Rotation written as "cos -sin sin cos" with US decimals. A 90 degree item
					// gives "0.000000 -1.000000 1.000000 0.000000".
					matrix = String.format(Locale.US, "%f %f %f %f", cos(angle), 0 - sin(angle), sin(angle), cos(angle))
				}
				if (bitmapCanvas != null) {
					bitmapCanvas.save()
					// Moves the origin to the item center and rotates there, so the image and
					// label below are drawn around (0, 0).
					bitmapCanvas.translate(viewRect.left + viewRect.width() / 2f, viewRect.top + viewRect.height() / 2f)
					bitmapCanvas.rotate(mrr.angleInDegrees.toFloat())
				}

				// draw the current stage item (tag 101 marks the item's image)
				val imageView = mrr.view?.findViewWithTag<ImageView>(101)
				if (imageView != null) {
					var ivRect = utils.getViewRect(imageView)
					ivRect = adjustRect(ivRect, 1.0 / scale)
					// Shifts the image rect by half its size so it is centered on the origin. A
					// 30x30 image becomes (-15, -15, 30, 30).
					ivRect = utils.makeRect((ivRect.left - ivRect.width() / 2.0).roundToInt(), (ivRect.top - ivRect.height() / 2.0).roundToInt(), ivRect.width(), ivRect.height())
					//! we should also define what to do with images that are not BitmapDrawable
					val iconDrawable = imageView.drawable as BitmapDrawable
					val icon = iconDrawable.bitmap
					if (pdfWriter != null) {
						// In writer coordinates the image's left is the item left plus the image
						// left, and y is measured from the page bottom.
						pdfWriter.drawBitmapWithLabel(viewRect.left + ivRect.left, maxItemSize - (viewRect.bottom - ivRect.bottom), ivRect.width(),
							ivRect.height(), icon, matrix)
					} else if (bitmapCanvas != null) {
						bitmapCanvas.drawBitmap(icon, utils.makeRect(0, 0, icon.width, icon.height), ivRect, listTextPaint)
					}
				}

				// draw the item's text label (tag 102)
				val tv = mrr.view?.findViewWithTag<TextView>(102)
				if (tv != null) {
					var tvRect = utils.getViewRect(tv)
					tvRect = adjustRect(tvRect, 1.0 / scale)

					if (pdfWriter != null) {
						pdfWriter.setFont("Type1", "Helvetica")
						pdfWriter.writeTextWithLabel(viewRect.left + tvRect.left,
							maxItemSize - (viewRect.bottom - tvRect.top) - listTextSize.roundToInt(),
							listTextSize.roundToInt(),
							tv.text.toString(),
							matrix)
					} else if (bitmapCanvas != null) {
						// vertically position the text label embedded into the stage plot
						val textRect: Rect
						if (imageView != null) {
							var ivRect = utils.getViewRect(imageView)
							ivRect = adjustRect(ivRect, 1.0 / scale)
							// Beside an image, the label goes at its own top, less half the image
							// height, relative to the center.
							textRect = utils.makeRect(0, (tvRect.top - ivRect.height() / 2.0).roundToInt(), tvRect.width(), tvRect.height())
						} else {
							// Without an image, the label is centered vertically in the wrapper
							// height minus its bottom padding.
							textRect = utils.makeRect(0, ((viewRect.height() - mrr.padding) / 2.0 - tvRect.height() / 2.0).roundToInt(), tvRect.width(), tvRect.height())
						}
						bitmapCanvas.drawText(tv.text.toString(), textRect.left.toFloat(), textRect.top + listTextSize, dotTextPaint)
					}
				}
				if (bitmapCanvas != null) {
					bitmapCanvas.restore()
				}
			}
		}
		if (pdfWriter != null) {
			val docText = pdfWriter.output
			var docData = byteArrayOf()
			try {
				// The writer's output is text and is returned as UTF-8 bytes. If encoding fails,
				// an empty array is returned.
				val utf8Bytes: ByteArray = docText.toByteArray(charset("UTF-8"))
				docData = utf8Bytes
			} catch (e: Exception) {
				Log.d("shareEmail", "UTF-8 encoding not supported")
			}
			System.gc()
			return docData
		} else if (pdfDocument != null) {
			if (page != null) {
				// The page must be finished before writeTo; PdfDocument refuses to write while a
				// page is still open.
				pdfDocument.finishPage(page)
			}
			val baos = ByteArrayOutputStream()
			try {
				pdfDocument.writeTo(baos)
			} catch (e: Exception) {
				Log.d("renderShowPDF", "error writing PDF output")
				// A write failure returns empty bytes, which callers pass on unchecked.
				return byteArrayOf()
			}
			val docData = baos.toByteArray()
			pdfDocument.close()
			return docData
		}
		// Reached only if neither back end was created.
		return byteArrayOf()
	}

	fun getZoomLevel() = zoomLevel

	fun getBaseScale() = baseScale

	private var lastTouchTime: Long = 0

	fun getLastTouchTime() = lastTouchTime

	lateinit var layoutGrid: RelativeLayout

	lateinit var itemsLayout: LinearLayout

	lateinit var summaryText: ALTextView

	lateinit var notesLayout: LinearLayout

	lateinit var outputListHeading: TextView

	lateinit var otherListHeading: TextView

	lateinit var notesHeading: TextView

	lateinit var outputListText: TextView

	lateinit var otherListText: TextView

	lateinit var notesText: ALTextView

	lateinit var exportButton: ImageButton

	fun setOffset(dragOffset: Point) {
		this.dragOffset = dragOffset
	}

	private var dragOffset2 = Point()

	/**
	 * Down position of the current single-finger touch, used by the long-press test.
	 */
	fun getDragOffset2() = dragOffset2

	/**
	 * Raw screen position of the last touch event.
	 */
	val touchPoint: PointF get() { return anchorPoint }

	fun getWrapperGroup() = selectionGroup

	fun setWrapperGroup(wrapperGroup: MoveResizeRotateGroup?) {
		selectionGroup = wrapperGroup
	}

	/**
	 * Sets the zoom only. fitPageToScreen clamps and applies it.
	 */
	fun setScale(currentScale: Double) {
		this.currentScale = currentScale
	}

	// MoveResizeRotateListener methods

	override fun onItemChanged(item: MoveResizeRotate) {
		// Any wrapper change marks the plot unsaved.
		dirty = true
		updateUndoRedoButtons()
		// A resized riser stretches its image to the new box. The label is centered again, and its
		// top offset is recovered as label y minus the old image height, which keeps the margin it
		// had below the image.
		if (item.name == "riser") {
			val box = item.size
			val imageView = item.view?.findViewWithTag<ImageView>(101)
			val labelView = item.view?.findViewWithTag<TextView>(102)
			if (imageView != null) {
				val oldHeight = imageView.height.toFloat()
				LayoutUtils.setLinearBounds(imageView, 0, 0, box.width(), box.height())
				if (labelView != null) {
					val left = ((box.width() - labelView.width) / 2.0f)
					val top = labelView.y - oldHeight
					LayoutUtils.setLinearBounds(labelView, left.roundToInt(), top.roundToInt(), labelView.width, labelView.height)
				}
			}
		}
	}

	override fun onItemDeleted(deletedItem: MoveResizeRotate) {
		// The wrapper is selected and moved to index 0 of the canvas, the bottom of the drawing
		// order. The lists are then rebuilt; dirty is not changed here.
		deletedItem.selected = true
		LayoutUtils.removeFromParent(deletedItem)
		contentView.addView(deletedItem, 0)
		val fragment = this
		// select the item again once it has been laid out in the canvas
		App.instance.timerHandler.postDelayed(Runnable {
			deletedItem.selected = true
		}, 100)
		updateStagePlot()
		rebuildOutputItems()
		rebuildOtherItems()
		layoutSections()
	}

	override fun onItemCreated(createdItem: MoveResizeRotate) {
		// Detaches the wrapper and rebuilds through onRemoveRequested, then lays out the sections
		// once more.
		onRemoveRequested(createdItem)
		layoutSections()
	}

	/**
	 * Copies the given wrappers as a JSON array of item strings. onCanvasTapped offers paste when
	 * the clipboard starts with "[", and pasteItems reads the array back.
	 */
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
			// An empty list or a serialization failure leaves the clipboard untouched.
			if (serializedText != "") {
				val clipboard = App.instance.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
				val clip = ClipData.newPlainText("stagePlots", serializedText)
				clipboard.primaryClip = clip
			}
		}
	}

	/**
	 * Opens the edit popup for the wrapper. The title is the catalogue name, or the GROUP string
	 * for the group wrapper, whose type "group" has no catalogue entry.
	 */
	override fun onItemDeselected(deselectedItem: MoveResizeRotate) {
		val fragment = ElementEditFragment()
		val wrapperDefaults = groupNames[deselectedItem.name]
		val groupName = if (wrapperDefaults != null) {
			wrapperDefaults["name"] as String? ?: context!!.getString(R.string.GROUP)
		} else {
			context!!.getString(R.string.GROUP)
		}
		fragment.setCellName(groupName)
		fragment.wrapper = deselectedItem
		fragment.setListener3(this)
		App.instance.openPopup(this, fragment, R.id.popupSizeSmall,
			LayoutUtils.toUnsignedShort(R.id.songViewItemEdit))
	}

	// ElementEditFragment.Listener methods

	override fun onRearranged(rearrangedFragment: ElementEditFragment) {
		// Closes the popup and marks the plot unsaved.
		rearrangedFragment.dismissPopup()
		dirty = true
		updateUndoRedoButtons()
	}

	// ImportPickerFragment methods

	override fun onFragmentChanged(nextFragment: android.support.v4.app.Fragment?) {
		super.onFragmentChanged(nextFragment)
		// Leaving this screen in edit mode saves first.
		if (addingItem) {
			saveStagePlot(true)
		}
		// -1 is MATCH_PARENT, which undoes the window enlargement from fitPageToScreen.
		activity.window.setLayout(-1, -1)
		// restore the toolbar margin for the next screen
		val params = App.instance.toolbar.layoutParams as Toolbar.LayoutParams
		params.rightMargin = 0
		App.instance.toolbar.layoutParams = params
		App.instance.mainView.updateLayout(false)
	}

	override fun cancelPicking() {
		fitPageToScreen()
	}

	/**
	 * In edit mode only the lists and sections are rebuilt. Otherwise the page is refit and
	 * reloaded from the record before exitEditModeIfIdle.
	 */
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

	/**
	 * Writes "<number> - <label>" when the label is shown and a number exists, the label alone
	 * when shown without a number, the number alone otherwise, or nothing. A hidden label with
	 * number "3" shows "3".
	 */
	fun updateLabelText(item: MoveResizeRotate) {
		val labelView = item.view?.findViewWithTag<TextView>(102)
		if (labelView != null) {
			val label = item.label ?: ""
			val number = item.number ?: ""
			var description = ""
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
		// The buttons are matched by id. Any other view is a list hotspot carrying a wrapper
		// index.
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
		// Saves only in edit mode with unsaved changes. In every other case it does nothing and
		// still returns true.
		if (addingItem && dirty) {

			deselectAll()
			refreshItemLabels()

			var jsonData = ""
			// An empty plot is written as "" rather than "[]", and loadStagePlot reads "" as no
			// items.
			if (itemKeys.size > 0) {
				try {
					val mapper = ObjectMapper()
					jsonData = mapper.writeValueAsString(itemKeys)
				} catch (e: Exception) {
					Log.e("Canvas", "error serializing data: $e")
					e.printStackTrace()
					// A serialization failure returns before anything is written.
					return false
				}
			}

			App.instance.database.writeField(TableName.stagePlots, plotId, "items", jsonData)
			// Notes are stored as comma-joined ids in selection order.
			App.instance.database.writeField(TableName.stagePlots, plotId, "notes", TextHelper.join(noteIds, ","))

			App.instance.saveAndSync(showConfirmation, showConfirmation)
			// A save with confirmation leaves the plot clean; a silent save keeps dirty set.
			dirty = !showConfirmation

			updateUndoRedoButtons()

			if (!App.instance.mainView.isSplitView) {
				activity.isDrawerEnabled = false
			}
		}
		return true
	}

	fun discardChanges() {
		// loadStagePlot re-reads the record only when not editing. The edit flag is dropped for
		// the reload, then restored through setEditMode so every wrapper gets tapToEdit again.
		val wasEditing = addingItem
		addingItem = false
		loadStagePlot()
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
		// The request code routes the dialog result to onActivityResult, where result 1 calls
		// discardChanges.
		fragment.setTargetFragment(this, LayoutUtils.toUnsignedShort(R.id.confirmRevert))
		fragment.show(fragmentManager, "confirmRevert")
	}

	// zoom

	fun applyCanvasScale() {
		contentView.translationX = (0 - downPoint.x).toFloat() - dragOffset.x
		contentView.translationY = (0 - downPoint.y).toFloat() - dragOffset.y
		// Scales around the pinch focus. The final translation is that focus point plus the pan
		// offset.
		contentView.pivotX = downPoint.x.toFloat()
		contentView.pivotY = downPoint.y.toFloat()
		contentView.scaleX = currentScale.toFloat()
		contentView.scaleY = currentScale.toFloat()
		contentView.translationX = downPoint.x.toFloat() + dragOffset.x
		contentView.translationY = downPoint.y.toFloat() + dragOffset.y
	}

	fun serializeWrapper(wrapper: MoveResizeRotate): String {
		// Commas are stripped from the label and number, because the comma separates the fields.
		val label = wrapper.label?.replace(",", "") ?: ""
		val number = wrapper.number?.replace(",", "") ?: ""
		var left = wrapper.position.x
		var top = wrapper.position.y
		val group = wrapper.group
		// A grouped wrapper's position is relative to its group, so the group's offset is added to
		// get canvas coordinates.
		if (group != null) {
			left += group.left.toFloat()
			top += group.top.toFloat()
		}
		// Lengths are divided by scale, and the angle is written as it is. A 30 px vocal mic at
		// (411, 300) on A4 with label "Lead", number "1" and label shown gives
		// "vocalMic,499.84,364.85,36.48,36.48,0.00,Lead,1,1".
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
		// The temp file name is the plot name with "/" turned into "-" and "?" removed.
		saveTempFile(content, fileName.replace("/", "-").replace("?", ""), "pdf")
	}


    /** Builds the categories and the catalogue of stage plot elements (amp, drums, monitors, performers, notes, lists). */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        App.instance.mainView.updateLayout(true)
        var projects = TextHelper.split(App.instance.database.getRecordField(TableName.stagePlots, plotId, "projects"), ",")

        // Catalogue sizes are canvas pixels at 36, 72, 108 and 180 page units. On A4 these are
        // 29.60, 59.20, 88.80 and 148.01.
        val width1 = String.format(Locale.US, "%.2f", (scale * 36))
        val width2 = String.format(Locale.US, "%.2f", (scale * 72))
        val width3 = String.format(Locale.US, "%.2f", (scale * 108))
        val width6 = String.format(Locale.US, "%.2f", (scale * 180))
        val performersImgScale = (scale * 108)
        val img1W = String.format(Locale.US, "%.2f", performersImgScale)

        var cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.INPUT_LIST)
        // Categories are numbered in the order they are added here: inputs 1, outputs 2, and so
        // on.
        cats["sortOrder"] = (categoriesByKey.keys.size + 1).toString()
        categoriesByKey["inputs"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.VOCAL_MIC)
        // Item sortOrder is a running count over all categories, so the menus and lists follow the
        // order of this method.
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "vocal_mic"
        cats["width"] = width1
        cats["height"] = width1
        // Height of the drawn artwork in the image. addWrapperForItem uses it to lift the label
        // over the blank band.
        cats["contentHeight"] = "33"
        cats["category"] = "inputs"
        groupNames["vocalMic"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.INSTRUMENT_MIC)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "instrument_mic"
        cats["width"] = width1
        cats["height"] = width1
        cats["contentHeight"] = "33"
        cats["category"] = "inputs"
        groupNames["instrumentMic"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.AREA_MIC)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "area_mic"
        cats["width"] = width1
        cats["height"] = width1
        cats["contentHeight"] = "33"
        cats["category"] = "inputs"
        groupNames["areaMic"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.CLIP_MIC)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "clip_mic"
        cats["width"] = width1
        cats["height"] = width1
        cats["contentHeight"] = "20"
        cats["category"] = "inputs"
        groupNames["clipMic"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.KICK_DRUM_MIC)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "kick_drum_mic"
        cats["width"] = width1
        cats["height"] = width1
        cats["contentHeight"] = "33"
        cats["category"] = "inputs"
        groupNames["kickDrumMic"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.DI_BOX)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "di_box"
        cats["width"] = width1
        cats["height"] = width1
        cats["contentHeight"] = "16"
        cats["category"] = "inputs"
        groupNames["diBox"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.XLR_INPUT)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "xlr_input"
        cats["width"] = width1
        cats["height"] = width1
        cats["contentHeight"] = "12"
        cats["category"] = "inputs"
        groupNames["xlrInput"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.OUTPUT_LIST)
        cats["sortOrder"] = (categoriesByKey.keys.size + 1).toString()
        categoriesByKey["outputs"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.WEDGE_MONITOR)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "wedge_monitor"
        cats["width"] = width2
        cats["height"] = width2
        cats["contentHeight"] = "35"
        cats["category"] = "outputs"
        groupNames["wedgeMonitor"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.SPOT_MONITOR)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "spot_monitor"
        cats["width"] = width2
        cats["height"] = width2
        cats["contentHeight"] = "20"
        cats["category"] = "outputs"
        groupNames["spotMonitor"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.FILL_MONITOR)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "fill_monitor"
        cats["width"] = width3
        cats["height"] = width2
        cats["contentHeight"] = "39"
        cats["category"] = "outputs"
        groupNames["fillMonitor"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.IN_EAR_MONITOR)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "iem"
        cats["width"] = width1
        cats["height"] = width1
        cats["contentHeight"] = "16"
        cats["category"] = "outputs"
        groupNames["iem"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.HEADPHONE_AMP)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "headphone_amp"
        cats["width"] = width2
        cats["height"] = width1
        cats["contentHeight"] = "16"
        cats["category"] = "outputs"
        groupNames["headphoneAmp"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.INSTRUMENTS)
        cats["sortOrder"] = (categoriesByKey.keys.size + 1).toString()
        categoriesByKey["instruments"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.AMP)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "amp"
        cats["width"] = width3
        cats["height"] = width2
        cats["contentHeight"] = "38"
        cats["category"] = "instruments"
        groupNames["amp"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.CYMBAL)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "cymbal"
        cats["width"] = width2
        cats["height"] = width2
        cats["contentHeight"] = "42"
        cats["category"] = "instruments"
        groupNames["cymbal"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.DRUM)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "drum"
        cats["width"] = width2
        cats["height"] = width2
        cats["contentHeight"] = "40"
        cats["category"] = "instruments"
        groupNames["drum"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.KICK_DRUM)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "kick_drum"
        cats["width"] = width2
        cats["height"] = width2
        cats["contentHeight"] = "61"
        cats["category"] = "instruments"
        groupNames["kickDrum"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.KEYBOARD)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "keyboard"
        cats["width"] = width6
        cats["height"] = width2
        cats["contentHeight"] = "41"
        cats["category"] = "instruments"
        groupNames["keyboard"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.GRAND_PIANO)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "grand_piano"
        cats["width"] = width6
        cats["height"] = width6
        cats["contentHeight"] = "161"
        cats["category"] = "instruments"
        groupNames["grandPiano"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.PEDAL_STEEL)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "pedal_steel"
        cats["width"] = width3
        cats["height"] = width2
        cats["contentHeight"] = "24"
        cats["category"] = "instruments"
        groupNames["pedalSteel"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.XYLOPHONE)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "xylophone"
        cats["width"] = width3
        cats["height"] = width2
        cats["contentHeight"] = "36"
        cats["category"] = "instruments"
        groupNames["xylophone"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.OTHER_LIST)
        cats["sortOrder"] = (categoriesByKey.keys.size + 1).toString()
        categoriesByKey["other"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.STAIRS)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "stairs"
        cats["width"] = width3
        cats["height"] = width2
        cats["contentHeight"] = "53"
        // Stairs (-11) sort below risers (-10) when addWrapperForItem orders the views on the
        // canvas.
        cats["zIndex"] = "-11"
        cats["category"] = "other"
        groupNames["stairs"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.RISER)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "riser"
        cats["width"] = width6
        cats["height"] = width3
        cats["contentHeight"] = "81"
        cats["zIndex"] = "-10"
        cats["category"] = "other"
        groupNames["riser"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.STOOL)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "stool"
        cats["width"] = width2
        cats["height"] = width2
        cats["contentHeight"] = "54"
        cats["category"] = "other"
        groupNames["stool"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.CHAIR)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "chair"
        cats["width"] = width2
        cats["height"] = width2
        cats["contentHeight"] = "42"
        cats["category"] = "other"
        groupNames["chair"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.MUSIC_STAND)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "music_stand"
        cats["width"] = width2
        cats["height"] = width2
        cats["contentHeight"] = "40"
        cats["category"] = "other"
        groupNames["musicStand"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.HORN_STAND)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "horn_stand"
        cats["width"] = width2
        cats["height"] = width2
        cats["contentHeight"] = "28"
        cats["category"] = "other"
        groupNames["hornStand"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.GUITAR_STAND)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "guitar_stand"
        cats["width"] = width2
        cats["height"] = width2
        cats["contentHeight"] = "18"
        cats["category"] = "other"
        groupNames["guitarStand"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.GUITAR_RACK)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "guitar_rack"
        cats["width"] = width6
        cats["height"] = width3
        cats["contentHeight"] = "35"
        cats["category"] = "other"
        groupNames["guitarRack"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.POWER_OUTLET)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "power_outlet"
        cats["width"] = width1
        cats["height"] = width1
        cats["contentHeight"] = "26"
        cats["category"] = "other"
        groupNames["powerOutlet"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.MIXER)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "mixer"
        cats["width"] = width2
        cats["height"] = width2
        cats["contentHeight"] = "54"
        cats["category"] = "other"
        groupNames["mixer"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.LAPTOP)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "laptop"
        cats["width"] = width2
        cats["height"] = width2
        cats["contentHeight"] = "36"
        cats["category"] = "other"
        groupNames["laptop"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.ISOLATION_PANEL)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "isolation_panel"
        cats["width"] = width3
        cats["height"] = width1
        cats["contentHeight"] = "10"
        cats["category"] = "other"
        groupNames["isolationPanel"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.FAN)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["image"] = "fan"
        cats["width"] = width2
        cats["height"] = width2
        cats["contentHeight"] = "54"
        cats["category"] = "other"
        groupNames["fan"] = cats

        // Performers appear only when user records exist. Each user becomes an item keyed
        // "user<id>", whose photo addWrapperForItem loads.
        if (App.instance.database.countRows(TableName.users) > 0) {
            cats = DefaultValueMap()
            cats["name"] = context.getString(TextHelper.localizeHeading(context, R.string.PERFORMERS))
            cats["sortOrder"] = (categoriesByKey.keys.size + 1).toString()
            categoriesByKey["performers"] = cats

            val ids = App.instance.database.listIds(TableName.users, "username", false, false)
            for (id in ids) {
                val record = App.instance.database.getRecord(TableName.users, id) ?: continue
                var name = record["name"]
                // The name falls back to the username, and users with neither are skipped.
                if (name.isNullOrEmpty()) name = record["username"]
                if (name.isNullOrEmpty()) continue
                cats = DefaultValueMap()
                cats["name"] = name
                cats["sortOrder"] = (groupNames.keys.size + 1).toString()
                // Users without an active field count as active.
                cats["active"] = record["active"] ?: "1"
                cats["projects"] = record["projects"]
                cats["image"] = "user$id"
                cats["label"] = name
                cats["width"] = img1W
                cats["height"] = img1W
                cats["contentHeight"] = img1W
                cats["category"] = "performers"
                groupNames["user$id"] = cats
            }
        }

        // Only active notes for "stage_plot" that share a project with this plot are offered.
        // Their "note<id>" keys make onSectionItemClicked toggle them instead of adding a canvas
        // item.
        if (App.instance.database.countRows(TableName.notes) > 0) {
            cats = DefaultValueMap()
            cats["name"] = context.getString(R.string.NOTES)
            cats["sortOrder"] = (categoriesByKey.keys.size + 1).toString()
            categoriesByKey["notes"] = cats

            val ids = App.instance.database.listIds(TableName.notes, "text", false, false)
            for (id in ids) {
                val record = App.instance.database.getRecord(TableName.notes, id) ?: continue
                if (record["table"] != "stage_plot") continue
                val tempProjects = TextHelper.split(record["projects"], ",")
                if (!App.instance.hasCommonElement(tempProjects, projects) || !TextHelper.isTruthy(record["active"])) continue
                val name = record["text"] ?: continue
                cats = DefaultValueMap()
                cats["name"] = name
                cats["sortOrder"] = (groupNames.keys.size + 1).toString()
                cats["category"] = "notes"
                groupNames["note$id"] = cats
            }
        }

        // Added last, so "lists" has the highest category sortOrder. onCanvasTapped skips it
        // without shifting the section indexes.
        cats = DefaultValueMap()
        cats["name"] = "Lists"
        cats["sortOrder"] = (categoriesByKey.keys.size + 1).toString()
        categoriesByKey["lists"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.INPUT_LIST)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["category"] = "lists"
        // These five keys match the names layoutSections and renderToBytes look up.
        groupNames["inputList"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.OUTPUT_LIST)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["category"] = "lists"
        groupNames["outputList"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.OTHER_LIST)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["category"] = "lists"
        groupNames["otherList"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.NOTES)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["category"] = "lists"
        groupNames["notes"] = cats

        cats = DefaultValueMap()
        cats["name"] = context.getString(R.string.CONTACT_INFO)
        cats["sortOrder"] = (groupNames.keys.size + 1).toString()
        cats["category"] = "lists"
        groupNames["contact"] = cats

        // The screen starts in view mode.
        setEditMode(false)
    }

    private var createMode: Int = 0

    /**
     * Raw screen position of the previous touch event, compared with the next one in
     * onCanvasTouch.
     */
    private var anchorPoint: PointF = PointF()

    lateinit var revertButton: ImageButton

    lateinit var saveButton: ImageButton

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
        // The canvas never intercepts touches from its children.
        return false
    }

    // One-finger drag: pans the page while editing, otherwise drags out a selection rectangle
    inner class ScrollListener(private val anchorView: View) : GestureDetector.SimpleOnGestureListener() {

        // Groups the items covered by the selection rectangle, then hides the rectangle
        fun selectIntersecting() {

            if (isEditing()) {
                // While editing it only resets the long-press timer and the pan start.
                lastTouchTime = 0
                lastTouchPoint = Point(0, 0)
            } else if (getSelectionView() != null) {
                if (getSelectionView()?.parent != null) {

                    val selectionIntersects = ArrayList<MoveResizeRotate>()
                    for (token in items) {
                        if (Rect.intersects(utils.getViewRect(token), utils.getViewRect(getSelectionView()))) {
                            selectionIntersects.add(token)
                        }
                    }

                    // A group is formed only from two or more items. A single covered item stays
                    // as onScroll selected it.
                    if (selectionIntersects.size > 1) {

                        if (selectionGroup == null) {
                            // The group is created once, with the same handle scaling as items and
                            // colors from gridSize, defaultTextColor and gridColor, and added to
                            // the canvas.
                            selectionGroup = MoveResizeRotateGroup(this@StagePlotFragment, contentView, "group").apply {
                                buttonSize = (buttonSize / getBaseScale()).roundToInt()
                                iconColor = gridSize
                                editingBackgroundColor = defaultTextColor
                                selectedBackgroundColor = gridColor
                                resizable = false
                                rotatable = true
                                configurable = true
                                delegate = this@StagePlotFragment
                                contentView.addView(this)
                            }
                        }

                        selectionGroup?.apply {
                            members = selectionIntersects
                        }

                        selectionGroup?.apply {
                            editing = true
                        }
                    }

                    utils.apply {
                        // The rectangle is always removed, so the next drag starts a new one.
                        removeFromParent(getSelectionView())
                        setRelativeBounds(getSelectionView(), 0, 0, 0, 0)
                    }
                }
            }
        }

        override fun onScroll(event1: MotionEvent, event2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // Any drag cancels a pending long press while the hint is showing.
            if (hintShown) {
                lastTouchTime = 0
            }

            if (isEditing()) {
                // Panning needs a pinch zoom different from the fit scale.
                if (getZoomLevel() == getBaseScale()) {
                    return false
                }
                val position = Point(event2.x.roundToInt(), event2.y.roundToInt())
                if (lastTouchPoint.x == 0 && lastTouchPoint.y == 0) {
                    lastTouchPoint = position
                    setSnapBounds(utils.getViewRect(contentView))
                }
                // Offsets accumulate from move to move. A finger going from (100, 200) to (110,
                // 195) adds (10, -5) to the pan.
                val xOffset = position.x - lastTouchPoint.x.toFloat()
                val yOffset = position.y - lastTouchPoint.y.toFloat()
                setOffset(Point(dragOffset.x + xOffset.roundToInt(), dragOffset.y + yOffset.roundToInt()))
                lastTouchPoint = position
                // Re-clamps the zoom and reapplies the transform with the new offset.
                fitPageToScreen()
            } else {
                // A new rectangle starts at the current finger when none is on screen.
                if (getSelectionView() == null || getSelectionView()?.parent == null) {
                    lastDragPoint = Point(event2.x.roundToInt(), event2.y.roundToInt())
                }

                val finger = Point(event2.x.roundToInt(), event2.y.roundToInt())
                // The rectangle spans the start and the finger in any direction. Start (50, 80)
                // and finger (20, 120) give left 20, top 80, size 30x40.
                val left: Float = getStartPoint().x.coerceAtMost(finger.x).toFloat()
                val top: Float = getStartPoint().y.coerceAtMost(finger.y).toFloat()
                val width: Float = Math.abs(getStartPoint().x - finger.x).toFloat()
                val height: Float = Math.abs(getStartPoint().y - finger.y).toFloat()

                if (getSelectionView() == null) {
                    selectionView = View(context)
                    getSelectionView()?.setBackgroundColor(Color.argb(127.5f.roundToInt(), 204f.roundToInt(), 204f.roundToInt(), 204f.roundToInt()))
                }
                // Attaching a new rectangle first clears any earlier selection.
                if (getSelectionView()?.parent == null) {
                    contentView.addView(getSelectionView())
                    deselectAll()
                }
                utils.setRelativeBounds(getSelectionView(), left.roundToInt(), top.roundToInt(), width.roundToInt(), height.roundToInt())
                // Every item the rectangle touches becomes selected, and editing if it is
                // tap-to-edit. Items the rectangle later leaves stay selected.
                for (token in items) {
                    val intersects = Rect.intersects(utils.getViewRect(token), utils.getViewRect(getSelectionView()))
                    if (intersects) {

                        if (token.tapToEdit) {
                            token.editing = true
                        }

                        token.selected = true
                    }
                }
            }
            return true
        }
    }

    // Two-finger pinch:
    inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The raw factor is stored as zoomLevel before the check, so the next frame compares
            // with this one.
            val factor = detector.scaleFactor.toDouble()
            val zoom = getZoomLevel()

            setScaleFactor(factor)
            // A frame that reverses the previous frame's direction is skipped.
            if (factor > ONE && zoom < ONE || factor < ONE && zoom > ONE) {
                return true
            }

            // Amplifies the pinch threefold. A factor of 1.02 becomes 1.06, taking a zoom of 1.283
            // to 1.360.
            val newFactor2 = 1 + 3 * (factor - ONE)
            val newScale = newFactor2 * currentScale
            setScale(newScale)
            fitPageToScreen()
            return true
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            lastTouchTime = 0
            setLoaded(true)
            // The pinch focus becomes the pivot for applyCanvasScale.
            downPoint = Point(detector.focusX.roundToInt(), detector.focusY.roundToInt())
            deselectAll()
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            setLoaded(false)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        // Directory or document picked for export. The old picker returns a "directoryPicked" path
        // extra, while the system picker returns a document URI.
        if (requestCode == utils.toUnsignedShort(R.id.documentDirectoryPicker) && resultCode != Activity.RESULT_CANCELED) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || TextHelper.isTruthy(App.instance.getSetting("useOldFilePicker"))) {
                resultData?.apply {
                    val directoryName = getStringExtra("directoryPicked")
                    if (directoryName != null) {
                        finishExport(directoryName, null)
                    }
                }
            } else {
                resultData?.data?.apply {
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
        // A selected wrapper is moved to the top of the drawing order and the lists are rebuilt.
        if (wrapper.selected) {
            addItem(wrapper)
        }
    }

    fun getStartPoint(): Point {
        return lastDragPoint
    }

    fun adjustRect(rect: Rect, zoom: Double): Rect {
        // Returns the rect unchanged and ignores zoom, so every caller works in view pixels.
        return rect
    }

    fun setSnapBounds(rect: Rect) {
    }

    lateinit var plotLayout: RelativeLayout

    lateinit var contentView: TouchRelativeLayout

    var fromStagePlotForm: Boolean = false

    var lineColor: Int = 0

    private var backgroundColor: Int = 0

    lateinit var sectionHeading: TextView

    lateinit var contactHeading: TextView

    lateinit var contactText: ALTextView

    lateinit var editToolbar: LinearLayout

    private var startPoint = Point()

    var currentPoint = Point()

    var lastPoint = Point()

    /**
     * Same list as items.
     */
    private val wrappers get() = items

    /**
     * Rebuilds the other list like rebuildOutputItems, sorted by catalogue order, with no numbers,
     * and with runs of equal labels merged into one line.
     */
    fun rebuildOtherItems() {

        for (view in arrowImages) {
            ViewUtils.removeFromParent(view)
        }
        for (view in arrowViews) {
            ViewUtils.removeFromParent(view)
        }

        val itemWidth = 13.0 * scale
        val labelMargin = 6.0 * scale

        var groupItems = HashMap<String, DefaultValueMap>()
        var previousLabel = ""

        var i: Int = 0
        while (i <= wrappers.count() - 1) {
            val wrapper: MoveResizeRotate = this.wrappers[i]
            val groupName = wrapper.name
            var imageInfo = groupNames[groupName]
            if (imageInfo != null) {
                // Only "other" items are listed. A missing label falls back to the catalogue name.
                if (imageInfo["category"] == "other") {
                    val imageInfo2: DefaultValueMap = DefaultValueMap()
                    imageInfo2.put("sortOrder", imageInfo["sortOrder"])
                    var label = wrapper.label
                    if (label == null) label = ""
                    if (label == "") {
                        label = imageInfo["name"]
                    }
                    imageInfo2.put("name", label)
                    imageInfo2.put("image", imageInfo["image"])
                    imageInfo2.put("wrapperIndex", i.toString())
                    groupItems.put(groupItems.count().toString(), imageInfo2)
                }
            }
            i++
        }

        App.instance.database.putTempTable(groupItems)
        val groupItemIds = App.instance.database.listIds(BandDataStore.TableName.temp, "sortOrder", false, false)
        var otherList = ArrayList<String>()
        arrowImages.clear()
        arrowViews.clear()
        for (groupItemId in groupItemIds) {
            var imageInfo = groupItems[groupItemId] ?: continue
            val label = imageInfo["name"]
            // consecutive items with the same label share one line with an incremented suffix
            if (label == previousLabel) {
                val lastLabel = otherList[otherList.size - 1]
                // The previous line is replaced by whatever nextCopyName returns for it.
                val incrementedLastLabel = FormatHelper.nextCopyName(lastLabel)
                otherList[otherList.size - 1] = incrementedLastLabel
            } else {
                otherList.add(label)
                var paint = Paint()
                paint.textSize = otherListText.textSize
                val labelWidth = paint.measureText(label, 0, label.length)
                val imageName = "stage_plot_item_" + imageInfo["image"]
                val imageView: ImageView = ImageView(requireContext())
                imageView.setImageResource(ViewUtils.getResourceId(requireContext(), imageName, "drawable"))
                arrowImages.add(imageView)
                val arrowView: View = View(requireContext())
                ViewUtils.setRelativeBounds(arrowView, 0, 0, (itemWidth + labelMargin + labelWidth).roundToInt(), otherListText.textSize.roundToInt())
                arrowView.setOnClickListener(this)
                arrowView.tag = imageInfo["wrapperIndex"]
                arrowViews.add(arrowView)
            }
            previousLabel = label
        }
        val text = TextHelper.join(otherList, "\n")
        otherListText.text = text
    }

    /**
     * Saves, then asks where to write the PDF. On KitKat and later the system create-document
     * picker is used unless useOldFilePicker is set; otherwise a directory-only browser popup
     * opens at the last export path. Both reply under the same request code, and finishExport does
     * the writing.
     */
    fun exportPdf() {

        saveStagePlot(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val app = App.instance
            if (!TextHelper.isTruthy(app.getSetting("useOldFilePicker"))) {
                val fileName = this.fileName + ".pdf"
                val fileType = app.getMimeType("pdf")
                var intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                // The suggested name is "<plot name>.pdf".
                intent.type = fileType
                intent.putExtra(Intent.EXTRA_TITLE, fileName)
                startActivityForResult(intent, ViewUtils.toUnsignedShort(R.id.documentDirectoryPicker))
                return
            }
        }
        val fileBrowser = FileBrowserFragment()
        fileBrowser.windowTitle = R.string.SELECT_DIRECTORY
        fileBrowser.directoriesOnly = true
        val app = App.instance
        fileBrowser.currentPath = app.getSetting("exportPath")
        app.openPopup(this, fileBrowser, R.id.popupSizeSmall, ViewUtils.toUnsignedShort(R.id.documentDirectoryPicker))

    }

    /**
     * Rebuilds the output list with one line, icon and hotspot per output item, then writes the
     * joined lines into outputListText for layoutSections.
     */
    fun rebuildOutputItems() {

        for (view in dotImages) {
            ViewUtils.removeFromParent(view)
        }
        for (view in dotViews) {
            ViewUtils.removeFromParent(view)
        }

        val itemWidth = 13.0 * scale
        val labelMargin = 6.0 * scale

        var groupItems = HashMap<String, DefaultValueMap>()
        var i: Int = 0
        while (i <= wrappers.count() - 1) {
            val wrapper: MoveResizeRotate = this.wrappers[i]
            val groupName = wrapper.name
            var imageInfo = groupNames[groupName]
            if (imageInfo != null) {
                if (imageInfo["category"] == "outputs") {
                    val imageInfo2: DefaultValueMap = DefaultValueMap()
                    var number = wrapper.number
                    if (number == null) number = ""
                    imageInfo2.put("number", number)
                    number = wrapper.number
                    if (number == null) number = ""
                    // unnumbered outputs sort after the numbered ones
                    if (number == "") {
                        // Unnumbered outputs get the catalogue sortOrder plus 100, e.g. a wedge
                        // monitor gets a sortOrder above its catalogue value by 100.
                        number = (TextHelper.parseLeadingInt(imageInfo["sortOrder"]) + 100).toString()
                    }
                    imageInfo2.put("sortOrder", number)
                    var label = wrapper.label
                    if (label == null) label = ""
                    if (label == "") {
                        label = imageInfo["name"]
                    }
                    // Numbered outputs read "<number> - <label>".
                    if (wrapper.number != "") {
                        label = wrapper.number + " - " + label
                    }
                    imageInfo2.put("name", label)
                    imageInfo2.put("image", imageInfo["image"])
                    // Index into items at build time, carried on the hotspot for editItemFromView.
                    imageInfo2.put("wrapperIndex", i.toString())
                    groupItems.put(groupItems.count().toString(), imageInfo2)
                }
            }
            i++
        }

        App.instance.database.putTempTable(groupItems)
        val groupItemIds = App.instance.database.listIds(BandDataStore.TableName.temp, "sortOrder", false, false)
        var groupNameList = ArrayList<String>()
        dotImages.clear()
        dotViews.clear()
        for (groupItemId in groupItemIds) {
            var imageInfo = groupItems[groupItemId] ?: continue
            val label = imageInfo["name"]
            groupNameList.add(label)
            var paint = Paint()
            paint.textSize = outputListText.textSize
            val labelWidth = paint.measureText(label, 0, label.length)
            val imageName = "stage_plot_item_" + imageInfo["image"]
            val imageView: ImageView = ImageView(requireContext())
            imageView.setImageResource(ViewUtils.getResourceId(requireContext(), imageName, "drawable"))
            dotImages.add(imageView)
            val dotView: View = View(requireContext())
            ViewUtils.setRelativeBounds(dotView, 0, 0, (itemWidth + labelMargin + labelWidth).roundToInt(), outputListText.textSize.roundToInt())
            dotView.setOnClickListener(this)
            dotView.tag = imageInfo["wrapperIndex"]
            dotViews.add(dotView)
        }
        val text = TextHelper.join(groupNameList, "\n")
        outputListText.text = text

    }

    fun setEditMode(setting: Boolean) {

        // Every wrapper follows the mode, so a single tap edits items only in edit mode.
        for (wrapper in wrappers) {
            wrapper.tapToEdit = setting
        }
        editing = setting
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (setting) {
                // Edit mode shows a grid background chosen by the color theme. View mode clears it
                // to transparent (0).
                if (TextHelper.parseLeadingInt(App.instance.getSetting("colorTheme")) == ColorTheme.light.ordinal) {
                    val image = App.instance.backgroundImage
                    image?.setTargetDensity(1)
                    canvasLayout2.background = App.instance.backgroundImage
                } else {
                    val image = App.instance.backgroundBitmapB
                    image?.setTargetDensity(1)
                    canvasLayout2.background = App.instance.backgroundBitmapB
                }
            } else {
                canvasLayout2.setBackgroundColor(0)
            }
        }
        updateStartHint()
        updateUndoRedoButtons()

    }

    /**
     * Renders the PDF and writes it either to "<export dir>/<plot name>.pdf" or to the picked
     * document URI. A success toast follows.
     */
    fun finishExport(path: String?, uri: Uri?) {

        val stagePlotData = renderToBytes()

        if (path != null) {
            val app = App.instance
            // The chosen directory is remembered as the next starting path.
            app.putSetting("exportPath", path)
            app.commitEdits()
            exportFilePath = app.getSetting("exportPath") + File.separator + fileName + ".pdf"
            try {
                // false means the file is overwritten, not appended to.
                val outputStream = FileOutputStream(exportFilePath, false)
                outputStream.write(stagePlotData)
                outputStream.close()
            } catch (e: IOException) {
                Log.e("exportContinue", "save failed: $e")
                // A failed write logs and returns before the toast.
                return
            }
        } else if (uri != null) {
            App.instance.writeBytesToUri(stagePlotData, uri)
        }

        Toast.makeText(requireContext(), String.format(requireContext().getString(R.string.CONFIRM_SHARE_SAVE), TextHelper.toLowerCaseLocale(requireContext().getString(R.string.STAGE_PLOT))), Toast.LENGTH_SHORT).show()
    }

    fun loadStagePlot() {
        // The record is read only when not editing. In edit mode the wrappers are rebuilt from the
        // in-memory itemKeys instead.
        if (!editing) {
            val app = App.instance
            fileName = app.database.getRecordField(BandDataStore.TableName.stagePlots, plotId, "name")
            var itemsString = app.database.getRecordField(BandDataStore.TableName.stagePlots, plotId, "items")
            // Non-empty item data without "[" is not a JSON array. A message dialog is shown and
            // the plot opens empty.
            if ((itemsString != "") && (!itemsString.contains("["))) {
                val fragment = InputDialogFragment()
                val arguments = Bundle()
                arguments.putString("title", "")
                arguments.putString("message", "You cannot view this stage plot because it was created in an older version of the iOS app. Please edit this stage plot once in the current version of the iOS app, and then you will be able to view it here.")
                arguments.putString("button1Text", requireContext().getString(R.string.BUTTON_OK))
                fragment.arguments = arguments
                fragment.setTargetFragment(app.navigationController, 0)
                fragment.show(app.navigationController.fragmentManager, "stagePlotFormatUpdate")
                itemsString = ""
            }
            if (itemsString != "") {
                try {
                    val mapper = ObjectMapper()
                    itemKeys = mapper.readValue(itemsString, object : TypeReference<ArrayList<String>>() {})
                } catch (e: Exception) {
                    Log.e("laodStagePlot", "error unserializing data: $e")
                    e.printStackTrace()
                    itemKeys.clear()
                }
            } else {
                itemKeys.clear()
            }
            val notesString = App.instance.database.getRecordField(BandDataStore.TableName.stagePlots, plotId, "notes")
            noteIds = TextHelper.split(notesString, ",")
        }
        // Ungroups before clearing, so no wrapper stays inside the group.
        selectionGroup?.ungroup()
        for (wrapper in wrappers) {
            ViewUtils.removeFromParent(wrapper)
        }
        wrappers.clear()
        // Saved items include the section wrappers, so those reappear at their saved places before
        // layoutSections adjusts them.
        for (itemKey in itemKeys) {
            addWrapperForItem(itemKey)
        }

        updateTitle()
        // Every list and text must be rebuilt before layoutSections, which sizes and drops
        // sections by their text and icon counts.
        updateStagePlot()
        rebuildOutputItems()
        rebuildOtherItems()
        updateNotes()
        updateContactInfo()
        layoutSections()
        // Reapplies zoom and pan to the rebuilt canvas.
        applyCanvasScale()

    }

    fun updateTitle() {
        setPickerTitle(fileName)
        titleHeading.text = fileName
    }

    /**
     * Re-adding the wrapper puts it last among the canvas children, on top of the others, and the
     * lists are rebuilt.
     */
    fun addItem(wrapper: MoveResizeRotate) {
        ViewUtils.removeFromParent(wrapper)
        contentView.addView(wrapper)
        updateStagePlot()
        rebuildOutputItems()
        rebuildOtherItems()
        layoutSections()
    }

    fun updateStartHint() {
        // The contact and notes sections do not count as items. A plot with only those two still
        // shows the hint.
        var itemCount = wrappers.count()
        if (findItemByName("contact") != null) {
            itemCount -= 1
        }
        if (findItemByName("notes") != null) {
            itemCount -= 1
        }
        // The hint shows only in edit mode, on an empty plot, and when the canvas is wider than
        // the hint.
        if ((editing) && (itemCount == 0) && (canvasLayout.width > startHint.width)) {
            ViewUtils.removeFromParent(startHint)
            contentView.addView(startHint)
            startHint.visibility = View.VISIBLE
            startHintText.setTextColor(textColorInternal)
            startHintText.text = TextHelper.toLowerCaseLocale(requireContext().getString(R.string.START_HINT_LAYOUT))
        } else {
            ViewUtils.removeFromParent(startHint)
        }
    }

    fun editItemFromView(view: View) {
        // Hotspot tags hold the wrapper index written when the lists were last rebuilt. Every
        // change to items rebuilds them, which keeps the index valid.
        if ((!editing) || (view.tag == null)) return
        val wrapperIndex = TextHelper.parseLeadingInt(view.tag as String)
        val wrapper = this.wrappers[wrapperIndex]
        // Brings the item to the top, clears other selections, then puts only this item into
        // editing.
        addItem(wrapper)
        deselectAll()
        wrapper.editing = true
    }

    fun pasteItems() {
        val clipboard = App.instance.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = clipboard.primaryClip
        var pasteString: CharSequence? = null
        var pasteData: ClipData.Item? = clipData?.getItemAt(0)
        if (pasteData != null) {
            pasteString = pasteData.text
        }
        // With no clip this gives "null", which fails to parse and leaves parts empty, so nothing
        // is pasted.
        var stringData: String = pasteString.toString()
        if (stringData.isEmpty()) return
        var parts = ArrayList<String>()
        try {
            val mapper = ObjectMapper()
            parts = mapper.readValue(stringData, object : TypeReference<ArrayList<String>>() {})
        } catch (e: Exception) {
            Log.e("pasteItems", "error unserializing data: $e")
            e.printStackTrace()
        }
        if (parts.isEmpty()) return
        var minX = contentView.width.toDouble()
        var minY = contentView.height.toDouble()
        var maxX = 0.0
        var maxY = 0.0
        // Bounding box of all pasted items in canvas pixels, treating x and y as centers.
        for (part in parts) {
            val col = TextHelper.split(part, ",")
            val x = TextHelper.parseLeadingDouble(col[1]) * scale
            val y = TextHelper.parseLeadingDouble(col[2]) * scale
            val width = (TextHelper.parseLeadingDouble(col[3]) * scale)
            val height = (TextHelper.parseLeadingDouble(col[4]) * scale)
            val left = x - (width / 2.0)
            val right = x + (width / 2.0)
            val top = y - (height / 2.0)
            val bottom = y + (height / 2.0)
            if (left < minX) minX = left
            if (right > maxX) maxX = right
            if (top < minY) minY = top
            if (bottom > maxY) maxY = bottom
        }
        // shift the pasted items so that their bounding box is centered on the origin point
        val offsetX = originPoint.x - (minX + ((maxX - minX) / 2.0))
        val offsetY = originPoint.y - (minY + ((maxY - minY) / 2.0))
        // Each item moves by the same offset, so the group keeps its shape. With scale 1, items at
        // x 100 and 200 and width 40 span 80 to 220 (center 150); an origin at 400 moves them to
        // 350 and 450.
        for (part in parts) {
            val col = TextHelper.split(part, ",")
            col[1] = String.format(Locale.US, "%.2f", (TextHelper.parseLeadingDouble(col[1]) * scale + offsetX) / scale)
            col[2] = String.format(Locale.US, "%.2f", (TextHelper.parseLeadingDouble(col[2]) * scale + offsetY) / scale)
            addWrapperForItem(TextHelper.join(col, ","))
        }
        updateStagePlot()
        rebuildOutputItems()
        rebuildOtherItems()
        layoutSections()
    }

    fun updateUndoRedoButtons() {
        // Save and revert are usable only with unsaved changes and are dimmed otherwise.
        revertButton.isEnabled = dirty
        saveButton.isEnabled = dirty
        revertButton.alpha = if (dirty) 1.0f else 0.3f
        saveButton.alpha = if (dirty) 1.0f else 0.3f
        // Before KitKat, email, print and export are always disabled and dimmed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            emailButton.isEnabled = false
            printButton.isEnabled = false
            exportButton.isEnabled = false
            emailButton.alpha = 0.3f
            printButton.alpha = 0.3f
            exportButton.alpha = 0.3f
        }
    }

    /** Shows this page for the stage plot. */
    fun openRecord(id: String) {
        // plotId must be set before the fragment is shown, because onActivityCreated and
        // loadStagePlot read it.
        plotId = id
        App.instance.showFragment(activity, this)
    }

    private var positionId: String? = null
    private var loaded = false

    /**
     * ScaleListener sets this true during a pinch and false when the pinch ends.
     */
    fun setLoaded(flag: Boolean) {
        loaded = flag
    }

    fun setPositionId(id: String?) {
        positionId = id
    }
}
