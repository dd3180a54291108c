/*
 * Builds a form of event filter and sort controls, fills each control from the saved listFilters
 * record keyed by query, and writes the current values back to that record when an update
 * finishes. onCreate picks the record key and the default sort, and loadData builds the cells.
 * applySortAndRefresh resets the filter controls before the superclass refresh, and clearUpdating
 * saves them and calls saveAndSync. When the results fragment is a PickerFragment, only the
 * category and text filters are shown and stored, and the getters for the other filters return
 * empty or false.
 */
package app.screens

import android.os.Bundle
import app.table.PickerFragment
import app.table.SectionData
import app.table.SortFilterFragment
import app.util.DefaultValueMap
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.Locale

/**
 * Filter and sort options for the events list and the event picker.
 */
class EventFilterFragment : SortFilterFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // query must be set before super.onCreate, because it keys the listFilters record that
        // the saved filter values are read from and written to. The list and the picker keep
        // separate saved filters.
        query = if(resultsFragment !is PickerFragment) "events" else "eventPicker"
        super.onCreate(savedInstanceState)

        // The default sort is dateStart with direction "2". For any key in descendingKeys the
        // default direction is "2", and for other keys it is "1"; clearUpdating and
        // isColorFilterActive use that rule to tell a default sort from a chosen one.
        sortKey = "dateStart"
        sortValue = context.getString(R.string.DATE)
        sortDirection = "2"
        descendingKeys = listOf("dateStart", "confirmed", "waiting", "public")
        liveSearch = true
    }

    override fun loadData() {
        addSection(SectionData(""))

        // Keeps the event category ids, in sortOrder order, whose comma-separated projects field
        // has the selected project as an exact element. For example, with projects "p1,p3" and
        // selected project "p3" the category is kept, while "p30" would not match "p3".
        val allCategories = App.instance.database.listIds(BandDataStore.TableName.eventCategories, "sortOrder", false, false)
        val categories = ArrayList<String>()
        for (categoryId in allCategories) {
            if (TextHelper.split(App.instance.database.getRecordField(BandDataStore.TableName.eventCategories, categoryId, "projects"), ",").contains(App.instance.selectedProject)) {
                categories.add(categoryId)
            }
        }
        // Only users of the selected project that have a name or user name
        val userCache = App.instance.database.getTableData(BandDataStore.TableName.users)
        val users = HashMap<String, DefaultValueMap>()
        for (key in userCache.keys) {
            val user = App.instance.database.getRecord(BandDataStore.TableName.users, key)
            if (user != null && TextHelper.split(user.get("projects") as String, ",").contains(App.instance.selectedProject)) {
                // A user with an empty name takes the username as name, so the picker has a label
                // to show; a user with neither is skipped by continue.
                if ((user.get("name") as String).isEmpty()) {
                    if ((user.get("username") as String).isNotEmpty()) {
                        user.put("name", user.get("username") as String)
                    } else {
                        continue
                    }
                }
                users.put(key, user)
            }
        }

        // Date range
        if(resultsFragment !is PickerFragment) {
            // The date range cells exist only outside the picker, and only they get onFieldChanged
            // as their change handler.
            val dateAfterItem = ListItem("dateAfter")
            dateAfterItem.setItemType(ListItem.ItemType.datePicker)
            dateAfterItem.setLabel(context.getString(R.string.FILTER_SCHEDULED))
            dateAfterItem.value = App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "dateAfter")
            dateAfterItem.setEnabled(true)
            dateAfterItem.onChange = ::onFieldChanged
            addCell(sectionCount, dateAfterItem)

            val dateBeforeItem = ListItem("dateBefore")
            dateBeforeItem.setItemType(ListItem.ItemType.datePicker)
            dateBeforeItem.setLabel(context.getString(R.string.AND))
            dateBeforeItem.value = App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "dateBefore")
            dateBeforeItem.setEnabled(true)
            dateBeforeItem.onChange = ::onFieldChanged
            addCell(sectionCount, dateBeforeItem)
        }

        // Category filter
        val categoryItem = ListItem("category")
        categoryItem.setItemType(ListItem.ItemType.picker)
        categoryItem.label = context.getString(R.string.CATEGORY)
        // options holds every category record, while optionValues is the comma-joined list of ids
        // filtered above, which limits the picker to categories of the selected project.
        categoryItem.options = App.instance.database.getTableData(BandDataStore.TableName.eventCategories)
        categoryItem.optionValues = TextHelper.join2(categories, ",")
        categoryItem.emptyMessage = context.getString(R.string.ERROR_EVENT_CATEGORY_EMPTY_LIST)
        categoryItem.value = App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "category")
        categoryItem.setEnabled(true)
        addCell(sectionCount, categoryItem)

        // Text filter
        val textItem = ListItem("text")
        textItem.setItemType(ListItem.ItemType.textInput)
        textItem.setLabel(context.getString(R.string.TEXT))
        textItem.value = App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "text")
        addCell(sectionCount, textItem)

        if(resultsFragment !is PickerFragment) {
            // Users
            val userItem = ListItem("user")
            userItem.setItemType(ListItem.ItemType.picker)
            userItem.setLabel(context.getString(R.string.USER))
            // The user picker offers only the users filtered above, with names already filled in
            // from usernames where needed.
            userItem.options = users
            userItem.value = App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "user")
            userItem.setEnabled(true)
            addCell(sectionCount, userItem)

            // Confirmed
            val confirmedItem = ListItem("confirmed")
            confirmedItem.setItemType(ListItem.ItemType.switchInput)
            confirmedItem.setLabel(context.getString(R.string.CONFIRMED))
            confirmedItem.setValue(App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "confirmed"))
            addCell(sectionCount, confirmedItem)

            // Waiting
            val waitingItem = ListItem("waiting")
            waitingItem.setItemType(ListItem.ItemType.switchInput)
            waitingItem.setLabel(context.getString(R.string.WAITING))
            waitingItem.setValue(App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "waiting"))
            addCell(sectionCount, waitingItem)

            // Public
            val publicItem = ListItem("public")
            publicItem.setItemType(ListItem.ItemType.switchInput)
            publicItem.setLabel(context.getString(R.string.PUBLIC))
            publicItem.setValue(App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "public"))
            addCell(sectionCount, publicItem)

            // Future
            val futureItem = ListItem("future")
            futureItem.setItemType(ListItem.ItemType.switchInput)
            futureItem.setLabel(context.getString(R.string.FUTURE))
            futureItem.setValue(App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "future"))
            addCell(sectionCount, futureItem)

            // All projects
            val allProjectsItem = ListItem("allProjects")
            allProjectsItem.setItemType(ListItem.ItemType.switchInput)
            allProjectsItem.setLabel(context.getString(R.string.INCLUDE_ALL_PROJECTS))
            allProjectsItem.value = App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "allProjects")
            addCell(sectionCount, allProjectsItem)

            // Sort
            val sortEntries = HashMap<String, DefaultValueMap>()
            var sortItem = DefaultValueMap()
            sortItem.put("name", context.getString(R.string.NAME))
            sortItem.put("sortOrder", ((sortEntries.keys.size) + 1).toString())
            sortEntries.put("name", sortItem)
            sortItem = DefaultValueMap()
            sortItem.put("name", context.getString(R.string.DATE))
            sortItem.put("sortOrder", ((sortEntries.keys.size) + 1).toString())
            sortEntries.put("dateStart", sortItem)
            sortItem = DefaultValueMap()
            sortItem.put("name", context.getString(R.string.CONFIRMED))
            sortItem.put("sortOrder", ((sortEntries.keys.size) + 1).toString())
            sortEntries.put("confirmed", sortItem)
            val sortListItem = ListItem("sort")
            sortListItem.setItemType(ListItem.ItemType.picker)
            sortListItem.setLabel(context.getString(R.string.SORT_BY))
            sortListItem.options = sortEntries
            sortListItem.setValue(App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "sort"))
            // An empty saved sort means the default. clearUpdating stores "" when the sort equals
            // sortKey, so falling back to sortKey here restores it.
            if(sortListItem.value == "") {
                sortListItem.value = sortKey
            }
            sortListItem.setEnabled(true)
            addCell(sectionCount, sortListItem)

            // Sort direction
            val sortDirectionItem = ListItem("sortDirection")
            sortDirectionItem.setItemType(ListItem.ItemType.segmentedButton)
            sortDirectionItem.setLabel(context.getString(R.string.SORT_DIRECTION))
            sortDirectionItem.setOptionLabels(App.instance.sortDirectionLabels)
            sortDirectionItem.setValue(App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "sortDirection"))
            // An empty saved direction falls back to the default sortDirection, following the same
            // empty-means-default rule that clearUpdating uses when writing.
            if(sortDirectionItem.value == "") {
                sortDirectionItem.value = sortDirection
            }
            sortDirectionItem.defaultValue = "1"
            addCell(sectionCount, sortDirectionItem)
        }
    }

    /**
     * Sets ignoreChanges, then clears every filter control before the superclass applies the sort.
     * The sort and direction cells are not reset here. Outside the picker, all switches go to off
     * and the date and user fields are emptied.
     */
    override fun applySortAndRefresh() {
        ignoreChanges = true

        // Clear search inputs
        if(resultsFragment !is PickerFragment) {
            setFieldValue("dateAfter", "")
            setFieldValue("dateBefore", "")
        }
        setFieldValue("category", "")
        // Unlike the other fields, the text field is cleared through setTextAndNotify.
        setTextAndNotify("text", "")
        if(resultsFragment !is PickerFragment) {
            setFieldValue("user", "")
            setSwitchState("confirmed", false)
            setSwitchState("waiting", false)
            setSwitchState("public", false)
            setSwitchState("future", false)
            setSwitchState("allProjects", false)
        }

        super.applySortAndRefresh()
    }

    /**
     * Returns true at once without writing anything when no update is in progress. Otherwise it
     * stores each filter under the query record and saves once. It then calls the superclass, and
     * it returns true on both paths.
     */
    override fun clearUpdating(): Boolean {
        if(!super.isUpdating()) {
            return true
        }

        if(resultsFragment !is PickerFragment) {
            // The picker writes only category and text, because its other cells are never built.
            App.instance.database.writeField(BandDataStore.TableName.listFilters, query, "dateAfter", getDateAfter())
            App.instance.database.writeField(BandDataStore.TableName.listFilters, query, "dateBefore", getDateBefore())
        }
        App.instance.database.writeField(BandDataStore.TableName.listFilters, query, "category", getCategory())
        App.instance.database.writeField(BandDataStore.TableName.listFilters, query, "text", getText())
        if(resultsFragment !is PickerFragment) {
            App.instance.database.writeField(
                BandDataStore.TableName.listFilters,
                query,
                "user",
                getUser()
            )
        }
        if(resultsFragment !is PickerFragment) {
            // Switch states are stored as "1" or "0", which loadData passes back to setValue.
            App.instance.database.writeField(BandDataStore.TableName.listFilters, query, "confirmed", if(isConfirmedEnabled()) {
                    "1"
                } else {
                    "0"
                }
            )
            App.instance.database.writeField(BandDataStore.TableName.listFilters, query, "waiting", if(isWaitingEnabled()) {
                    "1"
                } else {
                    "0"
                }
            )
            App.instance.database.writeField(BandDataStore.TableName.listFilters, query, "public", if(isPublicEnabled()) {
                    "1"
                } else {
                    "0"
                }
            )
            App.instance.database.writeField(BandDataStore.TableName.listFilters, query, "future", if(isFutureEnabled()) {
                    "1"
                } else {
                    "0"
                }
            )
            App.instance.database.writeField(BandDataStore.TableName.listFilters, query, "allProjects", if(isAllProjectsEnabled()) {
                    "1"
                } else {
                    "0"
                }
            )
            // Stores the sort key only when it differs from the default. For example, "name" is
            // stored, while "dateStart" is stored as "".
            App.instance.database.writeField(BandDataStore.TableName.listFilters, query, "sort", if(currentSortKey != sortKey) {
                    currentSortKey
                } else {
                    ""
                }
            )
            // Stores "" only when both the key and the direction are the defaults. For example,
            // dateStart with "2" gives "" and dateStart with "1" gives "1". With "name" and "1",
            // "1" is stored even though "1" is name's default, because the key itself is not the
            // default.
            App.instance.database.writeField(BandDataStore.TableName.listFilters, query, "sortDirection", if(currentSortKey == sortKey && currentSortDirection == (if (descendingKeys.contains(currentSortKey)) {"2"} else {"1"})) {
                    ""
                } else {
                    currentSortDirection
                }
            )
        }
        // Saving is done once, after all of the filter fields have been written.
        App.instance.saveAndSync(true, false)

        super.clearUpdating()
        return true
    }

    /**
     * Reports true when any filter is set or the sort differs from its default. Here the direction
     * is compared with the default for the current key, so "name" with "1" counts only because its
     * key differs. In the picker, the hidden filters read as empty or false, so only text,
     * category and sort can make this true.
     */
    override val isColorFilterActive: Boolean get() {
        return getDateAfter().isNotEmpty() || getDateBefore().isNotEmpty() ||
                getCategory().isNotEmpty() || getUser().isNotEmpty() || getText().isNotEmpty() ||
                isConfirmedEnabled() || isWaitingEnabled() || isPublicEnabled() || isFutureEnabled() || isAllProjectsEnabled() ||
                currentSortKey != sortKey || currentSortDirection != (if (descendingKeys.contains(currentSortKey)) {"2"} else {"1"})
    }

    fun getText(): String {
        return getEditTextValue("text")
    }

    fun getTextTerms(): ArrayList<String> {
        // Lowercases the text with Locale.ROOT, trims characters up to and including space from
        // both ends, and splits on single spaces. For example, "  Rock Night " becomes ["rock",
        // "night"].
        return TextHelper.split(getText().lowercase(Locale.ROOT).trim { it <= ' ' }, " ")
    }

    fun getUser(): String {
        // The picker has no user cell, so it reports "" instead of looking one up.
        return if(resultsFragment !is PickerFragment) {
            findKeyForName("user")
        } else {
            ""
        }
    }

    fun getDateAfter(): String {
        // The date bounds are read only outside the picker. In the picker they read as "", which
        // clearUpdating stores and isColorFilterActive treats as unset.
        return if(resultsFragment !is PickerFragment) {
            getDateString("dateAfter")
        } else {
            ""
        }
    }

    fun getDateBefore(): String {
        return if(resultsFragment !is PickerFragment) {
            getDateString("dateBefore")
        } else {
            ""
        }
    }

    fun getCategory(): String {
        return findKeyForName("category")
    }

    /**
     * This switch getter and the ones below read as false in the picker, where their cells are not
     * built. clearUpdating and isColorFilterActive rely on that to ignore them.
     */
    fun isConfirmedEnabled(): Boolean {
        return if(resultsFragment !is PickerFragment) {
            isSwitchChecked("confirmed")
        } else {
            false
        }
    }

    fun isWaitingEnabled(): Boolean {
        return if(resultsFragment !is PickerFragment) {
            isSwitchChecked("waiting")
        } else {
            false
        }
    }

    fun isPublicEnabled(): Boolean {
        return if(resultsFragment !is PickerFragment) {
            isSwitchChecked("public")
        } else {
            false
        }
    }

    fun isFutureEnabled(): Boolean {
        return if(resultsFragment !is PickerFragment) {
            isSwitchChecked("future")
        } else {
            false
        }
    }

    fun isAllProjectsEnabled(): Boolean {
        return if(resultsFragment !is PickerFragment) {
            isSwitchChecked("allProjects")
        } else {
            false
        }
    }

}
