/*
 * Builds the list of files for the selected project and hands each row to the table base class
 * with its details, color, edit rights and document or recording link. The rows are filtered by
 * the search words and user chosen in the sort-and-filter fragment. loadData reads sorted ids from
 * the files table, fills allIds and filteredIds, then builds one cell per filtered id, grouped
 * when the list is long. Toggles write straight back to the files table and sync, and edit opens
 * or reuses a FileEditPopup. completePicking keeps a shown document's button and a playing
 * recording's button across the reload by reattaching them to their cells afterwards.
 */
package app.screens

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import app.table.ButtonTableFragment
import app.table.SectionData
import app.util.FormatHelper
import app.util.RecordingPlayer
import app.util.TextHelper
import app.util.ViewUtils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.EditAccess
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.buttons.DocumentButton
import com.lanritor.bandhelper.buttons.RecordingButton
import com.lanritor.bandhelper.buttons.ToggleButton
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.Date
import java.util.Locale

class FilesListFragment : ButtonTableFragment() {
    override fun onToggled(toggleButton: ToggleButton) {
        val app = App.instance
        // The button's name is the column written and its cellId is the file record, so the stored
        // value is the string "1" or "0".
        app.database.writeField(BandDataStore.TableName.files, toggleButton.cellId, toggleButton.name, if (toggleButton.isToggled()) "1" else "0")
        app.saveAndSync()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sortFilter = FileListFragment()
    }

    override fun loadData() {
        addSection(SectionData(""))
        // When this cast yields null, no search or user filter applies, the sort key falls back to
        // "name" and the direction test below is false.
        val fileListFragment = tableFragment as FileListFragment?

        val app = App.instance
        // Only files of app.selectedProject are listed, and the last argument is true only when
        // the sort direction is "2".
        val sortedFiles = app.database.listSortedIds(BandDataStore.TableName.files, fileListFragment?.currentSortKey ?: "name", arrayListOf(app.selectedProject), null, false, fileListFragment?.currentSortDirection == "2")
        allIds.clear()
        filteredIds.clear()
        for (fileId in sortedFiles) {
            // Ids whose record is missing are left out of both allIds and filteredIds.
            val file = app.database.getRecord(BandDataStore.TableName.files, fileId)
            if (file != null) {
                allIds.add(fileId)

                // check if matches search words
                if (fileListFragment != null) {
                    if (fileListFragment.searchWords.size > 0) {
                        // All field values are joined with "|" and lowercased, so every search
                        // word must appear as a substring somewhere in the record. For words
                        // ["demo", "mix"], a record whose name is "Demo Mix" matches, but one
                        // containing only "demo" does not.
                        val matchLookup = TextHelper.join2(file.values, "|").lowercase()
                        var matches = true
                        for (word in fileListFragment.searchWords) {
                            if (!matchLookup.contains(word)) {
                                matches = false
                                break
                            }
                        }
                        if (!matches) {
                            continue
                        }
                    }

                    // check if file has the selected user
                    if (fileListFragment.userFilter != "" && !TextHelper.split(file["users"], ",").contains(fileListFragment.userFilter)) {
                        continue
                    }
                }

                filteredIds.add(fileId)
            }
        }

        // group long lists, except when sorted by file size
        grouped = filteredIds.size > 25 && fileListFragment?.currentSortKey != "filesize"

        // Declared outside the loop; it stays "" unless the list is grouped and sorted by format
        // or dateUpdated.
        var groupName = ""
        for (fileId in filteredIds) {
            val file = app.database.getRecord(BandDataStore.TableName.files, fileId) ?: continue

            val access = app.getSetting("editAccess")
            // && binds tighter than ||, so full access makes every file editable, while addedOnly
            // requires the file's addedUser to be the selected user.
            val editable = TextHelper.parseLeadingInt(access) == EditAccess.all.ordinal || TextHelper.parseLeadingInt(access) == EditAccess.addedOnly.ordinal && file["addedUser"] == app.selectedUser

            // Editable rows get the navigation type only outside split view.
            val type = if (editable && !app.mainView.isSplitView) ListItem.ItemType.navigation else ListItem.ItemType.plain
            val details = mutableListOf<String?>()
            // Subtitle parts are added only when present, and they are joined below as, for
            // example, "size - PDF - date".
            if (file["filesize"].isNotEmpty()) {
                details.add(FormatHelper.formatFileSize(TextHelper.parseLeadingInt(file["filesize"])))
            }
            if (file["format"].isNotEmpty()) {
                details.add(file["format"].uppercase())
            }
            if (file["dateUpdated"].isNotEmpty()) {
                details.add(FormatHelper.formatDate(FormatHelper.parseSqlDate(file["dateUpdated"], true), true))
            }

            if (isGrouped) {
                if (fileListFragment?.currentSortKey == "format") {
                    groupName = file["format"].uppercase(Locale.getDefault())
                } else if (fileListFragment?.currentSortKey == "dateUpdated") {
                    val date = FormatHelper.parseSqlDate(file["dateUpdated"], true)
                    // This gives the age in days as a float: a file updated 10 days ago gives
                    // 10.0, which falls under PAST_MONTH, and exactly 7.0 already skips the first
                    // branch.
                    val days = (Date().time - date.time) / (1000f * 60 * 60 * 24)
                    groupName = if (days < 7) {
                        context.getString(R.string.PAST_WEEK)
                    } else if (days < 31) {
                        context.getString(R.string.PAST_MONTH)
                    } else if (days < 365) {
                        context.getString(R.string.PAST_YEAR)
                    } else {
                        context.getString(R.string.OLDER)
                    }
                }
            }

            var textColor = app.selectedIndex
            // The category's color name is looked up in textColors for its hex value; parseColor
            // throws on a malformed hex, and the catch keeps the default.
            val colorName = app.database.getRecordField(BandDataStore.TableName.fileCategories, file["category"], "color")
            if (colorName.isNotEmpty()) {
                try {
                    textColor = Color.parseColor("#" + app.database.getRecordField(BandDataStore.TableName.textColors, colorName, "hex"))
                } catch (_: Exception) {
                    // keep the default color
                }
            }

            val docId: String
            val audioId: String
            // The document list is checked first, so a format present in both lists, such as
            // "mp4", is linked as a document; unlisted formats get neither link.
            if (listOf("pdf", "txt", "jpg", "jpeg", "mov", "mp4", "m4v", "3gp").contains(file["format"])) {
                docId = fileId
                audioId = ""
            } else if (listOf("mp3", "mp4", "m4a", "aac", "flac", "ogg", "wav", "mid").contains(file["format"])) {
                docId = ""
                audioId = fileId
            } else {
                docId = ""
                audioId = ""
            }

            val item = ListItem(fileId)
            item.cellType = type
            item.title = file["name"]
            item.subtitle = TextHelper.join2(details, " - ")
            item.showsSubtitle = true
            item.groupName = groupName
            item.documentId = docId
            item.recordingId = audioId
            // Tapping the row goes through edit with the row's id.
            item.onAction = { edit(it) }
            item.isEditable = editable
            item.textColor = textColor
            // favorite is set only for editable rows.
            if (editable) {
                item.favorite = TextHelper.parseLeadingInt(file["favorite"])
            }
            addCell(sectionCount, item)
        }

        // The title is updated through runOnActivityThread once all cells have been added.
        App.instance.runOnActivityThread(activity) {
            updateTitle()
        }
    }

    /**
     * In split view, an open FileEditPopup in the detail pane is reused for the new id; otherwise
     * a new popup opens, and an empty id marks it as a new item.
     */
    override fun edit(id: String) {
        val app = App.instance
        if (app.mainView.isSplitView && app.detailViewController is FileEditPopup) {
            reuseEditor(id, app.detailViewController as FileEditPopup)
        } else {
            val editor = FileEditPopup()
            editor.itemId = id
            editor.newItem = id == ""
            app.openPopup(this, editor, R.id.popupSizeSmall, ViewUtils.toUnsignedShort(R.id.itemEdit))
        }
    }

    override fun onAttachFragment(childFragment: Fragment?) {
        super.onAttachFragment(childFragment)
        // Any attached child stops current playback, and a ChooserFragment also releases all
        // players.
        audioController?.stopIfPlaying(null)
        if (childFragment is ChooserFragment) {
            audioController?.releaseAll()
        }
    }

    override fun updateTitle() {
        setTitle(context.getString(
            TextHelper.localizeHeading(context, R.string.FILES)))
    }

    override fun completePicking() {
        // Nothing is done until the table has sections.
        if (tableFragment?.getSections() == null) {
            return
        }
        updateTitle()

        // The player is created once, when the list view exists.
        if (audioController == null) {
            val listView = tableAdapter?.listView
            if (listView != null) {
                audioController = RecordingPlayer(this, true, listView)
            }
        }
        val app = App.instance
        val docViewer = app.detailViewController as? DocumentFragment
        var docButton: DocumentButton? = null
        var docId: String? = null
        // The document button is captured only in split view with a DocumentFragment in the detail
        // pane, and the recording button only while audio plays or its controls are shown, so both
        // can be restored after the reload below.
        if (app.mainView.isSplitView && docViewer != null) {
            docButton = docViewer.documentViewer.documentButton
            docId = docButton?.cellId
        }
        var recButton: RecordingButton? = null
        var recId: String? = null
        if (audioController?.isPlaying() == true || audioController?.controlsVisible == true) {
            recButton = audioController?.currentButton
            if (recButton != null) {
                recId = recButton.cellId
            }
        }
        super.completePicking()
        // The second argument is false only when both buttons and both ids were captured.
        reload(true, docButton == null || docId == null || recButton == null || recId == null)
        if (docButton != null && docId != null) {
            // Each captured button is put back on the cell with its id, and each is followed by
            // another reload with both flags false.
            updateCell(docId, ListItem::documentButton, docButton)
            reload(false, false)
        }
        if (recButton != null && recId != null) {
            updateCell(recId, ListItem::recordingButton, recButton)
            reload(false, false)
        }
    }
}
