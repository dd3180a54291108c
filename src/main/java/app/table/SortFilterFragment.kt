/*
 * Drives a results screen from a form of sort and filter fields. Field edits and sort changes
 * reload `resultsFragment`, the search button tint is updated, and the filter panel's height is
 * expanded or collapsed, with or without animation. `applySort` writes the stored sort back into
 * the form and sets `ignoreChanges` around that write, so `onFieldChanged` does not react to it.
 * Delayed work runs on the shared `timerHandler` as the `refreshTask` and `toggleTask` runnables.
 * Most actions do nothing until `resultsFragment` is set, and `onCreate` must run first to fill
 * the sort defaults and the height cap.
 */
package app.table

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import app.util.ViewUtils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import kotlin.math.roundToInt

open class SortFilterFragment : FormFragment(), MenuItem.OnMenuItemClickListener {
    var resultsFragment: Screen? = null
    var query: String? = null
    /**
     * When true, `onFieldChanged` delays the reload after an `EditText` edit by 1500 ms instead of
     * reloading at once.
     */
    var liveSearch = false
    private var lastToggleTime: Long = 0
    var updating = false
    /**
     * While true, `onFieldChanged` returns at its first line, so writes from `applySort` trigger
     * no extra reload.
     */
    var ignoreChanges = false
    /**
     * Upper bound in pixels for `resizeFilters`, set in `onCreate` from 195 dp.
     */
    private var maxFilterHeight = 0
    var sortKey = ""
    var sortValue = ""
    var sortDirection = ""
    /**
     * Sort keys that get direction "2" when picked in the "sort" field, while other non-empty keys
     * get "1".
     */
    var descendingKeys = listOf<String>()

    @JvmName("currentSortKeyOf")
    fun getCurrentSortKey() = currentSortKey
    @JvmName("currentSortDirectionOf")
    fun getCurrentSortDirection() = currentSortDirection
    internal val isUpdating get() = updating
    fun isUpdating() = updating
    fun screenKey() = query ?: ""
    fun getFilterId() = query ?: ""

    /**
     * Each runnable is kept as one instance so `removeCallbacks` can cancel a pending post before
     * it is posted again.
     */
    private val refreshTask = Runnable { notifyResultsChanged() }
    private val toggleTask = Runnable { toggleFilters() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        visibilityEnabled = false
        maxFilterHeight = ViewUtils.dpToPx(context, 195)
        sortKey = "name"
        sortValue = context.getString(R.string.NAME)
        sortDirection = "1"
    }

    /**
     * `clearUpdating` runs only on the animated path, while the instant path leaves `updating`
     * unchanged.
     */
    fun collapseFilters(animate: Boolean) {
        setFiltersHeight(0.0, animate)
        if (animate) {
            clearUpdating()
        }
    }

    private fun notifyResultsChanged() {
        resultsFragment?.reload(true)
    }

    /**
     * Runs on every animation frame. The value is an `Int` because the animator is built with
     * `ofInt`, and `requestLayout` makes the new height take effect.
     */
    private fun applyAnimatedHeight(view: View, animator: ValueAnimator) {
        val animatedValue = animator.animatedValue as Int
        val layoutParams = view.layoutParams
        layoutParams.height = animatedValue
        view.requestLayout()
    }

    open val isColorFilterActive: Boolean
        get() = throw NullPointerException()

    fun updateSearchButtonColor() {
        val resultsFragment = resultsFragment
        if (resultsFragment != null) {
            if (isColorFilterActive) {
                if (resultsFragment.isBusy && resultsFragment is PickerFragment) {
                    (resultsFragment as PickerFragment).searchItem?.let { ViewUtils.tintMenuIcon(context, it, App.instance!!.presetCount) }
                } else {
                    App.instance!!.utilityToolbar!!.searchButton.setColorFilter(App.instance!!.presetCount)
                }
            } else {
                if (resultsFragment.isBusy && resultsFragment is PickerFragment) {
                    (resultsFragment as PickerFragment).searchItem?.let { ViewUtils.tintMenuIcon(context, it, App.instance!!.span) }
                } else {
                    App.instance!!.utilityToolbar!!.searchButton.setColorFilter(App.instance!!.span)
                }
            }
        }
    }

    open fun applySortAndRefresh() {
        applySort(true)
    }

    open fun applySort(notify: Boolean) {
        ignoreChanges = true
        setFieldValue("sort", sortValue)
        setRadioValue("sortDirection", sortDirection)
        // Cancels any pending debounced refresh, so it cannot reload again after this call.
        App.instance!!.timerHandler!!.removeCallbacks(refreshTask)
        updating = true
        clearUpdating()
        updateSearchButtonColor()
        // Scrolls the results list back to the top, using `pageLimit` as the scroll duration.
        resultsFragment?.tableAdapter?.listView?.smoothScrollToPositionFromTop(0, 0, App.instance!!.pageLimit.toInt())
        if (notify) {
            resultsFragment?.reload(true)
        }
        ignoreChanges = false
    }

    open fun clearUpdating(): Boolean {
        updating = false
        return true
    }

    override fun completePicking() {
        super.completePicking()
        val resultsFragment = resultsFragment
        if (resultsFragment != null && resultsFragment.isShown()) {
            val v = view
            v?.setBackgroundColor(App.instance!!.pitchTextColumn)

            // Collapses the panel without animation, so it is already at height zero before the
            // reloads run.
            collapseFilters(false)
            reload(true, false)
            notifyResultsChanged()
            resultsFragment.completePicking()
            updateSearchButtonColor()
        }
    }

    fun setFiltersHeight(height: Double, animate: Boolean) {
        val view = view ?: return
        val contentView = tableView ?: return
        val resultsView = resultsFragment?.view ?: return
        // Returns early unless the results view and its table view both exist.
        resultsFragment?.tableView ?: return

        contentView.setPadding(0, 0, 0, ViewUtils.dpToPx(context, 1))
        if (animate) {
            // Animates from the current height to the rounded target, for example 187.5 becomes
            // 188.
            val heightAnimation = ValueAnimator.ofInt(view.height, height.roundToInt())
            heightAnimation.setDuration(App.instance!!.pageLimit.toLong())
            heightAnimation.addUpdateListener { applyAnimatedHeight(view, it) }
            heightAnimation.start()
        } else {
            // Without animation, the bounds are set at once using the results view's width.
            ViewUtils.setLinearBounds(view, 0, 0, resultsView.width, height.roundToInt())
        }
    }

    override fun onFieldChanged(sender: Any) {
        if (ignoreChanges) return
        if (sender == "sort") {
            val sortKey = currentSortKey
            // For example, if `descendingKeys` is ["date"], choosing "date" gives "2", "name"
            // gives "1", and an empty key gives "".
            val direction = if (sortKey != "") {
                if (descendingKeys.contains(sortKey)) "2" else "1"
            } else {
                ""
            }
            setRadioValue("sortDirection", direction)
        }

        resultsFragment?.let { fragment ->
            fragment.tableAdapter?.listView?.smoothScrollToPositionFromTop(0, 0, App.instance!!.pageLimit.toInt())
        }
        updateSearchButtonColor()
        // Live text edits are debounced: each keystroke removes the pending refresh and reposts
        // it, so only the last edit reloads. Every other change reloads at once.
        if (sender is EditText && liveSearch) {
            App.instance!!.timerHandler!!.removeCallbacks(refreshTask)
            App.instance!!.timerHandler!!.postDelayed(refreshTask, 1500)
        } else {
            resultsFragment?.reload(true)
        }
        updating = true
    }

    fun resizeFilters(animate: Boolean) {
        // Reads the item count of the first section only. For example, 3 items × 48 px gives 144
        // px, while 10 items gives 480 px, which is clamped to `maxFilterHeight`.
        val itemCount = (getSections()[0] as SectionData).items.size.toDouble()
        val cellHeight = cellHeight
        val targetHeight = itemCount * cellHeight
        setFiltersHeight((if (targetHeight > maxFilterHeight) maxFilterHeight.toDouble() else targetHeight), animate)
    }

    val currentSortKey: String
        get() {
            val ret = findKeyForName("sort")
            // An empty lookup falls back to the stored sortKey, which onCreate sets to "name".
            if (ret == "") {
                return sortKey
            }
            return ret
        }

    open val currentSortDirection: String
        get() {
            val ret = getRadioValue("sortDirection")
            // A radio value of "0" falls back to the stored `sortDirection`, which is "1" after
            // `onCreate`.
            if (ret == "0") return sortDirection
            return ret
        }

    // A second tap within 0.3 s applies the sort at once instead of toggling the filters.
    fun handleToggleClick() {
        // Converts the nanosecond gap to seconds. `lastToggleTime` > 0 excludes the first tap ever
        // made.
        if (lastToggleTime > 0 && (System.nanoTime() - lastToggleTime) / 1000000000.0f < .3f) {
            App.instance!!.timerHandler!!.removeCallbacks(toggleTask)
            applySortAndRefresh()
        } else {
            // Waits 300 ms, so a second tap inside that window can cancel the toggle before it
            // runs.
            val fastDoubleTapInterval = (.3f * 1000).toLong()
            App.instance!!.timerHandler!!.postDelayed(toggleTask, fastDoubleTapInterval)
        }
        lastToggleTime = System.nanoTime()
    }

    fun toggleFilters() {
        val v = view ?: return
        // A height of 0 means the panel is collapsed, so it expands to the height computed by
        // `resizeFilters`. Any other height collapses it.
        if (v.height == 0) {
            resizeFilters(true)
        } else {
            collapseFilters(true)
        }
    }
}
