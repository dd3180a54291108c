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

class StagePlotFragment : ImportPickerFragment(),
    MoveResizeRotate.MoveResizeRotateListener, StagePlotListener, View.OnClickListener,
    TouchRelativeLayout.TouchLayoutListener {

    companion object

    lateinit var canvasLayout: RelativeLayout
    lateinit var editToolbarBorder: LinearLayout
    lateinit var canvas: TouchRelativeLayout
    lateinit var deleteButton: ImageButton
    lateinit var canvasLayout2: RelativeLayout
    lateinit var rotateButton: ImageButton
    private var canvasHeight = 0
    lateinit var emailButton: ImageButton
    private var maxItemSize = 0
    lateinit var printButton: ImageButton
    private var scale = 0.0
    lateinit var doneButton: ImageButton
    private var maxScale = 0.0
    lateinit var startHint: View
    private var baseScale = 0.0
    lateinit var startHintText: TextView
    private var currentScale = 0.0
    private lateinit var exportFilePath: String
    private var zoomLevel = 0.0
    private var downPoint: Point = Point()
    private var dragOffset: Point = Point()
    var lastTouchPoint: Point = Point()
    var hintShown = false
    var editing = false
    var lastTouchTime: Long = 0
    var dragOffset2: Point = Point()
    var anchorPoint: PointF = PointF()
    private var categoriesByKey: HashMap<String, DefaultValueMap> = HashMap()
    private var groupNames: HashMap<String, DefaultValueMap> = HashMap()
    var items: ArrayList<MoveResizeRotate> = ArrayList()
    private var addingItem: Boolean = false
    private var dirty = false
    var inputsLocked = false
    private var fileName = ""
    private var itemKeys: ArrayList<String> = ArrayList()
    private var noteIds: ArrayList<String> = ArrayList()
    private var addItemMarker: View? = null
    private var originPoint: Point = Point()
    private var lastDragPoint: Point = Point()
    private var selectionView: View? = null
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
    private var inputImages: ArrayList<ImageView> = ArrayList()
    private var dotImages: ArrayList<ImageView> = ArrayList()
    private var arrowImages: ArrayList<ImageView> = ArrayList()
    private var inputListHotspots: ArrayList<View> = ArrayList()
    private var dotViews: ArrayList<View> = ArrayList()
    private var arrowViews: ArrayList<View> = ArrayList()
    lateinit var bottomBar: LinearLayout
    lateinit var plotId: String

    private val touchRect: Rect = Rect()

    /**
     * After an item is removed, the dependent lists and layout are rebuilt, and the plot is marked
     * unsaved so undo/redo can update.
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

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.stage_plot_layout_edit, container, false)
    }

    fun findItemByName(itemName: String): MoveResizeRotate? {

        // Returns the first item with a matching name. It returns null when nothing matches or the
        // list is empty.
        items.forEach {
            if (it.name == itemName) {
                return it
            }
        }
        return null
    }

    // while adding items, a tap marks the spot and opens the categorized menu of items to add there
    fun onCanvasTapped(x: Float, y: Float) {
        if (!addingItem) {
            return
        }

        // A tap while anything is selected only clears the selection, and no add menu opens.
        if (isAnyEditing()) {
            deselectAll()
            return
        }

        // A single marker view is reused across taps, and it is added to the canvas only the first
        // time it has no parent.
        var marker = addItemMarker
        if (marker == null) {
            marker = View(contextSafe)
            marker.setBackgroundColor(Color.RED)
        }
        LayoutUtils.setRelativeBounds(marker, x.roundToInt(), y.roundToInt(), 0, 0)
        if (marker.parent == null) {
            canvas.addView(marker)
        }
        addItemMarker = marker

        val sectionNames = ArrayList<String>()
        val itemNamesBySection = HashMap<String, ArrayList<String>>()

        // The same temp table is filled twice in a row. Each list of ids must be read before the
        // table is replaced by the next put.
        App.getInstance().database().putTempTable(categoriesByKey)
        val categoryIds = App.getInstance().database().listIds(BandDataStore.TableName.temp, "sortOrder", false, false)
        App.getInstance().database().putTempTable(groupNames)
        val itemIds = App.getInstance().database().listIds(BandDataStore.TableName.temp, "sortOrder", false, false)
        val selectedProjectIds = TextHelper.split(
            App.getInstance().database().getRecordField(BandDataStore.TableName.stagePlots, plotId, "projects"), ",")

        for (categoryId in categoryIds) {
            // The "lists" category is never offered in this menu.
            if (categoryId == "lists") {
                continue
            }
            // Categories without a name are skipped, so they get no section.
            val sectionName = categoriesByKey[categoryId]?.get("name") ?: continue
            sectionNames.add(sectionName)
            val sectionItems = ArrayList<String>()
            for (itemId in itemIds) {
                // Keeps only the items that belong to the current category.
                val item = groupNames[itemId] ?: continue
                if (item["category"] != categoryId) {
                    continue
                }
                // only active performers who belong to one of the plot's projects are offered
                val include = if (categoryId == "performers") {
                    TextHelper.isTruthy(item["active"]) &&
                        App.getInstance().hasCommonElement(TextHelper.split(item["projects"], ","), selectedProjectIds)
                } else {
                    true
                }
                if (include) {
                    sectionItems.add(item["name"])
                }
            }
            itemNamesBySection[sectionName] = sectionItems
        }

        // The paste option appears only when the clipboard holds plain text starting with "[".
        // That text is treated as a list of copied items.
        val clipboard = App.getInstance().getSystemService("clipboard") as ClipboardManager
        val description = clipboard.primaryClipDescription
        val clip = clipboard.primaryClip
        if (description != null && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) && clip != null
            && clip.getItemAt(0).text.toString().startsWith("[")) {
            sectionNames.add("---")
            sectionNames.add(contextSafe.getString(R.string.PASTE_ITEMS))
        }

        val prompt = contextSafe.getString(R.string.ADD_AN_ITEM)

        showCategorizedMenuFaded("stagePlotItems", prompt, sectionNames, itemNamesBySection,
            -1, ::onSectionItemClicked, this, marker)

        // Stored after the menu is shown. The item is placed here when a row is chosen.
        originPoint = Point(x.roundToInt(), y.roundToInt())
    }

    fun onSectionItemClicked(section: Int, row: Int) {
        // The paste entry is recognised by its label text and handled before the section index is
        // used. This matters because the paste entry was appended after all category sections.
        if (menuItems[section] as String == contextSafe.getText(R.string.PASTE_ITEMS)) {
            pasteItems()
        } else {
            // identify the section
            App.getInstance().database().putTempTable(categoriesByKey)
            val categoryKeysSorted = App.getInstance().database().listIds(BandDataStore.TableName.temp, "sortOrder", false, false)
            // The section index maps back to a category only if this sort matches the one that
            // built the menu. Any category skipped when the menu was built (such as "lists", or
            // one without a name) would shift the indexes.
            val categoryId = categoryKeysSorted[section]
            // filter down to the set of items in this section
            App.getInstance().database().putTempTable(groupNames)
            var matchingRows = App.getInstance().database().filterRowsByField(BandDataStore.TableName.temp, "category", categoryId)

            if (categoryId == "performers") {
                // skip inactive group members (like former members) and
                // performers who are not a member of any selected project
                val selectedProjectIds = TextHelper.split(
                    App.getInstance().database().getRecordField(BandDataStore.TableName.stagePlots, plotId, "projects"), ",")
                val skipNames = ArrayList<String>()
                for (key in matchingRows.keys) {
                    val record = matchingRows[key] ?: continue
                    val name = key
                    if (!TextHelper.isTruthy(record["active"])) {
                        skipNames.add(name)
                    } else if (!App.getInstance().hasCommonElement(TextHelper.split(record["projects"], ","), selectedProjectIds)) {
                        skipNames.add(name)
                    }
                }

                // Removing skipped performers before re-sorting keeps the row index aligned with
                // the filtered list that the menu showed.
                matchingRows.keys.removeAll(skipNames)
            }
            App.getInstance().database().putTempTable(matchingRows)
            // find the key of the clicked item
            val categoryItemKeysSorted = App.getInstance().database().listIds(BandDataStore.TableName.temp, "sortOrder", false, false)
            val itemId2 = categoryItemKeysSorted[row]

            // A note item toggles: picking it a second time removes it from the plot's notes
            // instead of adding a duplicate.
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

        dirty = true
        updateUndoRedoButtons()
        updateStartHint()
    }

    private fun onCanvasTouch(addItemTap: GestureDetector, selectOrScrollPan: GestureDetector,
        zoomPinch: ScaleGestureDetector, scrollListener: ScrollListener, view: View, event: MotionEvent): Boolean {

        if (!isReady()) {
            return false
        }

        // One finger feeds both the tap detector and the select/pan detector, and two fingers go
        // only to the pinch detector. Events with three or more pointers reach none of them.
        if (event.pointerCount == 1) {
            addItemTap.onTouchEvent(event)
            selectOrScrollPan.onTouchEvent(event)
        } else if (event.pointerCount == 2) {
            zoomPinch.onTouchEvent(event)
        }

        if (event.action == MotionEvent.ACTION_DOWN) {
            lastTouchTime = System.nanoTime()
            dragOffset2 = Point(event.x.roundToInt(), event.y.roundToInt())
        } else if (event.action == MotionEvent.ACTION_MOVE) {
            // Once a touch has been held past one second (nanoTime difference divided by 1e9), a
            // single-finger hold that stays within 2dp of where it went down switches to editing.
            // This only happens while zoomed in beyond the base scale and not already editing.
            if (lastTouchTime > 0 && (System.nanoTime() - lastTouchTime) / 1000000000.0f > 1) {
                if (event.pointerCount == 1 && !editing && getZoom() > getBaseScale()) {
                    // check motion
                    val p = Point(event.x.roundToInt(), event.y.roundToInt())
                    if (abs(dragOffset2.x - p.x) < LayoutUtils.dpToPx(contextSafe, 2) &&
                            abs(dragOffset2.y - p.y) < LayoutUtils.dpToPx(contextSafe, 2)) {
                        // delayed long-press
                        editing = true

                        // A brief grey flash confirms the delayed long-press. The canvas colour is
                        // restored after 100 ms.
                        canvas.setBackgroundColor(Color.rgb(229, 229, 229))
                        val runnable = Runnable { resetCanvasColor() }
                        App.getInstance().handler().postDelayed(runnable, 100)
                    }
                }
            }

            // Compares the raw screen positions of this event and the previous one. Movement over
            // 2dp in either axis while editing extends the drag selection, and plain scrolling
            // does not.
            if ((abs(anchorPoint.x - event.rawX) > LayoutUtils.dpToPxDouble(contextSafe, 2) ||
                        abs(anchorPoint.y - event.rawY) > LayoutUtils.dpToPxDouble(contextSafe, 2)) && editing) {
                // drag selection
                scrollListener.onScroll(event, event, 0.0f, 0.0f)
            }
        } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            // The selection is resolved when the finger lifts or the gesture is cancelled, picking
            // whatever the drag rectangle covers.
            scrollListener.selectIntersecting()
        }

        // Updated on every event, after the checks above, so the next move is measured against
        // this one rather than against the touch-down point.
        anchorPoint = PointF(event.rawX, event.rawY)
        // Always returns false, so the event is not consumed here.
        return false
    }

    private fun resetCanvasColor() {
        canvas.setBackgroundColor(getPageCount())
    }

    inner class SingleTapListener(private val anchorView: View) :
        GestureDetector.SimpleOnGestureListener() {

        /**
         * A single tap is passed on as a canvas tap in view coordinates.
         */
        override fun onSingleTapUp(event: MotionEvent): Boolean {
            onCanvasTapped(event.x, event.y)
            return true
        }
    }

}
