/*
 * Builds a one-section list of the selected user's practice sessions, read from the
 * practiceSessions table in the order the filter fragment chooses, and drops records that fail the
 * filter's date range, text or goal conditions. Each kept session becomes a cell titled with its
 * formatted date, with a subtitle giving the total of its positive goal_ fields and how many there
 * are. Tapping a cell goes to edit, which opens or reuses a PracticeSessionFragment editor.
 * onCreate must set filterFragment before loadData runs, because loadData reads its sort and
 * filter fields.
 */
package app.screens

import android.os.Bundle
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.Locale
import app.table.ButtonTableFragment
import app.table.SectionData
import app.util.FormatHelper
import app.util.TextHelper

class PracticeSessionsFragment : ButtonTableFragment() {
    /**
     * Ids of every session owned by the selected user, before any filter is applied; cleared and
     * rebuilt on each loadData.
     */
    private val userSessionIds = mutableListOf<String>()
    /**
     * The subset of userSessionIds that passed the filter, in sort order; only these become cells.
     */
    private val visibleSessionIds = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        filterFragment = PracticeFilterFragment()
    }

    override fun loadData() {
        addSection(SectionData(""))

        // With no filter the sort key is "date" and the last argument is false, since null never
        // equals "2"; a stored direction of "2" passes true.
        val filter = filterFragment as PracticeFilterFragment?
        val keys = App.instance.database.listIds(
            BandDataStore.TableName.practiceSessions,
            filter?.currentSortKey ?: "date",
            false,
            filter?.currentSortDirection == "2"
        )

        // Both lists are cleared first so that repeated reloads do not collect duplicate ids.
        userSessionIds.clear()
        visibleSessionIds.clear()

        for (id in keys) {
            val record = App.instance.database.getRecord(BandDataStore.TableName.practiceSessions, id)
            if (record == null || record["user"] != App.instance.selectedUser) {
                continue
            }

            userSessionIds.add(id)

            if (filter != null) {
                // Once either date bound is set, a record with no date or a "0000-00-00" date is
                // excluded. Dates compare as strings, and a date equal to the bound compares as 0
                // and is kept, so the bound is inclusive.
                if (filter.dateAfter != "") {
                    var date = record["date"]
                    if (date == null || date.isEmpty() || date.contains("0000-00-00")) {
                        continue
                    }
                    if (filter.dateAfter.compareTo(date) > 0) {
                        continue
                    }
                }
                if (filter.dateBefore != "") {
                    var date = record["date"]
                    if (date == null || date.isEmpty() || date.contains("0000-00-00")) {
                        continue
                    }
                    // The upper bound is inclusive in the same way.
                    if (date.compareTo(filter.dateBefore) > 0) {
                        continue
                    }
                }
                // Every filter word must occur somewhere in the lowercased field values. The
                // values are joined with "|", so a word without "|" cannot match across two
                // fields.
                if (filter.normalizedText.size > 0) {
                    val allText = TextHelper.join(record.values, "|")
                        .lowercase(Locale.ROOT)
                    var matches = true
                    for (word in filter.normalizedText) {
                        if (!allText.contains(word)) {
                            matches = false
                            break
                        }
                    }
                    if (!matches) {
                        continue
                    }
                }
                // The goal filter keeps a record only if its "goal_" + goal field has a leading
                // integer above zero; a missing or zero field excludes it.
                if (filter.goal != "" && TextHelper.parseLeadingInt(record["goal_" + filter.goal]) <= 0) {
                    continue
                }
            }

            visibleSessionIds.add(id)
        }

        val itemType = if (!App.instance.mainView.isCompact()
        ) {
            ListItem.ItemType.navigation
        } else ListItem.ItemType.plain
            for (id in visibleSessionIds) {
                // Records are read again here, and one that is gone by now is skipped without a
                // cell.
                val record = App.instance.database.getRecord(BandDataStore.TableName.practiceSessions, id) ?: continue
                val date = record["date"]
                val title = FormatHelper.formatParsedDate(date, true, false, false)
                val list = mutableListOf<String>()
                // For example, goal_ fields "15" and "30" give sum 45 and count 2, so the subtitle
                // shows formatDuration(2700) and "2" with the plural goals label. Fields that are
                // zero or negative are not counted.
                var sum = 0
                var count = 0
                for (key in record.keys) {
                    if (key.startsWith("goal_")) {
                        val value = TextHelper.parseLeadingInt(record[key])
                        if (value > 0) {
                            sum += value
                            count++
                        }
                    }
                }
                if (count > 0) {
                    list.add(FormatHelper.formatDuration(sum * 60))
                    list.add(
                        count.toString() + " " + TextHelper.toLowerCaseLocale(
                            if (count == 1) context.getString(R.string.GOAL)
                            else context.getString(
                                R.string.GOALS
                            )
                        )
                    )
                }
                val item = ListItem(id)
                item.type = itemType
                item.title = title
                item.setSubtitle(TextHelper.join(list, " - "))
                // A tap on the cell calls edit with this session's id.
                item.setOnChange(this::edit)
                item.visible = true
                item.notes = record["notes"]
                addCell(sectionCount, item)
            }

        // The title update runs on the activity thread and only while the fragment still has a
        // view.
        App.instance.runOnActivityThread(requireActivity())
            { if (view != null) updateTitle() }
    }

    override fun edit(id: String) {
        // The open editor is reused only in compact layout when the detail controller is already a
        // PracticeSessionFragment; in any other case a new editor is opened.
        if (App.instance.mainView.isCompact() && App.instance.mainView.getDetailController() is PracticeSessionFragment) {
            reuseEditor(
                id,
                App.instance.detailViewController as PracticeSessionFragment
            )
        } else {
            openEditor(id, PracticeSessionFragment())
        }
    }

    override fun updateTitle() {
        val titleText =
            context.getString(TextHelper.localizeHeading(context, R.string.SESSIONS))
        setTitle(titleText)
    }

    override fun onResume() {
        super.onResume()
        // Reloading is skipped until the filter has built its sections, because loadData reads its
        // fields.
        if (filterFragment?.getSections() == null) {
            return
        }

        reload(true, true)
    }
}
