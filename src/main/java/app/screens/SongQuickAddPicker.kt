/*
 * Shows the songs of the projects named in the fragment's title as a checkable list, narrowed by a
 * search fragment and optionally cut to a random sample. Each reload rebuilds allItems and
 * visibleItems in three steps. First it keeps named songs that are active or already picked, then
 * keeps those matching every search word, then adds indented rows. A tap on the random button
 * waits 0.3 s before turning random mode on, and a second tap inside that window cancels it and
 * turns the mode off.
 */
package app.screens

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import app.base.InputDialogFragment
import app.table.PickerFragment
import app.table.SectionData
import app.util.LayoutUtils
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.ArrayList

class SongQuickAddPicker : PickerFragment() {
  /**
   * Holds the time of the previous random-button tap. It is 0 until the first tap.
   */
  private var lastRandomTapNanos: Long = 0
  /**
   * Posted on timerHandler by a tap and removed by a second tap that comes fast enough.
   */
  private val randomRefreshTask = Runnable { enableRandomMode() }
  /**
   * Zero means random mode is off. A positive value sorts by "random" and stops listing once that
   * many songs are visible.
   */
  private var randomLimit = 0

  lateinit var randomButton: MenuItem

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // loadData later reads this filter's search words through sortFilter.
    setFilterFragment(SongQuickAddFragment())
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    inflater.inflate(R.menu.song_quick_add_picker, menu)
    super.onCreateOptionsMenu(menu, inflater)
    randomButton = menu.findItem(R.id.random_button)
    LayoutUtils.tintMenuIcon(requireContext(), randomButton, App.instance.span)
    val addButton = menu.findItem(R.id.add_button)
    addButton.isVisible = false
  }

  fun enableRandomMode() {
    // The filter's sort is switched off and its filters collapsed before the random reload.
    sortFilter?.applySort(false)
    sortFilter?.collapseFilters(true)
    randomLimit = 3
    LayoutUtils.tintMenuIcon(requireContext(), randomButton, App.instance.presetCount)
    reload(true, true)
  }

  /**
   * Passing false resets the mode without triggering a reload.
   */
  fun disableRandomMode(reload: Boolean = true) {
    randomLimit = 0
    LayoutUtils.tintMenuIcon(requireContext(), randomButton, App.instance.span)
    if (reload) reload(true, true)
  }

  override fun loadData() {
    addSection(SectionData(""))

    //region Variables
    lateinit var row: Iterable<Any?>
    lateinit var value: ArrayList<String>
    var haystack = ""
    //endregion

    val songQuickAddFragment = sortFilter as SongQuickAddFragment?

    val app = App.instance
    val songCustomKeys = ArrayList<String>()
    for (key in
        app.getCustomFieldsForTable(BandDataStore.TableName.songs, this.title)) {
      songCustomKeys.add("custom_$key")
    }
    // Only names of these project tags are added to the search text.
    val songTagIds = app.findTagsForProjects(this.title)

    // The title holds a comma-separated list of project ids, which is used as the song filter.
    val projects =
        TextHelper.split(this.title, ",")

    val ids = app.database.listSortedIds(
        BandDataStore.TableName.songs,
        if (randomLimit > 0) "random" else "name",
        projects,
        null,
        false,
        false
    )
    allItems.clear()
    visibleItems.clear()
    for (id in ids) {
      val record = app.database.getRecord(BandDataStore.TableName.songs, id) ?: continue
      val name = record["name"]
      if (name == null || name.isEmpty()) {
        continue
      }
      val picked = pickedItems.contains(id)
      // Picked songs are kept even when inactive, so existing checks stay visible.
      if (!TextHelper.isTruthy(record["active"]) && !picked) {
        continue
      }
      // allItems collects every eligible song before the search is applied. The empty-list dialog
      // therefore appears only when there are no songs at all, not when a search matches nothing.
      allItems.add(id)
      if (songQuickAddFragment != null && songQuickAddFragment.searchWords.size > 0) {
        // The search text is all record values joined with "|" and lowercased, plus the song's tag
        // names. A song must contain every word, e.g. "love" and "rock" match "Love Me" tagged
        // "Rock".
        haystack = TextHelper.join2(record.values, "|").lowercase()
        if (record["tags"] != null) {
          value = TextHelper.split(record["tags"], ",")
          row = app.intersect(songTagIds, value)
          val tagIds = ArrayList<String>()
          for (tagId in row) {
            if (tagId is String) tagIds.add(tagId)
          }
          val tags = TextHelper.join2(
              app.database.getColumnForKeys(BandDataStore.TableName.tags, "name", tagIds),
              "|"
          ).lowercase()
          haystack += "|$tags"
        }
        if (!songQuickAddFragment.searchWords.all { haystack.contains(it) }) {
          continue
        }
      }
      visibleItems.add(id)
      // With a limit of 3, only the first three matches in the random order are listed.
      if (randomLimit > 0 && visibleItems.size == randomLimit) break
    }

    if (allItems.size == 0) {
      showEmptyListDialog()
    }

    // The list is grouped only when more than 50 rows are visible.
    setGrouped(visibleItems.size > 50)

    var parent = ""
    for (id in visibleItems) {
      val record = app.database.getRecord(BandDataStore.TableName.songs, id) ?: continue
      // Child songs, those with a non-empty parent, are indented by 2.
      val indent = if (record["parent"] != null && record["parent"]!!.isNotEmpty()) 2 else 0
      // A song is checked when it is in pickedItems.
      val checked = pickedItems.contains(id)
      if (isGrouped) {
        if (record["parent"]!!.isNotEmpty()) {
          // Child songs take the value of the last row added so far
          val item = getSections().last().items.lastOrNull()
          parent = item?.sectionKey ?: ""
        } else {
          parent = ""
        }
      }
      // Tapping a row calls togglePick, and the row's check mark reflects pickedItems.
      val listItem = ListItem(id)
      listItem.itemType = ListItem.ItemType.selection
      listItem.title = record["name"]
      listItem.onSelect = ::togglePick
      listItem.isEnabled = true
      listItem.sectionKey = parent
      listItem.indent = indent
      listItem.isChecked = checked
      addCell(sectionCount, listItem)
    }
  }

  /**
   * Consider taps at 0 s and 0.2 s. The first tap schedules the task for 0.3 s. The second tap
   * finds 0.2 < 0.3, removes the task and turns random mode off. The timestamp is updated on every
   * tap, so each tap is compared with the one just before it.
   */
  fun onRandomButtonClicked() {
    val app = App.instance
    if (lastRandomTapNanos > 0 &&
        ((System.nanoTime() - lastRandomTapNanos) / 1_000_000_000.0f < 0.3f)) {
      app.timerHandler.removeCallbacks(randomRefreshTask)
      disableRandomMode()
    } else {
      app.timerHandler.postDelayed(randomRefreshTask, (0.3f * 1000).toLong())
    }
    lastRandomTapNanos = System.nanoTime()
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    @Suppress("NON_EXHAUSTIVE_WHEN")
    when (item.itemId) {
      R.id.random_button -> onRandomButtonClicked()
      else -> return super.onOptionsItemSelected(item)
    }
    return true
  }

  override fun onResume() {
    super.onResume()
    // Wait until the table has its sections
    val songListViewController = sortFilter
    // The rest of the resume work is skipped until the table has sections.
    if (songListViewController == null || songListViewController.getSections() == null) return
  }

  /**
   * Called from loadData when no song at all passes the name and active checks.
   */
  override fun showEmptyListDialog() {
    val dialog = InputDialogFragment()
    val args = Bundle()
    args.putString("title", "")
    args.putString("message", requireContext().getString(R.string.ERROR_SONG_EMPTY_LIST))
    args.putString("button1Text", requireContext().getString(R.string.BUTTON_OK))
    dialog.arguments = args
    dialog.setTargetFragment(this, 0)
    dialog.show(parentFragmentManager, "emptyList")
  }
}
