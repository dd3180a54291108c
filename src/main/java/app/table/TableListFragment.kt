/*
 * Flattens sectioned table data into one list of section header rows, item rows and optional
 * footer rows, and shows it through an inner ArrayAdapter that builds and styles every row view.
 * In an editable host, a long press on a row's drag handle snapshots the row into a bitmap
 * drawable, hides the real row and records the tags of the rows just above and below it.
 * checkDragSwap swaps adapter entries when the drag crosses one of those neighbours and slides the
 * neighbour into its new slot. The scroll listener repeats that check as rows scroll past and
 * holds the final move until scrolling is idle. animateMove then settles the drawable, asks
 * computeTargetPosition for an allowed destination and passes it to the host's moveRow. Drag
 * progress lives in shared fields (dragging, movePending, the three tags, the bounds) that
 * resetDrag and the settle animation clear.
 */
package app.table

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.TypeEvaluator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ListFragment
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AbsListView
import android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.ColorTheme
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.superclasses.ListItem
import com.lanritor.bandhelper.superclasses.TableListView
import kotlin.math.roundToInt
import app.screens.ChecklistEditFragment3
import app.screens.ContactEditor
import app.screens.EventEditor
import app.screens.LayoutEditor
import app.screens.MidiPresetEditor
import app.screens.SetListEditFragment
import app.screens.SetListFragment
import app.screens.SetListSettings
import app.screens.SetListShareFragment
import app.screens.SetListsFragment
import screens.SingleSectionEditor
import app.screens.SongEditor
import app.screens.TransactionEditor
import app.util.LayoutUtils
import app.util.TextHelper

/**
 * Shows the rows of a TableFragment, kept as tableHost, which supplies the context, the position
 * to section/row mapping, the row moves and the styling flags; list item clicks come back through
 * onItemClick.
 */
open class TableListFragment(parent: TableFragment) : ListFragment(), AdapterView.OnItemClickListener {

    /**
     * True from the long press on a drag handle until animateMove or resetDrag ends the drag.
     */
    var dragging = false
    /**
     * Set from scrollWhileDragging's result; while true, each idle scroll state triggers another
     * auto-scroll step.
     */
    var autoScrolling = false
    /**
     * Set when animateMove is reached while the list is still scrolling, so the move is retried
     * once the list is idle.
     */
    var movePending = false
    /**
     * Latest scroll state copied from the scroll listener; animateMove waits unless this is
     * SCROLL_STATE_IDLE.
     */
    var scrollState: Int = 0

    /**
     * Assigned in onViewCreated; every method that needs it returns early while it is null.
     */
    var listView: TableListView? = null
    /**
     * Created on the first setTableData call for a "Table" host, or left null otherwise.
     */
    var cellAdapter: CellAdapter? = null
    /**
     * Alias that reads and writes cellAdapter.
     */
    var adapter: CellAdapter?
        get() = cellAdapter
        set(value) { cellAdapter = value }

    /**
     * Flat position of the dragged row, taken when the long press starts; used as the source of
     * the final move.
     */
    var movingPosition: Int = 0
    /**
     * Holds the position of the last swap target, then is replaced by computeTargetPosition's
     * result in animateMove.
     */
    private var destPosition: Int = 0
    /**
     * Set once in init from the constructor argument.
     */
    var tableHost: TableFragment
    /**
     * Sum of the vertical distances already consumed by swaps; reset to 0 on each long press and
     * added to in PreDrawMoveListener.
     */
    var dragOffset: Int = 0
    /**
     * Distance passed to smoothScrollBy per auto-scroll step; stays 0 unless the host is editable.
     */
    private var scrollStep: Int = 0
    /**
     * Floating snapshot of the dragged row, animated by bounds in animateMove and dropped when the
     * drag ends.
     */
    var dragDrawable: BitmapDrawable? = null
    /**
     * Flattened rows from setTableData. The adapter works on its own list, so swapCells changes
     * only the adapter's copy, while onItemClick and computeTargetPosition read this one.
     */
    var flatTableData: ArrayList<Any> = ArrayList()
    /**
     * Rect of the dragged row in list coordinates when the drag began.
     */
    var startBounds: Rect? = null
    /**
     * Starts as a copy of startBounds and is used as the drawable bounds and as the end value of
     * the settle animation.
     */
    var endBounds: Rect? = null
    /**
     * Only used to derive scrollStep in onViewCreated.
     */
    private val autoScrollMarginDp = 15
    /**
     * Duration in milliseconds of the neighbour slide in PreDrawMoveListener.
     */
    private val animDuration = 150
    /**
     * Stroke width in pixels of the frame drawn around the drag image.
     */
    private val highlightStrokeWidth = 15
    /**
     * currentY minus previousY is the drag movement since the last swap; both start at -1.
     */
    var currentY = -1
    /**
     * Reset to currentY after every swap so the next swap is measured from there.
     */
    var previousY = -1
    /**
     * Means no tag; getTagAt also returns "" for a position outside the list.
     */
    val emptyTag = ""
    /**
     * Tag of the row directly above the dragged row, refreshed by updateNeighborTags.
     */
    var previousTag: String? = emptyTag
    /**
     * Tag of the row being dragged, read from the row view on the long press.
     */
    var draggedTag = emptyTag
    /**
     * Tag of the row directly below the dragged row.
     */
    var nextTag: String? = emptyTag
    val noPosition = -1
    /**
     * Reset to noPosition whenever a drag ends.
     */
    var activePosition = noPosition

    init {
        this.tableHost = parent
    }

    /**
     * Each section adds a new header SectionData carrying only its id, title, subtitle, custom
     * view and click action, then its items, then a footer SectionData with the same id when
     * footerContent is set. Example: section A with two items and a footer, then B with one item
     * and no footer, gives [A header, a1, a2, A footer, B header, b1], six entries. Header and
     * footer share an id, so they also share a tag.
     */
    open fun setTableData(tableData: ArrayList<SectionData>) {
        flatTableData.clear()
        for (s in tableData) {
            val section = SectionData(s.id)
            section.title = s.title
            section.subtitle = s.subtitle
            section.customView = s.customView
            section.clickAction = s.clickAction
            flatTableData.add(section)
            for (c in s.items) {
                flatTableData.add(c)
            }
            if (s.footerContent != null) {
                val footer = SectionData(s.id)
                footer.footerTitle = s.footerTitle
                footer.footerSubtitle = s.footerSubtitle
                footer.footerContent = s.footerContent
                flatTableData.add(footer)
            }
        }
        // The adapter is made once, and only for a host whose table type is "Table"; later calls
        // refill its list in place.
        if (cellAdapter == null) {
            if (tableHost.getTableType() == "Table") {
                // Separate list so that adapter swaps during a drag do not change flatTableData.
                val flatListCopy = ArrayList<Any>(flatTableData)
                cellAdapter = CellAdapter(this, R.layout.table_cell, flatListCopy)
                setListAdapter(cellAdapter)
            }
        } else {
            // The same adapter and list object stay attached; only their contents change before
            // the refresh.
            cellAdapter?.flatData?.clear()
            cellAdapter?.flatData?.addAll(flatTableData)
            cellAdapter?.notifyDataSetChanged()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val theView = inflater.inflate(R.layout.table_list, container, false)
        return theView
    }

    /**
     * The fragment's context is taken from the host, which the adapter and the dp conversions rely
     * on.
     */
    override fun getContext(): Context {
        return tableHost.context
    }

    fun onDragStep(newPosition: Int) {
    }

    fun attachCellAdapter(cellAdapter: CellAdapter) {
        setListAdapter(cellAdapter)
    }

    /**
     * Exchanges two entries in the adapter's list without notifying it; checkDragSwap rebinds the
     * two rows itself through redrawRow. Both indexes must be inside the list, or ArrayList.get
     * throws.
     */
    fun swapCells(indexOne: Int, indexTwo: Int) {
        val adapter = cellAdapter ?: return
        val oldStack = adapter.flatData.get(indexOne)
        adapter.flatData.set(indexOne, adapter.flatData.get(indexTwo))
        adapter.flatData.set(indexTwo, oldStack)
    }

    /**
     * The dragged row view is looked up before the tags are cleared, because the lookup needs
     * draggedTag. Visibility and the drawable are restored only while dragging, but the flags
     * below are always cleared; movePending is left as it is.
     */
    fun resetDrag() {
        val viewToAnimate = findViewForTag(draggedTag)
        if (dragging) {
            previousTag = emptyTag
            draggedTag = emptyTag
            nextTag = emptyTag
            viewToAnimate?.visibility = View.VISIBLE
            dragDrawable = null
            listView?.invalidate()
        }
        dragging = false
        autoScrolling = false
        activePosition = noPosition
    }

    /**
     * Keeps the list disabled while the dragged drawable settles, so no new touch can start while
     * the rows are being moved, then clears the drag tags, shows the row, drops the drawable and
     * re-enables the list when the animation ends.
     */
    private class MoveAnimatorListener(
        private val theTableList: TableListView,
        private val theListFragment: TableListFragment,
        private val theCellView: View
    ) : AnimatorListenerAdapter() {

        override fun onAnimationEnd(animation: Animator) {
            theListFragment.previousTag = theListFragment.emptyTag
            theListFragment.draggedTag = theListFragment.emptyTag
            theListFragment.nextTag = theListFragment.emptyTag
            theCellView.visibility = View.VISIBLE
            theListFragment.dragDrawable = null
            theTableList.isEnabled = true
            theTableList.invalidate()
        }

        override fun onAnimationStart(animation: Animator) {
            theTableList.isEnabled = false
        }

    }

    /**
     * Ends a drag. It does nothing if the dragged row has no visible view, and it only resets when
     * there is neither an active drag nor a pending move. While the list scrolls it sets
     * movePending and returns, and the scroll listener calls it again on idle; on that second call
     * dragging is already false, so movePending is what lets it continue.
     */
    fun animateMove() {
        val tableList = listView ?: return
        val viewToAnimate = findViewForTag(draggedTag) ?: return
        if (!dragging && !movePending) {
            resetDrag()
            return
        }
        // Flags are cleared before the scroll check, so a deferred call depends on movePending
        // alone.
        dragging = false
        movePending = false
        autoScrolling = false
        activePosition = noPosition
        if (scrollState != SCROLL_STATE_IDLE) {
            movePending = true
            return
        }
        (endBounds as Rect).offsetTo((startBounds as Rect).left, viewToAnimate.top)
        // endBounds is first moved to the original left and to the hidden row's current top, so
        // the drawable glides over the slot where the row now sits; with one value the animator
        // starts from the drawable's current bounds.
        val anim = ObjectAnimator.ofObject(dragDrawable, "bounds", RECT_EVALUATOR, endBounds)
        // Every frame invalidates the list so the drawable is redrawn at its interpolated bounds.
        anim.addUpdateListener { tableList.invalidate() }
        anim.addListener(MoveAnimatorListener(tableList, this, viewToAnimate))

        // Set view insertion position

        anim.start()
        // The host receives the move while the settle animation is already running.
        destPosition = computeTargetPosition(movingPosition, destPosition)
        // When computeTargetPosition refuses a move it returns movingPosition, so moveRow receives
        // the same position twice.
        tableHost.moveRow(movingPosition, destPosition)
    }

    /**
     * The position comes from visible views only. If the tag is off screen, oldPosition is -1, so
     * previousTag becomes getTagAt(-2) = "" and nextTag becomes the tag at position 0.
     */
    fun updateNeighborTags(tag: String?) {
        val oldPosition = getPositionForTag(tag)
        if (cellAdapter == null) return
        previousTag = cellAdapter!!.getTagAt(oldPosition - 1)
        nextTag = cellAdapter!!.getTagAt(oldPosition + 1)
    }

    /**
     * Turns a raw drop position into one the host allows. It clamps to the list, steps off section
     * rows, maps both positions to section and row through the host, then applies rules that
     * depend on the host type. A null mapping gives the last flat position.
     */
    fun computeTargetPosition(fromPosition: Int, toPosition: Int): Int {
        var newPosition = toPosition
        // Clamp example: with 10 rows, -3 becomes 0 and 12 becomes 9.
        if (newPosition < 0) {
            newPosition = 0
        } else if (newPosition > flatTableData.size - 1) {
            newPosition = flatTableData.size - 1
        }
        // Landing on a section row moves to the row before it when moving up (except at 0),
        // otherwise to the row after it. Example: from 5 onto a header at 3 gives 2; onto a header
        // at 0 gives 1.
        if (tableHost !is SetListEditFragment && flatTableData[newPosition] is SectionData) {
            if (newPosition <= fromPosition && newPosition != 0) {
                newPosition--
            } else {
                newPosition++
            }
        }
        if (fromPosition == newPosition) return newPosition
        // newIndex is the source row's section and row; indexOne, below, is the target's.
        val newIndex = tableHost.positionToIndex(fromPosition) ?: return flatTableData.size - 1
        val section = newIndex.section
        val row = newIndex.row
        val indexOne = tableHost.positionToIndex(newPosition) ?: return flatTableData.size - 1
        val newSection = indexOne.section
        var newRow = indexOne.row
        val host = tableHost
        // These hosts cancel any move into another section by returning the source position
        // unchanged.
        return if ((host is SongEditor || host is MidiPresetEditor || host is LayoutEditor || host is SetListSettings || host is SetListShareFragment || host is SingleSectionEditor) && newSection != section) {
            fromPosition
        } else if (host is SetListEditFragment) {
            // cellOne is the dragged cell, cellTwo the cell currently at the target.
            val cellOne = tableHost.getCellAt(newIndex)
            val indexTwo = TableIndex(indexOne.section, indexOne.row)
            val cellTwo = tableHost.getCellAt(indexTwo)
            // Row 0 is only kept if the first cell of section 0 does not have an id starting with
            // "set_"; otherwise the target becomes row 1.
            if (newRow < 1) {
                val indexZero = TableIndex(0, 0)
                val cellZero = tableHost.getCellAt(indexZero)
                newRow = if (cellZero is ListItem && cellZero.id.startsWith("set_")) 1 else 0
            }
            // The add row's id must contain "_", as its second part picks the offset. Example:
            // dragging a "set_" cell into a section before the last onto a "pause" add row at row
            // 4 gives row 6; other cells give row 2.
            if (cellTwo is ListItem && cellTwo.isAddRow) {
                // Target is an add row; determine where we should attempt to insert relative to it
                val splitDivider = TextHelper.split(cellTwo.id, "_")
                val dividerAction = splitDivider[1]
                if (cellOne is ListItem && cellOne.id.startsWith("set_") && newSection < tableHost.getSectionCount() - 1) {
                    when (dividerAction) {
                        "pause" -> newRow += 2
                        "break" -> newRow++
                        "songs" -> newRow += 3
                        else -> {}
                    }
                } else {
                    when (dividerAction) {
                        "pause" -> newRow -= 2
                        "break" -> newRow -= 3
                        "songs" -> newRow--
                        else -> {}
                    }
                }
            }
            // The adjusted row is written back into indexOne before it is mapped to a flat
            // position.
            indexOne.row = newRow
            tableHost.indexToPosition(indexOne)
        } else if (host is ChecklistEditFragment3) {
            // The host's entry for the source row is a comma list of allowed target rows; the
            // target row is raised by one when moving down. Example: from row 2 to row 4 checks
            // "5", from row 2 to row 1 checks "1".
            val canDrag = TextHelper.split(host.getItemChildRows().get(row) as String, ",").contains((newRow + (if (newRow > row) 1 else 0)).toString())
            if (!canDrag) return fromPosition
            tableHost.indexToPosition(indexOne)
        } else {
            // Default hosts: the limit is the section size minus one within the same section,
            // where the dragged row takes a slot, and the full size when coming from another
            // section.
            val sectionOne = host.getSections().get(newSection) as SectionData
            val dataSize = sectionOne.items.size
            val maxPosition = if (newIndex.section == indexOne.section) dataSize - 1 else dataSize
            // Example: a 3 item section, same-section target row 2, gives limit 2; the row is kept
            // only if the last item is not an add row, otherwise it becomes 1 so the add row stays
            // last.
            if (newRow < maxPosition) tableHost.indexToPosition(indexOne) else {
                val lastCell = sectionOne.items[dataSize - 1] as ListItem
                if (lastCell.isAddRow) {
                    newRow--
                    indexOne.row = newRow
                }
                tableHost.indexToPosition(indexOne)
            }
        }
    }

    /**
     * Captures the row with a frame via createDragImage and records its rect in parent coordinates
     * as both start and end bounds.
     */
    fun createDragDrawable(v: View): BitmapDrawable {
        val w = v.width
        val h = v.height
        val top = v.top
        val left = v.left
        val image = createDragImage(v)
        val d = BitmapDrawable(resources, image)
        startBounds = Rect(left, top, left + w, top + h)
        // A separate Rect, so moving endBounds in animateMove leaves startBounds at the original
        // spot for checkDragSwap.
        endBounds = Rect(startBounds)
        d.bounds = endBounds!!
        return d
    }

    /**
     * Wires the list view after inflation; the drag-related scroll listener and scrollStep are
     * only set up when the host is editable.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (tableHost == null) return
        listView = view.findViewById(R.id.table_list)
        // The list view gets this fragment as its parent property.
        if (listView != null) listView!!.parent = this
        listView?.setDivider(ColorDrawable(App.instance.mutedColor))
        listView?.setDividerHeight(LayoutUtils.dpToPx(context, 1))
        listView?.setOnItemClickListener(this)
        if (tableHost.isEditable) {
            listView?.setOnScrollListener(scrollListener)
            val metrics = context.resources.displayMetrics
            // Example: density 2.0 gives 15 / 2 = 7.5, truncated to 7; density 3.0 gives 5.
            scrollStep = (autoScrollMarginDp / metrics.density).toInt()
        }
    }

    /**
     * The bitmap matches the view's current size; Bitmap.createBitmap throws if the width or
     * height is 0, so the view must already be laid out.
     */
    fun captureView(v: View): Bitmap {
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        v.draw(c)
        return b
    }

    /**
     * Draws a stroked rectangle of highlightStrokeWidth pixels along the edges of the snapshot, in
     * App.instance.minZoom, returning the same bitmap.
     */
    fun createDragImage(v: View): Bitmap {
        val bm = captureView(v)
        val canvas = Canvas(bm)
        val rect = Rect(0, 0, bm.width, bm.height)
        val paint = Paint()
        // A stroke is centred on the edge, so only part of its width falls inside the bitmap.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = highlightStrokeWidth.toFloat()
        paint.color = App.instance.minZoom
        canvas.drawBitmap(bm, 0f, 0f, null)
        canvas.drawRect(rect, paint)
        return bm
    }

    /**
     * Searches only the attached child views. Child i is matched against adapter position
     * firstVisiblePosition + i, and the first match wins, so when a section's header and footer
     * are both on screen the header is returned. It returns null when the tag is off screen.
     */
    fun findViewForTag(tag: String?): View? {
        val tableList = listView ?: return null
        val adapter = cellAdapter ?: return null
        val originalPosition = tableList.firstVisiblePosition
        var cellViewIndex = 0
        var result: View? = null
        val childCount = tableList.childCount
        if (childCount > 0) {
            do {
                val childView = tableList.getChildAt(cellViewIndex)
                val childIndex = originalPosition + cellViewIndex
                val cellTag = adapter.getTagAt(childIndex)
                // Tags are compared through the adapter's data, not the views' own tags.
                if (cellTag == tag) {
                    result = childView
                    break
                }
                cellViewIndex++
            } while (cellViewIndex < childCount)
        }
        return result
    }

    /**
     * Checks whether the drag has crossed the top of the next row (a downward swap) or the top of
     * the previous row (an upward swap), swapping the data and animating the neighbour if so. It
     * returns at once if the dragged row has no visible view.
     */
    fun checkDragSwap() {
        val tableList = listView ?: return
        val yDiff = currentY - previousY
        // Example: start top 200, dragOffset 0, previousY 200 and currentY 260 give dragY 260; if
        // the next row's top is 250, a downward swap happens.
        val dragY = (startBounds as Rect).top + dragOffset + yDiff

        var targetView = findViewForTag(nextTag)
        val cellView = findViewForTag(draggedTag) ?: return
        val previousView = findViewForTag(previousTag)

        // Moving down is tested first, so it wins when both conditions could hold.
        val movingDown = targetView != null && dragY > targetView.top
        if (movingDown || previousView != null && dragY < previousView.top) {
            val dragSwapDirection = if (movingDown) nextTag else previousTag
            targetView = if (movingDown) targetView else previousView

            if (targetView == null) {
                updateNeighborTags(draggedTag)
                return
            }

            // Flat positions are taken from the views, before any data changes.
            val originalPosition = tableList.getPositionForView(cellView)
            val targetPosition = tableList.getPositionForView(targetView)

            // Swap data
            destPosition = targetPosition
            // Both rows are rebound in place, so the target view now shows the dragged item and
            // the original view shows the neighbour.
            swapCells(originalPosition, targetPosition)
            redrawRow(originalPosition)
            redrawRow(targetPosition)
            // The next yDiff is measured from the point of this swap.
            previousY = currentY

            // Redraw invisible cell
            val targetOffsetY = targetView.top
            // The target's top is read before the layout changes; the view now holding the dragged
            // item is hidden and the neighbour's view is shown again.
            cellView.visibility = View.VISIBLE
            targetView.visibility = View.INVISIBLE
            updateNeighborTags(draggedTag)

            // Setup custom animation to move visible cell
            val observer = tableList.viewTreeObserver
            // The listener runs on the next frame, after the new layout, so the neighbour's final
            // top is known.
            val swapListener = PreDrawMoveListener(observer, this, dragSwapDirection, yDiff, targetOffsetY)
            observer.addOnPreDrawListener(swapListener)
        }
    }

    /**
     * One-shot pre-draw hook that starts the neighbour row at its old top and slides it to its new
     * layout position.
     */
    private class PreDrawMoveListener(
        private val observer: ViewTreeObserver,
        private val fragment: TableListFragment,
        private val tag: String?,
        private val yDiff: Int,
        private val top: Int
    ) : ViewTreeObserver.OnPreDrawListener {

        override fun onPreDraw(): Boolean {
            // It removes itself first, so it runs for one frame only.
            observer.removeOnPreDrawListener(this)
            // Returning false cancels this drawing pass when the neighbour row is not on screen.
            val visibleView = fragment.findViewForTag(tag) ?: return false
            // Example: a swap after 60 px of movement adds 60, so the next dragY starts from start
            // top + 60.
            fragment.dragOffset += yDiff
            val finalTop = visibleView.top
            // The offset places the view back at its old top; the animator then brings
            // translationY to 0 over animDuration.
            visibleView.translationY = (top - finalTop).toFloat()
            val animator = ObjectAnimator.ofFloat(visibleView, View.TRANSLATION_Y, 0f)
            animator.duration = fragment.animDuration.toLong()
            animator.start()
            return true
        }

    }

    /**
     * Each idle scroll state calls this while auto scrolling, so the list keeps stepping until the
     * dragged rect stops touching an edge or the content runs out.
     */
    fun updateAutoScroll() {
        autoScrolling = scrollWhileDragging(endBounds)
    }

    /**
     * Scrolls one step up or down when the hover rect touches the top or bottom edge of the list
     * and there is still content in that direction; it returns whether it scrolled.
     */
    fun scrollWhileDragging(hoverRect: Rect?): Boolean {
        val tableList = listView ?: return false
        val extent = tableList.computeVerticalScrollExtent
        val range = tableList.computeVerticalScrollRange
        val offset = tableList.computeVerticalScrollOffset
        val height = tableList.height
        // A null rect counts as top 0 with the host's cell height, which scrolls up whenever the
        // list is not at its start.
        val rectTop = hoverRect?.top ?: 0
        val rectHeight = hoverRect?.height() ?: tableHost.cellHeight
        var scrolled = false
        // Upward case: the rect is at or above the list's top and the list has already scrolled.
        if (rectTop <= 0 && offset > 0) {
            tableList.smoothScrollBy(-scrollStep, 0)
            scrolled = true
        } else if (rectTop + rectHeight >= height && offset + extent < range) {
            tableList.smoothScrollBy(scrollStep, 0)
            scrolled = true
        }
        return scrolled
    }

    /**
     * Compares each scroll callback with the previous one and re-runs the swap checks while a drag
     * is active.
     */
    private var scrollListener: AbsListView.OnScrollListener = object: AbsListView.OnScrollListener {
        private var firstVisibleItem = 0
        private var visibleItemCount = 0
        private var currentScrollState = 0
        // The -1 values mark that no callback has happened yet; onScroll seeds them so the first
        // call is not treated as a change.
        private var lastFirstVisibleItem = -1
        private var lastVisibleItemCount = -1

        // When the first visible row changes during a drag, the rows under the still drawable have
        // moved, so the neighbours are refreshed and a swap is tried.
        fun handleFirstItemChange() {
            // Check if first visible item has changed
            if (firstVisibleItem != lastFirstVisibleItem) {
                if (dragging && draggedTag != emptyTag) {
                    updateNeighborTags(draggedTag)
                    checkDragSwap()
                }
            }
        }

        // Same check for the end of the visible range; one onScroll can run both checks.
        fun handleItemsChange() {
            if (firstVisibleItem + visibleItemCount != lastFirstVisibleItem + lastVisibleItemCount) {
                if (dragging && draggedTag != emptyTag) {
                    updateNeighborTags(draggedTag)
                    checkDragSwap()
                }
            }
        }

        // Works only when idle with visible rows; auto scrolling comes before a pending move, so
        // the move waits until auto scrolling stops.
        fun handleScrollIdle() {
            if (visibleItemCount <= 0 || currentScrollState != SCROLL_STATE_IDLE) return
            if (dragging && autoScrolling) updateAutoScroll()
            else if (movePending) animateMove()
        }

        // Both checks compare against the previous values before those values are overwritten
        // below.
        override fun onScroll(view: AbsListView, first: Int, count: Int, total: Int) {
            firstVisibleItem = first
            visibleItemCount = count
            // Seeding on the first call makes both comparisons equal, so nothing fires.
            if (lastFirstVisibleItem == -1) lastFirstVisibleItem = firstVisibleItem
            if (lastVisibleItemCount == -1) lastVisibleItemCount = visibleItemCount
            handleFirstItemChange()
            handleItemsChange()
            lastFirstVisibleItem = firstVisibleItem
            lastVisibleItemCount = visibleItemCount
        }

        override fun onScrollStateChanged(view: AbsListView, newState: Int) {
            currentScrollState = newState
            // animateMove reads the copied state to decide whether to defer.
            scrollState = newState
            handleScrollIdle()
        }

    }

    /**
     * Rebinds one flat position by passing its current row view as the convert view.
     */
    fun redrawRow(position: Int) {
        val adapter = cellAdapter ?: return
        val tableList = listView ?: return
        val offset = tableList.firstVisiblePosition
        // The position must be on screen; its row view is rebound in place, and the list is
        // refreshed when the adapter hands back a different view.
        val container = tableList.getChildAt(position - offset) as ViewGroup
        val cellView = adapter.getView(position, container, tableList)
        // getView gives back the same view only for the three reusable root ids; otherwise it
        // builds a new view, which is not attached, so a full refresh is needed.
        if (cellView !== container) adapter.notifyDataSetChanged()
    }

    /**
     * Starts a drag from a row's drag handle, which sits two levels below the row view.
     */
    var dragLongClickListener = View.OnLongClickListener { v ->
        dragOffset = 0
        // The row background is set to App.instance.columnCount for the snapshot, then to
        // App.instance.maxZoom afterwards.
        val cellView = v.parent.parent as View
        // Get a screenshot of the row but remove the highlight
        cellView.setBackgroundColor(App.instance.columnCount)
        // The tag is taken before anything else, since each step below looks the row up by it.
        draggedTag = cellView.tag as String
        // The snapshot is taken while the row is still visible.
        dragDrawable = createDragDrawable(cellView)
        cellView.setBackgroundColor(App.instance.maxZoom)
        // Hiding the row leaves its slot empty under the floating drawable; lookups by tag still
        // find it.
        cellView.visibility = View.INVISIBLE
        dragging = true
        // Is -1 if the row cannot be matched among the visible children.
        movingPosition = getPositionForTag(draggedTag)
        updateNeighborTags(draggedTag)
        // Returning false reports the long click as not consumed.
        false
    }

    /**
     * Returns -1 when the tag has no visible row or the list view is missing.
     */
    fun getPositionForTag(tag: String?): Int {
        val v = findViewForTag(tag) ?: return -1
        return listView?.getPositionForView(v) ?: -1
    }

    /**
     * Reads the fragment's flat list, not the adapter's, by click position; positions past its end
     * are ignored.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, rowId: Long) {
        val item = flatTableData.getOrNull(position) ?: return
        // Section rows react only when they have a click action.
        if (item is SectionData) {
            val section = item
            if (section.clickAction == null) {
                return
            }
        }
        // Rows that are neither sections nor ListItems count as selectable.
        var selectable = true
        if (item is ListItem) {
            selectable = item.isSelectable
        }
        if (selectable) {
            view.isSelected = true
            tableHost.clearCellValue(item)
        }
    }

    /**
     * Inner ArrayAdapter over the flat row list; flatData is the same list object passed to the
     * ArrayAdapter constructor, so changing it in place changes the adapter's data.
     */
    open inner class CellAdapter(tableList: TableListFragment, resource: Int, flatTableData: ArrayList<Any>): ArrayAdapter<Any>(tableList.context, resource, flatTableData) {

        var tableHost: TableFragment
        /**
         * Changed directly by swapCells and setTableData.
         */
        var flatData: ArrayList<Any>
        val items get() = flatData

        /**
         * Background colour for an item row; the first matching rule wins. A nonzero item colour,
         * then shortcut mode (any row) or a set-lists host (non-divider items), then "set_" ids,
         * then cell buttons, which get 0, then dividers, then the default.
         */
        fun getCellColor(cellData: Any): Int {
            val theItem = cellData as? ListItem
            val customColor = theItem?.backgroundColor ?: 0
            // Any nonzero backgroundColor on the item overrides all other rules.
            if (customColor != 0) return theItem!!.backgroundColor
            var cellColor = 0
            // The || binds loosest, so isShowShortcuts alone is enough for every row, section
            // entries included.
            if (tableHost.isShowShortcuts || tableHost is SetListsFragment && theItem != null && theItem.type != ListItem.ItemType.divider) {
                cellColor = App.instance.barCount
            } else if (theItem != null && theItem.id.startsWith("set_")) {
                cellColor = App.instance.sectionColor
            } else if (theItem != null && theItem.type == ListItem.ItemType.cellButton) {
            } else if (theItem != null && theItem.type == ListItem.ItemType.divider) {
                // An empty-named divider gets mutedColor; a named one depends on the theme
                // setting.
                if (theItem.name.isEmpty()) cellColor = 1
                if (cellColor != 0) {
                    cellColor = App.instance.mutedColor
                } else {
                    // Example: a named divider with the theme setting parsing to the light ordinal
                    // gets sectionColor; any other theme gets App.instance.fontSize.
                    val colorTheme = TextHelper.parseLeadingInt(App.instance.getSetting("colorTheme"))
                    cellColor = if (colorTheme == ColorTheme.light.ordinal) App.instance.sectionColor else App.instance.fontSize
                }
            } else cellColor = if (tableHost.isUseBackgroundImage) App.instance.backgroundImageColor else App.instance.channelCount
            return cellColor
        }

        init {
            this.flatData = flatTableData
            this.tableHost = tableList.tableHost
        }

        /**
         * Returns "" outside the list; any entry that is not a ListItem is cast to SectionData.
         */
        fun getTagAt(position: Int): String {
            val item = flatData.getOrNull(position) ?: return ""
            // Item rows use their id; section header and footer rows use the section id.
            return if (item is ListItem) item.id else (item as SectionData).id
        }

        /**
         * Row height, starting from the host's cell height; only the first matching branch
         * applies. Any section outside a SetListFragment stops at the sectionHeight branch, so the
         * later section branches apply only in SetListFragment hosts.
         */
        open fun getCellHeight(cellData: Any): Int {
            var cellHeight = tableHost.cellHeight
            val theItem = cellData as? ListItem
            val theSection = cellData as? SectionData
            // "set_" rows are 8 dp shorter and rows with user content 8 dp taller.
            if (theItem != null && theItem.id.startsWith("set_")) {
                cellHeight -= LayoutUtils.dpToPx(context, 8)
            } else if (theItem?.hasUserContent == true) {
                cellHeight += LayoutUtils.dpToPx(context, 8)
            } else if (theItem?.isSeparator == true) {
                cellHeight = LayoutUtils.dpToPx(context, 1)
            } else if (theSection?.isCollapsed() == true || theItem?.isHidden == true) {
                // Exactly 1 marks a collapsed section or hidden item, which getView hides with
                // GONE.
                cellHeight = 1
            } else if (theItem != null && theItem.type == ListItem.ItemType.divider) {
                val emptyDivider = theItem.name.isEmpty()
                // Named dividers use headerHeight; empty ones use dividerHeight in dp when
                // positive, else 3 dp.
                cellHeight = if (!emptyDivider) tableHost.headerHeight else if (theItem.dividerHeight > 0) LayoutUtils.doubleDpToPx(context, theItem.dividerHeight) else LayoutUtils.dpToPx(context, 3)
            } else if (theSection != null && theSection.customView != null) {
                val theView = theSection.customView
                val viewHeight = theView?.height ?: 0
                // A custom section view adds its current measured height, 0 before layout, to
                // sectionHeight.
                cellHeight = tableHost.sectionHeight + viewHeight
            } else if (theSection != null && tableHost !is SetListFragment) {
                cellHeight = tableHost.sectionHeight
                // A titled section over a background image gets a second sectionHeight, matching
                // the top padding set in getView.
                if (tableHost.isUseBackgroundImage && theSection.title.isNotEmpty()) {
                    cellHeight += tableHost.sectionHeight
                }
            } else if (theItem != null && theItem.extraHeight > 0) cellHeight += theItem.extraHeight
            else if (theSection != null && theSection.columns > 0) cellHeight += theSection.columns
            else if (theItem != null && theItem.rowHeight > 0) cellHeight = theItem.rowHeight
            else if (theSection != null && theSection.rowHeight > 0) cellHeight = theSection.rowHeight
            // Example: an item with extraHeight 20 and cellHeight 48 gets 68.
            return cellHeight
        }

        /**
         * Builds or rebinds a row. Only a convert view with one of the three listed root ids is
         * reused; anything else is replaced by a freshly inflated layout. Every optional control
         * is then reset to hidden before the section or item rules turn parts back on.
         */
        override fun getView(i: Int, view: View?, parent: ViewGroup): View {
            // A position outside the list gets a blank ListItem, so its tag is "".
            val cellData = flatData.getOrNull(i) ?: ListItem("")
            val theItem = cellData as? ListItem
            val theSection = cellData as? SectionData
            val useUserContent = theItem?.hasUserContent ?: false
            var theView = view
            val viewType = view?.id
            // Any other root id, including a missing convert view, inflates a new layout, with the
            // user content variant for items that have user content.
            val template = when (viewType) {
                R.id.table_cell_buttons, R.id.table_cell_multiline, R.id.table_cell_multiline_user_content -> null
                else -> {
                    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    // The minimum height is the host's cell height, before the exact height from
                    // getCellHeight is applied.
                    val t = inflater.inflate(if (useUserContent) R.layout.table_cell_user_content else R.layout.table_cell, parent, false)
                    t.minimumHeight = tableHost.cellHeight
                    t
                }
            }
            // A reused view is made visible again, since a previous bind may have left it GONE.
            if (template == null) {
                view?.visibility = View.VISIBLE
                if (view is LinearLayout) {
                    (view as LinearLayout).setGravity(Gravity.NO_GRAVITY)
                }
            } else {
                theView = template
            }
            if (theView == null) return View(context)
            val innerView = theView.findViewById<View>(R.id.table_cell_inner)
            innerView?.alpha = 1F
            // The row's tag is what the drag long press reads to know which row is dragged.
            val cellTag = theItem?.id ?: (cellData as SectionData).id
            theView.tag = cellTag
            innerView?.tag = cellTag
            theView.isSelected = false
            val params = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            theView.layoutParams = params
            // Reset of padding and inner background so values from a previous bind do not carry
            // over.
            if (innerView != null) {
                theView.setPadding(0, 0, 0, 0)
                innerView.setBackgroundColor(Color.TRANSPARENT)
            }

            val leftLabel = theView.findViewById<TextView>(R.id.label)
            leftLabel?.typeface = App.instance.boldFont
            val rightLabel = theView.findViewById<TextView>(R.id.detail)
            rightLabel?.typeface = App.instance.boldFont
            val addRowButton = theView.findViewById<ImageButton>(R.id.add_row_button)
            addRowButton?.visibility = View.GONE
            val removeRowButton = theView.findViewById<ImageButton>(R.id.remove_row_button)
            removeRowButton?.visibility = View.GONE
            val dragRowButton = theView.findViewById<ImageButton>(R.id.options_button)
            dragRowButton?.visibility = View.GONE
            val dragHandleButton = theView.findViewById<ImageButton>(R.id.drag_row_button)
            dragHandleButton?.visibility = View.GONE
            val selectButton = theView.findViewById<ImageButton>(R.id.icon_selected)
            selectButton?.visibility = View.GONE
            val navButton = theView.findViewById<ImageButton>(R.id.icon_navigation)
            navButton?.visibility = View.GONE
            val cellMain = theView.findViewById<ViewGroup>(R.id.main)
            cellMain?.visibility = View.VISIBLE
            // Removes custom content left from a previous bind, found by the tag set on it further
            // down.
            LayoutUtils.removeFromParent(cellMain?.findViewWithTag<View>(R.id.cellCustomContentTag))

            val highlightView = theView.findViewById<View>(R.id.selected_highlight)
            highlightView?.visibility = View.GONE

            val rowIcon = theView.findViewById<ViewGroup>(R.id.row_icon)
            LayoutUtils.removeAllChildren(rowIcon)
            rowIcon?.visibility = View.GONE

            // A section with a custom view shows only that view inside the inner layout; a titled
            // section shows its title and subtitle; an untitled section is collapsed unless a
            // background image is used.
            if (theSection != null) {
                if (theSection.customView != null) {
                    cellMain?.visibility = View.GONE
                    LayoutUtils.removeFromParent(theSection.customView)
                    (innerView as ViewGroup).addView(theSection.customView)
                } else if (theSection.title != "") {
                    // The title is stored as the section key, which the left label shows below.
                    theSection.key = theSection.title
                    theSection.setDetailText(theSection.subtitle)
                    // The top padding leaves room above the title over a background image; indent
                    // padding below can replace it for items only.
                    if (tableHost.isUseBackgroundImage) theView.setPadding(0, tableHost.sectionHeight, 0, 0)
                } else if (!tableHost.isUseBackgroundImage) theSection.setCollapsed(true)
            }

            // Sections show their key; items choose between name and short name.
            if (leftLabel != null) {
                if (theSection != null) leftLabel.text = theSection.key
                else if (theItem != null) {
                    val windowWidth = tableHost.tableWidth
                    // Example: a table width above the 320 dp value in pixels with a nonempty
                    // short name shows the short name.
                    if (windowWidth > LayoutUtils.dpToPx(context, 320)) {
                        if (theItem.shortName != "") leftLabel.text = theItem.shortName // Show short name in wide screens
                        else leftLabel.text = theItem.name // Show name as default
                    } else leftLabel.text = theItem.name // Show name in narrow screens
                }
            }

            if (rightLabel != null) {
                // Items use their detail, sections their footer; empty text hides the right label.
                val detailText = theItem?.detail ?: (cellData as SectionData).footer
                if (detailText != "") {
                    rightLabel.text = detailText
                    rightLabel.ellipsize = TextUtils.TruncateAt.END
                    rightLabel.visibility = View.VISIBLE
                } else {
                    rightLabel.text = ""
                    rightLabel.visibility = View.GONE
                }
            }

            if (leftLabel != null) {
                // truncateStart wins over truncateMiddle; the default end ellipsis leaves the
                // single-line setting as it was.
                if (theItem != null && theItem.truncateStart) {
                    leftLabel.ellipsize = TextUtils.TruncateAt.START
                    leftLabel.isSingleLine = true
                } else if (theItem != null && theItem.truncateMiddle) {
                    leftLabel.ellipsize = TextUtils.TruncateAt.MIDDLE
                    leftLabel.isSingleLine = true
                } else {
                    leftLabel.ellipsize = TextUtils.TruncateAt.END // Default
                }
            }

            // Set text and highlight colors
            if (theSection != null) {
                // Sections use the App.instance.span colour for both labels.
                leftLabel?.setTextColor(App.instance.span)
            } else if (theItem != null && theItem.isHighlighted) {
                // Highlighted items get a yellow background here, and their state background below
                // uses greetingColor.
                theView.setBackgroundColor(Color.YELLOW)
            } else if (theItem != null && theItem.isUpdated) {
                // An updated item keeps its current text colour on this bind and drops the flag,
                // so the next bind uses the normal rules.
                theItem.isUpdated = false
            } else {
                // An unset text colour falls back to App.instance.selectedIndex.
                if (theItem == null || theItem.textColor == 0 || theItem.textColor == App.instance.selectedIndex) {
                    leftLabel?.setTextColor(App.instance.selectedIndex)
                } else {
                    leftLabel?.setTextColor(theItem.textColor)
                }
            }

            if (theSection != null) {
                rightLabel?.setTextColor(App.instance.span)
            } else if (theItem != null && theItem.id == tableHost.filter) {
                // The item whose id equals the host's filter gets a detail colour of
                // App.instance.selectedIndex; others get App.instance.scrollIndex.
                rightLabel?.setTextColor(App.instance.selectedIndex)
            } else rightLabel?.setTextColor(App.instance.scrollIndex)

            // Set text sizes and cell height
            val setList = tableHost
            // Set list hosts size the text from percentage settings of the host and derive a row
            // height from the resulting text sizes.
            if (setList is SetListFragment) {
                val doubleMargin = LayoutUtils.doubleDpToPx(context, 19.0) * 1.2f
                val iconMargin = LayoutUtils.doubleDpToPx(context, 14.0) * 1.2f
                // Base sizes in dp are 44 and 22 on large screens, 28 and 18 otherwise.
                var leftCellHeight = if (App.instance.mainView.isLargeScreen()) 44f else 28f
                var rightCellHeight = if (App.instance.mainView.isLargeScreen()) 22f else 18f
                // Sections scale by getTextSize and getIconSize2; items by getRowHeight2 and
                // getDetailSize, as percentages.
                var percentSize = if (theSection != null) setList.getTextSize() / 100f else setList.getRowHeight2() / 100f
                val percentRight = if (theSection != null) setList.getIconSize2() / 100f else setList.getDetailSize() / 100f
                // Dividers use a third smaller base and the getButtonSize percentage. Example: 28
                // / 1.5 at 150 percent gives 28.
                if (theItem != null && theItem.type == ListItem.ItemType.divider) {
                    leftCellHeight /= 1.5f
                    percentSize = setList.getButtonSize() / 100f
                }
                leftCellHeight *= percentSize
                rightCellHeight *= percentRight
                leftLabel?.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutUtils.floatDpToPx(context, leftCellHeight).toFloat())
                rightLabel?.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutUtils.floatDpToPx(context, rightCellHeight).toFloat())
                // getTextSize returns pixels, so the heights below are in pixels.
                var newRowHeight = leftLabel?.textSize ?: 0F
                newRowHeight *= 1.2F
                var newIconHeight = rightLabel?.textSize ?: 0F
                newIconHeight *= 1.2F
                if (theItem != null && theItem.type == ListItem.ItemType.divider) {
                    newRowHeight = leftLabel?.textSize ?: 0F
                    newIconHeight = 0F
                }
                // Row height is 1.2 times both text sizes plus the fixed margins; dividers use the
                // plain label size and no detail line.
                val finalHeight = (newRowHeight + newIconHeight + doubleMargin + iconMargin).roundToInt()
                // The height is stored on the section or item, not applied to the view here.
                if (theSection != null) theSection.setTextHeight(finalHeight) else if (theItem != null) theItem.setTextHeight(finalHeight)
            }

            // Add rows and italic items use italic; in set lists, ids starting with "~" do too.
            if (theItem?.isAddRow == true || theItem?.isItalic == true) {
                leftLabel?.typeface = App.instance.italicFont
            } else if (theItem != null && tableHost is SetListFragment && theItem.id.startsWith("~", true)) {
                // Otherwise the label keeps the bold font set earlier.
                leftLabel?.typeface = App.instance.italicFont
            } else if (theItem != null && theItem.isBold) {
                leftLabel?.typeface = App.instance.boldFont
            }

            // Places an item's custom view in the row, taking it from any previous parent first.
            if (theItem != null && cellMain != null) {
                val customContent = theItem.customView
                if (customContent != null) {
                    LayoutUtils.removeFromParent(customContent)
                    // The tag lets the reset near the top of getView remove this view on the next
                    // bind.
                    customContent.setTag(R.id.cellCustomContentTag)
                    if (theItem.orientation == ListItem.RowOrientation.horizontal) {
                        val vw = theView.findViewById<LinearLayout>(R.id.value_wrapper)
                        if (vw != null) {
                            // Tempo inputs put the content into a container inside the item's
                            // tempo view rather than into the value wrapper.
                            if (theItem.type == ListItem.ItemType.tempoInput) {
                                val tempoData = theItem.tempoView as LinearLayout?
                                // Find the inner tempo wrapper and add the content to it
                                val tempoContainer = tempoData?.findViewById<LinearLayout>(R.id.cellTempoPlayButtonTag)
                                tempoContainer?.addView(customContent)
                            } else {
                                // Index 0 puts the content first in the value wrapper.
                                vw.addView(customContent, 0)
                            }
                        }
                    } else {
                        // Vertical rows append the content under the main content.
                        cellMain.addView(customContent)
                    }
                }
            }
            // The final height replaces the wrap-content params set earlier.
            val cellHeight = getCellHeight(cellData)
            theView.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight)
            // Height 1 is the collapsed or hidden marker from getCellHeight.
            if (cellHeight == 1) theView.visibility = View.GONE

            // Set cell colors
            if (theSection != null) {
                // Over a background image, untitled sections keep a transparent inner view.
                if (!tableHost.isUseBackgroundImage || theSection.title.isNotEmpty()) {
                    innerView?.setBackgroundColor(App.instance.sectionColor)
                }
            } else if (theItem != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Item backgrounds are a StateListDrawable; states are checked in the order added,
                // so selected comes before pressed, and the empty state set is the fallback.
                val colorNormal = if (theItem.isHighlighted) App.instance.greetingColor else getCellColor(cellData)
                val colorSelected = if (theItem.isHighlighted) App.instance.greetingColor else App.instance.tableIndex
                // Non-selectable items use the normal colour when pressed, so pressing shows no
                // change.
                val colorPressed = if (theItem.isSelectable) App.instance.tableIndex else colorNormal
                val states = StateListDrawable()
                states.addState(intArrayOf(android.R.attr.state_selected), ColorDrawable(colorSelected))
                states.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(colorPressed))
                states.addState(intArrayOf(), ColorDrawable(colorNormal))
                theView.background = states
            }
            val setListBase = tableHost
            // Highlights the host's selected row in set lists.
            if (setListBase is SetListFragment) {
                var highlightPosition = setListBase.selectedIndex
                // When headers are shown, each earlier section adds a header row. Example:
                // selected index 5 found in section 2 is highlighted at flat position 7.
                if (setListBase.setListView.showsSectionHeaders()) {
                    val foundIndex = tableHost.indexOfCell(highlightPosition.toString())
                    if (foundIndex != null) highlightPosition += foundIndex.section
                }
                if (i == highlightPosition) {
                    highlightView?.setBackgroundColor(App.instance.songColor)
                    highlightView?.visibility = View.VISIBLE
                }
            }
            // Add and remove buttons appear only while the host's isLoading flag is set; clicks go
            // to the host.
            if (tableHost.isLoading && theItem != null) {
                if (theItem.isAddRow && addRowButton != null) {
                    addRowButton.visibility = View.VISIBLE
                    addRowButton.setOnClickListener(tableHost)
                    addRowButton.setColorFilter(App.instance.pitchTextColumn)
                }

                if (theItem.isRemovable && removeRowButton != null) {
                    removeRowButton.visibility = View.VISIBLE
                    removeRowButton.setOnClickListener(tableHost)
                    removeRowButton.isFocusable = false
                    removeRowButton.isFocusableInTouchMode = false
                    removeRowButton.setColorFilter(App.instance.pitchTextColumn)
                }

                // Now and then we don't want to show a remove row button
                val skipRemoveButton = (tableHost is SongEditor
                        || tableHost is EventEditor
                        || tableHost is TransactionEditor
                        || tableHost is ContactEditor
                        || tableHost is MidiPresetEditor
                        || tableHost is LayoutEditor) && !theItem.isEnabled
                        && (theItem.id.contains("document_")
                        || theItem.id.contains("recording_")
                        || theItem.id.contains("midiPreset_")
                        || theItem.id.contains("action_"))

                // The remove button is hidden but keeps its space for the lyrics placeholder, for
                // disabled attachment-like rows (ids containing document_, recording_, midiPreset_
                // or action_) in the listed editors, and for a "set_" row at position 1.
                if (theItem.id == "lyricsPlaceholder" || skipRemoveButton || theItem.id.startsWith("set_") && i == 1) {
                    removeRowButton?.visibility = View.INVISIBLE
                }
            }

            // The drag handle, the only way to start a drag, is shown for draggable items in
            // editable hosts; a "set_" row at position 1 keeps an empty slot instead.
            if (tableHost.isEditable && theItem != null) {
                if (theItem.isDraggable) {
                    dragHandleButton?.visibility = View.VISIBLE
                    dragHandleButton?.setOnLongClickListener(dragLongClickListener)
                    dragHandleButton?.isFocusable = false
                    dragHandleButton?.isFocusableInTouchMode = false
                    dragHandleButton?.setColorFilter(App.instance.pitchTextColumn)
                } else if (theItem.id.startsWith("set_") && i == 1) dragHandleButton?.visibility = View.INVISIBLE
            }

            // The options_button view is shown for items with options, and its clicks go to the
            // host.
            if (theItem != null && theItem.hasOptions && dragRowButton != null) {
                dragRowButton.visibility = View.VISIBLE
                dragRowButton.setOnClickListener(tableHost)
                dragRowButton.isFocusable = false
                dragRowButton.isFocusableInTouchMode = false
                dragRowButton.setColorFilter(App.instance.pitchTextColumn)

            }

            // A check icon shows for checked items, or for selected items of the selection type.
            if (theItem != null && (theItem.isChecked || theItem.selected && theItem.type == ListItem.ItemType.selection) && selectButton != null) {
                selectButton.visibility = View.VISIBLE
                selectButton.isFocusable = false
                selectButton.isFocusableInTouchMode = false
                selectButton.setColorFilter(App.instance.pitchTextColumn)
            }

            // The navigation icon is only an indicator; it takes no clicks.
            if (theItem != null && theItem.type == ListItem.ItemType.navigation && navButton != null) {
                navButton.visibility = View.VISIBLE
                navButton.isClickable = false
                navButton.isFocusable = false
                navButton.isFocusableInTouchMode = false
                navButton.setColorFilter(App.instance.pitchTextColumn)
            }

            // Allow for disabled or completed cells
            val theButton = theItem?.numberedButton
            val completed = theButton?.completed ?: false
            if (theItem != null && !theItem.isEnabled || completed) {
                innerView?.alpha = 0.3F
            }

            // Set the row icon
            if (rowIcon != null && theItem != null) {
                // The item's icon view is moved from any previous parent into this row.
                if (theItem.iconView != null) {
                    LayoutUtils.removeFromParent(theItem.iconView)
                    rowIcon.addView(theItem.iconView)
                    rowIcon.visibility = View.VISIBLE
                }
            }

            // Left padding for nesting levels
            if (theItem != null) {
                // Example: indent level 2 gives 24 dp of left padding, and the other sides become
                // 0.
                if (theItem.indentLevel > 0) {
                    val padding = theItem.indentLevel * LayoutUtils.dpToPx(context, 12)
                    theView.setPadding(padding, 0, 0, 0)
                }
            }
            return theView
        }

        /**
         * Cell button rows cannot be clicked through the list; sections and every other row can.
         */
        override fun isEnabled(position: Int): Boolean {
            val item = flatData.getOrNull(position) as? ListItem ?: return true
            return item.type != ListItem.ItemType.cellButton
        }

    }

    companion object {
        /**
         * Interpolates each edge of the rect separately and returns a new Rect for every frame, so
         * the start and end values are left unchanged.
         */
        private val RECT_EVALUATOR: TypeEvaluator<Rect> = object: TypeEvaluator<Rect> {
            override fun evaluate(fraction: Float, startValue: Rect, endValue: Rect): Rect {
                return Rect(
                    interpolate(startValue.left, endValue.left, fraction),
                    interpolate(startValue.top, endValue.top, fraction),
                    interpolate(startValue.right, endValue.right, fraction),
                    interpolate(startValue.bottom, endValue.bottom, fraction)
                )
            }

            // Truncates toward zero. Example: from 100 to 300 at fraction 0.25 gives 150; from 0
            // to 5 at 0.5 gives 2.
            fun interpolate(start: Int, end: Int, fraction: Float): Int {
                return (start + fraction * (end - start)).toInt()
            }
        }

    }

}
