/*
 * A filter and sort panel for the "transactions" list. loadData builds one section of cells for
 * the date range, type, category, user, text, sort key and sort direction, each prefilled from the
 * listFilters record stored under the query key. Category and user choices are narrowed to those
 * whose comma-separated "projects" field contains the selected project. The getters read the
 * current cell values for the list screen. clearUpdating writes them back, storing sort and
 * direction only when they differ from their defaults, then saves and syncs. applySortAndRefresh
 * empties every filter field before the parent refresh runs.
 */
package app.screens

import android.os.Bundle
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.HashMap
import java.util.Locale
import app.table.SectionData
import app.table.SortFilterFragment
import app.util.DefaultValueMap
import app.util.TextHelper

class TransactionFilterFragment : SortFilterFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        query = "transactions"
        super.onCreate(savedInstanceState)

        sortKey = "date"
        sortValue = context.getString(R.string.DATE)
        // The default sort is "date" with direction "2".
        sortDirection = "2"
        // Keys whose default direction is "2". clearUpdating and isColorFilterActive use this to
        // judge whether the current direction is the default: "amount" with "2" counts as the
        // default, while "name" with "2" does not.
        descendingKeys = listOf("date", "amount")

        liveSearch = true
    }

    val type: String
        get() = getStringValue("type")

    val user: String
        get() = getStringValue("user")

    val category: String
        get() = getStringValue("category")

    val dateAfter: String
        get() = getDateString("dateAfter")

    val dateBefore: String
        get() = getDateString("dateBefore")

    val text: String
        get() = getEditTextValue("text")

    override fun loadData() {
        addSection(SectionData(""))

        val categoryIds = App.instance.database.listIds(
            BandDataStore.TableName.transactionCategories, "sortOrder", false, false
        )
        // Filter categories to show only those matching the selected project
        val filteredCategoryIds = mutableListOf<String>()
        // A category is kept only if one of its comma-separated "projects" entries equals the
        // selected project. A category with no projects listed is dropped.
        for (id in categoryIds) {
            val projects = App.instance.database.getRecordField(
                BandDataStore.TableName.transactionCategories, id, "projects"
            )
            val projectList = TextHelper.split(projects, ",")
            if (projectList.contains(App.instance.selectedProject)) {
                filteredCategoryIds.add(id)
            }
        }

        val userList = App.instance.database.getTableData(BandDataStore.TableName.users)
        val filteredUserList = HashMap<String, DefaultValueMap>()
        for (data in userList) {
            // Each user is read again by key, and a key with no record is skipped.
            val user = App.instance.database.getRecord(BandDataStore.TableName.users, data.key)
            if (user == null) {
                continue
            }

            val projectList = TextHelper.split(user["projects"], ",")
            if (App.instance.selectedProject in projectList) {
                // A user without a name is shown by username, written into the fetched record's
                // "name". A user with neither is left out of the picker.
                if (user["name"]!!.isEmpty()) {
                    val username = user["username"]
                    if (username!!.isEmpty()) {
                        // If no name or username, skip this user
                        continue
                    }
                    user["name"] = username
                }
                filteredUserList[data.key] = user
            }
        }

        // Only the two date cells register onFieldChanged here.
        var item = ListItem("dateAfter")
        item.type = ListItem.ItemType.datePicker
        item.title = context.getString(R.string.FILTER_DATED)
        item.value =
            App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "dateAfter")
        item.visible = true
        item.setOnChange(this::onFieldChanged)
        addCell(sectionCount, item)

        // The second date cell is titled with the "and" string, so the two cells read as one
        // range.
        item = ListItem("dateBefore")
        item.type = ListItem.ItemType.datePicker
        item.title = context.getString(R.string.AND)
        item.value = App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "dateBefore")
        item.visible = true
        item.setOnChange(this::onFieldChanged)
        addCell(sectionCount, item)

        item = ListItem("type")
        item.type = ListItem.ItemType.picker
        item.title = context.getString(R.string.TYPE)
        item.setOptions(App.instance.database.getTableData(BandDataStore.TableName.transactionTypes))
        item.value = App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "type")
        item.visible = true
        addCell(sectionCount, item)

        item = ListItem("category")
        item.type = ListItem.ItemType.picker
        item.title = context.getString(R.string.CATEGORY)
        item.setOptions(App.instance.database.getTableData(BandDataStore.TableName.transactionCategories))
        // The options hold every category, while selectedValues gets only the ids that match the
        // project, joined with commas.
        item.selectedValues = TextHelper.join(filteredCategoryIds, ",")
        item.setEmptyMessage(context.getString(R.string.ERROR_EVENT_CATEGORY_EMPTY_LIST))
        item.value = App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "category")
        item.visible = true
        addCell(sectionCount, item)

        item = ListItem("user")
        item.type = ListItem.ItemType.picker
        item.title = context.getString(R.string.USER)
        item.setOptions(filteredUserList)
        item.value =
            App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "user")
        item.visible = true
        addCell(sectionCount, item)

        item = ListItem("text")
        item.type = ListItem.ItemType.textInput
        item.title = context.getString(R.string.TEXT)
        item.value =
            App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "text")
        addCell(sectionCount, item)

        val sortOptions: MutableMap<String, DefaultValueMap> =
            HashMap()
        // Each sortOrder is one more than the map's size before its insert, so name, date, type,
        // category and amount get 1 to 5.
        val option = DefaultValueMap()
        option.put("name", context.getString(R.string.NAME))
        option.put("sortOrder", (1 + sortOptions.keys.size).toString())
        sortOptions["name"] = option

        val option2 = DefaultValueMap()
        option2.put("name", context.getString(R.string.DATE))
        option2.put("sortOrder", (1 + sortOptions.keys.size).toString())
        sortOptions["date"] = option2

        val option3 = DefaultValueMap()
        option3.put("name", context.getString(R.string.TYPE))
        option3.put("sortOrder", (1 + sortOptions.keys.size).toString())
        sortOptions["type"] = option3

        val option4 = DefaultValueMap()
        option4.put("name", context.getString(R.string.CATEGORY))
        option4.put("sortOrder", (1 + sortOptions.keys.size).toString())
        sortOptions["category"] = option4

        val option5 = DefaultValueMap()
        option5.put("name", context.getString(R.string.AMOUNT))
        option5.put("sortOrder", (1 + sortOptions.keys.size).toString())
        sortOptions["amount"] = option5

        val sort: ListItem = ListItem("sort")
        sort.type = ListItem.ItemType.picker
        sort.title = context.getString(R.string.SORT_BY)
        sort.setOptions(sortOptions)
        sort.value =
            App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "sort")
        // An empty saved sort falls back to sortKey. This matches clearUpdating, which writes ""
        // when the default key is in use.
        if (sort.value == "") {
            sort.value = sortKey
        }
        sort.visible = true
        addCell(sectionCount, sort)

        val sortDirection: ListItem = ListItem("sortDirection")
        sortDirection.type = ListItem.ItemType.segmentedButton
        sortDirection.title = context.getString(R.string.SORT_DIRECTION)
        sortDirection.setOptionLabels(App.instance.sortDirectionLabels)
        sortDirection.value =
            App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "sortDirection")
        // The local val shadows the property, so this.sortDirection is needed to reach the default
        // "2".
        if (sortDirection.value == "") {
            sortDirection.value = this.sortDirection
        }
        sortDirection.defaultValue = "1"
        addCell(sectionCount, sortDirection)
    }

    override fun applySortAndRefresh() {
        // Each filter is emptied with ignoreChanges set, the text field last through
        // setTextAndNotify, before the parent refresh.
        ignoreChanges = true
        setFieldValue("dateAfter", "")
        setFieldValue("dateBefore", "")
        setFieldValue("type", "")
        setFieldValue("category", "")
        setFieldValue("user", "")
        setTextAndNotify("text", "")
        super.applySortAndRefresh()
    }

    override fun clearUpdating(): Boolean {
        // When no update is in progress, nothing is written and the method still returns true.
        if (!isUpdating) {
            return true
        }

        val tableName = BandDataStore.TableName.listFilters

        App.instance.database.writeField(tableName, query, "dateAfter", this.dateAfter)
        App.instance.database.writeField(tableName, query, "dateBefore", this.dateBefore)
        App.instance.database.writeField(tableName, query, "type", this.type)
        App.instance.database.writeField(tableName, query, "category", this.category)
        App.instance.database.writeField(tableName, query, "user", this.user)
        App.instance.database.writeField(tableName, query, "text", this.text)
        // The sort key is stored only when it differs from "date"; otherwise "" is written, so
        // loadData falls back to the default.
        App.instance.database.writeField(
            tableName,
            query,
            "sort",
            if (currentSortKey != sortKey) currentSortKey else ""
        )
        // The direction is stored if the key is not the default or the direction differs from the
        // key's default. For example, "date" with "2" stores "", "date" with "1" stores "1", and
        // "name" with "1" stores "1" because the key changed.
        App.instance.database.writeField(
            tableName, query, "sortDirection",
            if (currentSortKey != sortKey || currentSortDirection != if (descendingKeys.contains(
                    currentSortKey
                )
                ) "2"
                else "1"
            )
                currentSortDirection
            else ""
        )
        // The filter fields are written and saved before the parent's clearUpdating runs.
        App.instance.saveAndSync(true, false)
        super.clearUpdating()
        return true
    }

    val searchWords: ArrayList<String>
        get() {
            val text = this.text.lowercase(Locale.ROOT)
            // The words are split the same way as in the song quick-add filter: trimmed,
            // lowercased and split on spaces.
            return TextHelper.split(text.trim { it <= ' ' }, " ")
        }

    override val isColorFilterActive: Boolean get() {
        // Any non-empty filter field, a sort key other than "date", or a direction other than the
        // key's default turns this on. For example, sorting by "amount" with "2" and no other
        // filters keeps it on only because the key differs from "date".
        return (dateAfter != "" || dateBefore != "" || type != "" || category != "" || user != "" || text != "" || currentSortKey != sortKey || currentSortDirection != (if (descendingKeys.contains(
                currentSortKey
            )
        ) "2" else "1"))
    }
}
