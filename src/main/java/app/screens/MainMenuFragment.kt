/*
 * Builds the main menu as a table of navigation rows and sends a tap on each row to the matching
 * screen or editor. loadData reads plan flags, settings and records from the app data store. It
 * adds a heading row for each module, then shortcut rows for upcoming or favorite records, with
 * spacing sections between modules. In slide menu mode the shortcut rows go into per-module lists
 * instead of the table. The select methods read the ids and maps that loadData left in the fields,
 * so a shortcut's id is decoded the same way it was built. onStart sets the title, creates the
 * table navigator once and reloads the table.
 */
package app.screens

import app.util.FormatHelper
import app.util.TextHelper
import app.util.DefaultValueMap
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import app.table.ButtonTableFragment
import app.table.SectionData
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.EditAccess
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.buttons.DocumentButton
import com.lanritor.bandhelper.buttons.RecordingButton
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.TableListView
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap

/**
 * Main menu table. The plus and pro account flags decide which module rows and shortcuts appear,
 * and select blocks a gated module with a dialog when its flag is off.
 */
class MainMenuFragment : ButtonTableFragment() {
    /**
     * Shortcut rows per module key (repertoire, schedule, contacts, checklists, stagePlots,
     * files). They are filled only in slide menu mode, in place of adding the rows to the table.
     * loadData replaces this with a new map on each run, and getSectionItems hands it out.
     */
    private var sectionItems: HashMap<String, ArrayList<ListItem>> = hashMapOf()

    // maps set list id to the event it was found for
    private var setListEvents: HashMap<String, String> = hashMapOf()

    // maps checklist id to its soonest due item id
    private var checklistItems: HashMap<String, String> = hashMapOf()

    /**
     * The title and search flags are set before the superclass onCreate is called, so they are
     * already in place while it runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setShowsTitle(true)
        setShowsSearch(true)
        super.onCreate(savedInstanceState)
    }

    /**
     * Rebuilds every section in a fixed order. Repertoire comes first. Plus accounts then get
     * schedule and contacts. Pro accounts get finance, checklists, stage plots, files and practice
     * log. Settings follows, and then upgrade for admins without the full plan. Each module gets a
     * heading row that calls select, followed by shortcut rows. Their ids and callbacks let the
     * matching select...Shortcut method find the record again. Rows are added with
     * currentSection(), so each one lands in the latest section added.
     */
    override fun loadData() {
        // Current time as an SQL date-time string. Every due, end and event time below is built as
        // date, space, time with seconds and compared to this value as plain text. Both sides must
        // therefore keep the same field order and padding for text order to match time order.
        val now: String = FormatHelper.formatSqlDateTime(Date(), true)
        // Reused list of favorite ids. It first holds prefixed set list and smart list ids, then
        // plain checklist, stage plot and file ids, and is cleared before each reuse.
        var setListsToInclude: MutableList<String> = mutableListOf()
        // Default text color. Every color lookup below falls back to it when colors are off, when
        // no color is set, or when parsing the hex value fails.
        val menuSize = App.instance.textColor
        // When the menuShortcutsColors setting is truthy, shortcut rows take the color of their
        // set list or category in place of the default.
        val showColors = TextHelper.helpers.isTruthy(App.instance.getSetting("menuShortcutsColors"))

        // items collected per section when the slide menu is used
        sectionItems = hashMapOf<String, ArrayList<ListItem>>(
            "repertoire" to arrayListOf(),
            "schedule" to arrayListOf(),
            "contacts" to arrayListOf(),
            "checklists" to arrayListOf(),
            "stagePlots" to arrayListOf(),
            "files" to arrayListOf()
        )


        // First, untitled section. It holds the repertoire heading and its shortcuts, and later
        // modules start after spacing sections.
        addSection(SectionData(""))


        // The plan flags are read once here. planPlus gates schedule and contacts, planPro gates
        // finance through practice log, and both feed the upgrade check near the end.
        val planPlus: Boolean = TextHelper.helpers.isTruthy(App.instance.getDataStore().getValue(BandDataStore.TableName.account, App.instance.accountId, "plus"))
        val planPro: Boolean = TextHelper.helpers.isTruthy(App.instance.getDataStore().getValue(BandDataStore.TableName.account, App.instance.accountId, "pro"))
        // Only a user whose record has the admin flag sees the upgrade row.
        val isAdmin = TextHelper.helpers.isTruthy(App.instance.getDataStore().getValue(BandDataStore.TableName.users, App.instance.selectedUser, "admin"))


        // REPERTOIRE

        var item = ListItem("repertoire")
        item.setType(ListItem.ItemType.navigation)

        item.setTitle(requireContext().getString(R.string.REPERTOIRE))
        // Heading rows pass their own key, here repertoire, to select, which maps it to a module
        // screen.
        item.setOnSelect { groupId: String -> select(groupId) }
        item.setEditable(true)
        item.setIconColor(2131099941)
        item.setIcon(App.instance.getRepertoireIcon())
        item.setIconFont(App.instance.getIconFont())
        // Heading rows are always added to the table, even in slide menu mode; only shortcut rows
        // are diverted into sectionItems.
        addItem(currentSection(), item)


        // Favorite set lists come in name order, limited to the current project and selected user.
        // Their ids get a setList prefix so the same list can also carry smart lists.
        setListsToInclude.clear()
        for (lastId in App.instance.getDataStore().listSortedIds(BandDataStore.TableName.setLists, "name", arrayListOf(App.instance.getProjectId()), arrayListOf(App.instance.selectedUser), false, false)) {
            val favorite: Boolean = TextHelper.helpers.isTruthy(App.instance.getDataStore().getValue(BandDataStore.TableName.setLists, lastId, "favorite"))
            // A favorite is kept only while its record still exists.
            if (favorite &&
                App.instance.getDataStore().getRecord(BandDataStore.TableName.setLists, lastId) != null) {
                setListsToInclude.add("setList" + lastId)
            }
        }
        // Favorite smart lists follow in sortOrder. They are kept only while their record exists
        // and its active field is truthy.
        for (lastId in App.instance.getDataStore().listSortedIds(BandDataStore.TableName.smartLists, "sortOrder", arrayListOf(App.instance.getProjectId()), arrayListOf(App.instance.selectedUser), false, false)) {
            val favorite: Boolean = TextHelper.helpers.isTruthy(App.instance.getDataStore().getValue(BandDataStore.TableName.smartLists, lastId, "favorite"))
            if (favorite) {
                val record = App.instance.getDataStore().getRecord(BandDataStore.TableName.smartLists, lastId)
                val active: Boolean = record != null && TextHelper.helpers.isTruthy(record["active"])
                if (active) {
                    setListsToInclude.add("smartList" + lastId)
                }
            }
        }


        // Number of set lists from upcoming events to show. When it is not above zero, the event
        // scan is skipped and only favorites appear.
        val showSetListsFromEvents = TextHelper.helpers.parseLeadingInt(App.instance.getSetting("menuShortcutsSetLists"))
        var setLists: MutableList<String> = mutableListOf()
        if (showSetListsFromEvents > 0) {
            // Emptied before the scan. The links it then collects are read by the set list rows
            // below and by selectRepertoireShortcut.
            setListEvents.clear()

            // events sorted by dateEnd, stopping at the first one already past
            for (eventId in App.instance.getDataStore().listSortedIds(BandDataStore.TableName.events, "dateEnd", arrayListOf(App.instance.getProjectId()), if (planPlus) arrayListOf(App.instance.selectedUser) else null, false, true)) {
                // Events whose record is missing, that have no linked set list, or that are
                // cancelled are skipped before any date check.
                val eventRecord: DefaultValueMap? = App.instance.getDataStore().getRecord(BandDataStore.TableName.events, eventId)
                if (eventRecord == null) {
                    continue
                }

                // getSetListForEvent gives the set list linked to the event. Without one, the
                // event cannot add a shortcut.
                val groupId: String? = App.instance.getSetListForEvent(eventId)
                if (groupId == null) {
                    continue
                }

                // remove cancelled events
                if (TextHelper.helpers.isTruthy(eventRecord["cancelled"])) {
                    continue
                }

                val dateStart: String? = eventRecord["dateStart"]
                val dateEnd: String = eventRecord["dateEnd"]!!
                // An end date shorter than ten characters, or holding the zero date, falls back to
                // the start date. If that date is also unusable, the event is skipped.
                val dateUsed = if (dateEnd.length < 10 || dateEnd.contains("0000-00-00")) dateStart!! else dateEnd
                if (dateUsed.length < 10 || dateUsed.contains("0000-00-00")) {
                    continue
                }

                val curDateOnly: String = dateUsed.substring(0, 10)
                val curTimeStr: String = eventRecord["timeEnd"]!!
                // An empty or 0 end time counts as 23:59:59, so an event with no end time stays
                // current until its day is over.
                val curTimeFixed = if (curTimeStr.isNotEmpty() && curTimeStr != "0") FormatHelper.toTimeWithSeconds(curTimeStr) else "23:59:59"
                val curDateTime = "$curDateOnly $curTimeFixed"

                if (curDateTime < now) {
                    // reached the end of up-to-date events
                    break
                }

                // prefix the id to tell set lists from smart lists
                setLists.add(0, "setList" + groupId)

                // remember which event the set list was found for
                setListEvents[groupId] = eventId

                // Ids are put at the front and the tail is dropped once the list exceeds the
                // limit. The list keeps the last entries met in the loop, in reverse loop order.
                // With limit 2 and events met as C, B, A, it goes [C], [B, C], [A, B, C], then
                // drops C to leave [A, B].
                if (setLists.size > showSetListsFromEvents) {
                    setLists.removeLast()
                }

                // A set list reached through an event is taken out of the favorites, so it is not
                // listed a second time after the event rows.
                if (setListsToInclude.contains("setList" + groupId)) {
                    setListsToInclude.remove("setList" + groupId)
                }
            }
        }

        // add specific favorite set lists after set lists that are most current on main menu
        setLists.addAll(setListsToInclude)

        // Each entry is decoded by its prefix. Set list rows get a subtitle, an event link, a
        // color and contacts, while smart list rows get only a title and the callback.
        if (setLists.size > 0) {
            for (groupId in setLists) {

                // turn back into set list or smart list individually, handling each differently
                if (groupId.contains("setList")) {
                    // Removing the prefix gives back the record id; selectRepertoireShortcut
                    // strips it the same way.
                    val setListId = groupId.replace("setList", "")

                    // Present only for ids that the event scan linked to an event. Without it, the
                    // row shows no event date, no event name in its title and no contacts.
                    val eventId: String? = setListEvents[setListId]

                    // includes associated event subtitles
                    var notes: MutableList<String> = mutableListOf()

                    // A missing set list record is replaced by an empty map, so the row is still
                    // built rather than skipped.
                    val setList: DefaultValueMap = App.instance.getDataStore().getRecord(BandDataStore.TableName.setLists, setListId)
                            ?: DefaultValueMap()

                    var event: DefaultValueMap? = null
                    if (eventId != null) {
                        event = App.instance.getDataStore().getRecord(BandDataStore.TableName.events, eventId)
                        // If the linked event no longer exists, the whole shortcut is skipped.
                        if (event == null) {
                            continue
                        }

                        val rehearsal: String = event["dateStart"]!!
                        // The event's formatted start date, followed by a comma and its normalized
                        // start time when there is one, becomes the first subtitle note.
                        if (rehearsal.isNotEmpty() && !rehearsal.contains("0000-00-00")) {
                            val rehearsalFormatted: String = FormatHelper.formatParsedDate(rehearsal, true, true, false)
                            if (rehearsalFormatted.isNotEmpty()) {
                                val timeStart: String = FormatHelper.normalizeTime(event["timeStart"]!!)
                                val rehearsalText = if (timeStart != "") String.format("%s, %s", rehearsalFormatted, timeStart) else rehearsalFormatted
                                notes.add(rehearsalText)
                            }
                        }
                    }


                    // count songs and sets, get duration
                    var songs: ArrayList<String> = ArrayList()
                    var songCount = 0
                    var setCount = 0
                    // Songs are stored as a comma-separated id list. App helpers count the songs
                    // and the section headers in it, and the header count is shown as the set
                    // count.
                    if (setList["songs"]!!.isNotEmpty()) {
                        songs = TextHelper.helpers.split(setList["songs"]!!, ",")
                        songCount = App.instance.countSongs(songs)
                        setCount = App.instance.countSectionHeaders2(songs)
                    }
                    var setText: String
                    var songText: String
                    // The singular word is used only for exactly one; zero takes the plural, as in
                    // zero songs.
                    songText = if (songCount == 1) {
                        TextHelper.helpers.toLowerCaseLocale(getString(R.string.SONG))
                    } else {
                        TextHelper.helpers.toLowerCaseLocale(getString(R.string.SONGS))
                    }
                    setText = if (setCount == 1) {
                        TextHelper.helpers.toLowerCaseLocale(getString(R.string.SET))
                    } else {
                        TextHelper.helpers.toLowerCaseLocale(getString(R.string.SETS))
                    }
                    // With 2 section headers and 15 songs, this yields 2, the lower-cased plural
                    // set word, a comma, 15 and the lower-cased plural song word.
                    var setListText = String.format("%d %s, %d %s", setCount, setText, songCount, songText)
                    notes.add(setListText)
                    if (songs.isNotEmpty()) {
                        // The estimated duration is computed only when the list has songs, and
                        // added only when it is above zero.
                        val totalSeconds = App.instance.estimateSetDuration(setListId, songs, null, 0)
                        if (totalSeconds > 0) {
                            val setDuration = FormatHelper.formatSignedDuration(totalSeconds)
                            notes.add(setDuration)
                        }
                    }

                    val name: String = App.instance.getDataStore().getValue(BandDataStore.TableName.setLists, setListId, "name")
                    var itemTitle: String = name
                    // For an event-linked row the title becomes the set list name, a dash and the
                    // event name, unless the two names are equal.
                    if (eventId != null) {
                        val eventName = App.instance.getDataStore().getValue(BandDataStore.TableName.events, eventId, "name")
                        if (name != eventName) {
                            itemTitle = String.format("%s - %s", name, eventName)
                        }
                    }
                    var itemColor = menuSize
                    // The set list's color id is looked up in textColors for a hex value. Any
                    // parse failure, including an empty hex that leaves only the hash sign, falls
                    // back to the default color.
                    if (showColors && setList["color"]!!.isNotEmpty()) {
                        itemColor = try {
                            Color.parseColor("#" + App.instance.getDataStore().getValue(BandDataStore.TableName.textColors, setList["color"], "hex"))
                        } catch (e: Exception) {
                            menuSize
                        }
                    }
                    // Notes are joined in order with space-dash-space: event date, set and song
                    // counts, then duration.
                    val note: String = TextHelper.helpers.join2(notes, " - ")


                    item = ListItem(groupId)
                    item.setType(ListItem.ItemType.navigation)

                    item.setTitle(itemTitle)
                    item.setSubtitle(note)
                    item.setTextColor(itemColor)
                    // The row id is the prefixed id, so the callback receives setList followed by
                    // the record id.
                    item.setOnSelect { groupId: String -> selectRepertoireShortcut(groupId) }

                    item.setEditable(true)
                    // Contacts from the linked event are attached only when planPlus is off and an
                    // event was found.
                    if (!planPlus) {
                        if (event != null) {
                            item.setCallContacts(event["contacts"])
                            item.setEmailContacts(event["contacts"])
                            item.setContacts(event["contacts"])
                        }
                    }
                    item.setInfo(setList["notes"])


                    // In slide menu mode the row goes into the repertoire list of sectionItems,
                    // not into the table.
                    if (!App.instance.getMainActivity().isSlideMenuMode()) {
                        addItem(currentSection(), item)
                    } else {
                        val c: ArrayList<ListItem>? = sectionItems["repertoire"]
                        if (c != null) {
                            c.add(item)
                        }
                    }
                } else if (groupId.contains("smartList")) {
                    // Smart list rows carry only the name and the shortcut callback; a missing
                    // record skips the row.
                    val smartListId = groupId.replace("smartList", "")

                    val smartList: DefaultValueMap? = App.instance.getDataStore().getRecord(BandDataStore.TableName.smartLists, smartListId)
                    if (smartList == null) {
                        continue
                    }

                    item = ListItem(groupId)
                    item.setType(ListItem.ItemType.navigation)

                    item.setTitle(smartList["name"])
                    item.setOnSelect { groupId: String -> selectRepertoireShortcut(groupId) }

                    item.setEditable(true)

                    if (!App.instance.getMainActivity().isSlideMenuMode()) {
                        addItem(currentSection(), item)
                    } else {
                        val c: ArrayList<ListItem>? = sectionItems["repertoire"]
                        if (c != null) {
                            c.add(item)
                        }
                    }
                }
            }
        }
        // This spacing section closes the repertoire group, so rows added afterwards go into a new
        // section.
        addSection(SectionData("spacing"))


        if (planPlus) {
            // UPCOMING SCHEDULE

            item = ListItem("schedule")
            item.setType(ListItem.ItemType.navigation)

            item.setTitle(requireContext().getString(R.string.SCHEDULE))
            item.setOnSelect { groupId: String -> select(groupId) }
            item.setEditable(true)
            item.setIconColor(2131099942)
            item.setIcon(App.instance.getScheduleIcon())
            item.setIconFont(App.instance.getIconFont())
            addItem(currentSection(), item)


            // Limit on shown events that need no response from the selected user. Events still
            // awaiting that user's response are not counted against it.
            val showEvents = TextHelper.helpers.parseLeadingInt(App.instance.getSetting("menuShortcutsEvents"))

            // events still awaiting the user's response are always included
            var eventsShownNoResponse: MutableList<String> = mutableListOf()
            // Final event ids to show. Each id is put at the front, so the list ends up in reverse
            // loop order.
            var eventsToInclude: MutableList<String> = mutableListOf()
            // Events of the current project, limited to the selected user, are scanned by start
            // date until one is already past.
            for (eventId in App.instance.getDataStore().listSortedIds(BandDataStore.TableName.events, "dateStart", arrayListOf(App.instance.getProjectId()), if (planPlus) arrayListOf(App.instance.selectedUser) else null, false, true)) {
                val eventRecord: DefaultValueMap? = App.instance.getDataStore().getRecord(BandDataStore.TableName.events, eventId)
                if (eventRecord == null) {
                    continue
                }

                // remove cancelled events
                val cancelled = TextHelper.helpers.isTruthy(eventRecord["cancelled"])
                if (cancelled) {
                    continue
                }

                // The end date is preferred. An empty or zero end date falls back to the start
                // date, and anything shorter than ten characters is skipped.
                var dateStart: String = eventRecord["dateEnd"]!!
                if (dateStart.isEmpty() || dateStart.contains("0000-00-00")) {
                    dateStart = eventRecord["dateStart"]!!
                }

                if (dateStart.length < 10) {
                    continue
                }

                val curDateOnly: String = dateStart.substring(0, 10)
                val curTimeStr: String = eventRecord["timeEnd"]!!
                // An empty or 0 end time again means the end of the day, 23:59:59.
                val curTimeFixed = if (curTimeStr.isNotEmpty() && curTimeStr != "0") FormatHelper.toTimeWithSeconds(curTimeStr) else "23:59:59"
                val curDateTime = "$curDateOnly $curTimeFixed"

                if (curDateTime < now) {
                    // reached the end of up-to-date events
                    break
                }


                // A response is needed when the event requires one, lists the selected user among
                // its users, and the user is in neither the accepted nor the declined list.
                val responseNeeded = TextHelper.helpers.isTruthy(eventRecord["requireResponse"]) &&
                    TextHelper.helpers.split(eventRecord["users"]!!, ",").contains(App.instance.selectedUser) &&
                    !TextHelper.helpers.split(eventRecord["usersAccepted"]!!, ",").contains(App.instance.selectedUser) &&
                    !TextHelper.helpers.split(eventRecord["usersDeclined"]!!, ",").contains(App.instance.selectedUser)
                if (!responseNeeded) {
                    eventsShownNoResponse.add(0, eventId)
                }
                // Trace with limit 1 and loop order A (no response needed), B (needs one), C (no
                // response needed). A gives shown [A] and include [A]. B gives include [B, A]. C
                // gives shown [C, A], which is over the limit, so A leaves both lists and C is
                // added, ending with [C, B]. With limit 0, every event needing no response is
                // dropped at once.
                if (eventsShownNoResponse.size > showEvents) {
                    // drop the entry that was added first, which is last since new ones are prepended
                    val oldestId: String = eventsShownNoResponse.last()
                    eventsToInclude.remove(oldestId)
                    eventsShownNoResponse.remove(oldestId)
                }
                // Events awaiting a response are always added; the others only while they remain
                // in the capped list.
                if (responseNeeded || eventsShownNoResponse.contains(eventId)) {
                    eventsToInclude.add(0, eventId)
                }
            }

            // Each row re-reads its event record, so an event deleted since the scan is skipped.
            if (eventsToInclude.size > 0) {
                for (eventId in eventsToInclude) {

                    val event: DefaultValueMap = App.instance.getDataStore().getRecord(BandDataStore.TableName.events, eventId)
                            ?: continue

                    val notes: MutableList<String> = mutableListOf()

                    // Without a usable start date, no date or time note is added at all.
                    var dateTxt: String = event["dateStart"]!!
                    if (dateTxt.isNotEmpty() && !dateTxt.contains("0000-00-00")) {
                        dateTxt = FormatHelper.formatParsedDate(dateTxt, true, true, false)

                        // The start and end dates are parsed only when an end date exists, to
                        // decide whether the end date is worth showing.
                        if (event["dateEnd"]!!.isNotEmpty()) {
                            val startDate: Date = FormatHelper.parseSqlDate(event["dateStart"]!!, true)!!
                            val endDate: Date = FormatHelper.parseSqlDate(event["dateEnd"]!!, true)!!

                            val cal = Calendar.getInstance()
                            cal.time = startDate
                            cal.add(Calendar.DATE, 1)
                            val nextDay: Date = cal.time
                            val endTime: String? = FormatHelper.toTimeWithSeconds(event["timeEnd"]!!)

                            // show the end date if the event ends after the next day, or on the next day after 4am
                            if (endDate.after(nextDay) || (endDate == nextDay && !endTime.isNullOrEmpty() && endTime > "04:00:00")) {
                                val dateEnd: String = FormatHelper.formatParsedDate(event["dateEnd"]!!, true, true, false)
                                if (dateEnd != "") {
                                    dateTxt += " " + requireContext().getString(R.string.TIME_DELIMITER) + " " + dateEnd
                                }
                            }
                        }

                        // The normalized start and end times follow the dates, giving date, start
                        // time, delimiter, end time. An empty normalized time is left out.
                        val timeStart: String = FormatHelper.normalizeTime(event["timeStart"]!!)
                        if (timeStart != "") {
                            dateTxt = "$dateTxt, $timeStart"
                        }
                        val timeEnd: String = FormatHelper.normalizeTime(event["timeEnd"]!!)
                        if (timeEnd != "") {
                            dateTxt += " " + requireContext().getString(R.string.TIME_DELIMITER) + " " + timeEnd
                        }
                        notes.add(dateTxt)
                    }

                    // An empty or 0 category means no category, so no category note is added.
                    if (event["category"]!!.isNotEmpty() && event["category"] != "0") {
                        val category = App.instance.getDataStore().getValue(BandDataStore.TableName.eventCategories, event["category"], "name")
                        notes.add(category)
                    }

                    var catColor = menuSize
                    if (showColors) {
                        // The category's color id maps to a hex value in textColors. An empty id
                        // or a parse failure keeps the default color.
                        val colorId: String = App.instance.getDataStore().getValue(BandDataStore.TableName.eventCategories, event["category"], "color")
                        if (colorId.isNotEmpty()) {
                            try {
                                catColor = Color.parseColor("#" + App.instance.getDataStore().getValue(BandDataStore.TableName.textColors, colorId, "hex"))
                            } catch (e: Exception) {
                                catColor = menuSize
                            }
                        }
                    }

                    // The icon color stays 0 unless the same response-needed test used in the scan
                    // holds. In that case a fixed value is passed to setIconColor.
                    var voteColor = 0
                    if (TextHelper.helpers.isTruthy(event["requireResponse"])) {
                        val responseVoting = TextHelper.helpers.split(event["users"]!!, ",")
                        if (responseVoting.contains(App.instance.selectedUser)) {
                            val responseAccepted = TextHelper.helpers.split(event["usersAccepted"]!!, ",")
                            val responseDeclined = TextHelper.helpers.split(event["usersDeclined"]!!, ",")
                            if (!responseAccepted.contains(App.instance.selectedUser) && !responseDeclined.contains(App.instance.selectedUser)) {
                                // highlight the icon while the user's response is missing
                                voteColor = 2131099934
                            }
                        }
                    }

                    var eventName = App.instance.getDataStore().getValue(BandDataStore.TableName.events, eventId, "name")
                    // Unconfirmed events show their name in parentheses and in italics.
                    val confirmed = TextHelper.helpers.isTruthy(event["confirmed"])
                    if (!confirmed) {
                        eventName = "($eventName)"
                    }
                    item = ListItem(eventId)
                    item.setType(ListItem.ItemType.navigation)
                    item.setEditable(true)
                    item.setTitle(eventName)
                    item.setSubtitle(TextHelper.helpers.join2(notes, " - "))
                    item.setTextColor(catColor)
                    item.setOnSelect { groupId: String -> selectScheduleShortcut(groupId) }

                    item.setContacts(event["contacts"])
                    item.setInfo(event["contacts"])
                    item.setItalic(!confirmed)

                    item.setIconColor(voteColor)
                    item.setIcon(App.instance.getShortcutIcon())

                    if (!App.instance.getMainActivity().isSlideMenuMode()) {
                        addItem(currentSection(), item)
                    } else {
                        val c: ArrayList<ListItem>? = sectionItems["schedule"]
                        if (c != null) {
                            c.add(item)
                        }
                    }
                }
            }
            addSection(SectionData("spacing"))


            // CONTACTS

            if (!TextHelper.helpers.isTruthy(App.instance.getSetting("contactsEventsOnly"))) {
                item = ListItem("contacts")
                item.setType(ListItem.ItemType.navigation)

                item.setTitle(requireContext().getString(R.string.CONTACTS))
                item.setOnSelect { groupId: String -> select(groupId) }
                item.setEditable(!TextHelper.helpers.isTruthy(App.instance.getSetting("contactsEventsOnly")))
                item.setShowsDetail(planPlus)
                item.setIconColor(2131099922)
                item.setIcon(App.instance.getContactsIcon())
                item.setIconFont(App.instance.getIconFont())
                addItem(currentSection(), item)


                // Limit on open contact actions shown; a value not above zero shows none.
                val showActions = TextHelper.helpers.parseLeadingInt(App.instance.getSetting("menuShortcutsActions"))
                var actionsToInclude: MutableList<String> = mutableListOf()
                if (showActions > 0) {
                    // Actions are read in date order. One is taken when it is not done, is
                    // assigned to the selected user, and its contact lists the current project.
                    // The scan stops as soon as the limit is reached.
                    for (lastId in App.instance.getDataStore().listIds(BandDataStore.TableName.actions, "date", false, false)) {
                        val action = App.instance.getDataStore().getRecord(BandDataStore.TableName.actions, lastId)
                                ?: continue
                        // A missing contact is replaced by an empty map, so the action is not
                        // skipped at this point.
                        val contact = App.instance.getDataStore().getRecord(BandDataStore.TableName.contacts, action["contact"])
                                ?: DefaultValueMap()
                        val done = TextHelper.helpers.isTruthy(action["done"])
                        if (!done && action["user"] == App.instance.selectedUser &&
                            TextHelper.helpers.split(contact["projects"]!!, ",").contains(App.instance.getProjectId())) {
                            actionsToInclude.add(lastId)
                            if (actionsToInclude.size >= showActions) {
                                break
                            }
                        }
                    }
                }

                if (actionsToInclude.size > 0) {
                    for (lastId in actionsToInclude) {

                        val action: DefaultValueMap = App.instance.getDataStore().getRecord(BandDataStore.TableName.actions, lastId)
                                ?: continue

                        // itemTitle holds the contact id, not a title. The row title is the
                        // contact's name, and the id also serves the call, text, email and contact
                        // actions.
                        val itemTitle: String? = action["contact"]
                        val contact = App.instance.getDataStore().getRecord(BandDataStore.TableName.contacts, itemTitle)
                                ?: DefaultValueMap()


                        val notes: MutableList<String> = mutableListOf()

                        // The notes are the formatted action date and the description, each only
                        // when present.
                        if (action["date"]!!.isNotEmpty()) {
                            notes.add(FormatHelper.formatDateFromString(action["date"]!!, true, false))
                        }

                        if (action["description"]!!.isNotEmpty()) {
                            notes.add(action["description"]!!)
                        }

                        var textColor = 0
                        if (!TextHelper.helpers.isTruthy(action["done"])) {
                            val actionDateText = action["date"]!!

                            // assume the end of the day so actions due today are not overdue yet
                            if (actionDateText.isNotEmpty() && !actionDateText.contains("0000-00-00")) {
                                val actionDateOnly = actionDateText.substring(0, 10) + " 23:59:59"
                                val pastDate = actionDateOnly < now

                                if (pastDate) {
                                    // An undone action whose due day has ended gets a fixed icon
                                    // color value. Done actions, empty dates and zero dates keep
                                    // 0.
                                    textColor = 2131099934
                                }
                            }
                        }

                        item = ListItem(lastId)
                        item.setType(ListItem.ItemType.navigation)
                        item.setEditable(true)

                        item.setTitle(contact["name"])
                        item.setSubtitle(TextHelper.helpers.join2(notes, " - "))
                        item.setOnSelect { groupId: String -> selectContactsShortcut(groupId) }

                        item.setCallContacts(itemTitle)
                        item.setTextContacts(itemTitle)
                        item.setEmailContacts(itemTitle)
                        item.setContacts(itemTitle)

                        item.setIconColor(textColor)
                        item.setIcon(App.instance.getShortcutIcon())

                        if (!App.instance.getMainActivity().isSlideMenuMode()) {
                            addItem(currentSection(), item)
                        } else {
                            val c: ArrayList<ListItem>? = sectionItems["contacts"]
                            if (c != null) {
                                c.add(item)
                            }
                        }
                    }
                }
                addSection(SectionData("spacing"))
            }
        }


        // Every module from finance through practice log is shown only for pro accounts.
        if (planPro) {
            // FINANCE

            item = ListItem("finance")
            item.setType(ListItem.ItemType.navigation)

            item.setTitle(requireContext().getString(R.string.FINANCE))
            item.setOnSelect { groupId: String -> select(groupId) }
            item.setEditable(true)
            item.setIconColor(2131099926)
            item.setIcon(App.instance.getFinanceIcon())
            item.setIconFont(App.instance.getIconFont())
            addItem(currentSection(), item)


            // Optional shortcut row that opens a new, empty transaction editor.
            val createNewTransaction = TextHelper.helpers.isTruthy(App.instance.getSetting("menuShortcutsNewTransaction"))
            if (createNewTransaction) {
                item = ListItem("addTransaction")
                item.setType(ListItem.ItemType.navigation)

                item.setTitle(requireContext().getString(R.string.ADD_A_TRANSACTION))
                item.setOnSelect { groupId: String -> selectFinanceShortcut(groupId) }

                item.setEditable(true)

                addItem(currentSection(), item)
            }
            addSection(SectionData("spacing"))


            // CHECKLISTS

            item = ListItem("checklists")
            item.setType(ListItem.ItemType.navigation)

            item.setTitle(requireContext().getString(TextHelper.helpers.localizeHeading(requireContext(), R.string.CHECKLISTS)))
            item.setOnSelect { groupId: String -> select(groupId) }
            item.setEditable(true)
            item.setIconColor(2131099920)
            item.setIcon(App.instance.getChecklistsIcon())
            item.setIconFont(App.instance.getIconFont())
            addItem(currentSection(), item)


            // Favorite checklists in name order for the current project. Unlike the other modules,
            // no user filter is passed.
            setListsToInclude.clear()
            for (lastId in App.instance.getDataStore().listSortedIds(BandDataStore.TableName.checklists, "name", arrayListOf(App.instance.getProjectId()), null, false, false)) {
                val favorite: Boolean = TextHelper.helpers.isTruthy(App.instance.getDataStore().getValue(BandDataStore.TableName.checklists, lastId, "favorite"))
                if (favorite &&
                    App.instance.getDataStore().getRecord(BandDataStore.TableName.checklists, lastId) != null) {
                    setListsToInclude.add(lastId)
                }
            }


            var itemsToInclude: MutableList<String> = mutableListOf()
            // Number of checklists to show by their soonest due item; a value not above zero skips
            // the scan.
            val showChecklistsItems = TextHelper.helpers.parseLeadingInt(App.instance.getSetting("menuShortcutsChecklists"))

            if (showChecklistsItems > 0) {
                // Refilled here with checklist id to item id, and read below to find the item
                // shown for each checklist.
                checklistItems.clear()

                // Items come in due order. The first qualifying item of a checklist is the one
                // kept; later items of an already included checklist are passed over.
                for (lastId in App.instance.getDataStore().listIds(BandDataStore.TableName.checklistItems, "due", false, false)) {
                    val checklistItem: DefaultValueMap = App.instance.getDataStore().getRecord(BandDataStore.TableName.checklistItems, lastId)
                            ?: continue

                    val itemId: String? = checklistItem["checklist"]
                    val checklist = App.instance.getDataStore().getRecord(BandDataStore.TableName.checklists, itemId)
                            ?: DefaultValueMap()

                    // only include items from checklists in this project that are assigned to the user
                    val checklistProjects = TextHelper.helpers.split(checklist["projects"]!!, ",").contains(App.instance.getProjectId())
                    if (!checklistProjects || checklistItem["assigned"] != App.instance.selectedUser) {
                        continue
                    }


                    // only items with a due date that are not complete
                    if (checklistItem["due"]!!.isNotEmpty() && !checklistItem["due"]!!.contains("0000-00-00") &&
                        TextHelper.helpers.parseLeadingInt(checklistItem["progress"]!!) != 3 && !itemsToInclude.contains(itemId)) {

                        // The checklist id is recorded once and mapped to this item. It is also
                        // taken out of the favorites, so the checklist is shown with its due item
                        // rather than as a favorite.
                        itemsToInclude.add(itemId!!)
                        checklistItems[itemId] = lastId

                        // don't show the checklist again among the favorites
                        if (setListsToInclude.contains(itemId)) {
                            setListsToInclude.remove(itemId)
                        }
                    }

                    // The scan stops once as many checklists as the limit have been collected.
                    if (itemsToInclude.size >= showChecklistsItems) {
                        break
                    }
                }

            }
            // Remaining favorites follow the checklists that were found through a due item.
            itemsToInclude.addAll(setListsToInclude)

            if (itemsToInclude.size > 0) {
                for (checklistId in itemsToInclude) {

                    val checklist: DefaultValueMap = App.instance.getDataStore().getRecord(BandDataStore.TableName.checklists, checklistId)
                            ?: continue

                    // a checklist linked to several events shows the next upcoming one, or else the latest
                    val eventsStr = checklist["events"]!!
                    var bestEvent = ""
                    if (eventsStr.isNotEmpty()) {
                        if (eventsStr.contains(",")) {
                            val allEvents: HashMap<String, String> = hashMapOf()
                            val futureEvents: HashMap<String, String> = hashMapOf()
                            for (lastId in TextHelper.helpers.split(eventsStr, ",")) {
                                val event: DefaultValueMap = App.instance.getDataStore().getRecord(BandDataStore.TableName.events, lastId)
                                        ?: continue
                                val dateStart: String? = event["dateStart"]
                                if (dateStart == null || dateStart.length < 10) {
                                    continue
                                }
                                val dateOnly: String = dateStart.substring(0, 10)
                                val timeEnd: String = event["timeEnd"]!!
                                val timeFixed = if (timeEnd.isNotEmpty() && timeEnd != "0") FormatHelper.toTimeWithSeconds(timeEnd) else "23:59:59"
                                // Keys are date-plus-time text, so sorting the keys sorts the
                                // events in time. Two events at the same date and time share a
                                // key, and the later one replaces the earlier.
                                allEvents["$dateOnly $timeFixed"] = lastId

                                // date times are formatted to compare as text
                                val pastDate = "$dateOnly $timeFixed" >= now

                                if (pastDate) {
                                    futureEvents["$dateOnly $timeFixed"] = lastId
                                }
                            }

                            if (futureEvents.size > 0) {
                                // grab first from list of upcoming if any
                                val eventOrder: MutableList<String> = ArrayList(futureEvents.keys)
                                eventOrder.sort()
                                bestEvent = futureEvents[eventOrder[0]].orEmpty()
                            } else if (allEvents.size > 0) {
                                // grab last from all events if no upcoming
                                val eventOrder: MutableList<String> = ArrayList(allEvents.keys)
                                eventOrder.sort()
                                eventOrder.reverse()
                                bestEvent = allEvents[eventOrder[0]].orEmpty()
                            }
                        } else {
                            // only one event, copy it
                            bestEvent = eventsStr
                        }
                    }


                    val notes: MutableList<String> = mutableListOf()
                    var showFuture: Boolean
                    // Checklists found through a due item show that item's due date and name.
                    // Favorites show the chosen event's date and the checklist's item counts.
                    if (!setListsToInclude.contains(checklistId)) {
                        // show the soonest due item assigned to the user
                        val setItemId: String? = checklistItems[checklistId]

                        // If the mapped item record no longer exists, the checklist row is
                        // skipped.
                        val checklistItem: DefaultValueMap = App.instance.getDataStore().getRecord(BandDataStore.TableName.checklistItems, setItemId)
                                ?: continue

                        val itemDateText = checklistItem["due"]!!
                        if (itemDateText.isNotEmpty() && !itemDateText.contains("0000-00-00")) {
                            notes.add(FormatHelper.formatParsedDate(itemDateText, true, false, false))
                        }

                        var itemName: String = checklistItem["name"]!!
                        if (itemName.isNotEmpty()) {
                            notes.add(itemName)
                        }


                        // showFuture becomes true when the item's due day ended before now,
                        // meaning the item is overdue. It later selects the highlight icon color.
                        showFuture = false
                        if (itemDateText.isNotEmpty()) {
                            val earliestDateOnly: String = itemDateText.substring(0, 10)
                            val earliestDateTime = "$earliestDateOnly 23:59:59"

                            showFuture = earliestDateTime < now
                        }

                    } else {
                        // add the linked event's date and time
                        if (bestEvent.isNotEmpty()) {
                            // An event that no longer exists yields an empty map. The date note is
                            // added only when formatting produces text.
                            val event: DefaultValueMap = App.instance.getDataStore().getRecord(BandDataStore.TableName.events, bestEvent)
                                    ?: DefaultValueMap()
                            val dateTxt: String = event["dateStart"]!!
                            var listDate: String = FormatHelper.formatParsedDate(dateTxt, true, false, false)
                            if (listDate.isNotEmpty()) {
                                val time: String = FormatHelper.normalizeTime(event["timeStart"]!!)
                                if (time.isNotEmpty()) {
                                    listDate = String.format("%s, %s", listDate, time)
                                }
                                notes.add(listDate)
                            }
                        }


                        // incomplete and overdue counts for the whole checklist
                        var incompleteItems = 0
                        var overdueItems = 0
                        // Counts come from getChecklistCounts only when the checklist has items. A
                        // missing key counts as 0, and a zero count adds no text.
                        if (checklist["items"]!!.isNotEmpty()) {
                            val counts: MutableList<String> = mutableListOf()
                            val stats: HashMap<String, Int> =
                                App.instance.getChecklistCounts(checklistId)
                            incompleteItems = stats["incompleteCount"] ?: 0
                            overdueItems = stats["overdueCount"] ?: 0


                            if (incompleteItems > 0) {
                                counts.add(incompleteItems.toString() + " " + TextHelper.helpers.toLowerCaseLocale(requireContext().getString(R.string.INCOMPLETE)))
                            }

                            if (overdueItems > 0) {
                                counts.add(overdueItems.toString() + " " + TextHelper.helpers.toLowerCaseLocale(requireContext().getString(R.string.OVERDUE)))
                            }

                            var stats2: String = TextHelper.helpers.join2(counts, ", ")
                            notes.add(stats2)
                        }
                        // Favorite checklists are highlighted when any item is overdue.
                        showFuture = overdueItems > 0
                    }
                    // The title adds the chosen event's name after a dash, unless it matches the
                    // checklist name.
                    var checklistName = App.instance.getDataStore().getValue(BandDataStore.TableName.checklists, checklistId, "name")
                    if (bestEvent.isNotEmpty()) {
                        val eventName: String = App.instance.getDataStore().getValue(BandDataStore.TableName.events, bestEvent, "name")
                        if (checklistName != eventName) {
                            checklistName = String.format("%s - %s", checklistName, eventName)
                        }
                    }


                    var catColor = menuSize
                    if (showColors) {
                        val colorId: String =
                            App.instance.getDataStore().getValue(BandDataStore.TableName.checklistCategories, checklist["category"], "color")
                        if (colorId.isNotEmpty()) {
                            catColor = try {
                                Color.parseColor("#" + App.instance.getDataStore().getValue(BandDataStore.TableName.textColors, colorId, "hex"))
                            } catch (e: Exception) {
                                menuSize
                            }
                        }
                    }

                    // A fixed value passed to setIconColor marks overdue checklists; otherwise it
                    // stays 0.
                    var textColor = 0
                    if (showFuture) {
                        textColor = 2131099934
                    }


                    // prevent editing if access restricted and item is not user's
                    val editItemAccess =
                        TextHelper.helpers.parseLeadingInt(App.instance.getSetting("editAccess")) == EditAccess.all.ordinal ||
                            TextHelper.helpers.parseLeadingInt(App.instance.getSetting("editAccess")) == EditAccess.addedOnly.ordinal &&
                            checklist["addedUser"] == App.instance.selectedUser


                    item = ListItem(checklistId)
                    item.setType(ListItem.ItemType.navigation)
                    item.setTitle(checklistName)
                    item.setSubtitle(TextHelper.helpers.join2(notes, " - "))
                    item.setTextColor(catColor)

                    item.setOnSelect { groupId: String -> selectChecklistsShortcut(groupId) }

                    item.setEditable(editItemAccess)

                    item.setIconColor(textColor)
                    item.setIcon(App.instance.getShortcutIcon())


                    if (!App.instance.getMainActivity().isSlideMenuMode()) {
                        addItem(currentSection(), item)
                    } else {
                        val c: ArrayList<ListItem>? = sectionItems["checklists"]
                        if (c != null) {
                            c.add(item)
                        }
                    }
                }
            }
            addSection(SectionData("spacing"))


            // STAGE PLOTS

            item = ListItem("stagePlots")
            item.setType(ListItem.ItemType.navigation)

            item.setTitle(requireContext().getString(TextHelper.helpers.localizeHeading(requireContext(), R.string.STAGE_PLOTS)))
            item.setOnSelect { groupId: String -> select(groupId) }
            item.setEditable(true)
            item.setIconColor(2131099948)
            item.setIcon(App.instance.getStagePlotsIcon())
            item.setIconFont(App.instance.getIconFont())
            addItem(currentSection(), item)


            // Stage plot shortcuts are favorites only, in name order, for the current project and
            // user. No count setting applies.
            setListsToInclude.clear()
            for (lastId in App.instance.getDataStore().listSortedIds(BandDataStore.TableName.stagePlots, "name", arrayListOf(App.instance.getProjectId()), arrayListOf(App.instance.selectedUser), false, false)) {
                val favorite: Boolean = TextHelper.helpers.isTruthy(App.instance.getDataStore().getValue(BandDataStore.TableName.stagePlots, lastId, "favorite"))
                if (favorite &&
                    App.instance.getDataStore().getRecord(BandDataStore.TableName.stagePlots, lastId) != null) {
                    setListsToInclude.add(lastId)
                }
            }


            itemsToInclude = mutableListOf()
            itemsToInclude.addAll(setListsToInclude)

            if (itemsToInclude.size > 0) {
                for (itemId in itemsToInclude) {

                    val stagePlot: DefaultValueMap = App.instance.getDataStore().getRecord(BandDataStore.TableName.stagePlots, itemId)
                            ?: continue


                    // prevent editing if access restricted and item is not user's
                    val itemAccess =
                        TextHelper.helpers.parseLeadingInt(App.instance.getSetting("editAccess")) == EditAccess.all.ordinal ||
                            TextHelper.helpers.parseLeadingInt(App.instance.getSetting("editAccess")) == EditAccess.addedOnly.ordinal &&
                            stagePlot["addedUser"] == App.instance.selectedUser


                    item = ListItem(itemId)
                    item.setType(ListItem.ItemType.navigation)

                    item.setTitle(stagePlot["name"])

                    item.setOnSelect { groupId: String -> selectStagePlotsShortcut(groupId) }

                    item.setEditable(itemAccess)


                    if (!App.instance.getMainActivity().isSlideMenuMode()) {
                        addItem(currentSection(), item)
                    } else {
                        val c: ArrayList<ListItem>? = sectionItems["stagePlots"]
                        if (c != null) {
                            c.add(item)
                        }
                    }
                }
            }
            addSection(SectionData("spacing"))


            // FILES

            item = ListItem("files")
            item.setType(ListItem.ItemType.navigation)

            item.setTitle(requireContext().getString(TextHelper.helpers.localizeHeading(requireContext(), R.string.FILES)))
            item.setOnSelect { groupId: String -> select(groupId) }
            item.setEditable(true)
            item.setIconColor(2131099925)
            item.setIcon(App.instance.getFilesIcon())
            item.setIconFont(App.instance.getIconFont())
            addItem(currentSection(), item)


            setListsToInclude.clear()
            for (lastId in App.instance.getDataStore().listSortedIds(BandDataStore.TableName.files, "name", arrayListOf(App.instance.getProjectId()), arrayListOf(App.instance.selectedUser), false, false)) {
                val favorite: Boolean = TextHelper.helpers.isTruthy(App.instance.getDataStore().getValue(BandDataStore.TableName.files, lastId, "favorite"))
                if (favorite &&
                    App.instance.getDataStore().getRecord(BandDataStore.TableName.files, lastId) != null) {
                    setListsToInclude.add(lastId)
                }
            }


            itemsToInclude = mutableListOf()
            itemsToInclude.addAll(setListsToInclude)

            if (itemsToInclude.size > 0) {
                for (itemId in itemsToInclude) {

                    val file: DefaultValueMap = App.instance.getDataStore().getRecord(BandDataStore.TableName.files, itemId)
                            ?: continue


                    // prevent editing if access restricted and item is not user's
                    val itemAccess =
                        TextHelper.helpers.parseLeadingInt(App.instance.getSetting("editAccess")) == EditAccess.all.ordinal ||
                            TextHelper.helpers.parseLeadingInt(App.instance.getSetting("editAccess")) == EditAccess.addedOnly.ordinal &&
                            file["addedUser"] == App.instance.selectedUser


                    // The notes are the file size, the upper-cased format and the updated date,
                    // each only when the field is not empty.
                    val notes: MutableList<String> = mutableListOf()

                    if (file["filesize"]!!.isNotEmpty()) {
                        notes.add(FormatHelper.formatFileSize(TextHelper.helpers.parseLeadingInt(file["filesize"]!!)))
                    }

                    if (file["format"]!!.isNotEmpty()) {
                        notes.add(file["format"]!!.uppercase())
                    }

                    if (file["dateUpdated"]!!.isNotEmpty()) {
                        notes.add(FormatHelper.formatDate(FormatHelper.parseSqlDate(file["dateUpdated"]!!, true), true))
                    }

                    var itemColor = menuSize
                    if (showColors) {
                        val colorId: String =
                            App.instance.getDataStore().getValue(BandDataStore.TableName.fileCategories, file["category"], "color")
                        if (colorId.isNotEmpty()) {
                            itemColor = try {
                                Color.parseColor("#" + App.instance.getDataStore().getValue(BandDataStore.TableName.textColors, colorId, "hex"))
                            } catch (e: Exception) {
                                menuSize
                            }
                        }
                    }

                    // The raw format value is matched against lower-case extensions. Document and
                    // video types set docId, and audio types set audioId. mp4 appears in both
                    // lists, so it matches the first and counts as a document. Any other value
                    // sets neither.
                    var docId = ""
                    var audioId = ""
                    val itemExt: String? = file["format"]
                    if (listOf("pdf", "txt", "jpg", "jpeg", "mov", "mp4", "m4v", "3gp").contains(itemExt)) {
                        docId = itemId
                    } else if (listOf("mp3", "mp4", "m4a", "aac", "flac", "ogg", "wav", "mid").contains(itemExt)) {
                        audioId = itemId
                    }

                    item = ListItem(itemId)
                    item.setType(ListItem.ItemType.navigation)

                    item.setTitle(file["name"])
                    item.setSubtitle(TextHelper.helpers.join2(notes, " - "))
                    item.setTextColor(itemColor)

                    // selectFilesShortcut later asks this row for its document and recording
                    // buttons.
                    item.setDocumentId(docId)
                    item.setRecordingId(audioId)
                    item.setOnSelect { groupId: String -> selectFilesShortcut(groupId) }

                    item.setEditable(itemAccess)

                    if (!App.instance.getMainActivity().isSlideMenuMode()) {
                        addItem(currentSection(), item)
                    } else {
                        val c: ArrayList<ListItem>? = sectionItems["files"]
                        if (c != null) {
                            c.add(item)
                        }
                    }
                }
            }
            addSection(SectionData("spacing"))


            // PRACTICE LOG

            item = ListItem("practiceLog")
            item.setType(ListItem.ItemType.navigation)

            item.setTitle(requireContext().getString(TextHelper.helpers.localizeHeading(requireContext(), R.string.PRACTICE_LOG)))
            item.setOnSelect { groupId: String -> select(groupId) }
            item.setEditable(true)
            item.setIconColor(2131099938)
            item.setIcon(App.instance.getPracticeLogIcon())
            item.setIconFont(App.instance.getIconFont())
            addItem(currentSection(), item)


            // Optional row that opens an empty practice session.
            val createNewSession: Boolean = TextHelper.helpers.isTruthy(App.instance.getSetting("menuShortcutsNewSession"))
            if (createNewSession) {
                item = ListItem("addSession")
                item.setType(ListItem.ItemType.navigation)

                item.setTitle(requireContext().getString(R.string.ADD_A_SESSION))
                item.setOnSelect { groupId: String -> selectPracticeLogShortcut(groupId) }

                item.setEditable(true)

                addItem(currentSection(), item)
            }
            addSection(SectionData("spacing"))

        }
        // END PRO SECTION

        // SETTINGS

        item = ListItem("settings")
        item.setType(ListItem.ItemType.navigation)

        // Settings is shown whatever the plan.
        item.setTitle(requireContext().getString(TextHelper.helpers.localizeHeading(requireContext(), R.string.SETTINGS)))
        item.setOnSelect { groupId: String -> select(groupId) }
        item.setEditable(true)
        item.setIconColor(2131099945)
        item.setIcon(App.instance.getSettingsIcon())
        item.setIconFont(App.instance.getIconFont())
        addItem(currentSection(), item)


        // only show upgrade if not yet fully upgraded
        if (isAdmin && (!planPlus || !planPro)) {
            addSection(SectionData("spacing"))


            // UPGRADE

            item = ListItem("upgrade")
            item.setType(ListItem.ItemType.navigation)

            item.setTitle(requireContext().getString(TextHelper.helpers.localizeHeading(requireContext(), R.string.UPGRADE)))
            item.setOnSelect { groupId: String -> select(groupId) }
            item.setEditable(true)
            item.setIconColor(2131099953)
            item.setIcon(App.instance.getUpgradeIcon())
            item.setIconFont(App.instance.getIconFont())
            addItem(currentSection(), item)

        }
        addSection(SectionData("spacing"))


        // close the slide menu once the menu has been rebuilt
        App.instance.runOnActivityThread(requireActivity()) { closeSlideMenuIfOpen() }
    }

    /**
     * Closes the slide menu only when the main activity is in slide menu mode.
     */
    private fun closeSlideMenuIfOpen() {
        if (App.instance.getMainActivity().isSlideMenuMode()) {
            App.instance.closeSlideMenu()
        }
    }

    /**
     * Returns the same map object that loadData last built. Each reload replaces it with a new
     * map, so callers should read it again after a reload rather than keep an old reference.
     */
    fun getSectionItems(): HashMap<String, ArrayList<ListItem>> {
        return sectionItems
    }

    /**
     * Refreshes the notifications button of the utility toolbar each time the menu resumes.
     */
    override fun onResume() {
        super.onResume()

        App.instance.utilityToolbar.refreshButtons("notifications")
    }

    /**
     * Opens the checklist editor for the checklist id carried by the row, with an empty row
     * selection.
     */
    fun selectChecklistsShortcut(id: String) {
        val fragment = ChecklistEditFragment()
        fragment.activity = activity

        fragment.openRecord(id)
        fragment.selectRow("")
    }

    /**
     * The id is an action id, because action rows use it as their row id.
     */
    fun selectContactsShortcut(id: String) {
        val fragment = ContactEditor()
        fragment.activity = activity

        fragment.openItem(id)
    }

    /**
     * Finds the tapped row by id, opens its document viewer if it has one, then plays its
     * recording if it has one. The two checks are independent, and a row with neither does
     * nothing.
     */
    fun selectFilesShortcut(id: String) {
        val listItem = getCell(id)
        if (listItem != null) {
            val documentButton: DocumentButton? = listItem.getDocumentButton()
            if (documentButton != null) {
                documentButton.viewCurrent(null)
            }
        }
        if (listItem != null) {
            val recordingButton: RecordingButton? = listItem.getRecordingButton()
            if (recordingButton != null) {
                recordingButton.play(null)
            }
        }
    }

    /**
     * Opens a new, empty transaction; the row id is not passed on.
     */
    fun selectFinanceShortcut(id: String) {
        val fragment = TransactionEditor()
        fragment.activity = activity

        fragment.openItem("")
    }

    /**
     * Opens a new, empty practice session; the row id is not passed on.
     */
    fun selectPracticeLogShortcut(id: String) {
        val fragment = PracticeSessionFragment()
        fragment.activity = activity

        fragment.openItem("")
    }

    /**
     * Decodes a prefixed id built in loadData. Ids with setList also look up the event found by
     * the last scan, and ids with smartList set the smart list flag. Any other id does nothing.
     */
    fun selectRepertoireShortcut(item: String) {
        var setListId: String? = null
        var setListEventId: String? = null
        var isSmartList = false
        if (item.contains("setList")) {
            setListId = item.replace("setList", "")
            setListEventId = setListEvents[setListId]
        } else if (item.contains("smartList")) {
            setListId = item.replace("smartList", "")
            isSmartList = true
        }

        if (setListId != null) {
            // The layout named in the setting is used only if a layouts record exists for it.
            // Otherwise the set list opens through showFragment without a layout.
            var layoutId: String = App.instance.getSetting(App.instance.songLayoutName)
            if (App.instance.getDataStore().getRecord(BandDataStore.TableName.layouts, layoutId) == null) {
                layoutId = ""
            }
            val fragment = SetListFragment()
            fragment.activity = activity

            fragment.setSetListId(setListId)


            // The event id is null for smart lists and for set lists the last scan did not link to
            // an event.
            fragment.setEventId(setListEventId)
            fragment.setSmartList(isSmartList)
            if (layoutId != "") {
                fragment.openWithLayout(layoutId)
            } else {
                App.instance.showFragment(
                    activity,
                    fragment
                )
            }
        }
    }

    /**
     * The id is an event id taken from the schedule rows.
     */
    fun selectScheduleShortcut(id: String) {
        val fragment = EventEditor()
        fragment.activity = activity

        fragment.openItem(id)
    }

    /**
     * Whenever a child fragment attaches, the navigator's selection is cleared and the navigator
     * reloads.
     */
    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)

        getTableNavigator()?.setSelectedItem(null)
        getTableNavigator()?.reload()
    }

    /**
     * Heading rows call this with their module key. Schedule and contacts need the plus flag, and
     * finance, checklists, practice log, files and stage plots need the pro flag. Both flags are
     * read fresh here, and a missing one shows an OK dialog and stops. Unknown keys return without
     * doing anything.
     */
    fun select(id: String) {

        if (listOf("schedule", "contacts").contains(id)) {

            // check plan level
            val planPlus = TextHelper.helpers.isTruthy(App.instance.getDataStore().getValue(BandDataStore.TableName.account, App.instance.accountId, "plus"))
            if (!planPlus) {
                val f = app.base.InputDialogFragment()

                val bundle = Bundle()
                bundle.putString("title", "")
                bundle.putString("message", requireContext().getString(R.string.PLUS_ACCOUNT_REQUIRED))
                bundle.putString("button1Text", requireContext().getString(R.string.BUTTON_OK))
                f.arguments = bundle
                f.setTargetFragment(this, 0)
                f.show(fragmentManager, "select")

                return
            }
        }

        if (listOf("finance", "checklists", "practiceLog", "files", "stagePlots").contains(id)) {

            // check plan level
            val planPro = TextHelper.helpers.isTruthy(App.instance.getDataStore().getValue(BandDataStore.TableName.account, App.instance.accountId, "pro"))
            if (!planPro) {
                val f = app.base.InputDialogFragment()

                val bundle = Bundle()
                bundle.putString("title", "")
                bundle.putString("message", requireContext().getString(R.string.PRO_ACCOUNT_REQUIRED))
                bundle.putString("button1Text", requireContext().getString(R.string.BUTTON_OK))
                f.arguments = bundle
                f.setTargetFragment(this, 0)
                f.show(fragmentManager, "select")

                return
            }
        }


        var fragment = when (id) {
            "schedule" -> ScheduleMenuFragment()
            "contacts" -> ContactsMenuScreen()
            "settings" -> SettingsFragment2()
            "repertoire" -> ChooserFragment()
            "finance" -> FinanceMenuFragment()
            "checklists" -> ChecklistsFragment()
            "files" -> FilesMenuScreen()
            "practiceLog" -> PracticeLogFragment()
            "stagePlots" -> StagePlotsMenuFragment()
            "upgrade" -> AccountUpgradeFragment()
            else -> {
                return
            }
        }


        if (App.instance.getMainActivity().isSlideMenuMode() && id == "notifications") {
            App.instance.getMainActivity().setDetailController(fragment)
        } else {
            // currentLabel records the opened module; onStart clears it when the menu starts
            // again.
            App.instance.currentLabel = id

            App.instance.showFragment(activity, fragment)

            // afterwards, close the slide menu if the start screen is showing
            if (App.instance.getMainActivity().isSlideMenuMode() && App.instance.getCurrentFragment() is ModuleListFragment) {
                App.instance.closeSlideMenu()
            }
        }
    }

    /**
     * Opens the stage plot for the row's id with no position selected.
     */
    fun selectStagePlotsShortcut(id: String) {
        val fragment = StagePlotFragment()
        fragment.activity = activity

        fragment.openRecord(id)
        fragment.setPositionId(null)
    }

    /**
     * The header shows the current project's name.
     */
    override fun onStart() {
        setHeaderTitle(App.instance.getDataStore().getValue(BandDataStore.TableName.projects, App.instance.getProjectId(), "name"))


        // The table navigator is created only once, and only when the adapter's list view exists.
        // If it does not, a later onStart tries again.
        if (getTableNavigator() == null) {
            val vwTitle: TableListView? = getTableAdapter()?.listView
            if (vwTitle != null) {
                setTableNavigator(app.util.TableNavigator(this, true, vwTitle))
            }
        }

        // After the superclass start, the label is cleared, the table is reloaded and this
        // fragment is registered as a data listener.
        super.onStart()
        App.instance.currentLabel = ""

        reloadTable(true)

        App.instance.addDataListener(this)
    }
}
