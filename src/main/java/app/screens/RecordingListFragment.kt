/*
 * Lists the selected project's recordings that belong to the table in linkedTable, narrowed by a
 * RecordingFilterFragment's search words and member filter, and plays them through a
 * RecordingPlayer. loadData puts every recording of the right table into matchedIds, keeps those
 * that pass the search in filteredIds, and builds one list item per filtered id. Each item's
 * subtitle holds the names of its linked songs, its size, format and date. linkedTable is lateinit
 * and must be set before loadData or edit run. completePicking creates the player lazily and keeps
 * the currently playing button across the reload.
 */
package app.screens

import android.os.Bundle
import android.support.v4.app.Fragment
import app.base.InputDialogFragment
import app.table.ButtonTableFragment
import app.table.SectionData
import app.util.FormatHelper
import app.util.RecordingPlayer
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.EditAccess
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.buttons.RecordingButton
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.Date
import java.util.Locale

class RecordingListFragment : ButtonTableFragment()
{

    /// [Properties] ///

    lateinit var linkedTable: BandDataStore.TableName


    /// [Lifecycle] ///

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        this.setFilterFragment(RecordingFilterFragment())
    }


    /// [Methods] ///

    override fun loadData()
    {
        this.addSection(SectionData(""))

        //
        val filter = this.tableFragment as RecordingFilterFragment?
        val context = App.instance
        val dataStore = context.database

        //Build list
        val recordingIds = dataStore.listSortedIds(
            BandDataStore.TableName.recordings,
            filter?.currentSortKey ?: "name",
            arrayListOf(context.selectedProject),
            null,
            false,
            filter?.currentSortDirection == "2")
        matchedIds.clear()
        this.filteredIds.clear()
        for (recordingId in recordingIds)
        {
            val recording = dataStore.getRecord(BandDataStore.TableName.recordings, recordingId) ?: continue

            //Check table filter
            if ((recording["table"].isNullOrEmpty() && this.linkedTable == BandDataStore.TableName.songs) || (recording["table"] == dataStore.toDbTableName(this.linkedTable)))
            {
                //Add to list
                this.matchedIds.add(recordingId)

                //Check search
                if (filter != null)
                {
                    //Check search words
                    if (filter.searchWords.size > 0)
                    {
                        // All field values are joined with | and lowercased, so each search word
                        // is checked against the whole record at once.
                        val searchFieldValues = TextHelper.join2(recording.values, "|").lowercase(Locale.ROOT)

                        //Allow multiple search keywords to match in different fields
                        var excluded = false
                        // Every search word must appear somewhere, and the first missing one
                        // excludes the recording. For example, the fields "Live set" and "mp3"
                        // join to "live set|mp3", which contains both "live" and "mp3".
                        for (searchWord in filter.searchWords) if (!searchFieldValues.contains(searchWord))
                        {
                            excluded = true
                            break
                        }
                        if (excluded) continue
                    }

                    //Check member filter
                    if (filter.userFilter != "" && !TextHelper.split(recording["users"], ",").contains(filter.userFilter)) continue
                }

                //Add to filtered ids if not filtered by the search function
                this.filteredIds.add(recordingId)
            }
        }

        //Grouping
        this.setGrouped(this.filteredIds.size > 25 && filter?.currentSortKey != "filesize")

        //Get songs
        val songs = dataStore.getTableData(BandDataStore.TableName.songs)

        //Add records to adapter
        for (id in this.filteredIds)
        {
            //Get value
            val record = dataStore.getRecord(BandDataStore.TableName.recordings, id) ?: continue

            //Check edit permissions
            val editAccess = TextHelper.parseLeadingInt(context.getSetting("editAccess"))
            // A recording is editable with full access, or with added-only access when the
            // selected user added it; any other setting leaves it read-only.
            val editable = !(editAccess != EditAccess.all.ordinal && (editAccess != EditAccess.addedOnly.ordinal || record["addedUser"] != context.selectedUser))

            //Get list of songs linked to this recording
            val songNames: MutableList<String> = ArrayList()
            // Every song is scanned for each recording, and a song counts as linked when its
            // comma-separated recordings field lists this id.
            for (songId in songs.keys)
            {
                //Check if recording is linked to this song
                val song = songs[songId] ?: continue
                if (!TextHelper.split(song["recordings"], ",").contains(id)) continue

                //Add name from the song record, or look it up if the name field is empty
                var songName = song["name"]
                // When the song row has an empty name, the name is read again through
                // getRecordField; songs that are still nameless are left out.
                if (songName.isNullOrEmpty()) songName = dataStore.getRecordField(BandDataStore.TableName.songs, songId, "name")
                if (!songName.isNullOrEmpty()) songNames.add(songName)
            }
            songNames.sort()

            //Subtitle
            val subtitleList = ArrayList<String>()
            if (songNames.size > 0) subtitleList.add(TextHelper.join2(songNames, ", "))
            if (record["filesize"].isNotEmpty()) subtitleList.add(FormatHelper.formatFileSize(TextHelper.parseLeadingInt(record["filesize"])))
            if (record["format"].isNotEmpty()) subtitleList.add(record["format"].uppercase(Locale.ROOT))
            // Subtitle parts appear only for non-empty fields and are joined with " - " in this
            // order: song names, file size, upper-case format, update date.
            if (record["dateUpdated"].isNotEmpty()) subtitleList.add(FormatHelper.formatDate(FormatHelper.parseSqlDate(record["dateUpdated"], true), true))

            //Add group detail
            var groupDetail = ""
            if (this.isGrouped)
            {
                if (filter?.currentSortKey == "format")
                {
                    groupDetail = record["format"].uppercase()
                }
                else if (filter?.currentSortKey == "dateUpdated")
                {
                    // Age in days as a Float, from milliseconds since dateUpdated divided by
                    // 86,400,000. For example, 10 days gives PAST_MONTH, 200 days gives PAST_YEAR
                    // and 400 days gives OLDER.
                    val diffDays = (Date().time - FormatHelper.parseSqlDate(record["dateUpdated"], true).time) / (1000F * 60F * 60F * 24F)
                    groupDetail = if (diffDays < 7) this.context.getString(R.string.PAST_WEEK) else if (diffDays < 31) this.context.getString(R.string.PAST_MONTH) else if (diffDays < 365) this.context.getString(R.string.PAST_YEAR) else this.context.getString(R.string.OLDER)
                }
            }

            //Add list item
            val item = ListItem(id)
            item.itemType = if (editable && !context.mainView.isSplitMode()) ListItem.ItemType.navigation else ListItem.ItemType.plain
            item.title = record["name"]
            item.subtitle = TextHelper.join2(subtitleList, " - ")
            item.isSelectable = true
            // detail carries the group label, which stays empty unless the list is grouped by
            // format or dateUpdated.
            item.detail = groupDetail
            item.recordingName = id
            item.setOnClick(this::edit)
            item.isEditable = editable
            item.setIsActive(TextHelper.isTruthy(record["active"]))
            this.addCell(this.sectionCount, item)
        }

        //Update the view from the main thread
        context.runOnActivityThread(this.requireActivity()) { this.updateTitle() }

        //Check if list is empty
        if (recordingIds.size == 0) showEmptyListDialog()
    }

    fun showEmptyListDialog()
    {
        //Show empty list message
        val form = InputDialogFragment()
        val args = Bundle()
        args.putString("title", "")
        args.putString("message", this.context.getString(R.string.ERROR_RECORDING_EMPTY_LIST_ANDROID))
        args.putString("button1Text", this.context.getString(R.string.BUTTON_OK))
        form.arguments = args
        form.setTargetFragment(this, 0)
        form.show(this.fragmentManager, "emptyList")
    }

    override fun edit(id: String)
    {
        //Get screen
        val context = App.instance
        // In split mode with a recording editor showing, that editor is reused; otherwise a new
        // one opens. Either way linkedTable is copied onto it before it is used.
        if (context.mainView.isSplitMode() && context.mainView.currentFragment is RecordingEditorFragment)
            this.reuseEditor(id, (context.detailViewController as RecordingEditorFragment).also { it.table = this.linkedTable })
        else
            this.openEditor(id, RecordingEditorFragment().also { it.table = this.linkedTable })
    }

    override fun onAttachFragment(childFragment: Fragment)
    {
        super.onAttachFragment(childFragment)

        //Stop the audio player
        this.audioController?.stopIfPlaying(null)
        if (childFragment is ChooserFragment) this.audioController?.releaseAll()
    }

    override fun updateTitle()
    {
        this.setTitle(this.context.getString(TextHelper.localizeHeading(this.context, R.string.RECORDINGS)))
    }

    override fun completePicking()
    {
        //Check if tableview is created
        val tableFragment = this.tableFragment
        // Returns without doing anything while the table fragment has no sections yet.
        if (tableFragment?.getSections() == null) return
        this.updateTitle()

        //Initialize player
        if (this.audioController == null) this.tableAdapter?.listView?.let { this.audioController = RecordingPlayer(this, true, it) }

        //Check if a recording is currently playing
        var currentButton: RecordingButton? = null
        var currentCellId: String? = null
        // The playing button is captured before the reload so that its cell can get it back
        // afterwards.
        if (this.audioController?.isPlaying() == true || this.audioController?.controlsVisible == true)
        {
            //Get current button
            currentButton = this.audioController?.currentButton
            currentCellId = currentButton?.cellId
        }

        //Reload the adapter
        super.completePicking()
        // The second reload argument is true only when there is no button to restore.
        this.reload(true, currentButton == null || currentCellId == null)

        //Check if button to resume is set
        if (currentButton != null && currentCellId != null)
        {
            //Restore the current button
            this.updateCell(currentCellId, ListItem::recordingButton, currentButton)
            this.reload(false, false)
        }
    }

}
