/*
 * A song picker screen built on PickerFragment with two modes, chosen by selectedSetId. When it is
 * null, loadData lists active or already picked songs from the songs table, sorted by the key in
 * SongFilterFragment and narrowed by its search words. Once a set list is chosen through
 * toggleSetLists and setListSelected, loadData instead shows only that set list's songs, with set
 * headers and pause dividers. Both modes feed setListSets, which the final loop turns into
 * sections and checkable cells. setList must be assigned before toggleSetLists runs or a date sort
 * loads, and setListsButton exists only after the options menu is created.
 */
package app.screens

import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import app.base.InputDialogFragment
import app.table.ItemEditFragment
import app.table.PickerFragment
import app.table.SectionData
import app.util.DefaultValueMap
import app.util.FormatHelper
import app.util.LayoutUtils
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import kotlin.math.floor

class SongPickerFragment : PickerFragment() {
    /**
     * Holds the ids of set lists that share at least one song with setList. It is filled on the
     * first toggleSetLists call and then reused, because nothing in this class sets it back to
     * null.
     */
    private var setListSongIds: ArrayList<String>? = null
    /**
     * The ids behind the popup entries, in the same order as the names shown, with setList itself
     * removed; setListSelected turns the popup index into an id through this list.
     */
    private var setListIdsDisplay: ArrayList<String>? = null
    /**
     * Names that run in parallel with setListSongIds, cached with it and copied before setList's
     * own entry is removed.
     */
    private var setListNamesDisplay: ArrayList<String>? = null
    /**
     * Assigned in onCreateOptionsMenu; toggleSetLists and setListSelected change its title, so
     * calling them before the menu exists throws for an uninitialized lateinit.
     */
    lateinit var setListsButton: MenuItem
    /**
     * Null means all-songs mode; otherwise it is the id of the set list whose songs loadData
     * shows.
     */
    private var selectedSetId: String? = null
    /**
     * Id of the set list the picker works for. It is read for its song field, its date and to keep
     * it out of its own popup.
     */
    lateinit var setList: String
    /**
     * Song groups produced by splitSongsIntoGroups. The section loop in loadData walks these by
     * position to number the sets.
     */
    private var setListSets = ArrayList<ArrayList<String>>()

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        // loadData casts this back to SongFilterFragment to read the sort key, sort direction and
        // search words.
        filterFragment = SongFilterFragment()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.song_picker, menu)
        super.onCreateOptionsMenu(menu, inflater)
        // Kept so the item's title can switch between the set-lists heading and "all songs" as the
        // mode changes.
        setListsButton = menu.findItem(R.id.set_lists_button)
    }

    /**
     * Builds a set header: the given name, or the SET string plus the 1-based position when the
     * name is empty, followed by a song count in brackets. The singular word is used only for
     * exactly 1 song, so 0 reads as plural. The value from countSongMatches for setList and these
     * songs is formatted as a duration and appended only when it is positive, e.g. 3 songs and a
     * positive total give "(3 songs - <formatted total>)".
     */
    fun buildSetTitle(thisSetSongs: ArrayList<String>, setPosition: Int, name: String): String {
        val songCount = App.instance.countSongs(thisSetSongs)
        var countText = "$songCount " + TextHelper.toLowerCaseLocale(if (songCount == 1) requireContext().getString(R.string.SONG) else requireContext().getString(R.string.SONGS))
        if (songCount > 0) {
            val totalDuration = App.instance.countSongMatches(setList, thisSetSongs)
            if (totalDuration > 0) {
                countText += " - " + FormatHelper.formatDuration(totalDuration)
            }
        }
        return (if (name.isEmpty()) requireContext().getString(R.string.SET) + " $setPosition" else name) + " ($countText)"
    }

    fun setListSelected(selection: Int) {
        // Returns without effect if the popup list was never built.
        val setListIds = setListIdsDisplay ?: return
        selectedSetId = setListIds[selection]
        refreshTable(true)
        setListsButton.setTitle(requireContext().getString(R.string.ALL_SONGS))
        // Search is hidden because the set-list branch of loadData applies no search words.
        getSearchItem()?.isVisible = false
    }

    /**
     * Leaves set-list mode if one is active, restoring the heading and the search item. Otherwise
     * it builds, or reuses, the list of set lists that overlap setList and shows them in a popup.
     */
    fun toggleSetLists() {
        if (selectedSetId != null) {
            selectedSetId = null
            refreshTable(true)
            setListsButton.setTitle(requireContext().getString(TextHelper.localizeHeading(requireContext(), R.string.SET_LISTS)))
            getSearchItem()?.isVisible = true
        } else {
            if (setListSongIds == null) {
                // The current set list's song field is split on commas and compared with every set
                // list's songs; any shared id is enough to include that list.
                val setSongIds = TextHelper.split(App.instance.database.getRecordField(BandDataStore.TableName.setLists, setList, "songs"), ",")
                val setLists = App.instance.getSetListsByName()
                val setListIds = ArrayList<String>()
                val setListNames = ArrayList<String>()
                setLists.forEach { setList ->
                    var setListContainsSetId = false
                    val setSongs = TextHelper.split(setList.getSongs(), ",")
                    if (App.instance.hasCommonElement(setSongs, setSongIds)) {
                        setListContainsSetId = true
                    }
                    if (setListContainsSetId) {
                        setListIds.add(setList.getId())
                        val name = App.instance.database.getRecordField(BandDataStore.TableName.setLists, setList.getId(), "name")
                        setListNames.add(name)
                    }
                }
                setListSongIds = setListIds
                setListNamesDisplay = setListNames
            }
            // Copies are taken so that removing the current set list here leaves the cached lists
            // intact for later calls.
            val setListIds = ArrayList(setListSongIds ?: ArrayList<String>())
            val setListNames = ArrayList(setListNamesDisplay ?: ArrayList<String>())
            // indexOf gives -1 if this set list is not among the matches, in which case nothing
            // is removed.
            val idIndex = setListIds.indexOf(setList)
            if (idIndex >= 0) {
                setListIds.removeAt(idIndex)
                setListNames.removeAt(idIndex)
            }
            setListIdsDisplay = setListIds
            val title = requireContext().getString(TextHelper.localizeHeading(requireContext(), R.string.SET_LISTS))
            // setListSelected receives the index of the chosen name, which lines up with
            // setListIdsDisplay because both lists had the same position removed.
            showSimplePopupMenu("songPickerSetLists", title, setListNames, -1, ::setListSelected, this, requireActivity().findViewById<View>(R.id.set_lists_button))
        }
    }

    /**
     * Rebuilds the table data for the current mode and sort, then emits sections and cells in
     * group order.
     */
    override fun loadData() {
        var showTitles = false
        val filterFrag = filterFragment as SongFilterFragment?
        val fields = ArrayList<String>()
        // Custom field keys get the "custom_" prefix so they match the song record keys read when
        // detail lines are built.
        App.instance.getCustomFieldsForTable(BandDataStore.TableName.songs, title).forEach { field -> fields.add("custom_$field") }
        val projectTags = App.instance.findTagsForProjects(title)
        var tableName = BandDataStore.TableName.songs
        if (selectedSetId != null) {
            val setList = App.instance.database.getRecordField(BandDataStore.TableName.setLists, selectedSetId, "songs")
            allItems = App.instance.songsFromString(setList)
            // If the list begins with a song rather than a "-" set marker, a "-" is inserted so
            // the first group also gets a header in the section loop below.
            if (allItems.size > 0 && !allItems[0].startsWith("-")) {
                allItems.add(0, "-")
            }
            setListSets = App.instance.splitSongsIntoGroups(allItems)
            // Picks that are not in the chosen set list are dropped, so only its songs can stay
            // selected.
            pickedItems.removeAll { songId -> !allItems.contains(songId) }
        } else {
            val setSongIds = TextHelper.split(title, ",")
            // For the tags sort, each song becomes one record per tag that belongs to the selected
            // project. The first match keeps the song id, and later matches are keyed "songId-i",
            // where i is the tag's position. For example, tags "t1,t2,t3" with project tags t1 and
            // t3 give songId with tag t1 and "songId-2" with tag t3. Songs with no matching tag
            // get an empty tag. The records go into the temp table, which is read from then on.
            if (filterFrag?.getCurrentSortKey() == "tags") {
                // one record per song and matching project tag, so a song is listed under each of its tags
                val tags = App.instance.findTagsForProjects(App.instance.selectedProject)
                val songs = App.instance.database.getTableData(BandDataStore.TableName.songs)
                val records = HashMap<String, DefaultValueMap>()
                songs.keys.forEach { songId ->
                    val record = DefaultValueMap(songs[songId] ?: return@forEach)
                    var copied = false
                    val thisTags = TextHelper.split(record.get("tags"), ",")
                    for (i in 0..thisTags.size - 1) {
                        val tag = thisTags[i]
                        if (tags.contains(tag)) {
                            if (!copied) {
                                record.put("tags", tag)
                                records[songId] = record
                                copied = true
                            } else {
                                val newRecord = DefaultValueMap(songs[songId] ?: return@forEach)
                                newRecord.put("tags", tag)
                                records["$songId-$i"] = newRecord
                            }
                        }
                    }
                    if (!copied) {
                        record.put("tags", "")
                        records[songId] = record
                    }
                }
                App.instance.database.putTempTable(records)
                tableName = BandDataStore.TableName.temp
            }
            // For event sorts, the songs table is copied into the temp table first so that every
            // song row exists before the adjusted values are written into it.
            if (filterFrag?.getCurrentSortKey() == "lastEventDate" || filterFrag?.getCurrentSortKey() == "eventsCount") {
                val setDate = App.instance.database.getRecordField(BandDataStore.TableName.setLists, setList, "date")
                val tempData = HashMap(App.instance.database.getTableData(BandDataStore.TableName.songs))
                App.instance.database.putTempTable(tempData)
                tempData.keys.forEach { songId ->
                    var lastEventDate = App.instance.database.getRecordField(BandDataStore.TableName.songs, songId, "lastEventDate")
                    var secondToLastEventDate = App.instance.database.getRecordField(BandDataStore.TableName.songs, songId, "secondToLastEventDate")
                    var eventsCount = App.instance.database.getRecordField(BandDataStore.TableName.songs, songId, "eventsCount")
                    // leave out this set list's own event
                    if (setDate == lastEventDate) {
                        lastEventDate = secondToLastEventDate
                        eventsCount = (TextHelper.parseLeadingInt(eventsCount) - 1).coerceAtLeast(0).toString()
                    }
                    App.instance.database.writeValue(BandDataStore.TableName.temp, songId, "lastEventDateTemp", lastEventDate, false)
                    App.instance.database.writeValue(BandDataStore.TableName.temp, songId, "eventsCountTemp", eventsCount, false)
                }
                tableName = BandDataStore.TableName.temp
            }
            // Event sorts use the adjusted temp columns, and every other key sorts its own column,
            // with "name" when no filter fragment is set. A direction of "2" passes true as the
            // last argument.
            val itemsTemp =
                if (filterFrag?.getCurrentSortKey() == "lastEventDate")
                    App.instance.database.listSortedIds(tableName, "lastEventDateTemp", setSongIds, null, false, filterFrag.getCurrentSortDirection() == "2")
                else if (filterFrag?.getCurrentSortKey() == "eventsCount")
                    App.instance.database.listSortedIds(tableName, "eventsCountTemp", setSongIds, null, false, filterFrag.getCurrentSortDirection() == "2")
                else
                    App.instance.database.listSortedIds(tableName, filterFrag?.getCurrentSortKey() ?: "name", setSongIds, null, false, filterFrag?.getCurrentSortDirection() == "2")
            // Both lists are rebuilt from scratch on every load.
            allItems.clear()
            visibleItems.clear()
            itemsTemp.forEach { songId ->
                val song = App.instance.database.getRecord(tableName, songId) ?: return@forEach
                var isPicked = pickedItems.contains(songId)
                val showActive = TextHelper.isTruthy(song.get("active"))
                // Inactive songs are skipped unless already picked, so a pick never disappears
                // from the list; allItems holds every active or picked song.
                if (!showActive && !isPicked) {
                    return@forEach
                }
                allItems.add(songId)

                // filter out songs that don't match the filter criteria
                if (filterFrag != null) {
                    if (filterFrag.textWords.size > 0) {
                        // gather search text from all song fields and tag names
                        var searchValues = TextHelper.join2(song.values, "|").lowercase(Locale.ROOT)
                        song.get("tags")?.let { tagString ->
                            val songTags = TextHelper.split(tagString, ",")
                            val commonTags = App.instance.intersect(projectTags, songTags)
                            val tagNames = TextHelper.join2(App.instance.database.getColumnForKeys(BandDataStore.TableName.tags, "name", commonTags), "|")
                            val tagsString = tagNames.lowercase(Locale.getDefault())
                            searchValues = searchValues + "|" + tagsString
                        }

                        // filter self out if words don't match
                        var matchWords: Boolean = true

                        for (word in filterFrag.textWords) {
                            if (!searchValues.contains(word)) {
                                matchWords = false
                                break
                            }
                        }
                        if (!matchWords) {
                            return@forEach  // doesn't match filter
                        }
                    }
                }

                // add visible songs
                visibleItems.add(songId)
            }
            // Groups are built from the visible songs only, so songs hidden by the search never
            // reach the section loop.
            setListSets = App.instance.splitSongsIntoGroups(visibleItems)
        }
        // The empty dialog depends on allItems, so it appears when no song is available at all,
        // not when the search merely hides every song.
        if (allItems.size == 0) {
            showEmptyListDialog()
        }
        // Section headers are used only outside set-list mode and with more than 50 visible songs,
        // e.g. 51 songs are grouped and 50 are not.
        setGrouped(visibleItems.size > 50 && selectedSetId == null)
        // When sorting by artist, songs with a non-empty artist are counted, not distinct artists.
        // More than 20 switches the section keys to first letters, e.g. 21 such songs give
        // one-letter sections.
        if (isGrouped && filterFrag?.getCurrentSortKey() == "artist") {
            var sectionsNeeded = 0
            visibleItems.forEach { songId ->
                val name = App.instance.database.getRecordField(BandDataStore.TableName.songs, songId, "artist")
                if (name.isEmpty()) {
                    return@forEach
                }
                sectionsNeeded++
            }
            showTitles = sectionsNeeded > 20
        }
        // An ungrouped all-songs list gets a single untitled section; set-list mode gets its
        // sections from the "-" markers instead.
        if (!isGrouped && selectedSetId == null) {
            addSection(SectionData(""))
        }
        var lastSection = ""
        setListSets.indices.forEach { setPosition ->
            val set = setListSets[setPosition]
            set.forEach { songId ->
                if (songId.startsWith("-")) {
                    if (setListSets.size > 1) {
                        val setId = songId.replace("-", "")
                        val setTitle = if (setId != "") App.instance.database.getRecordField(BandDataStore.TableName.setNames, setId, "name") else ""
                        addSection(SectionData("set").apply { key = buildSetTitle(set, setPosition + 1, setTitle) })
                    } else {
                        addSection(SectionData("set"))
                    }
                    return@forEach
                }
                // A "~" entry becomes a divider cell in the current section, named from pauseNames
                // by the id after the tilde; an empty id gives an empty name.
                if (songId.startsWith("~")) {
                    val pauseId = songId.replace("~", "")
                    val pauseText = if (pauseId != "") App.instance.database.getRecordField(BandDataStore.TableName.pauseNames, pauseId, "name") else ""
                    addCell(currentSection(), ListItem(songId).apply {
                        itemType = ListItem.ItemType.divider
                        name = pauseText
                    })
                    return@forEach
                }
                // In the tags or event sorts this reads the temp record, so the tag value and
                // columns are those prepared above.
                val song = App.instance.database.getRecord(tableName, songId) ?: return@forEach
                // In the tags sort, the "-i" suffix is cut off, so duplicate rows for one song
                // share its id, pick state and enabled state.
                val tempSongId = if (filterFrag?.getCurrentSortKey() == "tags" && songId.contains("-")) {
                    songId.substring(0, songId.indexOf("-", 0))
                } else {
                    songId
                }
                val sortedByRating = filterFrag?.getCurrentSortKey() == "rating"
                var averageRating = 0.0
                if (sortedByRating) {
                    averageRating = App.instance.averageRating(song, App.instance.selectedProject)
                }
                val selected = pickedItems.contains(tempSongId)
                val lines = ArrayList<String>()
                // Detail lines come in a fixed order: artist, custom fields, tag names, key, time
                // signature, tempo, duration, then one extra line for the sort key in use.
                if (song.get("artist")!!.isNotEmpty()) {
                    lines.add(song.get("artist")!!)
                }
                fields.forEach { field ->
                    if (song.get(field)!!.isNotEmpty()) {
                        lines.add(song.get(field)!!.replace("\n", "; "))
                    }
                }
                val songTags = TextHelper.split(song.get("tags"), ",")
                val tags = App.instance.intersect(projectTags, songTags)
                var tagString = ""
                if (songTags.size > 0) {
                    // tagString is reused further down as the section key when sorting by tags, so
                    // a song with several project tags is grouped under the joined names.
                    tagString = TextHelper.join2(App.instance.database.getColumnForKeys(BandDataStore.TableName.tags, "name", tags), ", ")
                    lines.add(tagString)
                }
                if (song.get("key")!!.isNotEmpty()) {
                    lines.add(song.get("key")!!)
                }
                if (song.get("timeSignature")!!.isNotEmpty()) {
                    lines.add(song.get("timeSignature")!!)
                }
                // A tempo or duration of "0" counts as unset and adds no line.
                if (song.get("tempo")!!.isNotEmpty() && song.get("tempo") != "0") {
                    lines.add(song.get("tempo")!! + " bpm")
                }
                if (song.get("duration")!!.isNotEmpty() && song.get("duration") != "0") {
                    lines.add(FormatHelper.formatDuration(TextHelper.parseLeadingInt(song.get("duration")!!)))
                }
                if (filterFrag?.getCurrentSortKey() == "rating") {
                    if (averageRating > 0) {
                        // The format uses the default locale and two decimals, e.g. 4.333 becomes
                        // "4.33".
                        val rateStr = String.format("%.2f", averageRating)
                        lines.add(rateStr)
                    } else {
                        lines.add(requireContext().getString(R.string.NO_EMPTY) + " " + TextHelper.toLowerCaseLocale(requireContext().getString(R.string.RATING)))
                    }
                }
                if (filterFrag?.getCurrentSortKey() == "added") {
                    val dateAdded = song.get("added")!!
                    if (dateAdded.isNotEmpty()) {
                        lines.add(TextHelper.toLowerCaseLocale(requireContext().getString(R.string.ADDED)) + " " + FormatHelper.formatDateFromString(dateAdded, true, false))
                    } else {
                        lines.add(TextHelper.toLowerCaseLocale(requireContext().getString(R.string.OLDER)))
                    }
                }
                if (filterFrag?.getCurrentSortKey() == "dateUpdated") {
                    val dateUpdated = song.get("dateUpdated")!!
                    if (dateUpdated.isNotEmpty()) {
                        lines.add(TextHelper.toLowerCaseLocale(requireContext().getString(R.string.UPDATED)) + " " + FormatHelper.formatDateFromString(dateUpdated, true, false))
                    } else {
                        lines.add(TextHelper.toLowerCaseLocale(requireContext().getString(R.string.OLDER)))
                    }
                }
                if (filterFrag?.getCurrentSortKey() == "eventsCount") {
                    val eventCount = song.get("eventsCount")!!
                    if (eventCount.isNotEmpty() && (TextHelper.parseLeadingInt(eventCount) > 0)) {
                        lines.add(eventCount + " " + TextHelper.toLowerCaseLocale(requireContext().getString(R.string.PERFORMANCES)))
                    } else {
                        lines.add(TextHelper.toLowerCaseLocale(requireContext().getString(R.string.NEVER_PERFORMED)))
                    }
                }
                if (filterFrag?.getCurrentSortKey() == "lastEventDate") {
                    val dateUpdated = song.get("lastEventDate")!!
                    if (dateUpdated.isNotEmpty()) {
                        lines.add(TextHelper.toLowerCaseLocale(requireContext().getString(R.string.LAST_PERFORMED)) + " " + FormatHelper.formatDateFromString(dateUpdated, true, false))
                    } else {
                        lines.add(TextHelper.toLowerCaseLocale(requireContext().getString(R.string.NEVER_PERFORMED)))
                    }
                }
                var color = App.instance.defaultTextColor
                var colorName = requireContext().getString(R.string.DEFAULT)
                // The default text color and name stay unless the color id leads to a hex value
                // that Color.parseColor accepts; a failed parse is caught and leaves both defaults
                // in place. colorName is also the section key for the color sort.
                val colorId = song.get("color")!!
                if (colorId.isNotEmpty()) {
                    try {
                        color = Color.parseColor("#" + App.instance.database.getRecordField(BandDataStore.TableName.textColors, colorId, "hex"))
                        try {
                            colorName = App.instance.database.getRecordField(BandDataStore.TableName.textColors, colorId, "name")
                        } catch (ignore: Exception) {
                        }
                    } catch (ignore: Exception) {
                    }
                }
                var accessoryType = 0
                if (song.get("parent")!!.isNotEmpty()) {
                    // Songs with a parent are indented by 2.
                    accessoryType = 2
                }
                // Items listed in restoredItems are shown disabled.
                val checked = !restoredItems.contains(tempSongId)
                // Child songs take the section key of the last cell in the latest section, or an
                // empty key if it has none. Other songs get a key derived from the sort; ungrouped
                // lists reuse the previous key.
                val section: String = if (isGrouped) {
                    if (song.get("parent")!!.isNotEmpty()) {
                        // is child
                        getSections().last().items.lastOrNull()?.sectionKey ?: ""
                    } else {
                        if (filterFrag?.getCurrentSortKey() == "artist") {
                            var sectionValue = song.get("artist")!!
                            if (sectionValue.isNotEmpty()) {
                                if (showTitles) {
                                    // The first letter is used only when showTitles is on;
                                    // otherwise artists longer than 20 characters are cut to 20
                                    // plus an ellipsis.
                                    sectionValue.substring(0, 1)
                                } else {
                                    if (sectionValue.length > 20) {
                                        sectionValue.substring(0, 20) + "…"
                                    } else {
                                        sectionValue
                                    }
                                }
                            } else {
                                String.format("%s %s", requireContext().getString(R.string.NO_EMPTY), TextHelper.toLowerCaseLocale(requireContext().getString(R.string.ARTIST)))
                            }
                        } else if (filterFrag?.getCurrentSortKey() == "color") {
                            colorName
                        } else if (filterFrag?.getCurrentSortKey() == "rating") {
                            if (averageRating > 0) {
                                // Ratings are rounded up, e.g. an average of 3.2 falls in section
                                // "4".
                                Math.ceil(averageRating).toInt().toString()
                            } else {
                                "" + requireContext().getString(R.string.NO_EMPTY) + " " + TextHelper.toLowerCaseLocale(requireContext().getString(R.string.RATING))
                            }
                        } else if (filterFrag?.getCurrentSortKey() == "tags") {
                            if (tagString.isNotEmpty()) {
                                tagString
                            } else {
                                "" + requireContext().getString(R.string.NO_EMPTY) + " " + TextHelper.toLowerCaseLocale(requireContext().getString(R.string.TAGS))
                            }
                        } else if (filterFrag?.getCurrentSortKey() == "key") {
                            val keySection = song.get("key")!!
                            if (keySection.isNotEmpty()) {
                                keySection
                            } else {
                                "" + requireContext().getString(R.string.NO_EMPTY) + " " + TextHelper.toLowerCaseLocale(requireContext().getString(R.string.KEY))
                            }
                        } else if (filterFrag?.getCurrentSortKey() == "tempo") {
                            val tempo = TextHelper.parseLeadingInt(song.get("tempo")!!).toFloat()
                            if (tempo > 0) {
                                // Tempo buckets are 10 wide and named by their lower bound, or by
                                // their upper bound when the direction is "2". For example, 127
                                // gives "120", or "130" when the direction is "2".
                                var section: Int = (floor((tempo / 10f)) * 10).toInt()
                                if (filterFrag.getCurrentSortDirection() == "2") section += 10
                                "$section"
                            } else {
                                "" + requireContext().getString(R.string.NO_EMPTY) + " " + TextHelper.toLowerCaseLocale(requireContext().getString(R.string.TEMPO))
                            }
                        } else if (filterFrag?.getCurrentSortKey() == "duration") {
                            val duration = TextHelper.parseLeadingInt(song.get("duration")!!)
                            if (duration > 0) {
                                // Duration buckets are 30 wide in the same way, e.g. 95 gives 90,
                                // or 120 when the direction is "2". A section of 0 arises only for
                                // values 1 to 29 in the other direction and is shown as "0:00".
                                var section: Int = (floor((duration / 30f)) * 30).toInt()
                                if (filterFrag.getCurrentSortDirection() == "2") section += 30
                                if (section == 0) "0:00" else FormatHelper.formatDuration(section)
                            } else {
                                "" + requireContext().getString(R.string.NO_EMPTY) + " " + TextHelper.toLowerCaseLocale(requireContext().getString(R.string.DURATION))
                            }
                        } else if ((filterFrag?.getCurrentSortKey() ?: "").contains("custom")) {
                            val fieldId = filterFrag?.getCurrentSortKey()
                            val sectionValue = song.get(fieldId)
                            if (!sectionValue.isNullOrEmpty()) {
                                // Tables at most 320 dp wide cut values longer than 8 characters
                                // to 8 plus "...".
                                if ((tableWidth <= LayoutUtils.dpToPx(requireContext(), 320)) && sectionValue.length > 8) {
                                    sectionValue.substring(0, 8) + "..."
                                } else {
                                    sectionValue
                                }
                            } else {
                                val fieldName =
                                    if (!fieldId.isNullOrEmpty() && (fieldId.length > 6)) {
                                        // Dropping the first 7 characters removes the "custom_"
                                        // prefix and leaves the custom field id, which is used to
                                        // look up the field's name.
                                        fieldId.substring(7)
                                    } else {
                                        ""
                                    }
                                val fieldNameText = App.instance.database.getRecordField(BandDataStore.TableName.customFields, fieldName, "name")
                                if (tableWidth <= LayoutUtils.dpToPx(requireContext(), 320)) {
                                    "" + requireContext().getString(R.string.NO_EMPTY) + " " + TextHelper.toLowerCaseLocale(requireContext().getString(R.string.VALUE))
                                } else {
                                    requireContext().getString(R.string.NO_EMPTY) + " " + TextHelper.toLowerCaseLocale(fieldNameText)
                                }
                            }
                        } else if (filterFrag?.getCurrentSortKey() == "added") {
                            // Days since the date, using 86400000 ms per day. Under 7 is the past
                            // week, under 31 the past month, under 365 the past year, and anything
                            // else is older, e.g. 10 days falls in the past month.
                            val diff = (Date().time - FormatHelper.parseSqlDate(song.get("added")!!, true).time) / 86400000f
                            if (diff < 7f) requireContext().getString(R.string.PAST_WEEK) else if (diff < 31f) requireContext().getString(R.string.PAST_MONTH) else if (diff < 365f) requireContext().getString(R.string.PAST_YEAR) else requireContext().getString(R.string.OLDER)
                        } else if (filterFrag?.getCurrentSortKey() == "dateUpdated") {
                            val diff = (Date().time - FormatHelper.parseSqlDate(song.get("dateUpdated")!!, true).time) / 86400000f
                            if (diff < 7f) requireContext().getString(R.string.PAST_WEEK) else if (diff < 31f) requireContext().getString(R.string.PAST_MONTH) else if (diff < 365f) requireContext().getString(R.string.PAST_YEAR) else requireContext().getString(R.string.OLDER)
                        } else if (filterFrag?.getCurrentSortKey() == "eventsCount") {
                            val eventCount = TextHelper.parseLeadingInt(song.get("eventsCount")!!)
                            if (eventCount > 0) {
                                // Event counts are bucketed by 10 like tempo, e.g. 23 gives "20",
                                // or "30" when the direction is "2"; a count of zero or less is
                                // "0".
                                var section: Int = (floor((eventCount / 10f)) * 10).toInt()
                                if (filterFrag.getCurrentSortDirection() == "2") section += 10
                                "$section"
                            } else {
                                "0"
                            }
                        } else if (filterFrag?.getCurrentSortKey() == "lastEventDate") {
                            val lastEventDate = song.get("lastEventDate")!!
                            val diff = (Date().time - FormatHelper.parseSqlDate(lastEventDate, true).time) / 86400000f
                            if (diff < 7f) requireContext().getString(R.string.PAST_WEEK) else if (diff < 31f) requireContext().getString(R.string.PAST_MONTH) else if (diff < 365f) requireContext().getString(R.string.PAST_YEAR) else requireContext().getString(R.string.OLDER)
                        } else ""  // sorted by name
                    }
                } else {
                    lastSection
                }
                // The cell is keyed by the real song id, and selecting it calls togglePick.
                addCell(currentSection(), ListItem(tempSongId).apply { itemType = ListItem.ItemType.selection }.apply {
                    name = song.get("name")
                    detail = TextHelper.join2(lines, " - ")
                    onSelect = this@SongPickerFragment::togglePick
                    setSelected(selected)
                    checkable = true
                    this.color = color
                    sectionKey = section
                    indent = accessoryType
                    setEnabled(checked)
                })
                // Remembered so ungrouped rows keep the section key of the row before them.
                lastSection = section
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            // The set-lists item switches between modes; every other item goes to the base class.
            R.id.set_lists_button -> {
                toggleSetLists()
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }

    override fun onAddPressed() {
        // Opens the song editor as a new item in a large popup, with this fragment set as its
        // editDialog.
        val cell_: ItemEditFragment = SongEditor()
        cell_.editDialog = this
        cell_.newItem = true
        App.instance.openPopup(this, cell_, R.id.popupSizeLarge, LayoutUtils.toUnsignedShort(R.id.songEdit))
    }

    override fun onPause() {
        val table = filterFragment?.getSections()
        if (table == null) {
            return
        }
        super.onPause()
        App.instance.updateEditAccess()
    }

    override fun showEmptyListDialog() {
        // A message-only dialog with an empty title and a single OK button, targeting this
        // fragment with request code 0 and shown under the tag "emptyList".
        val alert = InputDialogFragment()
        val args = Bundle()
        args.putString("title", "")
        args.putString("message", requireContext().getString(R.string.ERROR_SONG_EMPTY_LIST))
        args.putString("button1Text", requireContext().getString(R.string.BUTTON_OK))
        alert.setArguments(args)
        alert.setTargetFragment(this, 0)
        alert.show(parentFragmentManager, "emptyList")
    }

}
