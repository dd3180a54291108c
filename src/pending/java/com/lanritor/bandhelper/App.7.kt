package com.lanritor.bandhelper

import android.content.ServiceConnection
import android.os.Build
import android.support.multidex.MultiDexApplication
import android.util.Log
import com.lanritor.bandhelper.helpers.BandDataStore
import com.fasterxml.jackson.databind.ObjectMapper
import de.humatic.nmj.NMJSystemListener
import de.humatic.nmj.NetworkMidiListener
import app.screens.LayoutListFragment
import app.screens.LayoutPickerFragment
import util.DisplayUtils
import app.util.FormatHelper
import util.PrefUtils
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

class App : MultiDexApplication(), NetworkMidiListener, NMJSystemListener, ServiceConnection {

    private var currentProject = ""
    private var currentUser = ""
    private var accountNames = ArrayList<String>()
    private var pollIntervalMs = 250

    fun createDefaultLayouts() {
        val du = DisplayUtils.utils

        val mainMetrics = du.getWindowRect(getMainView())
        val mw = du.doublePxToDp(this, mainMetrics.width())
        val mh = du.doublePxToDp(this, mainMetrics.height())
        // Window sizes are converted to dp and then sorted by size, so the landscape and portrait
        // figures below do not depend on the orientation the device is in while this runs.
        val maxDim = mw.coerceAtLeast(mh)
        val minDim = mw.coerceAtMost(mh)

        val hp = getMainView().getActiveController()
        val ba = hp?.getActivity2()
        // A large header is 96 dp and the normal one 56 dp. The landscape and portrait headers are
        // checked separately with the arguments 2 and 1, so the two can differ. A null controller
        // or activity falls back to 56.
        val mhc = if (ba?.shouldUseLargeHeader(2) == true) 96.0 else 56.0
        val mhl = if (ba?.shouldUseLargeHeader(1) == true) 96.0 else 56.0
        val bhc = du.intPxToDpDouble(this, du.getNavigationBarHeight(this))
        // On a phone the navigation bar sits on the side in landscape, so it is taken from the
        // landscape width. On a tablet it stays at the bottom, so it is taken from the landscape
        // height through rnba instead.
        val lnba = if (!du.isTabletLayout(this)) bhc else 0.0
        val rnba = if (!du.isTabletLayout(this)) 0.0 else bhc

        val landscapeWidth = maxDim - lnba
        // Usable landscape height is the short side minus a fixed 25 dp, the header height and any
        // bottom navigation bar. For example, minDim 411, mhc 56 and rnba 0 give 411 - 25 - 56 =
        // 330.
        val landscapeHeight = minDim - 25.0 - mhc - rnba
        // Portrait width is the full short side. Nothing is subtracted because the navigation bar
        // never takes portrait width in this calculation.
        val portraitWidth = minDim - 0.0
        // In portrait the navigation bar is always subtracted from the height, since it sits at
        // the bottom in both layouts. For example, maxDim 684, mhl 56 and bhc 48 give 684 - 25 -
        // 56 - 48 = 555.
        val portraitHeight = maxDim - 25.0 - mhl - bhc

        // button sizes are scaled relative to a 660 unit reference
        val scaleCondensed = landscapeHeight / 660.0
        // For example, landscapeHeight 330 gives scaleCondensed 0.5. A 60 x 52.2 reference button
        // then becomes 30 x 26.1 dp. Portrait buttons scale by portraitWidth instead, so 411 dp
        // gives about 0.62.
        val scaleTall = portraitWidth / 660.0

        val layouts = BandDataStore.TableName.layouts
        // The new layouts are assigned to every project at once, as a comma-separated list of ids
        // in sortOrder.
        val projectIds = PrefUtils.helpers.join2(getDatabase().listIds(BandDataStore.TableName.projects, "sortOrder", false, false), ",")
        // In single-user mode the users field is written empty. The check above reads that as
        // visible to all users, so a later run still finds these layouts and does not duplicate
        // them.
        val userName = if (getSync().isSingleUser()) "" else currentUser
        val deviceModel = Build.MODEL
        // Every layout created in one run shares the same added timestamp and device model.
        val addedDate = FormatHelper.Companion.formatSqlDateTime(Date(), true)

        val existingLayouts = ArrayList<String>()
        for (layoutId in getDatabase().getTableData(layouts).keys) {
            val layoutData = getDatabase().getRecord(layouts, layoutId)
            if (layoutData != null) {
                // A missing users or projects field reaches split as null. The empty-list test
                // above relies on split returning an empty list in that case.
                val layoutUsers = PrefUtils.helpers.split((layoutData as HashMap<*, *>)["users"] as String?, ",")
                // An empty users list means the layout is shared, so it counts for every user,
                // just like a layout that names the current user.
                if (layoutUsers.size == 0 || layoutUsers.contains(currentUser)) {
                    val layoutProjects = PrefUtils.helpers.split(layoutData["projects"] as String?, ",")
                    // Only layouts assigned to the current project block creation. A matching
                    // layout in another project does not stop a new default from being added here.
                    if (layoutProjects.contains(currentProject)) {
                        // The stored width and height are strings. Only their leading integer is
                        // compared, so a value such as "684" or "684.0" reads as 684.
                        val layoutWidth = PrefUtils.helpers.parseLeadingInt(layoutData["width"] as String?)
                        val layoutHeight = PrefUtils.helpers.parseLeadingInt(layoutData["height"] as String?)

                        // A stored layout counts as already present when its width and height
                        // match this screen in either orientation, after rounding the dp sizes to
                        // whole numbers. For example, 411.4 x 683.6 dp matches a layout stored as
                        // 411 x 684 or as 684 x 411. Layouts saved for a different screen size
                        // never block creation here.
                        if ((layoutWidth == mw.roundToInt() && layoutHeight == mh.roundToInt()) || (layoutWidth == mh.roundToInt() && layoutHeight == mw.roundToInt())) {
                            // Each match is keyed as "<name> - portrait" or "<name> - landscape".
                            // The orientation comes from the stored height and width, not from the
                            // name. Any localized portrait suffix is stripped from the name first,
                            // so a name that carries the suffix still yields the same key the
                            // checks below build from the string resources.
                            existingLayouts.add((layoutData["name"] as String).replace(" - " + getString(R.string.ORIENTATION_PORTRAIT), "") + " - " + (if (layoutHeight > layoutWidth) "portrait" else "landscape"))
                        }
                    }
                }
            }
        }

        // Each item is written as type,centerX,centerY,width,height followed by type-specific options.
        // If serializing fails, the previous layout's items are reused.
        var itemsJson = ""
        // Compact screens get a different set. There is no landscape Overlapping Buttons, More
        // Buttons or More Controls layout, the big-fields layouts are portrait only, and landscape
        // Split View is created only when landscape is allowed.
        if (!getMainView().isCompactScreen()) {
            run {
                val layoutName = getString(R.string.LAYOUT_FULL_SCREEN_LYRICS)
                val altName = getString(R.string.LAYOUT_BIG_SET_LIST)
                // The layout is skipped if either this name or its alternate name already exists
                // in this orientation. A layout saved under the alternate name therefore still
                // blocks a duplicate.
                if (!existingLayouts.contains("$layoutName - landscape") && !existingLayouts.contains("$altName - landscape")) {
                    // 44 dp is held back below the song list, so the list ends above the bottom
                    // strip while the document viewer below still spans the full height.
                    val listHeight = landscapeHeight - 44.0
                    val itemsList = ArrayList<String>()
                    // Locale.US keeps the decimal point as ".". A comma decimal separator would
                    // break the comma-separated item fields. For example, a 684 x 286 dp list is
                    // written as "songList,342.00,143.00,684.00,286.00,...".
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,notesButton|tempoButton|pitchButton|automationButton|documentButton|recordingButton|midiButton,key|tempo|tags", landscapeWidth / 2, listHeight / 2, landscapeWidth, listHeight))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f,,,,0,1", landscapeWidth / 2, landscapeHeight / 2, landscapeWidth, landscapeHeight))

                    try {
                        // itemsJson is shared by every block. If this call throws, the value from
                        // the previous block is written instead. In the very first block it stays
                        // empty.
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("loadDefaultLayouts", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    // The first write passes a null id. Its result is the id that every remaining
                    // field of this record is written to, so the name write must come first.
                    val newId = getDatabase().writeField(layouts, null, "name", layoutName)
                    getDatabase().writeField(layouts, newId, "projects", projectIds)
                    getDatabase().writeField(layouts, newId, "users", userName)
                    getDatabase().writeField(layouts, newId, "items", itemsJson)
                    getDatabase().writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    getDatabase().writeField(layouts, newId, "toolbarItems", "currentTime,remainingTime,completionTime,")
                    getDatabase().writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    getDatabase().writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    // Width and height store the full screen size in this orientation, not the
                    // usable area. The existence check above compares against exactly these
                    // values.
                    getDatabase().writeField(layouts, newId, "width", String.format("%.0f", maxDim))
                    getDatabase().writeField(layouts, newId, "height", String.format("%.0f", minDim))
                    // usableHeight records the height the items were laid out for. For example,
                    // 330 is written for a 411-high landscape screen.
                    getDatabase().writeField(layouts, newId, "usableHeight", String.format("%.0f", landscapeHeight))
                    getDatabase().writeField(layouts, newId, "source", deviceModel)
                    getDatabase().writeField(layouts, newId, "added", addedDate)
                    // Each landscape and portrait pair shares one sortOrder, from 1 to 6 in
                    // creation order.
                    getDatabase().writeField(layouts, newId, "sortOrder", "1")
                    getDatabase().writeField(layouts, newId, "active", "1")
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_FULL_SCREEN_LYRICS)
                val altName = getString(R.string.LAYOUT_BIG_SET_LIST)
                if (!existingLayouts.contains("$layoutName - portrait") && !existingLayouts.contains("$altName - portrait")) {
                    // Same as the landscape version, but every size comes from the portrait width
                    // and height.
                    val listHeight = portraitHeight - 44.0
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,notesButton|tempoButton|pitchButton|automationButton|documentButton|recordingButton|midiButton,key|tempo|tags", portraitWidth / 2, listHeight / 2, portraitWidth, listHeight))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f,,,,0,1", portraitWidth / 2, portraitHeight / 2, portraitWidth, portraitHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = getDatabase().writeField(layouts, null, "name", layoutName)
                    getDatabase().writeField(layouts, newId, "projects", projectIds)
                    getDatabase().writeField(layouts, newId, "users", userName)
                    getDatabase().writeField(layouts, newId, "items", itemsJson)
                    getDatabase().writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    getDatabase().writeField(layouts, newId, "toolbarItems", "currentTime,remainingTime,completionTime,")
                    getDatabase().writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    getDatabase().writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    getDatabase().writeField(layouts, newId, "width", String.format("%.0f", minDim))
                    getDatabase().writeField(layouts, newId, "height", String.format("%.0f", maxDim))
                    getDatabase().writeField(layouts, newId, "usableHeight", String.format("%.0f", portraitHeight))
                    getDatabase().writeField(layouts, newId, "source", deviceModel)
                    getDatabase().writeField(layouts, newId, "added", addedDate)
                    getDatabase().writeField(layouts, newId, "sortOrder", "1")
                    getDatabase().writeField(layouts, newId, "active", "1")
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_OVERLAPPING_BUTTONS)
                if (!existingLayouts.contains("$layoutName - landscape")) {
                    // Two small buttons sit along the top right. The first one's center is 50 dp
                    // plus half a button in from the right edge, and each further button is one
                    // button width plus 8 dp further left. For example, with scale 0.5 on a 684 dp
                    // width: 30 dp wide, first at x 619, second at x 581.
                    val buttonWidth = 60.0 * scaleCondensed
                    val buttonHeight = 52.2 * scaleCondensed
                    val buttonX = landscapeWidth - 50.0 - buttonWidth / 2
                    val buttonY = buttonHeight / 2 + 8.0
                    // This equals half the width, so the document viewer is centered and covers
                    // the whole usable area under the buttons.
                    val viewerX = landscapeWidth - landscapeWidth / 2
                    val viewerY = landscapeHeight / 2
                    val itemsList = ArrayList<String>()
                    // The song list is a fixed 320 dp wide in landscape and 280 dp wide in
                    // portrait, anchored to the left edge.
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", 320.0 / 2, viewerY, 320.0, landscapeHeight))
                    val buttonSpacing = buttonWidth + 8.0
                    itemsList.add(String.format(Locale.US, "documentButton,%.2f,%.2f,%.2f,%.2f", buttonX - 0 * buttonSpacing, buttonY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "recordingButton,%.2f,%.2f,%.2f,%.2f", buttonX - buttonSpacing * 1, buttonY, buttonWidth, buttonHeight))
                    // Items appear in the list in this order. The full-size viewer comes after the
                    // buttons and the song list.
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f", viewerX, viewerY, landscapeWidth, landscapeHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = getDatabase().writeField(layouts, null, "name", layoutName)
                    getDatabase().writeField(layouts, newId, "projects", projectIds)
                    getDatabase().writeField(layouts, newId, "users", userName)
                    getDatabase().writeField(layouts, newId, "items", itemsJson)
                    getDatabase().writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    getDatabase().writeField(layouts, newId, "toolbarItems", "")
                    // Selecting a song closes the song list, and a two-finger tap toggles it,
                    // because here the list overlaps the viewer.
                    getDatabase().writeField(layouts, newId, "songSelectionActions", "closeSongList")
                    getDatabase().writeField(layouts, newId, "twoFingeredTapActions", "toggleSongList")
                    getDatabase().writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    getDatabase().writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    getDatabase().writeField(layouts, newId, "width", String.format("%.0f", maxDim))
                    getDatabase().writeField(layouts, newId, "height", String.format("%.0f", minDim))
                    getDatabase().writeField(layouts, newId, "usableHeight", String.format("%.0f", landscapeHeight))
                    getDatabase().writeField(layouts, newId, "source", deviceModel)
                    getDatabase().writeField(layouts, newId, "added", addedDate)
                    getDatabase().writeField(layouts, newId, "sortOrder", "2")
                    getDatabase().writeField(layouts, newId, "active", "1")
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_OVERLAPPING_BUTTONS)
                if (!existingLayouts.contains("$layoutName - portrait")) {
                    val buttonWidth = 60.0 * scaleTall
                    val buttonHeight = 52.2 * scaleTall
                    val buttonX = portraitWidth - 50.0 - buttonWidth / 2
                    val buttonY = buttonHeight / 2 + 8.0
                    val viewerX = portraitWidth - portraitWidth / 2
                    val viewerY = portraitHeight / 2
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", 280.0 / 2, viewerY, 280.0, portraitHeight))
                    val buttonSpacing = buttonWidth + 8.0
                    itemsList.add(String.format(Locale.US, "documentButton,%.2f,%.2f,%.2f,%.2f", buttonX - 0 * buttonSpacing, buttonY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "recordingButton,%.2f,%.2f,%.2f,%.2f", buttonX - buttonSpacing * 1, buttonY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f", viewerX, viewerY, portraitWidth, portraitHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = getDatabase().writeField(layouts, null, "name", layoutName)
                    getDatabase().writeField(layouts, newId, "projects", projectIds)
                    getDatabase().writeField(layouts, newId, "users", userName)
                    getDatabase().writeField(layouts, newId, "items", itemsJson)
                    getDatabase().writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    getDatabase().writeField(layouts, newId, "toolbarItems", "")
                    getDatabase().writeField(layouts, newId, "songSelectionActions", "closeSongList")
                    getDatabase().writeField(layouts, newId, "twoFingeredTapActions", "toggleSongList")
                    getDatabase().writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    getDatabase().writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    getDatabase().writeField(layouts, newId, "width", String.format("%.0f", minDim))
                    getDatabase().writeField(layouts, newId, "height", String.format("%.0f", maxDim))
                    getDatabase().writeField(layouts, newId, "usableHeight", String.format("%.0f", portraitHeight))
                    getDatabase().writeField(layouts, newId, "source", deviceModel)
                    getDatabase().writeField(layouts, newId, "added", addedDate)
                    getDatabase().writeField(layouts, newId, "sortOrder", "2")
                    getDatabase().writeField(layouts, newId, "active", "1")
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_MORE_BUTTONS)
                val altName = getString(R.string.LAYOUT_BIG_LYRICS)
                if (!existingLayouts.contains("$layoutName - landscape") && !existingLayouts.contains("$altName - landscape")) {
                    val listHeight = landscapeHeight - 44.0
                    val buttonWidth = 60.0 * scaleCondensed
                    val buttonHeight = 52.2 * scaleCondensed
                    // Buttons form one column. The column starts 10 dp times scale from the top
                    // and steps by the button height plus a 20 dp times scale gap. For example, at
                    // scale 0.5 the centers are at 13.05, 36.1 and 59.15, and so on.
                    val buttonGap = 20.0 * scaleCondensed
                    val buttonX = buttonGap + buttonWidth / 2
                    val firstButtonY = 10.0 * scaleCondensed + buttonHeight / 2
                    // The viewer takes the width that is left after the button column and 40 dp
                    // times scale of margin, and is right-aligned. For example, 684 - 30 - 20 =
                    // 634 wide, centered at x 367.
                    val viewerWidth = landscapeWidth - buttonWidth - 40 * scaleCondensed
                    val viewerX = landscapeWidth - viewerWidth / 2
                    val viewerY = listHeight / 2
                    val toolbarWidth = 53.0 * scaleCondensed
                    // The transpose toolbar is 2.6 times as tall as it is wide, and it sits 10 dp
                    // above the bottom of the list area.
                    val toolbarHeight = 2.6 * toolbarWidth
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", 320.0 / 2, viewerY, 320.0, listHeight))
                    val buttonSpacing = buttonHeight + buttonGap
                    itemsList.add(String.format(Locale.US, "songListButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + 0 * buttonSpacing, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "notesButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + 1 * buttonSpacing, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "documentButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + buttonSpacing * 2, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "recordingButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + 3 * buttonSpacing, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "tempoButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + 4 * buttonSpacing, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "midiButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + buttonSpacing * 5, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "transposeToolbar,%.2f,%.2f,%.2f,%.2f", buttonX, listHeight - toolbarHeight / 2 - 10, toolbarWidth, toolbarHeight))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f", viewerX, viewerY, viewerWidth, listHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = getDatabase().writeField(layouts, null, "name", layoutName)
                    getDatabase().writeField(layouts, newId, "projects", projectIds)
                    getDatabase().writeField(layouts, newId, "users", userName)
                    getDatabase().writeField(layouts, newId, "items", itemsJson)
                    getDatabase().writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    getDatabase().writeField(layouts, newId, "toolbarItems", "name,artist,key,name-1")
                    getDatabase().writeField(layouts, newId, "songSelectionActions", "closeSongList")
                    getDatabase().writeField(layouts, newId, "twoFingeredTapActions", "toggleSongList")
                    getDatabase().writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    getDatabase().writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    getDatabase().writeField(layouts, newId, "width", String.format("%.0f", maxDim))
                    getDatabase().writeField(layouts, newId, "height", String.format("%.0f", minDim))
                    getDatabase().writeField(layouts, newId, "usableHeight", String.format("%.0f", landscapeHeight))
                    getDatabase().writeField(layouts, newId, "source", deviceModel)
                    getDatabase().writeField(layouts, newId, "added", addedDate)
                    getDatabase().writeField(layouts, newId, "sortOrder", "3")
                    getDatabase().writeField(layouts, newId, "active", "1")
                    // This layout becomes the selected landscape layout, but only when it was
                    // newly created here. An existing one leaves the preference untouched.
                    setPreference("songLayoutSelected", newId)
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_MORE_BUTTONS)
                val altName = getString(R.string.LAYOUT_BIG_LYRICS)
                if (!existingLayouts.contains("$layoutName - portrait") && !existingLayouts.contains("$altName - portrait")) {
                    val listHeight = portraitHeight - 44.0
                    val buttonWidth = 60.0 * scaleTall
                    val buttonHeight = 52.2 * scaleTall
                    val buttonGap = 20.0 * scaleTall
                    // Portrait buttons sit in two rows at the bottom. Their centers fall at odd
                    // eighths of the width: 1/8, 3/8 and 5/8, with the toolbar at 7/8. For
                    // example, a 411 dp width puts them at 51.4, 154.1, 256.9 and 359.6.
                    val column = portraitWidth / 8
                    // rowOffset is half of a button plus two gaps, which places the lower row's
                    // center that far above the bottom of the list area.
                    val rowOffset = (buttonHeight + buttonGap * 2) / 2
                    val rowSpacing = buttonHeight + buttonGap
                    // The viewer ends above both button rows and one extra gap, so the buttons do
                    // not cover the document.
                    val viewerHeight = listHeight - rowSpacing * 2 - buttonGap
                    val viewerX = portraitWidth - portraitWidth / 2
                    val viewerY = viewerHeight / 2
                    val toolbarWidth = 53.0 * scaleTall
                    val toolbarHeight = 2.6 * toolbarWidth
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", 280.0 / 2, listHeight / 2, 280.0, listHeight))
                    val firstColumnX = column * 1
                    val upperRowY = listHeight - 1 * rowSpacing - rowOffset
                    itemsList.add(String.format(Locale.US, "songListButton,%.2f,%.2f,%.2f,%.2f", firstColumnX, upperRowY, buttonWidth, buttonHeight))
                    val secondColumnX = 3 * column
                    itemsList.add(String.format(Locale.US, "documentButton,%.2f,%.2f,%.2f,%.2f", secondColumnX, upperRowY, buttonWidth, buttonHeight))
                    val thirdColumnX = 5 * column
                    itemsList.add(String.format(Locale.US, "recordingButton,%.2f,%.2f,%.2f,%.2f", thirdColumnX, upperRowY, buttonWidth, buttonHeight))
                    val lowerRowY = listHeight - 0 * rowSpacing - rowOffset
                    itemsList.add(String.format(Locale.US, "midiButton,%.2f,%.2f,%.2f,%.2f", firstColumnX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "notesButton,%.2f,%.2f,%.2f,%.2f", secondColumnX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "tempoButton,%.2f,%.2f,%.2f,%.2f", thirdColumnX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "transposeToolbar,%.2f,%.2f,%.2f,%.2f", 7 * column, listHeight - rowSpacing, toolbarWidth, toolbarHeight))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f", viewerX, viewerY, portraitWidth, viewerHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = getDatabase().writeField(layouts, null, "name", layoutName)
                    getDatabase().writeField(layouts, newId, "projects", projectIds)
                    getDatabase().writeField(layouts, newId, "users", userName)
                    getDatabase().writeField(layouts, newId, "items", itemsJson)
                    getDatabase().writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    getDatabase().writeField(layouts, newId, "toolbarItems", "name,artist,key,name-1")
                    getDatabase().writeField(layouts, newId, "songSelectionActions", "closeSongList")
                    getDatabase().writeField(layouts, newId, "twoFingeredTapActions", "toggleSongList")
                    getDatabase().writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    getDatabase().writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    getDatabase().writeField(layouts, newId, "width", String.format("%.0f", minDim))
                    getDatabase().writeField(layouts, newId, "height", String.format("%.0f", maxDim))
                    getDatabase().writeField(layouts, newId, "usableHeight", String.format("%.0f", portraitHeight))
                    getDatabase().writeField(layouts, newId, "source", deviceModel)
                    getDatabase().writeField(layouts, newId, "added", addedDate)
                    getDatabase().writeField(layouts, newId, "sortOrder", "3")
                    getDatabase().writeField(layouts, newId, "active", "1")
                    // Only a newly created portrait layout becomes the selected portrait layout.
                    setPreference("songLayoutSelectedPortrait", newId)
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_MORE_CONTROLS)
                if (!existingLayouts.contains("$layoutName - landscape")) {
                    val listHeight = landscapeHeight - 44.0
                    // Everything right of the 320 dp song list forms a panel. Its height leaves 88
                    // dp at the bottom for the recording controls.
                    val panelWidth = landscapeWidth - 320.0
                    val panelHeight = listHeight - 88.0
                    val panelX = panelWidth / 2 + 320.0
                    val panelY = panelHeight / 2
                    val halfPanel = 0.5 * panelWidth
                    // The left half of the panel is split into three equal sections for documents,
                    // recordings and MIDI. Each section is 20 dp narrower than half the panel,
                    // with line dividers between them.
                    val sectionHeight = panelHeight / 3
                    val sectionX = (halfPanel - 20) / 2 + 320.0
                    val sectionY = sectionHeight / 2
                    val buttonWidth = 60.0 * scaleCondensed
                    val buttonHeight = 52.2 * scaleCondensed
                    val rightColumnLeft = halfPanel + 320.0
                    val firstButtonX = rightColumnLeft + buttonWidth / 2
                    // The button row sits 10 dp above the bottom of the panel. The notes viewer
                    // above it loses one button height plus 20 dp.
                    val buttonY = panelHeight - buttonHeight / 2 - 10.0
                    val notesHeight = panelHeight - buttonHeight - 20.0
                    val notesX = rightColumnLeft + halfPanel / 2
                    val notesY = notesHeight / 2
                    // Four buttons are spread across the right half of the panel with three equal
                    // spaces between them. For example, a 364 dp panel gives a 182 dp half. With
                    // 30 dp buttons the space is (182 - 120) / 3 = 20.67.
                    val buttonSpace = (halfPanel - 4 * buttonWidth) / 3
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", 320.0 / 2, listHeight / 2, 320.0, listHeight))
                    val sectionWidth = halfPanel - 20.0
                    // The trailing 80 is an extra option for the multiple-button items. It is kept
                    // the same for all three sections.
                    itemsList.add(String.format(Locale.US, "multipleDocumentButtons,%.2f,%.2f,%.2f,%.2f,80", sectionX, sectionY + sectionHeight * 0, sectionWidth, sectionHeight))
                    val firstDivider = sectionHeight * 1
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", sectionX, firstDivider, sectionWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "multipleRecordingButtons,%.2f,%.2f,%.2f,%.2f,80", sectionX, sectionY + firstDivider, sectionWidth, sectionHeight))
                    val secondDivider = sectionHeight * 2
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", sectionX, secondDivider, sectionWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "multipleMidiButtons,%.2f,%.2f,%.2f,%.2f,80", sectionX, sectionY + secondDivider, sectionWidth, sectionHeight))
                    // This divider spans the full panel width along the bottom of the third
                    // section.
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", panelWidth / 2.0 + 320.0, sectionHeight * 3, panelWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "notesViewer,%.2f,%.2f,%.2f,%.2f", notesX, notesY, halfPanel, notesHeight))
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", notesX, notesHeight, halfPanel, 32.0))
                    itemsList.add(String.format(Locale.US, "tempoButton,%.2f,%.2f,%.2f,%.2f", firstButtonX + buttonWidth * 0 + buttonSpace * 0, buttonY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "pitchButton,%.2f,%.2f,%.2f,%.2f", firstButtonX + buttonWidth * 1 + buttonSpace * 1, buttonY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "previousSongButton,%.2f,%.2f,%.2f,%.2f", firstButtonX + buttonWidth * 2 + buttonSpace * 2, buttonY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "nextSongButton,%.2f,%.2f,%.2f,%.2f", firstButtonX + buttonWidth * 3 + buttonSpace * 3, buttonY, buttonWidth, buttonHeight))
                    // The recording controls fill the 88 dp strip held back below the panel.
                    itemsList.add(String.format(Locale.US, "recordingControls,%.2f,%.2f,%.2f,%.2f", panelX, listHeight - 88.0 / 2, panelWidth, 88.0))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f,,,,0,0", panelX, panelY, panelWidth, panelHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = getDatabase().writeField(layouts, null, "name", layoutName)
                    getDatabase().writeField(layouts, newId, "projects", projectIds)
                    getDatabase().writeField(layouts, newId, "users", userName)
                    getDatabase().writeField(layouts, newId, "items", itemsJson)
                    getDatabase().writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    getDatabase().writeField(layouts, newId, "toolbarItems", "currentTime,artist,tags,key")
                    getDatabase().writeField(layouts, newId, "songSelectionActions", "closeDocument")
                    getDatabase().writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    getDatabase().writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    getDatabase().writeField(layouts, newId, "width", String.format("%.0f", maxDim))
                    getDatabase().writeField(layouts, newId, "height", String.format("%.0f", minDim))
                    getDatabase().writeField(layouts, newId, "usableHeight", String.format("%.0f", landscapeHeight))
                    getDatabase().writeField(layouts, newId, "source", deviceModel)
                    getDatabase().writeField(layouts, newId, "added", addedDate)
                    getDatabase().writeField(layouts, newId, "sortOrder", "4")
                    getDatabase().writeField(layouts, newId, "active", "1")
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_MORE_CONTROLS)
                if (!existingLayouts.contains("$layoutName - portrait")) {
                    val listHeight = portraitHeight - 44.0
                    val panelWidth = portraitWidth - 280.0
                    val panelHeight = listHeight - 88.0
                    val panelX = panelWidth / 2 + 280.0
                    val panelY = panelHeight / 2
                    val halfPanel = 0.5 * panelWidth
                    val sectionHeight = panelHeight / 3
                    val sectionX = (halfPanel - 20) / 2 + 280.0
                    val sectionY = sectionHeight / 2
                    val buttonWidth = 60.0 * scaleTall
                    val buttonHeight = 52.2 * scaleTall
                    val buttonGap = 20.0 * scaleTall
                    val rightColumnLeft = halfPanel + 280.0
                    val firstButtonX = rightColumnLeft + buttonWidth / 2
                    val rowOffset = (buttonHeight + buttonGap * 2) / 2
                    val rowSpacing = buttonHeight + buttonGap
                    val notesHeight = panelHeight - rowSpacing * 2
                    val notesX = rightColumnLeft + halfPanel / 2
                    val notesY = notesHeight / 2
                    // In portrait only three buttons share a row, so two spaces divide the
                    // remaining width.
                    val buttonSpace = (halfPanel - buttonWidth * 3) / 2
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", 280.0 / 2, listHeight / 2, 280.0, listHeight))
                    val sectionWidth = halfPanel - 20.0
                    itemsList.add(String.format(Locale.US, "multipleDocumentButtons,%.2f,%.2f,%.2f,%.2f,80", sectionX, sectionY + sectionHeight * 0, sectionWidth, sectionHeight))
                    val firstDivider = sectionHeight * 1
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", sectionX, firstDivider, sectionWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "multipleRecordingButtons,%.2f,%.2f,%.2f,%.2f,80", sectionX, sectionY + firstDivider, sectionWidth, sectionHeight))
                    val secondDivider = sectionHeight * 2
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", sectionX, secondDivider, sectionWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "multipleMidiButtons,%.2f,%.2f,%.2f,%.2f,80", sectionX, sectionY + secondDivider, sectionWidth, sectionHeight))
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", panelWidth / 2.0 + 280.0, sectionHeight * 3, panelWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "notesViewer,%.2f,%.2f,%.2f,%.2f", notesX, notesY, halfPanel, notesHeight))
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", notesX, notesHeight, halfPanel, 32.0))
                    val leftButtonX = firstButtonX + buttonWidth * 0 + buttonSpace * 0
                    val halfGap = buttonGap / 2.0
                    // Adding half a gap moves both rows down so the lower one sits closer to the
                    // bottom of the panel.
                    val upperRowY = panelHeight - rowSpacing * 1 - rowOffset + halfGap
                    itemsList.add(String.format(Locale.US, "tempoButton,%.2f,%.2f,%.2f,%.2f", leftButtonX, upperRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "pitchButton,%.2f,%.2f,%.2f,%.2f", firstButtonX + buttonWidth * 1 + 1 * buttonSpace, upperRowY, buttonWidth, buttonHeight))
                    val rightButtonX = firstButtonX + buttonWidth * 2 + buttonSpace * 2
                    itemsList.add(String.format(Locale.US, "automationButton,%.2f,%.2f,%.2f,%.2f", rightButtonX, upperRowY, buttonWidth, buttonHeight))
                    val lowerRowY = panelHeight - rowSpacing * 0 - rowOffset + halfGap
                    itemsList.add(String.format(Locale.US, "previousSongButton,%.2f,%.2f,%.2f,%.2f", leftButtonX, lowerRowY, buttonWidth, buttonHeight))
                    // The lower row uses only the left and right positions, leaving the middle
                    // empty.
                    itemsList.add(String.format(Locale.US, "nextSongButton,%.2f,%.2f,%.2f,%.2f", rightButtonX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "recordingControls,%.2f,%.2f,%.2f,%.2f", panelX, listHeight - 88.0 / 2, panelWidth, 88.0))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f,,,,0,0", panelX, panelY, panelWidth, panelHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = getDatabase().writeField(layouts, null, "name", layoutName)
                    getDatabase().writeField(layouts, newId, "projects", projectIds)
                    getDatabase().writeField(layouts, newId, "users", userName)
                    getDatabase().writeField(layouts, newId, "items", itemsJson)
                    getDatabase().writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    getDatabase().writeField(layouts, newId, "toolbarItems", "currentTime,artist,tags,key")
                    getDatabase().writeField(layouts, newId, "songSelectionActions", "closeDocument")
                    getDatabase().writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    getDatabase().writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    getDatabase().writeField(layouts, newId, "width", String.format("%.0f", minDim))
                    getDatabase().writeField(layouts, newId, "height", String.format("%.0f", maxDim))
                    getDatabase().writeField(layouts, newId, "usableHeight", String.format("%.0f", portraitHeight))
                    getDatabase().writeField(layouts, newId, "source", deviceModel)
                    getDatabase().writeField(layouts, newId, "added", addedDate)
                    getDatabase().writeField(layouts, newId, "sortOrder", "4")
                    getDatabase().writeField(layouts, newId, "active", "1")
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_BIG_FIELDS)
                if (!existingLayouts.contains("$layoutName - landscape")) {
                    val listHeight = landscapeHeight - 44.0
                    val buttonWidth = 60.0 * scaleCondensed
                    val buttonHeight = 52.2 * scaleCondensed
                    val buttonGap = 20.0 * scaleCondensed
                    val buttonX = buttonGap + 320.0 + buttonWidth / 2
                    val firstButtonY = 10.0 * scaleCondensed + buttonHeight / 2
                    val fieldWidth = landscapeWidth - 320.0 - buttonWidth - 40 * scaleCondensed
                    // Five fields of equal height stack to the right of the button column. A 32 dp
                    // line is placed at each field boundary.
                    val fieldHeight = listHeight / 5
                    val fieldX = landscapeWidth - fieldWidth / 2
                    val fieldY = fieldHeight / 2
                    val toolbarWidth = 53.0 * scaleCondensed
                    val toolbarHeight = 2.6 * toolbarWidth
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", 320.0 / 2, listHeight / 2, 320.0, listHeight))
                    val buttonSpacing = buttonHeight + buttonGap
                    itemsList.add(String.format(Locale.US, "notesButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + buttonSpacing * 0, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "documentButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + buttonSpacing * 1, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "recordingButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + buttonSpacing * 2, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "tempoButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + buttonSpacing * 3, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "midiButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + buttonSpacing * 4, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "automationButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + buttonSpacing * 5, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "transposeToolbar,%.2f,%.2f,%.2f,%.2f", buttonX, listHeight - toolbarHeight / 2 - 10, toolbarWidth, toolbarHeight))
                    itemsList.add(String.format(Locale.US, "titleField,%.2f,%.2f,%.2f,%.2f,1,", fieldX, fieldY + fieldHeight * 0, fieldWidth, fieldHeight))
                    val firstDivider = fieldHeight * 1
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", fieldX, firstDivider, fieldWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "artistField,%.2f,%.2f,%.2f,%.2f,1,", fieldX, fieldY + firstDivider, fieldWidth, fieldHeight))
                    val secondDivider = fieldHeight * 2
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", fieldX, secondDivider, fieldWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "tagsField,%.2f,%.2f,%.2f,%.2f,1,", fieldX, fieldY + secondDivider, fieldWidth, fieldHeight))
                    val thirdDivider = fieldHeight * 3
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", fieldX, thirdDivider, fieldWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "keyField,%.2f,%.2f,%.2f,%.2f,1,", fieldX, fieldY + thirdDivider, fieldWidth, fieldHeight))
                    val fourthDivider = 4 * fieldHeight
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", fieldX, fourthDivider, fieldWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "tempoField,%.2f,%.2f,%.2f,%.2f,1,", fieldX, fieldY + fourthDivider, fieldWidth, fieldHeight))
                    // The document viewer is listed last and spans the full usable area.
                    // twoFingeredTapActions toggles it over the fields.
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f,,,,0,1", landscapeWidth / 2, landscapeHeight / 2, landscapeWidth, landscapeHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = getDatabase().writeField(layouts, null, "name", layoutName)
                    getDatabase().writeField(layouts, newId, "projects", projectIds)
                    getDatabase().writeField(layouts, newId, "users", userName)
                    getDatabase().writeField(layouts, newId, "items", itemsJson)
                    getDatabase().writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    getDatabase().writeField(layouts, newId, "toolbarItems", "currentTime,completionTime")
                    getDatabase().writeField(layouts, newId, "twoFingeredTapActions", "toggleDocument")
                    getDatabase().writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    getDatabase().writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    getDatabase().writeField(layouts, newId, "width", String.format("%.0f", maxDim))
                    getDatabase().writeField(layouts, newId, "height", String.format("%.0f", minDim))
                    getDatabase().writeField(layouts, newId, "usableHeight", String.format("%.0f", landscapeHeight))
                    getDatabase().writeField(layouts, newId, "source", deviceModel)
                    getDatabase().writeField(layouts, newId, "added", addedDate)
                    getDatabase().writeField(layouts, newId, "sortOrder", "5")
                    getDatabase().writeField(layouts, newId, "active", "1")
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_BIG_FIELDS)
                if (!existingLayouts.contains("$layoutName - portrait")) {
                    val listHeight = portraitHeight - 44.0
                    val buttonWidth = 60.0 * scaleTall
                    val buttonHeight = 52.2 * scaleTall
                    val buttonGap = 20.0 * scaleTall
                    val fieldWidth = portraitWidth - 280.0
                    // Here the column grid uses only the width right of the 280 dp song list, so
                    // each center is offset by 280.
                    val column = fieldWidth / 8
                    val rowOffset = (buttonHeight + buttonGap * 2) / 2
                    val rowSpacing = buttonHeight + buttonGap
                    // The fields share whatever height the two button rows leave, in five equal
                    // parts.
                    val fieldHeight = (listHeight - rowSpacing * 2) / 5
                    val fieldX = fieldWidth / 2 + 280.0
                    val fieldY = fieldHeight / 2
                    val toolbarWidth = 53.0 * scaleTall
                    val toolbarHeight = 2.6 * toolbarWidth
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", 280.0 / 2, listHeight / 2, 280.0, listHeight))
                    val firstColumnX = column * 1 + 280.0
                    val halfGap = buttonGap / 2
                    val upperRowY = listHeight - rowSpacing * 1 - rowOffset + halfGap
                    itemsList.add(String.format(Locale.US, "notesButton,%.2f,%.2f,%.2f,%.2f", firstColumnX, upperRowY, buttonWidth, buttonHeight))
                    val secondColumnX = column * 3 + 280.0
                    itemsList.add(String.format(Locale.US, "documentButton,%.2f,%.2f,%.2f,%.2f", secondColumnX, upperRowY, buttonWidth, buttonHeight))
                    val thirdColumnX = column * 5 + 280.0
                    itemsList.add(String.format(Locale.US, "recordingButton,%.2f,%.2f,%.2f,%.2f", thirdColumnX, upperRowY, buttonWidth, buttonHeight))
                    val lowerRowY = listHeight - rowSpacing * 0 - rowOffset + halfGap
                    itemsList.add(String.format(Locale.US, "tempoButton,%.2f,%.2f,%.2f,%.2f", firstColumnX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "midiButton,%.2f,%.2f,%.2f,%.2f", secondColumnX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "automationButton,%.2f,%.2f,%.2f,%.2f", thirdColumnX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "transposeToolbar,%.2f,%.2f,%.2f,%.2f", column * 7 + 280.0, listHeight - (buttonHeight + halfGap), toolbarWidth, toolbarHeight))
                    itemsList.add(String.format(Locale.US, "titleField,%.2f,%.2f,%.2f,%.2f,1,", fieldX, fieldY + 0 * fieldHeight, fieldWidth, fieldHeight))
                    val firstDivider = 1 * fieldHeight
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", fieldX, firstDivider, fieldWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "artistField,%.2f,%.2f,%.2f,%.2f,1,", fieldX, fieldY + firstDivider, fieldWidth, fieldHeight))
                    val secondDivider = fieldHeight * 2
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", fieldX, secondDivider, fieldWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "tagsField,%.2f,%.2f,%.2f,%.2f,1,", fieldX, fieldY + secondDivider, fieldWidth, fieldHeight))
                    val thirdDivider = fieldHeight * 3
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", fieldX, thirdDivider, fieldWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "keyField,%.2f,%.2f,%.2f,%.2f,1,", fieldX, fieldY + thirdDivider, fieldWidth, fieldHeight))
                    val fourthDivider = 4 * fieldHeight
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", fieldX, fourthDivider, fieldWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "tempoField,%.2f,%.2f,%.2f,%.2f,1,", fieldX, fieldY + fourthDivider, fieldWidth, fieldHeight))
                    // This portrait version also draws a line under the last field, where the
                    // button rows begin.
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", fieldX, fieldHeight * 5, fieldWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f,,,,0,1", portraitWidth / 2, portraitHeight / 2, portraitWidth, portraitHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = getDatabase().writeField(layouts, null, "name", layoutName)
                    getDatabase().writeField(layouts, newId, "projects", projectIds)
                    getDatabase().writeField(layouts, newId, "users", userName)
                    getDatabase().writeField(layouts, newId, "items", itemsJson)
                    getDatabase().writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    getDatabase().writeField(layouts, newId, "toolbarItems", "currentTime,completionTime")
                    getDatabase().writeField(layouts, newId, "twoFingeredTapActions", "toggleDocument")
                    getDatabase().writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    getDatabase().writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    getDatabase().writeField(layouts, newId, "width", String.format("%.0f", minDim))
                    getDatabase().writeField(layouts, newId, "height", String.format("%.0f", maxDim))
                    getDatabase().writeField(layouts, newId, "usableHeight", String.format("%.0f", portraitHeight))
                    getDatabase().writeField(layouts, newId, "source", deviceModel)
                    getDatabase().writeField(layouts, newId, "added", addedDate)
                    getDatabase().writeField(layouts, newId, "sortOrder", "5")
                    getDatabase().writeField(layouts, newId, "active", "1")
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_SPLIT_VIEW)
                if (!existingLayouts.contains("$layoutName - landscape")) {
                    val listHeight = landscapeHeight - 44.0
                    val buttonWidth = 60.0 * scaleCondensed
                    val buttonHeight = 52.2 * scaleCondensed
                    val buttonGap = 20.0 * scaleCondensed
                    val buttonX = buttonGap + 320.0 + buttonWidth / 2
                    val firstButtonY = 10.0 * scaleCondensed + buttonHeight / 2
                    val viewerWidth = landscapeWidth - 320.0 - buttonWidth - 40 * scaleCondensed
                    val viewerX = landscapeWidth - viewerWidth / 2
                    val viewerY = listHeight / 2
                    val toolbarWidth = scaleCondensed * 53.0
                    val toolbarHeight = 2.6 * toolbarWidth
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", 320.0 / 2, viewerY, 320.0, listHeight))
                    val buttonSpacing = buttonHeight + buttonGap
                    itemsList.add(String.format(Locale.US, "notesButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + 0 * buttonSpacing, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "documentButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + 1 * buttonSpacing, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "recordingButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + buttonSpacing * 2, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "tempoButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + 3 * buttonSpacing, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "midiButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + 4 * buttonSpacing, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "automationButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + buttonSpacing * 5, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "transposeToolbar,%.2f,%.2f,%.2f,%.2f", buttonX, listHeight - toolbarHeight / 2 - 10, toolbarWidth, toolbarHeight))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f", viewerX, viewerY, viewerWidth, listHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = getDatabase().writeField(layouts, null, "name", layoutName)
                    getDatabase().writeField(layouts, newId, "projects", projectIds)
                    getDatabase().writeField(layouts, newId, "users", userName)
                    getDatabase().writeField(layouts, newId, "items", itemsJson)
                    getDatabase().writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    getDatabase().writeField(layouts, newId, "toolbarItems", "name,artist,key,name-1")
                    getDatabase().writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    getDatabase().writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    getDatabase().writeField(layouts, newId, "width", String.format("%.0f", maxDim))
                    getDatabase().writeField(layouts, newId, "height", String.format("%.0f", minDim))
                    getDatabase().writeField(layouts, newId, "usableHeight", String.format("%.0f", landscapeHeight))
                    getDatabase().writeField(layouts, newId, "source", deviceModel)
                    getDatabase().writeField(layouts, newId, "added", addedDate)
                    getDatabase().writeField(layouts, newId, "sortOrder", "6")
                    getDatabase().writeField(layouts, newId, "active", "1")
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_SPLIT_VIEW)
                if (!existingLayouts.contains("$layoutName - portrait")) {
                    val listHeight = portraitHeight - 44.0
                    val buttonWidth = 60.0 * scaleTall
                    val buttonHeight = 52.2 * scaleTall
                    val buttonGap = 20.0 * scaleTall
                    val viewerWidth = portraitWidth - 280.0
                    val column = viewerWidth / 8
                    val rowOffset = (buttonHeight + buttonGap * 2) / 2
                    val rowSpacing = buttonHeight + buttonGap
                    val viewerHeight = listHeight - rowSpacing * 2 - buttonGap
                    val viewerX = portraitWidth - viewerWidth / 2
                    val viewerY = viewerHeight / 2
                    val toolbarWidth = scaleTall * 53.0
                    val toolbarHeight = 2.6 * toolbarWidth
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", 280.0 / 2, listHeight / 2, 280.0, listHeight))
                    val firstColumnX = column * 1 + 280.0
                    val upperRowY = listHeight - 1 * rowSpacing - rowOffset
                    itemsList.add(String.format(Locale.US, "notesButton,%.2f,%.2f,%.2f,%.2f", firstColumnX, upperRowY, buttonWidth, buttonHeight))
                    val secondColumnX = 3 * column + 280.0
                    itemsList.add(String.format(Locale.US, "documentButton,%.2f,%.2f,%.2f,%.2f", secondColumnX, upperRowY, buttonWidth, buttonHeight))
                    val thirdColumnX = 5 * column + 280.0
                    itemsList.add(String.format(Locale.US, "recordingButton,%.2f,%.2f,%.2f,%.2f", thirdColumnX, upperRowY, buttonWidth, buttonHeight))
                    val lowerRowY = listHeight - 0 * rowSpacing - rowOffset
                    itemsList.add(String.format(Locale.US, "tempoButton,%.2f,%.2f,%.2f,%.2f", firstColumnX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "midiButton,%.2f,%.2f,%.2f,%.2f", secondColumnX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "automationButton,%.2f,%.2f,%.2f,%.2f", thirdColumnX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "transposeToolbar,%.2f,%.2f,%.2f,%.2f", column * 7 + 280.0, listHeight - rowSpacing, toolbarWidth, toolbarHeight))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f", viewerX, viewerY, viewerWidth, viewerHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = getDatabase().writeField(layouts, null, "name", layoutName)
                    getDatabase().writeField(layouts, newId, "projects", projectIds)
                    getDatabase().writeField(layouts, newId, "users", userName)
                    getDatabase().writeField(layouts, newId, "items", itemsJson)
                    getDatabase().writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    getDatabase().writeField(layouts, newId, "toolbarItems", "name,artist,key,name-1")
                    getDatabase().writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    getDatabase().writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    getDatabase().writeField(layouts, newId, "width", String.format("%.0f", minDim))
                    getDatabase().writeField(layouts, newId, "height", String.format("%.0f", maxDim))
                    getDatabase().writeField(layouts, newId, "usableHeight", String.format("%.0f", portraitHeight))
                    getDatabase().writeField(layouts, newId, "source", deviceModel)
                    getDatabase().writeField(layouts, newId, "added", addedDate)
                    getDatabase().writeField(layouts, newId, "sortOrder", "6")
                    getDatabase().writeField(layouts, newId, "active", "1")
                }
            }
        } else {
            run {
                val layoutName = getString(R.string.LAYOUT_FULL_SCREEN_LYRICS)
                val altName = getString(R.string.LAYOUT_BIG_SET_LIST)
                if (!existingLayouts.contains("$layoutName - portrait") && !existingLayouts.contains("$altName - portrait")) {
                    val listHeight = portraitHeight - 44.0
                    val itemsList = ArrayList<String>()
                    // On compact screens the song list carries fewer inline buttons and fields
                    // than in the larger version.
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,notesButton|documentButton|recordingButton,key|timeSignature|tags", portraitWidth / 2, listHeight / 2, portraitWidth, listHeight))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f,,,,0,1", portraitWidth / 2, portraitHeight / 2, portraitWidth, portraitHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = getDatabase().writeField(layouts, null, "name", layoutName)
                    getDatabase().writeField(layouts, newId, "projects", projectIds)
                    getDatabase().writeField(layouts, newId, "users", userName)
                    getDatabase().writeField(layouts, newId, "items", itemsJson)
                    getDatabase().writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    getDatabase().writeField(layouts, newId, "toolbarItems", "currentTime,remainingTime,completionTime,")
                    getDatabase().writeField(layouts, newId, "songSelectionActions", "toggleDocument")
                    getDatabase().writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    getDatabase().writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    getDatabase().writeField(layouts, newId, "width", String.format("%.0f", minDim))
                    getDatabase().writeField(layouts, newId, "height", String.format("%.0f", maxDim))
                    getDatabase().writeField(layouts, newId, "usableHeight", String.format("%.0f", portraitHeight))
                    getDatabase().writeField(layouts, newId, "source", deviceModel)
                    getDatabase().writeField(layouts, newId, "added", addedDate)
                    getDatabase().writeField(layouts, newId, "sortOrder", "1")
                    getDatabase().writeField(layouts, newId, "active", "1")
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_FULL_SCREEN_LYRICS)
                val altName = getString(R.string.LAYOUT_BIG_SET_LIST)
                if (!existingLayouts.contains("$layoutName - landscape") && !existingLayouts.contains("$altName - landscape")) {
                    val centerX = landscapeWidth / 2
                    val centerY = landscapeHeight / 2
                    val itemsList = ArrayList<String>()
                    // The compact landscape song list fills the whole usable area with no 44 dp
                    // bottom reserve, and it overlaps the viewer.
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,notesButton|recordingButton,key|timeSignature|tags", centerX, centerY, landscapeWidth, landscapeHeight))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f,,,,0,1", centerX, centerY, landscapeWidth, landscapeHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = getDatabase().writeField(layouts, null, "name", layoutName)
                    getDatabase().writeField(layouts, newId, "projects", projectIds)
                    getDatabase().writeField(layouts, newId, "users", userName)
                    getDatabase().writeField(layouts, newId, "items", itemsJson)
                    getDatabase().writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    getDatabase().writeField(layouts, newId, "toolbarItems", "")
                    getDatabase().writeField(layouts, newId, "songSelectionActions", "toggleDocument")
                    getDatabase().writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    getDatabase().writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    getDatabase().writeField(layouts, newId, "width", String.format("%.0f", maxDim))
                    getDatabase().writeField(layouts, newId, "height", String.format("%.0f", minDim))
                    getDatabase().writeField(layouts, newId, "usableHeight", String.format("%.0f", landscapeHeight))
                    getDatabase().writeField(layouts, newId, "source", deviceModel)
                    getDatabase().writeField(layouts, newId, "added", addedDate)
                    getDatabase().writeField(layouts, newId, "sortOrder", "1")
                    getDatabase().writeField(layouts, newId, "active", "1")
                    // On compact screens the landscape selection goes to this layout instead of
                    // More Buttons, which is not created here.
                    setPreference("songLayoutSelected", newId)
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_OVERLAPPING_BUTTONS)
                if (!existingLayouts.contains("$layoutName - portrait")) {
                    val buttonWidth = 60.0 * scaleTall
                    val buttonHeight = 52.2 * scaleTall
                    val buttonX = portraitWidth - 50.0 - buttonWidth / 2
                    val buttonY = buttonHeight / 2 + 8.0
                    val listX = portraitWidth / 2
                    val viewerX = portraitWidth - listX
                    val viewerY = portraitHeight / 2
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", listX, viewerY, portraitWidth, portraitHeight))
                    val buttonSpacing = buttonWidth + 8.0
                    itemsList.add(String.format(Locale.US, "documentButton,%.2f,%.2f,%.2f,%.2f", buttonX - 0 * buttonSpacing, buttonY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "recordingButton,%.2f,%.2f,%.2f,%.2f", buttonX - buttonSpacing * 1, buttonY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f", viewerX, viewerY, portraitWidth, portraitHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = getDatabase().writeField(layouts, null, "name", layoutName)
                    getDatabase().writeField(layouts, newId, "projects", projectIds)
                    getDatabase().writeField(layouts, newId, "users", userName)
                    getDatabase().writeField(layouts, newId, "items", itemsJson)
                    getDatabase().writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    getDatabase().writeField(layouts, newId, "toolbarItems", "")
                    getDatabase().writeField(layouts, newId, "songSelectionActions", "closeSongList")
                    getDatabase().writeField(layouts, newId, "twoFingeredTapActions", "toggleSongList")
                    getDatabase().writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    getDatabase().writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    getDatabase().writeField(layouts, newId, "width", String.format("%.0f", minDim))
                    getDatabase().writeField(layouts, newId, "height", String.format("%.0f", maxDim))
                    getDatabase().writeField(layouts, newId, "usableHeight", String.format("%.0f", portraitHeight))
                    getDatabase().writeField(layouts, newId, "source", deviceModel)
                    getDatabase().writeField(layouts, newId, "added", addedDate)
                    getDatabase().writeField(layouts, newId, "sortOrder", "2")
                    getDatabase().writeField(layouts, newId, "active", "1")
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_MORE_BUTTONS)
                val altName = getString(R.string.LAYOUT_BIG_LYRICS)
                if (!existingLayouts.contains("$layoutName - portrait") && !existingLayouts.contains("$altName - portrait")) {
                    val listHeight = portraitHeight - 44.0
                    var buttonWidth = 60.0 * scaleTall
                    var buttonHeight = 52.2 * scaleTall
                    // keep buttons at least 32 wide, scaling the height to match
                    if (buttonWidth < 32.0) {
                        buttonHeight *= 32.0 / buttonWidth
                        buttonWidth = 32.0
                    }
                    val buttonGap = 20.0 * scaleTall
                    val column = portraitWidth / 8
                    val rowOffset = (buttonHeight + buttonGap * 2) / 2
                    val rowSpacing = buttonHeight + buttonGap
                    val viewerHeight = listHeight - rowSpacing * 2
                    val listX = portraitWidth / 2
                    val viewerX = portraitWidth - listX
                    val viewerY = viewerHeight / 2
                    val toolbarWidth = 53.0 * scaleTall
                    val toolbarHeight = 2.6 * toolbarWidth
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", listX, listHeight / 2, portraitWidth, listHeight))
                    val firstColumnX = column * 1
                    val upperRowTop = listHeight - 1 * rowSpacing
                    val halfGap = buttonGap / 2
                    val upperRowY = upperRowTop - rowOffset + halfGap
                    itemsList.add(String.format(Locale.US, "songListButton,%.2f,%.2f,%.2f,%.2f", firstColumnX, upperRowY, buttonWidth, buttonHeight))
                    val secondColumnX = 3 * column
                    itemsList.add(String.format(Locale.US, "documentButton,%.2f,%.2f,%.2f,%.2f", secondColumnX, upperRowY, buttonWidth, buttonHeight))
                    val thirdColumnX = 5 * column
                    itemsList.add(String.format(Locale.US, "recordingButton,%.2f,%.2f,%.2f,%.2f", thirdColumnX, upperRowY, buttonWidth, buttonHeight))
                    val lowerRowY = listHeight - rowSpacing * 0 - rowOffset + halfGap
                    itemsList.add(String.format(Locale.US, "midiButton,%.2f,%.2f,%.2f,%.2f", firstColumnX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "notesButton,%.2f,%.2f,%.2f,%.2f", secondColumnX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "tempoButton,%.2f,%.2f,%.2f,%.2f", thirdColumnX, lowerRowY, buttonWidth, buttonHeight))
                    // The toolbar is centered on the top edge of the upper row, in the rightmost
                    // column.
                    itemsList.add(String.format(Locale.US, "transposeToolbar,%.2f,%.2f,%.2f,%.2f", column * 7, upperRowTop, toolbarWidth, toolbarHeight))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f", viewerX, viewerY, portraitWidth, viewerHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = getDatabase().writeField(layouts, null, "name", layoutName)
                    getDatabase().writeField(layouts, newId, "projects", projectIds)
                    getDatabase().writeField(layouts, newId, "users", userName)
                    getDatabase().writeField(layouts, newId, "items", itemsJson)
                    getDatabase().writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    getDatabase().writeField(layouts, newId, "toolbarItems", "name,artist,key,name-1")
                    getDatabase().writeField(layouts, newId, "songSelectionActions", "closeSongList")
                    getDatabase().writeField(layouts, newId, "twoFingeredTapActions", "toggleSongList")
                    getDatabase().writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    getDatabase().writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    getDatabase().writeField(layouts, newId, "width", String.format("%.0f", minDim))
                    getDatabase().writeField(layouts, newId, "height", String.format("%.0f", maxDim))
                    getDatabase().writeField(layouts, newId, "usableHeight", String.format("%.0f", portraitHeight))
                    getDatabase().writeField(layouts, newId, "source", deviceModel)
                    getDatabase().writeField(layouts, newId, "added", addedDate)
                    getDatabase().writeField(layouts, newId, "sortOrder", "3")
                    getDatabase().writeField(layouts, newId, "active", "1")
                    setPreference("songLayoutSelectedPortrait", newId)
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_MORE_CONTROLS)
                if (!existingLayouts.contains("$layoutName - portrait")) {
                    val listHeight = portraitHeight - 44.0
                    val panelHeight = listHeight - 88.0
                    val centerX = portraitWidth / 2
                    val panelY = panelHeight / 2
                    var buttonWidth = 60.0 * scaleTall
                    var buttonHeight = 52.2 * scaleTall
                    // keep buttons at least 32 wide, scaling the height to match
                    if (buttonWidth < 32.0) {
                        buttonHeight *= 32.0 / buttonWidth
                        buttonWidth = 32.0
                    }
                    val buttonGap = 20.0 * scaleTall
                    val halfGap = buttonGap / 2
                    // Five buttons share one row across the full width. After the two half-gap
                    // margins there are four equal spaces between them. For example, width 320, 32
                    // dp buttons and an 8 dp gap give (320 - 160 - 8) / 4 = 38.
                    val firstButtonX = buttonWidth / 2 + halfGap
                    val buttonY = panelHeight - buttonHeight / 2 - halfGap
                    // The three sections split the height left above the button row and one gap.
                    val sectionHeight = (panelHeight - buttonHeight - buttonGap) / 3
                    val sectionY = sectionHeight / 2
                    val buttonSpace = (portraitWidth - 5 * buttonWidth - buttonGap) / 4
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", centerX, listHeight / 2, portraitWidth, listHeight))
                    itemsList.add(String.format(Locale.US, "multipleDocumentButtons,%.2f,%.2f,%.2f,%.2f,80", centerX, sectionY + sectionHeight * 0, portraitWidth, sectionHeight))
                    val firstDivider = sectionHeight * 1
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", centerX, firstDivider, portraitWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "multipleRecordingButtons,%.2f,%.2f,%.2f,%.2f,80", centerX, sectionY + firstDivider, portraitWidth, sectionHeight))
                    val secondDivider = sectionHeight * 2
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", centerX, secondDivider, portraitWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "multipleMidiButtons,%.2f,%.2f,%.2f,%.2f,80", centerX, sectionY + secondDivider, portraitWidth, sectionHeight))
                    val thirdDivider = sectionHeight * 3
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", centerX, thirdDivider, portraitWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "tempoButton,%.2f,%.2f,%.2f,%.2f", firstButtonX + buttonWidth * 0 + 0 * buttonSpace, buttonY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "pitchButton,%.2f,%.2f,%.2f,%.2f", firstButtonX + buttonWidth * 1 + 1 * buttonSpace, buttonY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "automationButton,%.2f,%.2f,%.2f,%.2f", firstButtonX + buttonWidth * 2 + buttonSpace * 2, buttonY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "previousSongButton,%.2f,%.2f,%.2f,%.2f", firstButtonX + buttonWidth * 3 + buttonSpace * 3, buttonY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "nextSongButton,%.2f,%.2f,%.2f,%.2f", firstButtonX + buttonWidth * 4 + buttonSpace * 4, buttonY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", centerX, thirdDivider + buttonHeight + buttonGap, portraitWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "recordingControls,%.2f,%.2f,%.2f,%.2f", centerX, listHeight - 88.0 / 2, portraitWidth, 88.0))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f,,,,0,0", centerX, panelY, portraitWidth, panelHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = getDatabase().writeField(layouts, null, "name", layoutName)
                    getDatabase().writeField(layouts, newId, "projects", projectIds)
                    getDatabase().writeField(layouts, newId, "users", userName)
                    getDatabase().writeField(layouts, newId, "items", itemsJson)
                    getDatabase().writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    getDatabase().writeField(layouts, newId, "toolbarItems", "currentTime,artist,tags,key")
                    getDatabase().writeField(layouts, newId, "songSelectionActions", "closeSongList")
                    getDatabase().writeField(layouts, newId, "twoFingeredTapActions", "toggleSongList")
                    getDatabase().writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    getDatabase().writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    getDatabase().writeField(layouts, newId, "width", String.format("%.0f", minDim))
                    getDatabase().writeField(layouts, newId, "height", String.format("%.0f", maxDim))
                    getDatabase().writeField(layouts, newId, "usableHeight", String.format("%.0f", portraitHeight))
                    getDatabase().writeField(layouts, newId, "source", deviceModel)
                    getDatabase().writeField(layouts, newId, "added", addedDate)
                    getDatabase().writeField(layouts, newId, "sortOrder", "4")
                    getDatabase().writeField(layouts, newId, "active", "1")
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_BIG_FIELDS)
                if (!existingLayouts.contains("$layoutName - portrait")) {
                    val listHeight = portraitHeight - 44.0
                    var buttonWidth = 60.0 * scaleTall
                    var buttonHeight = 52.2 * scaleTall
                    // keep buttons at least 32 wide, scaling the height to match
                    if (buttonWidth < 32.0) {
                        buttonHeight *= 32.0 / buttonWidth
                        buttonWidth = 32.0
                    }
                    val buttonGap = scaleTall * 20.0
                    // On compact screens with three buttons per row, the centers fall at 1/6, 3/6
                    // and 5/6 of the width.
                    val column = portraitWidth / 6
                    val rowOffset = (buttonHeight + buttonGap * 2) / 2
                    val rowSpacing = buttonHeight + buttonGap
                    val fieldHeight = (listHeight - rowSpacing * 2) / 5
                    val centerX = portraitWidth / 2
                    val fieldY = fieldHeight / 2
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", centerX, listHeight / 2, portraitWidth, listHeight))
                    val firstColumnX = column * 1
                    val halfGap = buttonGap / 2
                    val upperRowY = listHeight - rowSpacing * 1 - rowOffset + halfGap
                    itemsList.add(String.format(Locale.US, "songListButton,%.2f,%.2f,%.2f,%.2f", firstColumnX, upperRowY, buttonWidth, buttonHeight))
                    val secondColumnX = column * 3
                    itemsList.add(String.format(Locale.US, "documentButton,%.2f,%.2f,%.2f,%.2f", secondColumnX, upperRowY, buttonWidth, buttonHeight))
                    val thirdColumnX = column * 5
                    itemsList.add(String.format(Locale.US, "recordingButton,%.2f,%.2f,%.2f,%.2f", thirdColumnX, upperRowY, buttonWidth, buttonHeight))
                    val lowerRowY = listHeight - rowSpacing * 0 - rowOffset + halfGap
                    itemsList.add(String.format(Locale.US, "midiButton,%.2f,%.2f,%.2f,%.2f", firstColumnX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "notesButton,%.2f,%.2f,%.2f,%.2f", secondColumnX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "tempoButton,%.2f,%.2f,%.2f,%.2f", thirdColumnX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "titleField,%.2f,%.2f,%.2f,%.2f,1,", centerX, fieldY + 0 * fieldHeight, portraitWidth, fieldHeight))
                    val firstDivider = 1 * fieldHeight
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", centerX, firstDivider, portraitWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "artistField,%.2f,%.2f,%.2f,%.2f,1,", centerX, fieldY + firstDivider, portraitWidth, fieldHeight))
                    val secondDivider = fieldHeight * 2
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", centerX, secondDivider, portraitWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "tagsField,%.2f,%.2f,%.2f,%.2f,1,", centerX, fieldY + secondDivider, portraitWidth, fieldHeight))
                    val thirdDivider = fieldHeight * 3
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", centerX, thirdDivider, portraitWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "keyField,%.2f,%.2f,%.2f,%.2f,1,", centerX, fieldY + thirdDivider, portraitWidth, fieldHeight))
                    val fourthDivider = 4 * fieldHeight
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", centerX, fourthDivider, portraitWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "tempoField,%.2f,%.2f,%.2f,%.2f,1,", centerX, fieldY + fourthDivider, portraitWidth, fieldHeight))
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", centerX, fieldHeight * 5, portraitWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f,,,,0,1", centerX, portraitHeight / 2, portraitWidth, portraitHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = getDatabase().writeField(layouts, null, "name", layoutName)
                    getDatabase().writeField(layouts, newId, "projects", projectIds)
                    getDatabase().writeField(layouts, newId, "users", userName)
                    getDatabase().writeField(layouts, newId, "items", itemsJson)
                    getDatabase().writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    getDatabase().writeField(layouts, newId, "toolbarItems", "currentTime,completionTime")
                    getDatabase().writeField(layouts, newId, "songSelectionActions", "closeSongList")
                    getDatabase().writeField(layouts, newId, "twoFingeredTapActions", "toggleSongList")
                    // This is the only layout that also sets a three-finger tap, which toggles the
                    // document viewer.
                    getDatabase().writeField(layouts, newId, "threeFingeredTapActions", "toggleDocument")
                    getDatabase().writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    getDatabase().writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    getDatabase().writeField(layouts, newId, "width", String.format("%.0f", minDim))
                    getDatabase().writeField(layouts, newId, "height", String.format("%.0f", maxDim))
                    getDatabase().writeField(layouts, newId, "usableHeight", String.format("%.0f", portraitHeight))
                    getDatabase().writeField(layouts, newId, "source", deviceModel)
                    getDatabase().writeField(layouts, newId, "added", addedDate)
                    getDatabase().writeField(layouts, newId, "sortOrder", "5")
                    getDatabase().writeField(layouts, newId, "active", "1")
                }
            }

            // Landscape Split View is created on compact screens only when the main view allows
            // landscape. Otherwise no compact landscape layout beyond Full Screen Lyrics is made.
            if (getMainView().allowsLandscape()) {
                val layoutName = getString(R.string.LAYOUT_SPLIT_VIEW)
                if (!existingLayouts.contains("$layoutName - landscape")) {
                    val listHeight = landscapeHeight - 44.0
                    var buttonWidth = 60.0 * scaleCondensed
                    var buttonHeight = 52.2 * scaleCondensed
                    // keep buttons at least 32 wide, scaling the height to match
                    if (buttonWidth < 32.0) {
                        buttonHeight *= 32.0 / buttonWidth
                        buttonWidth = 32.0
                    }
                    val buttonGap = 20.0 * scaleCondensed
                    val buttonLeft = 320.0 + buttonGap
                    val buttonX = buttonLeft + buttonWidth / 2
                    val firstButtonY = 10.0 * scaleCondensed + buttonHeight / 2
                    val viewerWidth = landscapeWidth - 320.0 - buttonWidth - 40 * scaleCondensed
                    val viewerX = landscapeWidth - viewerWidth / 2
                    val viewerY = listHeight / 2
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", 320.0 / 2, viewerY, 320.0, listHeight))
                    val buttonSpacing = buttonHeight + buttonGap
                    itemsList.add(String.format(Locale.US, "notesButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + 0 * buttonSpacing, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "documentButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + 1 * buttonSpacing, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "recordingButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + 2 * buttonSpacing, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "tempoButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + 3 * buttonSpacing, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "midiButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + 4 * buttonSpacing, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "automationButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + buttonSpacing * 5, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f", viewerX, viewerY, viewerWidth, listHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = getDatabase().writeField(layouts, null, "name", layoutName)
                    getDatabase().writeField(layouts, newId, "projects", projectIds)
                    getDatabase().writeField(layouts, newId, "users", userName)
                    getDatabase().writeField(layouts, newId, "items", itemsJson)
                    getDatabase().writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    getDatabase().writeField(layouts, newId, "toolbarItems", "name,artist,key,name-1")
                    getDatabase().writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    getDatabase().writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    getDatabase().writeField(layouts, newId, "width", String.format("%.0f", maxDim))
                    getDatabase().writeField(layouts, newId, "height", String.format("%.0f", minDim))
                    getDatabase().writeField(layouts, newId, "usableHeight", String.format("%.0f", landscapeHeight))
                    getDatabase().writeField(layouts, newId, "source", deviceModel)
                    getDatabase().writeField(layouts, newId, "added", addedDate)
                    getDatabase().writeField(layouts, newId, "sortOrder", "6")
                    getDatabase().writeField(layouts, newId, "active", "1")
                }
            }
        }

        // Everything is saved and synced once, after all layouts have been written, rather than
        // after each record.
        saveAndSync(true, false)

        // If a layout list or layout picker is showing, completing the pick lets it reflect the
        // new records.
        if (getNavigationController() is LayoutListFragment || getNavigationController() is LayoutPickerFragment) {
            getNavigationController().completePicking()
        }
    }
}
