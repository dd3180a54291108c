/*
 * Builds the filter and sort panel for a document list, either the full list or a picker (when
 * resultsFragment is a PickerFragment). loadData fills one section with a text search field, a
 * user picker (full list only), a sort column picker and a sort direction control, each prefilled
 * from the listFilters record keyed by query. clearUpdating writes the current text, user, sort
 * key and direction back to that record, storing "" where a value matches the default, and then
 * saves and syncs. isColorFilterActive reports whether anything differs from those defaults.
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

class DocumentFilterFragment2 : SortFilterFragment() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // The query key must be set before super.onCreate, and it also names the listFilters record,
    // so the picker and the full list keep separate saved filters.
    query = if (resultsFragment is PickerFragment) "documentPicker" else "documents"

    super.onCreate(savedInstanceState)

    // Defaults are sort by "name" with direction "1"; for the keys in descendingKeys the default
    // direction checked by isColorFilterActive and clearUpdating is "2" instead.
    sortKey = "name"
    sortValue = context.getString(R.string.NAME)
    sortDirection = "1"
    descendingKeys = listOf("filesize", "date", "dateUpdated")
    liveSearch = true
  }

  override fun loadData() {
    addSection(SectionData(""))

    // Each user key is read again through getRecord, and only users whose comma-separated projects
    // field contains the selected project are offered in the user picker.
    val users: HashMap<String, DefaultValueMap> =
      App.Companion.instance.database.getTableData(BandDataStore.TableName.users)
    val availableUsers = HashMap<String, DefaultValueMap>()
    users.keys.forEach { key ->
      val user = App.Companion.instance.database.getRecord(
        BandDataStore.TableName.users,
        key
      )
      if (user != null) {
        if (TextHelper.split(
            user["projects"] as String,
            ","
          ).contains(App.Companion.instance.selectedProject)
        ) {
          // A user with an empty name is shown by username; a user with neither is skipped, and
          // return@forEach skips only that user, not the rest of the loop.
          if ((user["name"] as String).isEmpty()) {
            if (!(user["username"] as String).isEmpty()) {
              user["name"] = user["username"] as String
            } else {
              return@forEach
            }
          }

          availableUsers[key] = user
        }
      }
    }
    val item = ListItem("text")
    item.type = ListItem.ItemType.textInput
    item.label = context.getString(R.string.TEXT)
    // The text field starts with the search text saved for this query, or whatever getRecordField
    // returns when none was saved.
    item.value = App
      .Companion.instance.database.getRecordField(
        BandDataStore.TableName.listFilters,
        query,
        "text"
      )
    addCell(sectionCount, item)

    // The user filter exists only in the full list; userFilter and clearUpdating skip it in the
    // picker too.
    if (resultsFragment !is PickerFragment) {
      val userItem = ListItem("user")
      userItem.type = ListItem.ItemType.picker
      userItem.label = context.getString(R.string.USER)
      userItem.options = availableUsers
      userItem.value = App
        .Companion.instance.database.getRecordField(
          BandDataStore.TableName.listFilters,
          query,
          "user"
        )
      userItem.isAllowEmpty = true
      addCell(sectionCount, userItem)
    }

    val sortColumns = HashMap<String, DefaultValueMap>()

    val nameColumn = DefaultValueMap()
    nameColumn["name"] = context.getString(R.string.NAME)
    // Each sortOrder is the map size before insertion plus one, so name=1, filesize=2, format=3
    // and the date column=4.
    nameColumn["sortOrder"] = (sortColumns.keys.size + 1).toString()
    sortColumns["name"] = nameColumn

    val sizeColumn = DefaultValueMap()
    sizeColumn["name"] = context.getString(R.string.SIZE)
    sizeColumn["sortOrder"] = (sortColumns.keys.size + 1).toString()
    sortColumns["filesize"] = sizeColumn

    val fileTypeColumn = DefaultValueMap()
    fileTypeColumn["name"] = context.getString(R.string.FORMAT)
    fileTypeColumn["sortOrder"] = (sortColumns.keys.size + 1).toString()
    sortColumns["format"] = fileTypeColumn

    // The full list sorts its fourth column by dateUpdated, labelled as uploaded; the picker uses
    // date instead.
    if (resultsFragment !is PickerFragment) {
      val uploadedColumn = DefaultValueMap()
      uploadedColumn["name"] = context.getString(R.string.UPLOADED)
      uploadedColumn["sortOrder"] = (sortColumns.keys.size + 1).toString()
      sortColumns["dateUpdated"] = uploadedColumn
    } else {
      val uploadedColumn = DefaultValueMap()
      uploadedColumn["name"] = context.getString(R.string.DATE)
      uploadedColumn["sortOrder"] = (sortColumns.keys.size + 1).toString()
      sortColumns["date"] = uploadedColumn
    }

    val sortItem = ListItem("sort")
    sortItem.type = ListItem.ItemType.picker
    sortItem.label = context.getString(R.string.SORT_BY)
    sortItem.options = sortColumns
    sortItem.value = App
      .Companion.instance.database.getRecordField(
        BandDataStore.TableName.listFilters,
        query,
        "sort"
      )
    // An empty saved sort means the default, because clearUpdating stores "" when the sort equals
    // sortKey; it falls back to "name" here.
    if (sortItem.value == "") {
      sortItem.value = sortKey
    }
    sortItem.isAllowEmpty = true
    addCell(sectionCount, sortItem)

    val sortDirectionItem = ListItem("sortDirection")
    sortDirectionItem.type = ListItem.ItemType.segmentedButton
    sortDirectionItem.label = context.getString(R.string.SORT_DIRECTION)
    sortDirectionItem.choices = App
      .Companion.instance.sortDirectionLabels
    sortDirectionItem.value = App
      .Companion.instance.database.getRecordField(
        BandDataStore.TableName.listFilters,
        query,
        "sortDirection"
      )
    // An empty saved direction falls back to sortDirection "1", mirroring the "" that
    // clearUpdating stores for a default direction.
    if (sortDirectionItem.value == "") {
      sortDirectionItem.value = sortDirection
    }
    sortDirectionItem.defaultValue = "1"
    addCell(sectionCount, sortDirectionItem)
  }

  override fun applySortAndRefresh() {
    // Marks the panel as updating and empties the text and, outside the picker, the user field
    // before the base class refreshes.
    updating = true
    setTextAndNotify("text", "")

    if (resultsFragment !is PickerFragment) {
      setFieldValue("user", "")
    }

    super.applySortAndRefresh()
  }

  /**
   * Active when a user or text is set, the sort key is not "name", or the direction differs from
   * its default. Example: "name" with "1" and no text or user gives false; "name" with "2" gives
   * true.
   */
  override val isColorFilterActive: Boolean
    get() = userFilter != "" || searchText != "" || currentSortKey != sortKey || currentSortDirection != (if (descendingKeys.contains(
        currentSortKey
      )
    ) "2" else "1")

  override fun clearUpdating(): Boolean {
    // Nothing is written unless an update is pending; the method still reports true.
    if (!isUpdating) {
      return true
    }

    App
      .Companion.instance.database.writeField(
        BandDataStore.TableName.listFilters,
        query,
        "text",
        searchText
      )

    if (resultsFragment !is PickerFragment) {
      App
        .Companion.instance.database.writeField(
          BandDataStore.TableName.listFilters,
          query,
          "user",
          userFilter
        )
    }

    // The sort key is stored only when it differs from "name", so a default sort is saved as ""
    // and loadData restores "name".
    App
      .Companion.instance.database.writeField(
        BandDataStore.TableName.listFilters,
        query,
        "sort",
        if (currentSortKey != sortKey) currentSortKey else ""
      )

    // The direction is stored only if the key or direction differs from the default. Example:
    // "name" with "1" stores ""; "filesize" with "2" stores "2".
    App
      .Companion.instance.database.writeField(
        BandDataStore.TableName.listFilters,
        query,
        "sortDirection",
        if (currentSortKey != sortKey || currentSortDirection != (if (descendingKeys.contains(
            currentSortKey
          )
        ) "2" else "1")
        ) currentSortDirection else ""
      )

    // One save and sync runs after all filter fields are written.
    App.Companion.instance.saveAndSync(true, false)

    super.clearUpdating()
    return true
  }

  val searchText: String
    get() {
      return getEditTextValue("text")
    }

  /**
   * The search text is lowercased with Locale.ROOT, trimmed of characters up to space at both ends
   * and split on " ". Example: " Setlist Notes " becomes "setlist notes" before splitting.
   */
  val searchWords: java.util.ArrayList<String>
    get() {
      return TextHelper.split(
        searchText.lowercase(Locale.ROOT).trim { it <= ' ' },
        " "
      )
    }
  val userFilter: String
    get() {
      // findKeyForName gives the key of the chosen user; the picker has no user filter and always
      // gets "".
      return if (resultsFragment !is PickerFragment) findKeyForName("user") else ""
    }
}
