package com.lanritor.bandhelper.superclasses

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.Toolbar
import app.base.ImportPickerFragment
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.UtilityToolbar
import com.lanritor.bandhelper.subclasses.ALActivity
import app.screens.AccountsFragment
import app.screens.ChecklistEditFragment
import app.screens.EventCalendarFragment
import app.screens.MainMenuFragment
import app.screens.ModuleListFragment
import app.screens.SettingsFragment
import app.screens.SongListFragment
import app.screens.StagePlotFragment
import app.table.FormFragment
import app.table.GridFragment
import app.table.ItemEditFragment
import app.table.Screen
import app.table.TableFragment
import app.util.FormatHelper
import app.util.TextHelper
import app.util.ViewUtils
import java.util.Locale
import kotlin.math.roundToInt

class MainView : ALActivity(), View.OnLongClickListener, View.OnTouchListener {
    
    lateinit var view: View
    lateinit var navigationView: View
    lateinit var detailView: View
    lateinit var dividerView: View
    private var handleWidth = 0
    private var dividerWidth = 0
    lateinit var dividerLine: View
    lateinit var resizeButton: ImageButton
    
    private var dragging = false
    private var dragOffset = 0.0
    private var tapCount = 0
    
    private var navigationController: ImportPickerFragment? = null
    private var detailController: ImportPickerFragment? = null
    
    private var columnWidth = 0  // in dp
    private var splitMode = false  // true when view is wide enough for split
    private var wide = false
    private var portrait = false
    private var resizeActive = false
    private var locked = false
    
    fun refreshPrimaryDetail() {
        // In split view, reload the main menu and lay out the module list
        if (splitMode) {
            val list = App.instance.fragmentStack
            val nav = list.getOrNull(1) as? MainMenuFragment
            if (nav != null) {
                nav.reload(true, true)
                val detail = detailController as? ModuleListFragment
                if (detail != null) {
                    detail.onLayoutCells()
                    if (detail.isChanged) {
                        detail.layoutCells()
                    }
                }
            }
        }
    }
    
    fun layoutColumns(widthDp: Double, adjustSubviews: Boolean) {
        
        val utils = ViewUtils
        var navWidth = utils.doubleDpToPxExact(asContext(), widthDp)
        val oldNavWidthPx = navigationView.width.toFloat()
        val oldDetWidthPx = detailView.width
        // The requested width is clamped to the range 0 to view.width in px before any column is
        // derived from it.
        if (navWidth < 0) {navWidth = 0.0}
        if (navWidth > view.width) {navWidth = view.width.toDouble()}
        val col1 = navWidth.roundToInt()
        // Detail width is what remains after the navigation column and the handle, floored at
        // zero. Example: a 1000 px view with a 320 px navigation column and a 3 px handle leaves
        // 677 px.
        val col2 = maxOf((view.width - navWidth - handleWidth).roundToInt(), 0)
        val col3 = (handleWidth + navWidth).roundToInt()
        // The divider is centered on the handle. Example: navWidth 320, handleWidth 3 and
        // dividerWidth 20 give 320 + 1 - 10 = 311, because the Int halves truncate.
        val col4 = (navWidth + (handleWidth / 2) - (dividerWidth / 2)).roundToInt()
        
        // Skip when the navigation width is unchanged in split mode
        if (splitMode && navWidth == navigationView.width.toDouble()) { return }
        
        utils.setRelativeBounds(navigationView, 0, toolbarHeight, col1, -1)
        utils.setRelativeBounds(detailView, col3, toolbarHeight, col2, -1)
        utils.setRelativeBounds(dividerView, col4, 0, dividerWidth, toolbarHeight)
        
        // Resize the navigation's utility toolbar
        val toolbarView = (navigationController as? Screen)?.let { App.instance.utilityToolbar.view }
        if (toolbarView != null) {
            utils.setLinearBounds(toolbarView, toolbarView.x.roundToInt(), toolbarView.y.roundToInt(), col1, toolbarView.height)
        }
        
        // Refresh the song list when its width crosses the column threshold
        val songListController = navigationController as? SongListFragment
        if (songListController != null) {
            val columnThresholdPx = utils.floatDpToPx(asContext(), columnWidth.toFloat())
            // The song list reloads only when the width crosses the threshold, in either
            // direction. Drags that stay on one side of it do not trigger a table reload.
            if ((navWidth > columnThresholdPx && oldNavWidthPx <= columnThresholdPx) || (navWidth <= columnThresholdPx && oldNavWidthPx > columnThresholdPx)) {
                songListController.setTableWidth(col1)
                songListController.reload(true)
            }
        }
        if (adjustSubviews) {
            
            // Refresh subviews after updating layout
            App.instance.timerHandler.postDelayed({
                                                      
                                                      // Refresh subviews that need it
                                                      (App.instance.navigationController as? TableFragment)?.refreshTable()
                                                      (detailController as? TableFragment)?.refreshTable()
                                                      
                                                      if (detailController?.isAdded == true) {
                                                          (detailController as? GridFragment)?.onLayoutCells()
                                                          (detailController as? GridFragment)?.layoutCells()
                                                      }
                                                      
                                                      // Lay out the calendar if needed
                                                      (detailController as? EventCalendarFragment)?.loadCalendarGrid()
                                                      (detailController as? StagePlotFragment)?.fitPageToScreen()
                                                      
                                                  }, 50)
        }
        
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Set main view
        App.instance.mainView = this
        setContentView(R.layout.split_view)
        
        // Set up toolbar
        setupToolbar()
        
        // Find and wire up the subviews
        view = findViewById(R.id.split_view)
        navigationView = findViewById(R.id.navigation_view)
        detailView = findViewById(R.id.detail_view)
        dividerView = findViewById(R.id.divider)
        resizeButton = findViewById(R.id.resize_button)
        dividerLine = findViewById(R.id.divider_bg_line)
        handleWidth = ViewUtils.dpToPx(asContext(), 1)
        dividerWidth = dividerView.layoutParams.width
        resizeButton.setOnLongClickListener(this)
        resizeButton.setOnTouchListener(this)
        
        // Add master view
        showNavigation(AccountsFragment())
        setDetailController(ItemEditFragment())
        App.instance.applyColorTheme(false)
        
    }
    
    /** Puts the utility toolbar into the app bar; it shows the titles, so the bar's own is off. */
    override fun setupToolbar() {
        super.setupToolbar()
        val bar = UtilityToolbar(this)
        findViewById<Toolbar>(R.id.app_bar).addView(bar, Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT))
        actionBar?.setDisplayShowTitleEnabled(false)
        App.instance.toolbar = bar
        App.instance.utilityToolbar = bar
    }

    /** Goes back one page, and leaves the app only from the first page. */
    override fun onBackPressed() {
        if (App.instance.fragmentStack.size > 1) App.instance.popFragments(this, 1, true) else super.onBackPressed()
    }

    /** A key of a Bluetooth keyboard or page turner is logged and runs the actions the shown page maps to it. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val key = FormatHelper.keyCodeToName(keyCode)
        if (key == "unsupported") return super.onKeyDown(keyCode, event)
        App.instance.logMessage2("keyboardReceived", "received key $key", true)
        return App.instance.actionListener?.onButtonEvent("keyboard", key) == true || super.onKeyDown(keyCode, event)
    }
    
    override fun onLongClick(v: View): Boolean {
        // A long press arms dragging and shows the muted colors. The touch handler restores the
        // normal colors on release.
        view.setBackgroundColor(App.instance.mutedColor)
        dividerLine.setBackgroundColor(App.instance.mutedColor)
        resizeButton.setColorFilter(App.instance.mutedColor)
        dragging = true
        return true
    }
    
    /**
     * Switch between split view and navigation/detail views based on width.
     * - Parameter adjustSubviews: If true, post a delayed refresh of the
     *   subviews to reflect the new layout.
     */
    fun updateSplitLayout(adjustSubviews: Boolean) {
        val changingToSplit = splitMode == false
        val utils = ViewUtils
        if (utils.isWideScreen(this)) {
            splitMode = true
            wide = true
            portrait = utils.isNarrowScreen(this)
            // While resize mode is active, the saved column layout is skipped and the navigation
            // is stretched across the full width.
            if (resizeActive == false) {
                
                columnWidth = 320
                // A missing or non-positive saved width falls back to the 320 dp default.
                var savedWidth = TextHelper.parseLeadingDouble(App.instance.getSetting("leftColumnWidth"))
                if (savedWidth <= 0.0) {savedWidth = columnWidth.toDouble()}
                layoutColumns(savedWidth, adjustSubviews)
                showDividerViews()
                
            } else {
                
                // Let the navigation fill the width
                utils.setRelativeBounds(navigationView, 0, toolbarHeight, -1, -1)
                (App.instance.navigationController as? TableFragment)?.refreshTable()
                
            }
            // The check uses the split state from before this call, so the pop happens only on the
            // transition into split mode and not on every relayout.
            if (changingToSplit) {
                if (navigationController is ItemEditFragment) {
                    
                    // Pop the pushed screen when switching into split view
                    App.instance.popFragments(this, 1, true)
                }
            }
        } else {
            splitMode = false
            portrait = true
            wide = utils.isTabletLayout(this)
            // Outside split mode the navigation takes the whole width in dp, which leaves the
            // detail column at the handle-adjusted remainder, usually 0.
            val wi = utils.doublePxToDpExact(asContext(), view.width.toDouble())
            columnWidth = wi.roundToInt()
            layoutColumns(wi, adjustSubviews)
            hideDivider()
        }
    }
    
    override fun onStart() {
        super.onStart()
        
        // Lay out after launch, then open any deep link
        App.instance.timerHandler.postDelayed({
                                                  updateSplitLayout(false)
                                                  
                                                  val activity = this@MainView
                                                  val intent = activity.intent
                                                  val scheme = intent?.getData()
                                                  if (scheme != null) {
                                                      intent?.setData(null)
                                                      val urlString = scheme.toString()
                                                      val path = urlString.replace("bandhelper://", "")
                                                      val components = Regex("/").split(path, 0).toTypedArray()
                                                      if (components.size == 2) {
                                                          App.instance.openPage(components[0], components[1], true)
                                                      }
                                                  }
                                              }, 250)
    }
    
    fun hideDivider() {
        dividerLine.setVisibility(View.GONE)
        resizeButton.setVisibility(View.GONE)
    }
    
    fun showDividerViews() {
        dividerLine.setVisibility(View.VISIBLE)
        resizeButton.setVisibility(View.VISIBLE)
    }
    
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (dragging) {
            
            // Move with touch (even when it starts to the right of detail)
            val x = event.rawX - view.x
            // dragOffset is captured once per drag, on the first move event. It is the touch's
            // distance from the button's center, so the column edge keeps its grab point instead
            // of jumping. The 0.0 value doubles as the "not yet captured" marker.
            if (dragOffset == 0.0) {dragOffset = event.x.toDouble() - (resizeButton.width.toDouble() / 2.0)}
            val dragDp = ViewUtils.doublePxToDpExact(asContext(), x.toDouble() - dragOffset)
            layoutColumns(dragDp, false)
            if (event.getAction() == MotionEvent.ACTION_UP) {
                
                // Reset for next drag
                view.setBackgroundColor(App.instance.pitchTextColumn)
                dividerLine.setBackgroundColor(App.instance.pitchTextColumn)
                resizeButton.setColorFilter(App.instance.pitchTextColumn)
                // The width is persisted only on ACTION_UP, so intermediate drag positions never
                // reach settings.
                saveColumnWidth(dragDp)
                dragOffset = 0.0
                dragging = false
                
                // Refresh subviews that need it
                (App.instance.navigationController as? TableFragment)?.refreshTable()
                (detailController as? TableFragment)?.refreshTable()
                (detailController as? GridFragment)?.onLayoutCells()
                (detailController as? GridFragment)?.layoutCells()
                
                // Lay out the calendar if needed
                (detailController as? EventCalendarFragment)?.loadCalendarGrid()
                (detailController as? StagePlotFragment)?.fitPageToScreen()
                
            }
            return true
        } else if (event.getAction() == MotionEvent.ACTION_UP && (Math.abs(event.x) <= resizeButton.width) && (Math.abs(event.y) <= resizeButton.height)) {
            if (tapCount == 0) {
                tapCount = 1
                // Taps are counted for 600 ms after the first one, then acted on once. One tap
                // toggles the column, two reset it, and three widen it. Four or more taps fall
                // through the when and only reset the state.
                App.instance.timerHandler.postDelayed({
                                                          // Interpret the result of this delayed action (regardless of where the tap happened)
                                                          val actionTaps = tapCount
                                                          when (actionTaps) {
                                                              1 -> {
                                                                  // Toggle the left column
                                                                  collapseToNavigation()
                                                              }
                                                              
                                                              2 -> {
                                                                  // Reset the left column to its default width
                                                                  resetColumnWidth()
                                                              }
                                                              
                                                              3 -> {
                                                                  // Widen the left column to the full width
                                                                  expandDetail()
                                                              }
                                                              
                                                          }
                                                          // The count and the drag flag are reset after every
                                                          // window, so the next tap starts a new sequence.
                                                          setTapCount(0)
                                                          setDragging(false)
                                                      }, 600)  // <-- Millisecond setting for double-tap interval
            } else {
                tapCount = tapCount + 1
            }
            return true
        }
        return false
    }
    
    /** Toggle the left column (navigation) between collapsed and the saved width.
     * This does not change the stored column width. */
    fun collapseToNavigation() {
        view.setBackgroundColor(App.instance.mutedColor)
        resizeButton.setColorFilter(App.instance.pitchTextColumn)
        
        // A column of 4 dp or less counts as collapsed, so a nearly closed column reopens instead
        // of closing again.
        val navVisible = navigationView.width.toFloat() > ViewUtils.dpToPx(asContext(), 4)
        // Reopening uses the saved width. If nothing valid is saved, the default column width is
        // used instead.
        val targetWidth = if (navVisible) 0.0 else TextHelper.parseLeadingDouble(App.instance.getSetting("leftColumnWidth")).let { if (it <= 0.0) columnWidth.toDouble() else it }
        layoutColumns(targetWidth, true)
    }
    
    /** Reset the left column (navigation) to the configured default width. */
    fun resetColumnWidth() {
        
        view.setBackgroundColor(App.instance.mutedColor)
        resizeButton.setColorFilter(App.instance.mutedColor)
        
        // In split mode columnWidth is 320 here. Outside split mode it holds the full view width
        // in dp.
        val defaultWidth = columnWidth.toDouble()
        layoutColumns(defaultWidth, true)
        saveColumnWidth(defaultWidth)
    }
    
    /** Widen the left column to the full width and store it.
     * We compute the target width in dp and layout accordingly. */
    fun expandDetail() {
        
        view.setBackgroundColor(App.instance.mutedColor)
        resizeButton.setColorFilter(App.instance.mutedColor)
        
        val width = view.width.toDouble()
        val wi = ViewUtils.doublePxToDpExact(asContext(), width)
        layoutColumns(wi, true)
        saveColumnWidth(wi)
    }
    
    fun setLocked(flag: Boolean) {
        locked = flag
    }

    fun setDragging(inDragging: Boolean) {
        dragging = inDragging
    }
    
    fun applyColors() {
        dividerLine.setBackgroundColor(App.instance.pitchTextColumn)
        resizeButton.setColorFilter(App.instance.pitchTextColumn)
        view.setBackgroundColor(App.instance.pitchTextColumn)
        navigationView.setBackgroundColor(App.instance.maxZoom)
        detailView.setBackgroundColor(App.instance.maxZoom)
    }
    
    fun setNavigationController(c: ImportPickerFragment?) {
        navigationController = c
        if (c != null) App.instance.navigationController = c
    }
    
    fun getNavigationController(): ImportPickerFragment? {
        return navigationController
    }
    
    fun getDetailController(): ImportPickerFragment? {
        return detailController
    }
    
    fun isSplitMode(): Boolean {
        return splitMode
    }
    
    fun isWide(): Boolean {
        return wide
    }
    
    /** The page shown in the navigation column. */
    val currentFragment: ImportPickerFragment?
        get() = navigationController

    /** The page on top of the navigation stack. */
    val topFragment: ImportPickerFragment?
        get() = App.instance.fragmentStack.lastOrNull()

    fun hasFragments(): Boolean {
        return App.instance.fragmentStack.isNotEmpty()
    }

    /** True while only the root page is on the navigation stack. */
    fun isShowingRoot(): Boolean {
        return App.instance.fragmentStack.size <= 1
    }

    /** Wide layouts show larger set list buttons and open popups as dialogs. */
    val isWideLayout: Boolean
        get() = wide

    val isSplitView: Boolean
        get() = splitMode

    fun isCompact(): Boolean {
        return splitMode
    }

    fun isTablet(): Boolean {
        return wide
    }

    fun usesDialogs(): Boolean {
        return wide
    }

    fun isLargeScreen(): Boolean {
        return ViewUtils.isTabletLayout(this)
    }
    
    fun isPortrait(): Boolean {
        return portrait
    }
    
    fun isResizeActive(): Boolean {
        return resizeActive
    }
    
    fun getTapCount(): Int {
        return tapCount
    }
    
    fun setTapCount(inTapCount: Int) {
        tapCount = inTapCount
    }
    
    fun setDetailController(detailViewController: ImportPickerFragment) {
        
        // Do not add new fragments if stopped
        if (isStopped()) {return}
        
        // Remember whether a detail controller was already shown
        val isNavEvent = (detailController != null)
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        if (detailController is ItemEditFragment) {
            val itemController = detailController as ItemEditFragment
            if (itemController is SettingsFragment) {
                // A settings editor is replaced when it holds a new item or when its editor reset
                // succeeds. Any other editor needs only a successful reset. Otherwise the current
                // detail stays and nothing is committed.
                if (itemController.getNewItem() == true || itemController.resetEditor() == true) {
                    // Fall through...
                } else {
                    // Keep the current detail
                    return
                }
            } else if (itemController.resetEditor() == false) {
                // Keep the current detail
                return
            }
        } else if (detailController is ChecklistEditFragment) {
            val checklistController = detailController as ChecklistEditFragment
            // A checklist that fails to save keeps the current detail on screen.
            if (checklistController.saveChanges() == false) {
                // Keep the current detail
                return
            }
        }
        if (detailController != null) {
            detailController?.dismissPickerIfDone(detailViewController)
            // The old detail is removed within the same transaction that adds the new one.
            transaction.remove(detailController!!)
            detailController = null
        }
        
        // Add new controller
        detailViewController.activity = this
        App.instance.detailViewController = detailViewController
        detailController = detailViewController
        if (detailViewController is TableFragment) {
            val tableController = detailViewController as TableFragment
            // A table shown in the detail column is flagged as the second table.
            tableController.setSecondTable(true)
        }
        transaction.add(R.id.detail_view, detailViewController, detailViewController.javaClass.simpleName)
        // The commit variant depends on whether a current fragment exists.
        if (App.instance.getCurrentFragment() != null) {
            transaction.commitAllowingStateLoss()
        } else {
            transaction.commit()
        }
        if (isNavEvent) {
            // Skip this for the first detail shown at launch
            App.instance.utilityToolbar.bindFragment(detailViewController)
        }
        
    }
    
    fun showNavigation(navigationController: ImportPickerFragment) {
        
        // Clear the stack and push the new root
        App.instance.fragmentStack.clear()
        App.instance.showFragment(this, navigationController, true)
        this.navigationController = navigationController
        App.instance.navigationController = navigationController
    }
    
    fun showDetailController(listView: Boolean, layoutCells: Boolean) {
        // A new module list is created when there is no detail, or when the current detail is not
        // a module list and is either exactly ItemEditFragment or a list view was requested.
        // Subclasses of ItemEditFragment do not match the exact class check.
        if (detailController == null || (detailController !is ModuleListFragment && (detailController!!::class == ItemEditFragment::class || listView))) {
            
            // Show a new module list
            val detailController = ModuleListFragment()
            App.instance.mainView.setDetailController(detailController)
        } else {
            if (layoutCells) {
                // Not new view, need to layout
                (detailController as? ModuleListFragment)?.onLayoutCells()
                (detailController as? ModuleListFragment)?.layoutCells()
            }
        }
    }
    
    fun showDefaultDetail() {
        // The check compares exact classes, so a subclass such as a settings editor is still
        // replaced by a plain ItemEditFragment.
        if (detailController == null || detailController!!::class != ItemEditFragment::class) {
            setDetailController(ItemEditFragment())
        }
    }
    
    /** Switch resize mode on or off and lay out the columns for it. */
    fun updateLayout(enableResize: Boolean) {
        if (splitMode) {
            if (enableResize) {
                var isFormEditing = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Show the default detail; if the form was editing, lay out again after a delay
                    isFormEditing = ((detailController as? FormFragment)?.keyboardVisible == true)
                    showDefaultDetail()
                    // An editing form may have refused the replacement, so the layout is retried
                    // after 250 ms. resizeActive is not set until that retry completes.
                    if (isFormEditing == true) {
                        App.instance.timerHandler.postDelayed({ updateLayout(enableResize) }, 250)
                        return
                    }
                }
                val width = view.width.toDouble()
                val wi = ViewUtils.doublePxToDpExact(asContext(), width)
                layoutColumns(wi, true)
                hideDivider()
            } else {
                val savedWidth = TextHelper.parseLeadingDouble(App.instance.getSetting("leftColumnWidth"))
                layoutColumns(savedWidth, true)
                showDividerViews()
            }
        }
        // This is set even outside split mode, so a later updateSplitLayout honors it.
        resizeActive = enableResize
    }
    
    /**
     * Persist the user's chosen left column width, unless resize mode is active.
     */
    fun saveColumnWidth(w: Double) {
        // While resize mode is active, widths are applied but never stored, so the user's normal
        // column width survives.
        if (resizeActive == false) {
            // Locale.US keeps the decimal separator a dot, matching how the value is parsed back.
            App.instance.putSetting("leftColumnWidth", String.format(Locale.US, "%.2f", w))
            App.instance.commitEdits()
        }
    }

    /** Split view keeps the navigation column on screen; it has no slide menu. */
    fun isSlideMenuMode(): Boolean {
        return false
    }

    /** True unless the activity is held in portrait. */
    fun allowsLandscape(): Boolean {
        return requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /** Shows or hides the column divider with its resize handle. */
    fun setAccessoryVisible(visible: Boolean) {
        dividerView.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
