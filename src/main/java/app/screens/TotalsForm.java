/*
 * Read-only totals screen. loadData lays out start and end date pickers plus display cells for
 * performance, duration and earnings totals, then fills them. Both date cells report changes
 * through DateStartChangeRef and DateEndChangeRef, which call onFieldChanged and so trigger a full
 * recalculation. recalculateTotals walks every set list entry from the app and keeps those linked
 * to an event, inside the date range and listing the selected project. It sums their set lists,
 * sets, songs, durations and pay, then writes each result into its display cell by key.
 */
package app.screens;

import app.table.ItemEditFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.FormatHelper;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

import app.model.SetListEntry;

import java.util.ArrayList;

public final class TotalsForm extends ItemEditFragment {

   @Override
   public void loadData() {
      SectionData section = new SectionData("dateRange");
      section.setTitle(getContext().getString(R.string.DATE_RANGE));
      addSection(section);

      ListItem dateCell = new ListItem("dateStart");
      dateCell.setType(ListItem.ItemType.datePicker);
      dateCell.setTitle(getContext().getString(R.string.START_DATE));
      dateCell.setImmediate(true);
      dateCell.setOnChange(new DateStartChangeRef(this));
      addCell(getSectionCount(), dateCell);

      dateCell = new ListItem("dateEnd");
      dateCell.setType(ListItem.ItemType.datePicker);
      dateCell.setTitle(getContext().getString(R.string.END_DATE));
      dateCell.setImmediate(true);
      dateCell.setOnChange(new DateEndChangeRef(this));
      addCell(getSectionCount(), dateCell);

      section = new SectionData("performances");
      section.setTitle(getContext().getString(R.string.PERFORMANCES));
      addSection(section);

      ListItem totalsCell = new ListItem("performancesSetLists");
      totalsCell.setType(ListItem.ItemType.textDisplay);
      // localizeHeading picks the string resource used for the set list heading; the songs cell
      // below does the same.
      totalsCell.setTitle(getContext().getString(TextHelper.Helpers.localizeHeading(getActivity(), R.string.SET_LISTS)));
      addCell(getSectionCount(), totalsCell);

      totalsCell = new ListItem("performancesSets");
      totalsCell.setType(ListItem.ItemType.textDisplay);
      totalsCell.setTitle(getContext().getString(R.string.SETS));
      addCell(getSectionCount(), totalsCell);

      totalsCell = new ListItem("performancesSongs");
      totalsCell.setType(ListItem.ItemType.textDisplay);
      totalsCell.setTitle(getContext().getString(TextHelper.Helpers.localizeHeading(getActivity(), R.string.SONGS)));
      addCell(getSectionCount(), totalsCell);

      section = new SectionData("duration");
      section.setTitle(getContext().getString(R.string.DURATION));
      addSection(section);

      totalsCell = new ListItem("timeSetLists");
      totalsCell.setType(ListItem.ItemType.textDisplay);
      totalsCell.setTitle(getContext().getString(R.string.DURATION_TOTAL));
      addCell(getSectionCount(), totalsCell);

      section = new SectionData("earnings");
      section.setTitle(getContext().getString(R.string.EARNINGS));
      addSection(section);

      totalsCell = new ListItem("earningsSetLists");
      totalsCell.setType(ListItem.ItemType.textDisplay);
      totalsCell.setTitle(getContext().getString(R.string.EARNINGS_TOTAL));
      addCell(getSectionCount(), totalsCell);

      // Runs last, after every cell that recalculateTotals writes to has been added.
      recalculateTotals();
   }

   @Override
   public void completePicking() {
      super.completePicking();
      hideToolbars();

      // mask 2: the second flag takes its default value
      this.reload(true, false);
      setPickerTitle(getContext().getString(R.string.TOTALS));
   }

   @Override
   public void onFieldChanged(Object sender) {
      // Every date change triggers a full recount; the sender is ignored.
      recalculateTotals();
   }

   public final void recalculateTotals() {
      int setListCount = 0;
      int setCount = 0;
      int songCount = 0;
      int durationSec = 0;
      // Earnings are summed as whole numbers parsed from each event's pay text.
      int earnings = 0;

      String fromDate = this.getDateString("dateStart");
      String toDate = this.getDateString("dateEnd");

      // Matches the leading run of non-digit characters, so a pay text such as "$250" becomes
      // "250".
      Regex regex2 = new Regex("^\\D*");

      for (SetListEntry entry : App.Companion.getInstance().getSetListsByName()) {
         String setListId = entry.getSetListId();
         String eventId = entry.getEventId();
         String date = entry.getDate();
         String projectList = entry.getProjects();

         // Entries whose event id is "0" are left out of all totals.
         if (Intrinsics.areEqual(eventId, "0")) {
            continue;
         }

         // The start bound is ignored when empty or starting with 0000-00-00. Otherwise the entry
         // is kept only if fromDate <= date by string comparison, which follows date order for
         // equal-length year-month-day strings.
         if (!(Intrinsics.areEqual(fromDate, "") || StringsKt.startsWith(fromDate, "0000-00-00", false) || fromDate.compareTo(date) <= 0)) {
            continue;
         }

         // The end bound mirrors this, keeping date <= toDate, so both bounds are inclusive.
         if (!(Intrinsics.areEqual(toDate, "") || StringsKt.startsWith(toDate, "0000-00-00", false) || toDate.compareTo(date) >= 0)) {
            continue;
         }

         ArrayList<String> projectIds = TextHelper.Helpers.split(projectList, ",");

         // The entry must list the currently selected project among its comma-separated ids.
         if (!projectIds.contains(App.Companion.getInstance().getSelectedProject())) {
            continue;
         }

         // The set list's comma-separated song ids feed the set count, the song count and the
         // duration estimate.
         ArrayList<String> songIds = TextHelper.Helpers.split(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.setLists, setListId, "songs"), ",");

         ++setListCount;
         setCount += App.Companion.getInstance().countSectionHeaders(songIds, false);
         songCount += App.Companion.getInstance().countSongs(songIds);
         int thisDuration = App.Companion.getInstance().estimateSetDuration(setListId, songIds, null, 0);
         // A zero estimate falls back to the event's start and end times, converted to minutes.
         if (thisDuration == 0) {
            int timeStart = FormatHelper.Formatter.timeToMinutes(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, eventId, "timeStart"));
            int timeEnd = FormatHelper.Formatter.timeToMinutes(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, eventId, "timeEnd"));
            // An end earlier than the start is taken as crossing midnight: 22:00 to 01:00 gives
            // 1320 and 60, the end becomes 1500, and the span is 180 minutes.
            if (timeEnd < timeStart) {
               timeEnd += 60 * 24;
            }
            // Multiplying by 60 turns minutes into seconds, the unit durationSec is summed in.
            thisDuration = 60 * (timeEnd - timeStart);
         }
         durationSec += thisDuration;

         String payStr = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, eventId, "pay");
         payStr = regex2.replace(payStr, "");
         // Only the integer parsed from the front of the stripped pay text is added.
         earnings += TextHelper.Helpers.parseLeadingInt(payStr);
      }

      setTextValue("performancesSetLists", String.valueOf(setListCount));
      setTextValue("performancesSets", String.valueOf(setCount));
      setTextValue("performancesSongs", String.valueOf(songCount));
      // Seconds divided by 3600 are shown with two decimals, followed by the HOURS string. For
      // example, 9000 seconds gives 2.50, with the decimal separator taken from the default
      // locale.
      String durationStr = String.format("%.2f %s", new Object[]{(float)(double)durationSec / 3600.0F, getContext().getString(R.string.HOURS)});
      setTextValue("timeSetLists", durationStr);
      setTextValue("earningsSetLists", String.valueOf(earnings));
   }
}
