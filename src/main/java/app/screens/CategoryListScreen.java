/*
 * Lists the records of one category table for the selected project, ordered by their sortOrder
 * field, and opens an editor for a tapped row. The table must be set through setTable before
 * loadData or edit runs, because getTable throws while it is unset. loadData reads edit access
 * once and applies it to every row: a row is a navigation cell only when editing is allowed and
 * the main view is not split, and it is selectable only when editing is allowed. edit hands the
 * same table to the CategoryEditor it uses.
 */
package app.screens;

import android.graphics.Color;

import app.table.Screen;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.DefaultValueMap;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.EditAccess;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class CategoryListScreen extends Screen {
   public BandDataStore.TableName table;

   @Override
   public void loadData() {
      this.addSection(new SectionData(""));
      App.Companion app = App.Companion;
      ArrayList<String> ids = app.getInstance().getDatabase().listSortedIds(this.getTable(), "sortOrder", kotlin.collections.CollectionsKt.arrayListOf(new String[]{app.getInstance().getSelectedProject()}), null, false, false);
      // Both id lists are cleared and refilled with the same ids, so the rows follow the sorted
      // query result exactly.
      this.getItemIds().clear();
      this.getFilteredIds().clear();
      for (String id : ids) {
         this.getItemIds().add(id);
         this.getFilteredIds().add(id);
      }

      TextHelper.Helpers helpers = TextHelper.Helpers;
      boolean canEdit;
      if (helpers.parseLeadingInt(app.getInstance().getSetting("editAccess")) == EditAccess.all.ordinal()) {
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

      for (String id : this.getFilteredIds()) {
         DefaultValueMap record = app.getInstance().getDatabase().getRecord(this.getTable(), id);
         // Ids with no record are skipped and get no row.
         if (record == null) {
            continue;
         }

         ArrayList<String> subtitleParts = new ArrayList<>();
         // Only transaction categories get a subtitle: the name of the transaction type that their
         // "type" field points to, and only when that field is non-empty.
         if (this.getTable() == BandDataStore.TableName.transactionCategories
               && ((CharSequence) ((HashMap) record).get("type")).length() != 0) {
            subtitleParts.add(app.getInstance().getDatabase().getRecordField(BandDataStore.TableName.transactionTypes, (String) ((HashMap) record).get("type"), "name"));
         }

         int color = app.getInstance().getSelectedIndex();
         String colorId = (String) ((HashMap) record).get("color");
         // An empty color id keeps the default. Otherwise the color's hex gets a "#" prefix, so
         // "FF0000" becomes "#FF0000", and if Color.parseColor rejects the value, the exception is
         // swallowed and the default stays.
         if (colorId.length() != 0) {
            try {
               color = Color.parseColor(Intrinsics.stringPlus("#", app.getInstance().getDatabase().getRecordField(BandDataStore.TableName.textColors, colorId, "hex")));
            } catch (Exception e) {
            }
         }

         ListItem item = new ListItem(id);
         item.setType(type);
         item.setLabel((String) ((HashMap) record).get("name"));
         // subtitleParts holds at most one entry here.
         item.setSubtitle(helpers.join2(subtitleParts, " - "));
         item.setTextColor(color);
         item.setOnSelect(new CategoryListEditRef(this));
         item.setSelectable(canEdit);
         // Inactive records still get a row; only the cell's active flag comes from the "active"
         // field.
         item.setActive(helpers.isTruthy((String) ((HashMap) record).get("active")));
         this.addItem(this.getLastSectionIndex(), item);
      }
   }

   @Override
   public void edit(String id) {
      App.Companion app = App.Companion;
      // In split view, a CategoryEditor that is already showing is reused for the detail pane;
      // otherwise a new editor is opened. In both cases the editor gets this screen's table first.
      if (app.getInstance().getMainView().isSplitView() && app.getInstance().getMainView().getDetailController() instanceof CategoryEditor) {
         CategoryEditor editor = (CategoryEditor) app.getInstance().getDetailViewController();
         editor.setTable(this.getTable());
         this.showInDetail(id, editor);
      } else {
         CategoryEditor editor = new CategoryEditor();
         editor.setTable(this.getTable());
         this.openEditor(id, editor);
      }
   }

   @Override
   public void setTitle() {
      String title = this.getContext().getString(TextHelper.Helpers.localizeHeading(this.getContext(), R.string.CATEGORIES));
      this.setListTitle(title);
   }

   @Override
   public void completePicking() {
      super.completePicking();
      this.refresh();
   }

   @Override
   public void refresh() {
      super.refresh();
      this.reloadTable(true, false);
      this.setTitle();
   }

   /**
    * Throws an uninitialized-property exception while table is unset, so the return after that
    * call is never reached.
    */
   public final BandDataStore.TableName getTable() {
      BandDataStore.TableName table = this.table;
      if (table != null) {
         return table;
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("table");
         return null;
      }
   }

   public final void setTable(BandDataStore.TableName table) {
      this.table = table;
   }
}
