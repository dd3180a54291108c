/*
 * Lists the set names of the selected project, sorted by name, and opens a SetNameEditFragment for
 * a tapped row. When one is already showing in split view, it is reused. A row is a navigation
 * cell only when edit access is all and the view is not split, and it is selectable only with that
 * access.
 */
package app.screens;

import app.table.Screen;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.DefaultValueMap;
import app.util.TextHelper;
import app.util.TextHelper.Helpers;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.EditAccess;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

import java.util.ArrayList;
import java.util.HashMap;

public final class SetListScreen extends Screen {
   @Override
   public void loadData() {
      this.addSection(new SectionData(""));
      App.Companion app = App.Companion;
      ArrayList<String> ids = app.getInstance().getDatabase().listSortedIds(BandDataStore.TableName.setNames, "name", kotlin.collections.CollectionsKt.arrayListOf(new String[]{app.getInstance().getSelectedProject()}), null, false, false);
      // Only itemIds is refilled here; the filtered id list is left unchanged.
      this.getItemIds().clear();
      for (String id : ids) {
         this.getItemIds().add(id);
      }

      // Ids without a record are skipped and get no row.
      for (String id : this.getItemIds()) {
         DefaultValueMap record = app.getInstance().getDatabase().getRecord(BandDataStore.TableName.setNames, id);
         if (record == null) {
            continue;
         }

         boolean canEdit;
         // The edit-access check runs once for each row, but it depends on nothing in the row.
         if (TextHelper.Helpers.parseLeadingInt(app.getInstance().getSetting("editAccess")) == EditAccess.all.ordinal()) {
            canEdit = true;
         } else {
            canEdit = false;
         }

         ListItem.ItemType type;
         if (canEdit && !app.getInstance().getMainView().isSplitView()) {
            type = ListItem.ItemType.navigation;
         } else {
            type = ListItem.ItemType.plain;
         }

         ListItem item = new ListItem(id);
         item.setType(type);
         item.setLabel((String) ((HashMap) record).get("name"));
         item.setOnSelect(new SetListEditRef(this));
         item.setSelectable(canEdit);
         this.addItem(this.getLastSectionIndex(), item);
      }
   }

   @Override
   public void edit(String id) {
      App.Companion app = App.Companion;
      // The detail editor is reused only when split view is active and that editor is a
      // SetNameEditFragment; otherwise a new editor opens.
      if (app.getInstance().getMainView().isSplitView() && app.getInstance().getMainView().getDetailController() instanceof SetNameEditFragment) {
         this.showInDetail(id, (SetNameEditFragment) app.getInstance().getDetailViewController());
      } else {
         this.openEditor(id, new SetNameEditFragment());
      }
   }

   @Override
   public void setTitle() {
      String title = this.getContext().getString(TextHelper.Helpers.localizeHeading(this.getContext(), R.string.SET_NAMES));
      this.setListTitle(title);
   }

   @Override
   public void completePicking() {
      super.completePicking();
      this.refresh();
   }

   @Override
   public void refresh() {
      // Rebuilds the table and sets the title; completePicking also ends up here.
      super.refresh();
      this.reloadTable(true, false);
      this.setTitle();
   }
}
