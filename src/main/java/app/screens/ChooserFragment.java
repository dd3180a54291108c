/*
 * Shows a two-section navigation menu and opens the screen that a chosen cell stands for. loadData
 * adds twelve navigation cells, two in the first section and ten in the second. Each cell gets a
 * string id, a localized title, an icon, the app background color and an action object that holds
 * this fragment. Every action, when invoked, calls openSection with its String argument.
 * openSection maps that id to a newly built screen and hands it to the App singleton to show.
 * onCreate sets display flags before the base class runs, and completePicking sets picker state
 * before delegating.
 */
package app.screens;

import android.os.Bundle;

import app.table.Screen;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

import kotlin.jvm.internal.Intrinsics;

public final class ChooserFragment extends TableFragment {
   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Both flags are set before super.onCreate, so they already hold when the base class's
      // creation code runs; set after it, that code would see their earlier values.
      this.setUseBackgroundImage(true);
      this.setShowShortcuts(true);
      super.onCreate(savedInstanceState);
   }

   @Override
   public void loadData() {
      // Sections get an empty header string. Cells are not placed by a fixed index: each addCell
      // passes getSectionCount() as it stands at that moment, so the first two cells get the count
      // after one addSection and the remaining ten get it after two. Moving an addSection call
      // changes where the cells after it land.
      this.addSection(new SectionData(""));
      // This id is the key that openSection switches on, and the two must match exactly:
      // openSection given an id with no case leaves its fragment null and opens nothing.
      ListItem setListsListItem = new ListItem("setLists");
      setListsListItem.setItemType(ListItem.ItemType.navigation);
      // The heading resource first goes through localizeHeading with the context. Its result, not
      // R.string.SET_LISTS directly, is the resource id that getString resolves.
      String title = this.getContext().getString(TextHelper.Helpers.localizeHeading(this.getContext(), R.string.SET_LISTS));
      // Throws at once, with a message quoting the source expression, if getString returned null,
      // so a null title never reaches setTitle.
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(S…ext, R.string.SET_LISTS))");
      setListsListItem.setTitle(title);
      // The action keeps a reference to this fragment. Invoking it with a String calls openSection
      // here, which routes only on that string, whatever the action's class.
      setListsListItem.setAction(new SetListsSelector(this));
      setListsListItem.setSelectable(true);
      setListsListItem.setIconResource(2131099943);
      // The color is fetched from the App singleton separately for each cell; all twelve cells use
      // the same getBackgroundColor accessor.
      setListsListItem.setColor(App.Companion.getInstance().getBackgroundColor());
      this.addCell(this.getSectionCount(), setListsListItem);
      // Smart lists follows the same steps as set lists. Only the id, title resource, action class
      // and icon differ, and the same holds for every later cell.
      ListItem smartListsListItem = new ListItem("smartLists");
      smartListsListItem.setItemType(ListItem.ItemType.navigation);
      title = this.getContext().getString(TextHelper.Helpers.localizeHeading(this.getContext(), R.string.SMART_LISTS));
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(S…t, R.string.SMART_LISTS))");
      smartListsListItem.setTitle(title);
      smartListsListItem.setAction(new SmartListsSelector(this));
      smartListsListItem.setSelectable(true);
      smartListsListItem.setIconResource(2131099947);
      smartListsListItem.setColor(App.Companion.getInstance().getBackgroundColor());
      this.addCell(this.getSectionCount(), smartListsListItem);
      // This is a second empty-header section; the ten cells from layouts through pause names
      // follow it.
      this.addSection(new SectionData(""));
      ListItem layoutsListItem = new ListItem("layouts");
      layoutsListItem.setItemType(ListItem.ItemType.navigation);
      title = this.getContext().getString(TextHelper.Helpers.localizeHeading(this.getContext(), R.string.LAYOUTS));
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(S…ntext, R.string.LAYOUTS))");
      layoutsListItem.setTitle(title);
      layoutsListItem.setAction(new LayoutsSelector(this));
      layoutsListItem.setSelectable(true);
      layoutsListItem.setIconResource(2131099929);
      layoutsListItem.setColor(App.Companion.getInstance().getBackgroundColor());
      this.addCell(this.getSectionCount(), layoutsListItem);
      ListItem songsListItem = new ListItem("songs");
      songsListItem.setItemType(ListItem.ItemType.navigation);
      title = this.getContext().getString(TextHelper.Helpers.localizeHeading(this.getContext(), R.string.SONGS));
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(S…context, R.string.SONGS))");
      songsListItem.setTitle(title);
      songsListItem.setAction(new SongsSelector(this));
      songsListItem.setSelectable(true);
      songsListItem.setIconResource(2131099941);
      songsListItem.setColor(App.Companion.getInstance().getBackgroundColor());
      this.addCell(this.getSectionCount(), songsListItem);
      ListItem documentsListItem = new ListItem("documents");
      documentsListItem.setItemType(ListItem.ItemType.navigation);
      title = this.getContext().getString(TextHelper.Helpers.localizeHeading(this.getContext(), R.string.DOCUMENTS));
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(S…ext, R.string.DOCUMENTS))");
      documentsListItem.setTitle(title);
      documentsListItem.setAction(new DocumentsSelector(this));
      documentsListItem.setSelectable(true);
      documentsListItem.setIconResource(2131099924);
      documentsListItem.setColor(App.Companion.getInstance().getBackgroundColor());
      this.addCell(this.getSectionCount(), documentsListItem);
      ListItem recordingsListItem = new ListItem("recordings");
      recordingsListItem.setItemType(ListItem.ItemType.navigation);
      title = this.getContext().getString(TextHelper.Helpers.localizeHeading(this.getContext(), R.string.RECORDINGS));
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(S…xt, R.string.RECORDINGS))");
      recordingsListItem.setTitle(title);
      recordingsListItem.setAction(new RecordingsSelector(this));
      recordingsListItem.setSelectable(true);
      recordingsListItem.setIconResource(2131099939);
      recordingsListItem.setColor(App.Companion.getInstance().getBackgroundColor());
      this.addCell(this.getSectionCount(), recordingsListItem);
      // MIDI presets and MIDI devices are separate cells. openSection opens MidiPresetListFragment
      // for the first and MidiDevicesFragment for the second.
      ListItem midiPresetsListItem = new ListItem("midiPresets");
      midiPresetsListItem.setItemType(ListItem.ItemType.navigation);
      title = this.getContext().getString(TextHelper.Helpers.localizeHeading(this.getContext(), R.string.MIDI_PRESETS));
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(S…, R.string.MIDI_PRESETS))");
      midiPresetsListItem.setTitle(title);
      midiPresetsListItem.setAction(new MidiPresetsSelector(this));
      midiPresetsListItem.setSelectable(true);
      midiPresetsListItem.setIconResource(2131099932);
      midiPresetsListItem.setColor(App.Companion.getInstance().getBackgroundColor());
      this.addCell(this.getSectionCount(), midiPresetsListItem);
      ListItem midiDevicesListItem = new ListItem("midiDevices");
      midiDevicesListItem.setItemType(ListItem.ItemType.navigation);
      title = this.getContext().getString(TextHelper.Helpers.localizeHeading(this.getContext(), R.string.MIDI_DEVICES));
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(S…, R.string.MIDI_DEVICES))");
      midiDevicesListItem.setTitle(title);
      midiDevicesListItem.setAction(new MidiDevicesSelector(this));
      midiDevicesListItem.setSelectable(true);
      midiDevicesListItem.setIconResource(2131099931);
      midiDevicesListItem.setColor(App.Companion.getInstance().getBackgroundColor());
      this.addCell(this.getSectionCount(), midiDevicesListItem);
      ListItem customFieldsListItem = new ListItem("customFields");
      customFieldsListItem.setItemType(ListItem.ItemType.navigation);
      title = this.getContext().getString(TextHelper.Helpers.localizeHeading(this.getContext(), R.string.CUSTOM_FIELDS));
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(S… R.string.CUSTOM_FIELDS))");
      customFieldsListItem.setTitle(title);
      customFieldsListItem.setAction(new CustomFieldsSelector(this));
      customFieldsListItem.setSelectable(true);
      customFieldsListItem.setIconResource(2131099923);
      customFieldsListItem.setColor(App.Companion.getInstance().getBackgroundColor());
      this.addCell(this.getSectionCount(), customFieldsListItem);
      ListItem tagsListItem = new ListItem("tags");
      tagsListItem.setItemType(ListItem.ItemType.navigation);
      title = this.getContext().getString(TextHelper.Helpers.localizeHeading(this.getContext(), R.string.TAGS));
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(S….context, R.string.TAGS))");
      tagsListItem.setTitle(title);
      tagsListItem.setAction(new TagsSelector(this));
      tagsListItem.setSelectable(true);
      tagsListItem.setIconResource(2131099950);
      tagsListItem.setColor(App.Companion.getInstance().getBackgroundColor());
      this.addCell(this.getSectionCount(), tagsListItem);
      // openSection opens SetListScreen for set names but SetListsFragment for set lists, so these
      // two similar ids lead to different screen classes.
      ListItem setNamesListItem = new ListItem("setNames");
      setNamesListItem.setItemType(ListItem.ItemType.navigation);
      title = this.getContext().getString(TextHelper.Helpers.localizeHeading(this.getContext(), R.string.SET_NAMES));
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(S…ext, R.string.SET_NAMES))");
      setNamesListItem.setTitle(title);
      setNamesListItem.setAction(new SetNamesSelector(this));
      setNamesListItem.setSelectable(true);
      setNamesListItem.setIconResource(2131099944);
      setNamesListItem.setColor(App.Companion.getInstance().getBackgroundColor());
      this.addCell(this.getSectionCount(), setNamesListItem);
      // Pause names is the last cell, giving ten cells in the second section and twelve in total.
      ListItem pauseNamesListItem = new ListItem("pauseNames");
      pauseNamesListItem.setItemType(ListItem.ItemType.navigation);
      title = this.getContext().getString(TextHelper.Helpers.localizeHeading(this.getContext(), R.string.PAUSE_NAMES));
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(S…t, R.string.PAUSE_NAMES))");
      pauseNamesListItem.setTitle(title);
      pauseNamesListItem.setAction(new PauseNamesSelector(this));
      pauseNamesListItem.setSelectable(true);
      pauseNamesListItem.setIconResource(2131099936);
      pauseNamesListItem.setColor(App.Companion.getInstance().getBackgroundColor());
      this.addCell(this.getSectionCount(), pauseNamesListItem);
   }

   /**
    * Builds a new screen on every call, so reopening a section never reuses an earlier instance.
    * The string switch matches by equals. Any id outside the twelve cases leaves fragment null,
    * and the method then returns without showing anything.
    */
   public final void openSection(String id) {
      // Rejects null here with an exception naming id; without this check, the string switch would
      // throw on its implicit hashCode call.
      Intrinsics.checkNotNullParameter(id, "id");
      Screen fragment = null;
      switch (id) {
         case "setNames":
            fragment = new SetListScreen();
            break;
         case "setLists":
            fragment = new SetListsFragment();
            break;
         case "midiDevices":
            fragment = new MidiDevicesFragment();
            break;
         case "pauseNames":
            fragment = new PauseNamesFragment();
            break;
         case "midiPresets":
            fragment = new MidiPresetListFragment();
            break;
         case "smartLists":
            fragment = new SmartListsScreen();
            break;
         // The new custom fields screen is pointed at the songs table before it is shown.
         // Documents does the same through setTable.
         case "customFields": {
            CustomFieldsFragment customFieldsFragment = new CustomFieldsFragment();
            fragment = customFieldsFragment;
            customFieldsFragment.setTable(BandDataStore.TableName.songs);
            break;
         }
         case "recordings": {
            RecordingListFragment recordingListFragment = new RecordingListFragment();
            fragment = recordingListFragment;
            // Recordings is the only case that configures its screen through setLinkedTable
            // instead of setTable, again with the songs table.
            recordingListFragment.setLinkedTable(BandDataStore.TableName.songs);
            break;
         }
         case "layouts":
            fragment = new LayoutListFragment();
            break;
         case "documents": {
            DocumentListFragment documentListFragment = new DocumentListFragment();
            fragment = documentListFragment;
            documentListFragment.setTable(BandDataStore.TableName.songs);
            break;
         }
         case "songs":
            fragment = new SongListFragment();
            break;
         case "tags":
            fragment = new TagsFragment();
            break;
      }

      // fragment is null only when no case matched, so an unknown id is ignored rather than
      // raising an error.
      if (fragment != null) {
         // Every matched case takes this single path and is shown through the App singleton with
         // this fragment's activity.
         App.Companion.getInstance().showFragment(this.getActivity(), fragment, false);
      }

   }

   @Override
   public void completePicking() {
      this.setPickerTitle(this.getContext().getString(R.string.REPERTOIRE));
      this.setMenuFlags(true, false);
      super.completePicking();
   }
}
