/*
 * Builds a list screen of the layout records linked to the selected project. It filters them by
 * search words, user and active flag, then groups them by how well each layout's stored width and
 * height fit the current window and whether the selected user may use it. loadData fills allIds
 * and filteredIds first, then reads each record again to sort it into one of five groups, and adds
 * sections and cells in a fixed group order. Tapping a cell or the add button goes through select,
 * which opens LayoutEditFragment. Imported files arrive through onImportFileRead, which writes one
 * new record field by field, while onFilesPicked and completePicking refresh the table afterwards.
 */
package app.screens

import android.os.Bundle
import android.util.Log
import app.base.InputDialogFragment
import app.table.Screen
import app.table.SectionData
import app.util.FormatHelper
import app.util.TextHelper
import app.util.utils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.EditAccess
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.ListItem
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.Date
import java.util.Locale

/**
 * Shows a list of layouts.
 */
class LayoutListFragment : Screen() {

    /**
     * Installs MemberFilterFragment as the filter fragment; loadData later casts tableFragment to
     * that type to read the sort, word, user and active settings.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val memberFilter = MemberFilterFragment()
        setFilterFragment(memberFilter)
    }

    /**
     * Rebuilds all sections and cells: filter the sorted ids, sort each survivor into a group by
     * size and user, then emit the groups in order with their section titles or dividers.
     */
    override fun loadData() {
        val cellData = SectionData("")
        addSection(cellData)

        val table = tableFragment
        // When there is no table fragment this is null, so sorting falls back to "name" ascending
        // and no filters apply.
        val memberFilter = table as MemberFilterFragment?

        val windowRect = utils.getWindowRect(requireActivity())
        val windowWidth = utils.intPxToDp(requireContext(), windowRect.width())
        val windowHeight = utils.intPxToDp(requireContext(), windowRect.height())
        // Window size is compared in dp, and a square window counts as wide.
        val isWide = windowWidth >= windowHeight

        val database = App.instance.database
        val tableName = BandDataStore.TableName.layouts
        val sortKey = memberFilter?.currentSortKey ?: "name"
        // Only records linked to the selected project are listed; the order is descending when the
        // filter's sort direction is "2".
        val sortedIds = database.listSortedIds(tableName, sortKey, arrayListOf(App.instance.selectedProject), null, false, memberFilter?.currentSortDirection == "2")

        // Both id lists are cleared so a repeated load does not duplicate ids; a record the
        // database no longer returns is left out of both.
        allIds.clear()
        filteredIds.clear()
        for (recordId in sortedIds) {
            val layout = database.getRecord(tableName, recordId) ?: continue
            allIds.add(recordId)
            if (memberFilter != null) {
                if (memberFilter.words.isNotEmpty()) {
                    // All field values are joined with "|" and lowercased, and every filter word
                    // must appear as a substring; for example values "Stage" and "800" give
                    // "stage|800", which "sta" matches. The words themselves are not lowercased
                    // here.
                    val hay = TextHelper.join2(layout.values, "|").lowercase(Locale.ROOT)
                    var allMatch = true
                    for (w in memberFilter.words) {
                        if (!hay.contains(w)) { allMatch = false; break }
                    }
                    if (!allMatch) continue
                }
                // The user filter keeps only layouts whose comma-separated users list contains
                // that exact user.
                if (memberFilter.user != "") {
                    if (!TextHelper.split(
                            layout["users"] as String,
                            ","
                        ).contains(memberFilter.user)
                    ) continue
                }
                // With the active filter on, layouts whose "active" field TextHelper.isTruthy
                // rejects are dropped.
                if (memberFilter.isActive) {
                    if (!TextHelper.isTruthy(layout["active"] as String)) continue
                }
            }
            filteredIds.add(recordId)
        }

        // Each filtered record lands in exactly one of these five groups, chosen by the if/else
        // chain below.
        val matchingLayouts = arrayListOf<String>()
        val matchingWxHLayouts = arrayListOf<String>()
        val matchingOrientationLayouts = arrayListOf<String>()
        val otherDeviceLayouts = arrayListOf<String>()
        val otherUserLayouts = arrayListOf<String>()
        for (recordId in filteredIds) {
            val layout = database.getRecord(tableName, recordId) ?: continue
            val width = TextHelper.parseLeadingInt(layout["width"] as String)
            val height = TextHelper.parseLeadingInt(layout["height"] as String)
            val width2Landscape = width >= height
            val scalable = TextHelper.isTruthy(layout["scalable"] as String)
            var canUse = true
            // An empty users field means any user may use the layout; otherwise the selected user
            // must be in the comma-separated list.
            if (layout["users"] != "" && !TextHelper.split(layout["users"] as String, ",").contains(
                    App.instance.selectedUser
                )) {
                canUse = false
            }
            // Example with a portrait window of 800x1280 dp (isWide false): a layout sized
            // 800x1280 matches exactly, 1280x800 falls into the rotated group, a scalable 600x900
            // matches by orientation, a fixed 600x900 goes to the same-orientation group, and a
            // fixed 1000x600 goes to the other-device group. Usable scalable layouts therefore
            // never reach the last two usable groups, and any layout the user cannot use goes to
            // the other-users group.
            if (((width == windowWidth && height == windowHeight) || (scalable && width2Landscape == isWide)) && canUse) {
                matchingLayouts.add(recordId)
            } else if (((width == windowHeight && height == windowWidth) || (scalable && width2Landscape != isWide)) && canUse) {
                matchingWxHLayouts.add(recordId)
            } else if (width2Landscape == isWide && canUse) {
                matchingOrientationLayouts.add(recordId)
            } else if (width2Landscape != isWide && canUse) {
                otherDeviceLayouts.add(recordId)
            } else {
                otherUserLayouts.add(recordId)
            }
        }

        // The stored layout setting is compared with each record id so the current layout can be
        // marked with a bullet.
        val selectedLayout =
            App.instance.getSetting(App.instance.songLayoutName)
        for (group in listOf(
            matchingLayouts,
            matchingWxHLayouts,
            matchingOrientationLayouts,
            otherDeviceLayouts,
            otherUserLayouts
        )) {
            // The rotated group and the other-device group get a divider cell instead of a new
            // section, so they appear under the THIS_DEVICE and OTHER_DEVICES headings of the
            // group before them. Sections are added even when a group is empty.
            if (group === matchingWxHLayouts || group === otherDeviceLayouts) {
                val divider = ListItem("divider")
                divider.setItemType(ListItem.ItemType.divider)
                addCell(sectionCount, divider)
            } else {
                val sectionCell = SectionData("")
                if (group === matchingLayouts) {
                    sectionCell.setTitle(requireContext().getString(R.string.THIS_DEVICE))
                } else if (group === matchingOrientationLayouts) {
                    sectionCell.setTitle(requireContext().getString(R.string.OTHER_DEVICES))
                } else if (group === otherUserLayouts) {
                    sectionCell.setTitle(requireContext().getString(R.string.OTHER_USERS))
                }
                addSection(sectionCell)
            }
            for (recordId in group) {
                val layout = database.getRecord(tableName, recordId) ?: continue
                val editAccess =
                    TextHelper.parseLeadingInt(App.instance.getSetting("editAccess"))
                // Editing is allowed when editAccess is the "all" ordinal, or when it is the
                // "addedOnly" ordinal and the record was added by the selected user.
                var canEdit =
                    !(editAccess != EditAccess.all.ordinal && !(editAccess == EditAccess.addedOnly.ordinal && layout["addedUser"] == App.instance.selectedUser))
                // A layout whose users field is exactly the selected user is always editable,
                // whatever the access setting.
                if (layout["users"] == App.instance.selectedUser) canEdit = true
                val cellType =
                    if (canEdit) ListItem.ItemType.navigation else ListItem.ItemType.plain
                var name = layout["name"] as String
                // The bullet is shown only inside the first group, so a selected layout sorted
                // into another group is not marked.
                if (recordId == selectedLayout && group == matchingLayouts) name = "• $name"
                val subtitleParts = arrayListOf<String>()
                val source = layout["source"] as String
                if (source.isNotEmpty()) subtitleParts.add(source)
                val width = layout["width"] as String
                val height = layout["height"] as String
                if (width.isNotEmpty() && height.isNotEmpty()) {
                    // Example subtitle: source "Stage", width "800", height "1280" and scalable
                    // set give "Stage - 800x1280*"; with no source it is just the size.
                    var size = "${width}x${height}"
                    if (TextHelper.isTruthy(layout["scalable"] as String)) size += "*"
                    subtitleParts.add(size)
                }
                val cell = ListItem(recordId)
                cell.setItemType(cellType)
                cell.setTitle(name)
                cell.setSubtitle(TextHelper.join2(subtitleParts, " - "))
                // Tapping passes the cell's id, which is the record id, to select.
                cell.setOnClick(::select)
                // Both the navigation style and the highlight follow canEdit, so read-only layouts
                // look plain.
                cell.setHighlighted(canEdit)
                cell.setActive(TextHelper.isTruthy(layout["active"] as String))
                addCell(sectionCount, cell)
            }
        }

        // update the title on the activity's thread
        App.instance.runOnActivityThread(requireActivity()) {
            updateTitle()
        }
    }
    
    /**
     * With more than one pending file, a single summary dialog showing the count appears after 500
     * ms; a single import gets its own named dialog from onImportFileRead instead. The table
     * refresh is posted after 1000 ms, and the save and sync runs right away.
     */
    override fun onFilesPicked(count: Int) {
        if (pendingCount > 1) {
            val popup = InputDialogFragment()
            val argBundle = Bundle()
            argBundle.putString("title", requireContext().getString(R.string.CONFIRM_LAYOUT_IMPORTED_TITLE))
            argBundle.putString("message", String.format(requireContext().getString(R.string.CONFIRM_LAYOUT_IMPORTED_MULTIPLE), count))
            argBundle.putString("button1Text", requireContext().getString(R.string.BUTTON_OK))
            popup.arguments = argBundle
            popup.setTargetFragment(this, 0)
            App.instance.timerHandler.postDelayed({
                popup.show(parentFragmentManager, "layoutImported")
            }, 500)
        }
        App.instance.timerHandler.postDelayed({
            refreshTable(true)
        }, 1000)
        App.instance.saveAndSync(true, false)
    }

    // opens the editor for a new layout
    override fun onAddPressed() {
        // An empty id makes select pass null to the editor, which opens it for a new layout.
        select("")
    }
    
    fun shareLayouts() {
        startFilePicker(listOf("layout"), "text/plain", false, true)
    }
    
    /**
     * The title text comes from the LAYOUTS string as passed through TextHelper.localizeHeading.
     */
    override fun updateTitle() {
        val title = requireContext().getString(
            TextHelper.localizeHeading(requireContext(), R.string.LAYOUTS)
        )
        setTitle(title)
    }

    /**
     * Parses the file as a JSON object of string fields and creates one layout record from it. A
     * parse error is logged and the method returns without writing anything; a JSON null does the
     * same.
     */
    override fun onImportFileRead(fileName: String, fileText: String) {
        val mapper = ObjectMapper()
        var fileData: HashMap<String?, String?>? = null
        try {
            fileData = mapper.readValue(fileText, object : TypeReference<HashMap<String?, String?>?>() {})
        } catch (e: Exception) {
            Log.e("LayoutList", "error unserializing layout: $e")
            e.printStackTrace()
        }
        if (fileData == null) return

        // For a file from another account, custom items are stripped from items and toolbarItems
        // through LayoutEditor's helpers, but only when both fields are present.
        if (fileData["account"] != App.instance.accountId) {
            val items = fileData["items"]
            val toolbarItems = fileData["toolbarItems"]
            if (items != null && toolbarItems != null) {
                val cellSettingsScreen = LayoutEditor()
                fileData["items"] = cellSettingsScreen.stripCustomItems(items)
                fileData["toolbarItems"] = cellSettingsScreen.stripCustomToolbarItems(toolbarItems)
            }
        }
        val database = App.instance.database
        // The imported layout is linked to every project, whose ids are joined with commas in
        // sortOrder order.
        val projectIds = TextHelper.join2(
            database.listIds(
            BandDataStore.TableName.projects, "sortOrder", false, false
        ), ",")
        // Writing the name with a null record id creates the record and returns its new id, which
        // every later write uses. Keys missing from the file are written as null.
        val newRecordId = database.writeField(
            BandDataStore.TableName.layouts,
            null,
            "name",
            fileData["name"]
        )
        database.writeField(
            BandDataStore.TableName.layouts,
            newRecordId,
            "projects",
            projectIds
        )
        // The import belongs to the selected user and is marked active, whatever the file says.
        database.writeField(
            BandDataStore.TableName.layouts,
            newRecordId,
            "users",
            App.instance.selectedUser
        )
        database.writeField(
            BandDataStore.TableName.layouts,
            newRecordId,
            "items",
            fileData["items"]
        )
        database.writeField(
            BandDataStore.TableName.layouts,
            newRecordId,
            "toolbarItems",
            fileData["toolbarItems"]
        )
        database.writeField(
            BandDataStore.TableName.layouts,
            newRecordId,
            "active",
            "1"
        )
        database.writeField(
            BandDataStore.TableName.layouts,
            newRecordId,
            "songSelectionActions",
            fileData["songSelectionActions"]
        )
        database.writeField(
            BandDataStore.TableName.layouts,
            newRecordId,
            "songSecondSelectionActions",
            fileData["songSecondSelectionActions"]
        )
        database.writeField(
            BandDataStore.TableName.layouts,
            newRecordId,
            "twoFingeredTapActions",
            fileData["twoFingeredTapActions"]
        )
        database.writeField(
            BandDataStore.TableName.layouts,
            newRecordId,
            "threeFingeredTapActions",
            fileData["threeFingeredTapActions"]
        )
        database.writeField(
            BandDataStore.TableName.layouts,
            newRecordId,
            "songCompletionActions",
            fileData["songCompletionActions"]
        )
        database.writeField(
            BandDataStore.TableName.layouts,
            newRecordId,
            "ignoreTimeBetweenSongs",
            fileData["ignoreTimeBetweenSongs"]
        )
        database.writeField(
            BandDataStore.TableName.layouts,
            newRecordId,
            "width",
            fileData["width"]
        )
        database.writeField(
            BandDataStore.TableName.layouts,
            newRecordId,
            "height",
            fileData["height"]
        )
        database.writeField(
            BandDataStore.TableName.layouts,
            newRecordId,
            "source",
            fileData["source"]
        )
        // The added field is stamped with the current date, formatted by FormatHelper.
        database.writeField(
            BandDataStore.TableName.layouts,
            newRecordId,
            "added",
            FormatHelper.formatDate(Date(), true)
        )
        App.instance.saveAndSync(false, false)
        // Only a one-file import shows the dialog with the layout's name; multi-file imports get
        // the count dialog from onFilesPicked.
        if (pendingCount == 1) {
            val popup = InputDialogFragment()
            val argBundle = Bundle()
            argBundle.putString("title", requireContext().getString(R.string.CONFIRM_LAYOUT_IMPORTED_TITLE))
            argBundle.putString("message", String.format(requireContext().getString(R.string.CONFIRM_LAYOUT_IMPORTED), fileData["name"]))
            argBundle.putString("button1Text", requireContext().getString(R.string.BUTTON_OK))
            popup.arguments = argBundle
            popup.setTargetFragment(this, 0)
            App.instance.timerHandler.postDelayed({
                popup.show(parentFragmentManager, "layoutImported")
            }, 500)
        }
    }

    override fun completePicking() {
        // Returns early while the table has no sections; otherwise it finishes picking through the
        // superclass, then refreshes and retitles.
        if (tableFragment?.getSections() == null) return
        super.completePicking()
        refreshTable(true)
        updateTitle()
    }
    
    /**
     * Opens LayoutEditFragment for the given record id, or for a new layout when the id is empty.
     */
    fun select(cellId: String) {
        val layoutFragment = LayoutEditFragment()
        layoutFragment.setLayoutName(if (cellId == "") null else cellId)
        App.instance.showFragment(
            activity,
            layoutFragment
        )
    }
}
