/*
 * Builds the document list for the selected project, keeping only documents attached to the
 * current `table`. Documents with an empty table field count as song documents. loadData first
 * filters the ids by table, search words and user, then turns each document into a ListItem. Each
 * item's subtitle lists the names of the songs, events or transactions that reference the
 * document, followed by its size, format and date, and the item may get a group label. edit opens
 * or reuses a DocumentEditor for the same table. completePicking keeps the split-view document
 * viewer attached to its cell across a reload.
 */
package app.screens

import app.util.FormatHelper
import app.util.TextHelper
import android.os.Bundle
import app.base.InputDialogFragment
import app.table.ButtonTableFragment
import app.table.SectionData
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.EditAccess
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.buttons.DocumentButton
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class DocumentListFragment : ButtonTableFragment() {

    /**
     * This field must be assigned before loadData or edit run, or access throws. It decides which
     * documents are listed and which table is scanned for records that reference them.
     */
    lateinit var table : BandDataStore.TableName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        filterFragment = DocumentFilterFragment2()

    }

    override fun loadData() {
        addSection(SectionData(""))
        // When the cast gives null, no search or user filter is applied, the sort key falls back
        // to "name", and the direction flag is false.
        val filter = tableFragment as DocumentFilterFragment2?
        val app = App.instance
        val dbView = app.database
        // The final argument is true only when currentSortDirection is exactly "2".
        val ids = dbView.listSortedIds(BandDataStore.TableName.documents, filter?.currentSortKey ?: "name", arrayListOf(app.selectedProject), null, false, filter?.currentSortDirection == "2")
        // Both lists are cleared so that a reload does not append duplicate ids.
        allIds.clear()
        filteredIds.clear()

        for (id in ids) {
            val idInt = id
            val record = dbView.getRecord(BandDataStore.TableName.documents, idInt) ?: continue
            // documents without a table belong to songs
            if (record["table"].isNullOrEmpty() && table == BandDataStore.TableName.songs || record["table"] == dbView.toDbTableName(table)) {
                // allIds gets every document in the table before the search and user filters;
                // filteredIds gets only those that pass them.
                allIds.add(idInt)
                if (filter != null) {
                    if (filter.searchWords.size > 0) {
                        val recordVals = TextHelper.join2(record.values, "|")
                        // Every search word must occur in the lowercased, "|"-joined field values.
                        // The words themselves are not lowercased here.
                        val found = filter.searchWords.all { recordVals.lowercase().contains(it) }
                        if (!found) {
                            continue
                        }
                    }
                    // The users field is split on commas and needs an exact entry equal to
                    // userFilter.
                    if (filter.userFilter != "" && !TextHelper.split(record["users"], ",").contains(filter.userFilter)) {
                        continue
                    }
                }
                filteredIds.add(idInt)
            }
        }
        // Grouping applies only above 25 filtered documents, and never when sorting by file size.
        grouped = filteredIds.size > 25 && filter?.currentSortKey != "filesize"
        // Events and transactions map to themselves; any other table value scans songs for
        // references.
        var songsTab = if (table == BandDataStore.TableName.events) BandDataStore.TableName.events else if (table == BandDataStore.TableName.transactions) BandDataStore.TableName.transactions else BandDataStore.TableName.songs
        val songs = dbView.getTableData(songsTab)
        for (i in filteredIds) {
            val docId = i
            val doc = dbView.getRecord(BandDataStore.TableName.documents, docId) ?: continue
            val access = TextHelper.parseLeadingInt(app.getSetting("editAccess"))
            // Editing is enabled for everyone when the setting equals the all ordinal. Under
            // addedOnly, it is enabled only for documents added by the selected user.
            val enabled = access == EditAccess.all.ordinal || (access == EditAccess.addedOnly.ordinal && doc["addedUser"] == app.selectedUser)
            val type = if (enabled && !app.mainView.isSplitMode()) ListItem.ItemType.navigation else ListItem.ItemType.plain
            // names of the songs (or events, transactions) that use this document
            val songNames = ArrayList<String>()
            for (songId in songs.keys) {
                val song = songs[songId] ?: continue
                // A record references the document when its comma-separated documents field
                // contains docId.
                if (TextHelper.split(song["documents"] as String?, ",").contains(docId)) {
                    var songName = song["name"] as String
                    if (songName.isEmpty()) {
                        // If the table data has an empty name, the name is re-read with
                        // getRecordField; names that are still empty are skipped.
                        songName = dbView.getRecordField(songsTab, songId, "name") as String
                    }
                    if (songName.isNotEmpty()) {
                        songNames.add(songName)
                    }
                }
            }
            songNames.sort()
            val labels = ArrayList<String>()
            val songsJoined = if (songNames.size > 0) TextHelper.join2(songNames, ", ") else null
            // The labels are joined with " - " in a fixed order: song names, size, format, date.
            // For example: "A, B - <size> - PDF - <date>".
            if (songNames.size > 0) labels.add(songsJoined as String)
            // These casts throw when the field is null, so documents must carry filesize, format
            // and dateUpdated strings, even empty ones.
            if ((doc["filesize"] as String).isNotEmpty()) {
                labels.add(FormatHelper.formatFileSize(TextHelper.parseLeadingInt(doc["filesize"])))
            }
            if ((doc["format"] as String).isNotEmpty()) {
                labels.add((doc["format"] as String).uppercase())
            }
            if ((doc["dateUpdated"] as String).isNotEmpty()) {
                labels.add(FormatHelper.formatDate(FormatHelper.parseSqlDate(doc["dateUpdated"] as String?, true), true))
            }
            var label2 = ""
            if (isGrouped) {
                if (filter?.currentSortKey == "format") {
                    label2 = (doc["format"] as String).uppercase(Locale.getDefault())
                } else if (filter?.currentSortKey == "dateUpdated") {
                    val date = FormatHelper.parseSqlDate(doc["dateUpdated"] as String?, true)
                    // 8.64E7 milliseconds per day
                    val diffDays = (Date().time - date.time) / 8.64E7f
                    label2 = when {
                        diffDays < 7 -> requireContext().getString(R.string.PAST_WEEK)
                        diffDays < 31 -> requireContext().getString(R.string.PAST_MONTH)
                        diffDays < 365 -> requireContext().getString(R.string.PAST_YEAR)
                        else -> requireContext().getString(R.string.OLDER)
                    }
                }
            }
            val item = ListItem(docId)
            item.itemType = type
            item.title = doc["name"] as String
            item.subtitle = TextHelper.join2(labels, " - ")
            item.showDetails = true
            item.label = label2
            item.key = docId
            item.setOnClick(this::edit)
            item.highlighted = enabled
            item.isActive = TextHelper.isTruthy(doc["active"])
            addItem(sectionCount, item)
        }

        app.runOnActivityThread(requireActivity()) {
            updateTitle()
        }
        // This checks the unfiltered project ids, so the dialog does not appear when documents
        // exist only for other tables and the list is still empty.
        if (ids.size == 0) {
            showEmptyListDialog()
        }
    }

    fun showEmptyListDialog() {
        val dialog = InputDialogFragment()
        val args = Bundle()
        args.putString("title", "")
        args.putString("message", requireContext().getString(R.string.ERROR_DOCUMENT_EMPTY_LIST_ANDROID))
        args.putString("button1Text", requireContext().getString(R.string.BUTTON_OK))
        dialog.arguments = args
        dialog.setTargetFragment(this, 0)
        dialog.show(parentFragmentManager, "emptyList")
    }

    override fun completePicking() {
        // Nothing is refreshed until the table fragment has sections.
        if (tableFragment?.getSections()== null) {
            return
        }
        val app = App.instance
        app.updateEditAccess()
        updateTitle()

        val selectedItem = app.detailViewController
        var docButton: DocumentButton? = null
        var docCellId: String? = null
        // The document button is captured before super.completePicking, because only a split-mode
        // DocumentFragment detail view carries one.
        if (app.mainView.isSplitMode() && selectedItem is DocumentFragment) {
            docButton = selectedItem.documentViewer.documentButton
            docCellId = docButton?.cellId
        }
        super.completePicking()
        // Copying into vals allows the null checks below to smart-cast.
        val cellId = docCellId
        val docFile = docButton
        reload(true, docFile == null || cellId == null)
        // When a viewer button exists, it is put back on its cell and the list is reloaded a
        // second time.
        if (docFile != null && cellId != null) {
            updateCell(cellId, ListItem::documentButton, docFile)
            reload(false, false)
        }
    }


    override fun edit(id: String) {
        val app = App.instance
        // In split mode an open DocumentEditor is reused. In both branches the editor's table is
        // set before the id is opened.
        if (app.mainView.isSplitMode() && app.detailViewController is DocumentEditor) {
            val selectedItem = app.detailViewController as DocumentEditor
            selectedItem.table = table
            reuseEditor(id, selectedItem)
        } else {
            val f = DocumentEditor()
            f.table = table
            openEditor(id, f)
        }
    }

    override fun updateTitle() {
        // localizeHeading returns a string resource id, which getString then resolves.
        val title = requireContext().getString(TextHelper.localizeHeading(requireContext(), R.string.DOCUMENTS))
        setHeaderTitle(title)
    }

}
