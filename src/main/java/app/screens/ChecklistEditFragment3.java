/*
 * Shows the items of one checklist as an indented, reorderable list and writes their order back to
 * the checklist's "items" field. completePicking reads the comma-separated ids into items.
 * loadData turns each id that still has a record into a cell, filling per-row lists of parents,
 * sibling rows and descendant counts in the same order. onCellMoved reorders items, carrying a
 * moved item's descendants along with it, and then reloads. resetEditor saves the joined ids only
 * when a change is pending. editItem, reached from each item cell's listener and from onCellAdded,
 * opens a ChecklistItemEditor popup whose result reloads the table through onActivityResult.
 */
package app.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.table.ItemEditFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.table.TableIndex;
import app.util.DefaultValueMap;
import app.util.FormatHelper;
import app.util.TextHelper;
import app.util.ViewUtils;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.helpers.BandDataStore.TableName;
import com.lanritor.bandhelper.superclasses.ListItem;
import com.lanritor.bandhelper.superclasses.ListItem.ItemType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ChecklistEditFragment3 extends ItemEditFragment {
   /**
    * Ordered ids of the checklist's items, loaded from and saved back to the comma-separated
    * "items" field; item rows follow this order, and the add cell comes after them.
    */
   private ArrayList<String> items = new ArrayList<>();
   /**
    * Parent id of each loaded row, at the same index as the row; every loadData rebuilds it.
    */
   private ArrayList<String> itemParents = new ArrayList<>();
   /**
    * For each loaded row, the comma-joined row numbers of the rows that share its parent; rows
    * with an empty parent also get 0 first and the item count last.
    */
   private ArrayList<String> itemChildRows = new ArrayList<>();
   /**
    * Number of descendants (children at any depth) of each row, which onCellMoved uses to move a
    * whole subtree at once.
    */
   private ArrayList<Integer> itemChildCounts = new ArrayList<>();

   public final ArrayList<String> getItemChildRows() {
      return this.itemChildRows;
   }

   /**
    * Both arguments are ignored; any edit reloads the table so that labels, indents and child
    * counts are recomputed.
    */
   public final void onItemEdited(String id, int position) {
      this.refreshTable(true, false);
   }

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setUseBackgroundImage(false);
      this.setDeleteEnabled(false);
   }

   @Override
   public void onPickerHidden() {
      // The picker title is the checklist's stored name, read again each time.
      String title = App.Companion.getInstance().getDatabase().getRecordField(TableName.checklists, this.getItemId(), "name");
      this.setPickerTitle(title);
   }

   @Override
   public void onCellMoved(@NotNull String cellId, int oldSection, int oldRow, int newSection, int newRow) {
      Intrinsics.checkNotNullParameter(cellId, "cellId");
      // Dropping a cell where it started only redraws, without reloading data.
      if (newSection == oldSection && newRow == oldRow) {
         this.refreshTable(false, false);
      } else if (newRow > oldRow && newRow < oldRow + (Integer)this.itemChildCounts.get(oldRow)) {
         this.refreshTable(true, false);
      } else {
         // The item itself moves first; its descendants, which sat directly below it, follow in a
         // second step.
         String movingItem = (String)this.items.get(oldRow);
         this.items.remove(oldRow);
         this.items.add(newRow, movingItem);
         int movingChildCount = (Integer)this.itemChildCounts.get(oldRow);
         // After that first step, the descendants of an item moved down have shifted up to start
         // at oldRow; if it moved up, they still start just below it, at oldRow + 1.
         int movingIndex = newRow > oldRow ? oldRow : oldRow + 1;
         int insertIndex = newRow;
         if (newRow > oldRow) {
            // Moving down, newRow still counts the descendant rows that will leave from above it,
            // so they are subtracted; the +1 then puts them just after the moved item.
            insertIndex = newRow - movingChildCount;
         }

         insertIndex = insertIndex + 1;
         // Example: items [A,B,C,D] with B a child of A (count 1), A dragged from row 0 to 2: the
         // first step gives [B,C,A,D], movingIndex is 0, insertIndex is 2-1+1 = 2, movingItems is
         // [B], and the result is [C,A,B,D]. The sub-list is copied because it is a view of items,
         // which the next two lines change.
         List movingItems = (List)(new ArrayList(this.items.subList(movingIndex, movingIndex + movingChildCount)));
         this.items.removeAll(movingItems);
         this.items.addAll(insertIndex, movingItems);
         this.refreshTable(true, false);
         this.setSaveNeeded(true);
         this.updateButtons();
      }
   }

   @Override
   public void removeRow(@NotNull TableIndex indexPath) {
      Intrinsics.checkNotNullParameter(indexPath, "indexPath");
      // The checklist item record is deleted from the database at once, before the base class
      // removes the row and the id leaves items; the new order is written only by resetEditor.
      String cellId = this.cellIdAt(indexPath);
      App.Companion.getInstance().getDatabase().removeRecord(TableName.checklistItems, cellId, true);
      super.removeRow(indexPath);
      this.items.remove(indexPath.getRow());
      this.setSaveNeeded(true);
      this.updateButtons();
   }

   @Nullable
   @Override
   public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      Intrinsics.checkNotNullParameter(inflater, "inflater");
      return inflater.inflate(R.layout.edit, container, false);
   }

   @Override
   public void onCellAdded(@NotNull String cellId, int section, @NotNull String label) {
      Intrinsics.checkNotNullParameter(cellId, "cellId");
      Intrinsics.checkNotNullParameter(label, "label");
      this.editItem("");
   }

   @Override
   public void loadData() {
      this.addSection(new SectionData(""));
      // The three per-row lists are cleared and refilled in the order the cells are added, so
      // index n in each describes row n.
      this.itemParents.clear();
      this.itemChildRows.clear();
      this.itemChildCounts.clear();
      Iterator iterator = this.items.iterator();

      while(true) {
         String item;
         while(true) {
            DefaultValueMap record;
            do {
               if (!iterator.hasNext()) {
                  // Once all items are done, a second pass turns itemParents into the sibling-row
                  // strings of itemChildRows, one per row.
                  iterator = this.itemParents.iterator();

                  while(iterator.hasNext()) {
                     String parent = (String)iterator.next();
                     ArrayList childRows = new ArrayList();
                     // For rows whose parent is empty, 0 goes first and the item count last,
                     // around the matching row numbers.
                     if (parent.hashCode() == 0 && parent.equals("")) {
                        childRows.add(0);
                     }

                     // Only rows from 1 upward are compared. Example: parents ["", "", "A"] for
                     // three rows give "0,1,3" for rows 0 and 1 and "2" for row 2.
                     for(int i = 1; i < this.items.size(); ++i) {
                        if (Intrinsics.areEqual(parent, this.itemParents.get(i))) {
                           childRows.add(i);
                        }
                     }

                     if (parent.hashCode() == 0 && parent.equals("")) {
                        childRows.add(this.items.size());
                     }

                     String joined = TextHelper.Helpers.join2(childRows, ",");
                     this.itemChildRows.add(joined);
                  }

                  // The add button cell is placed after all item rows.
                  ListItem addItem = new ListItem("add_items");
                  addItem.setType(ItemType.plain);
                  String label = this.getContext().getString(R.string.ADD_AN_ITEM);
                  Intrinsics.checkNotNullExpressionValue(label, "this.context.getString(R.string.ADD_AN_ITEM)");
                  addItem.setLabel(label);
                  addItem.setAddButton(true);
                  this.addCell(this.getSectionCount(), addItem);
                  return;
               }

               item = (String)iterator.next();
               // Ids with no stored record are dropped from the list, so no cell, parent or child
               // count is added for them.
               record = App.Companion.getInstance().getDatabase().getRecord(TableName.checklistItems, item);
               if (record == null) {
                  iterator.remove();
               }
            } while(record == null);

            ArrayList details = new ArrayList();
            // Progress "3" shows as done and "2" as in progress; any other value, including an
            // empty one, shows as not started.
            if (Intrinsics.areEqual(record.get("progress"), "3")) {
               details.add(this.getContext().getString(R.string.PROGRESS_DONE));
            } else if (Intrinsics.areEqual(record.get("progress"), "2")) {
               details.add(this.getContext().getString(R.string.PROGRESS_IN_PROGRESS));
            } else {
               details.add(this.getContext().getString(R.string.PROGRESS_NOT_STARTED));
            }

            // An assignee is shown only when the field is non-empty and not "0"; the user's name
            // is used, or the username if the name is empty.
            if (((CharSequence)record.get("assigned")).length() != 0 && !Intrinsics.areEqual(record.get("assigned"), "0")) {
               String assignedName = App.Companion.getInstance().getDatabase().getRecordField(TableName.users, (String)record.get("assigned"), "name");
               if (Intrinsics.areEqual(assignedName, "")) {
                  assignedName = App.Companion.getInstance().getDatabase().getRecordField(TableName.users, (String)record.get("assigned"), "username");
               }

               details.add(assignedName);
            }

            // A due date is added only when it is non-empty and does not contain the zero date
            // "0000-00-00".
            if (((CharSequence)record.get("due")).length() != 0 && !StringsKt.contains((CharSequence)record.get("due"), "0000-00-00", false)) {
               String dueDate = FormatHelper.Formatter.formatDateFromString((String)record.get("due"), true, false);
               details.add(dueDate);
            }

            Intrinsics.checkNotNullExpressionValue(item, "item");
            ListItem cell = new ListItem(item);
            cell.setType(ItemType.plain);
            cell.setLabel((String)record.get("name"));
            cell.setSubtitle(TextHelper.Helpers.join2(details, " - "));
            // Each level of nesting indents by 3, so an item at depth 2 is indented by 6.
            cell.setIndent(this.getItemDepth(item) * 3);
            // Tapping the cell passes this cell's id to editItem through ItemEditRef.
            cell.setListener(new ItemEditRef(this));
            cell.setShowArrow(true);
            cell.setHeader(true);
            cell.setBold(true);
            this.addCell(this.getSectionCount(), cell);
            String parentItem = App.Companion.getInstance().getDatabase().getRecordField(TableName.checklistItems, item, "parentItem");
            this.itemParents.add(parentItem);
            // getChildItems with all set counts every descendant, not only direct children.
            ArrayList children = this.getChildItems(item, true);
            this.itemChildCounts.add(children.size());
         }
      }
   }

   @Override
   public boolean resetEditor() {
      // Nothing is written when no change is pending.
      if (!this.getSaveNeeded()) {
         return true;
      } else {
         // The saved order is the items list as changed by moves and row removals.
         String newItems = TextHelper.Helpers.join2(this.items, ",");
         App.Companion app = App.Companion;
         app.getInstance().getDatabase().writeField(TableName.checklists, this.getItemId(), "items", newItems);
         // An open ChecklistEditor page, if one is found, is told through completePicking after
         // the write.
         ChecklistEditor editor = (ChecklistEditor)app.getInstance().findPage(this.getActivity(), ChecklistEditor.class);
         if (editor != null) {
            editor.completePicking();
         }

         app.getInstance().saveAndSync(true, true);
         super.resetEditor();
         return true;
      }
   }

   @Override
   public void completePicking() {
      // While changes are pending, the order in memory is kept instead of being read again from
      // the database.
      if (!this.getSaveNeeded()) {
         String itemsString = App.Companion.getInstance().getDatabase().getRecordField(TableName.checklists, this.getItemId(), "items");
         // items is replaced by a new list split from the stored string on commas.
         this.items = TextHelper.Helpers.split(itemsString, ",");
         this.setLoading(true);
         this.setEditable(true);
         this.refreshTable(true, false);
         this.onPickerHidden();
         super.completePicking();
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, @NotNull Intent resultData) {
      Intrinsics.checkNotNullParameter(resultData, "resultData");
      int row;
      // Result 1 under the itemEdit request code comes from the popup opened by editItem.
      if (requestCode == ViewUtils.Companion.toUnsignedShort(R.id.itemEdit) && resultCode == 1) {
         String id = resultData.getStringExtra("id");
         row = resultData.getIntExtra("position", -1);
         this.onItemEdited(id, row);
      } else if (requestCode == ViewUtils.Companion.toUnsignedShort(R.id.confirmRevert) && resultCode == 1) {
         this.revertChanges();
      } else {
         super.onActivityResult(requestCode, resultCode, resultData);
      }
   }

   public final void editItem(@NotNull String cellId) {
      Intrinsics.checkNotNullParameter(cellId, "cellId");
      ChecklistItemEditor editor = new ChecklistItemEditor();
      String itemId = this.getItemId();
      // Without a checklist id, no editor is opened.
      if (itemId == null) {
         return;
      }

      editor.setChecklist(itemId);
      editor.setItems(this.items);
      editor.setItemId(cellId);
      // An empty cell id, as passed by onCellAdded, marks a new item.
      editor.setNewItem(cellId.length() == 0);
      // The itemEdit request code sends the popup's result back to onActivityResult.
      App.Companion.getInstance().openPopup(this, editor, R.id.popupSizeSmall, ViewUtils.Companion.toUnsignedShort(R.id.itemEdit));
   }

   @NotNull
   public final ArrayList<String> getChildItems(@NotNull String id, boolean all) {
      Intrinsics.checkNotNullParameter(id, "id");
      ArrayList<String> itemList = new ArrayList<>();
      // Items are scanned in list order and matched by their stored parentItem field, one database
      // read per item.
      Iterator<String> iterator = this.items.iterator();

      while(iterator.hasNext()) {
         String item = iterator.next();
         String parent = App.Companion.getInstance().getDatabase().getRecordField(TableName.checklistItems, item, "parentItem");
         if (Intrinsics.areEqual(parent, id)) {
            itemList.add(item);
            // With all set, each child's own descendants are added right after it, in depth-first
            // order; for items [A,B,C] with B under A and C under B, the result for A is [B,C].
            if (all) {
               Intrinsics.checkNotNullExpressionValue(item, "item");
               ArrayList<String> children = this.getChildItems(item, true);
               itemList.addAll(children);
            }
         }
      }

      return itemList;
   }

   public final int getItemDepth(@NotNull String id) {
      Intrinsics.checkNotNullParameter(id, "id");
      int depth = 0;

      // Follows parent links upward until a parent is empty, counting the steps: C under B under A
      // gives 2, and an item whose parentItem is empty gives 0.
      for(String parent = App.Companion.getInstance().getDatabase().getRecordField(TableName.checklistItems, id, "parentItem"); !Intrinsics.areEqual(parent, ""); parent = App.Companion.getInstance().getDatabase().getRecordField(TableName.checklistItems, parent, "parentItem")) {
         ++depth;
      }

      return depth;
   }
}
