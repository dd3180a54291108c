/*
 * Builds a list screen of three buttons that apply group layout actions to the edited wrapper;
 * each button's click object calls back into one of the three action methods here. An action
 * changes the layout only when the wrapper is a MoveResizeRotateGroup, but in every case it then
 * tells the registered callback that this fragment changed. resetEditor passes the wrapper to the
 * callback only when there are unsaved changes, and then runs the superclass reset.
 */
package app.screens;

import app.table.NamedFragment;
import app.table.SectionData;

import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.superclasses.ListItem;
import com.lanritor.bandhelper.superclasses.MoveResizeRotate;
import com.lanritor.bandhelper.superclasses.MoveResizeRotateGroup;

import kotlin.jvm.internal.Intrinsics;

public final class CellLayoutEditor extends NamedFragment {
   /**
    * cellId is only null-checked, not used; a wrapper that is not a group skips the alignment, but
    * the change callback still fires.
    */
   public final void alignCenters(String cellId) {
      Intrinsics.checkNotNullParameter(cellId, "cellId");
      MoveResizeRotate wrapper = this.getWrapper();
      MoveResizeRotateGroup group = wrapper instanceof MoveResizeRotateGroup?(MoveResizeRotateGroup)wrapper:null;
      if(group != null) {
         group.alignToCenter();
      }

      // The callback may be absent, in which case the change notice is skipped rather than
      // failing.
      NamedFragment.Callback listener = this.getListener2();
      if(listener != null) {
         listener.onFragmentChanged(this);
      }

   }

   /**
    * Same pattern as alignCenters, but calls equalizeSizes on a group wrapper.
    */
   public final void applyAverageSize(String cellId) {
      Intrinsics.checkNotNullParameter(cellId, "cellId");
      MoveResizeRotate wrapper = this.getWrapper();
      MoveResizeRotateGroup group = wrapper instanceof MoveResizeRotateGroup?(MoveResizeRotateGroup)wrapper:null;
      if(group != null) {
         group.equalizeSizes();
      }

      NamedFragment.Callback listener = this.getListener2();
      if(listener != null) {
         listener.onFragmentChanged(this);
      }

   }

   /**
    * Same pattern as alignCenters, but calls distributeEvenly on a group wrapper.
    */
   public final void spaceEqually(String cellId) {
      Intrinsics.checkNotNullParameter(cellId, "cellId");
      MoveResizeRotate wrapper = this.getWrapper();
      MoveResizeRotateGroup group = wrapper instanceof MoveResizeRotateGroup?(MoveResizeRotateGroup)wrapper:null;
      if(group != null) {
         group.distributeEvenly();
      }

      NamedFragment.Callback listener = this.getListener2();
      if(listener != null) {
         listener.onFragmentChanged(this);
      }

   }

   @Override
   public void loadData() {
      // Each action gets its own section, and the section key and the item id share the action's
      // name; every addCell uses getLastSection right after its addSection, so each pair must stay
      // in that order.
      this.addSection(new SectionData("applyAverageSize"));
      ListItem item = new ListItem("applyAverageSize");
      item.setType(ListItem.ItemType.cellButton);
      String title = this.getContext().getString(R.string.APPLY_AVERAGE_SIZE);
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R\u2026tring.APPLY_AVERAGE_SIZE)");
      item.setTitle(title);
      item.setOnClick(new ApplyAverageSizeListener(this));
      item.setShowsChevron(true);
      this.addCell(this.getLastSection(), item);
      this.addSection(new SectionData("alignCenters"));
      item = new ListItem("alignCenters");
      item.setType(ListItem.ItemType.cellButton);
      title = this.getContext().getString(R.string.ALIGN_CENTERS);
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.ALIGN_CENTERS)");
      item.setTitle(title);
      item.setOnClick(new AlignCentersListener(this));
      item.setShowsChevron(true);
      this.addCell(this.getLastSection(), item);
      this.addSection(new SectionData("spaceEqually"));
      item = new ListItem("spaceEqually");
      item.setType(ListItem.ItemType.cellButton);
      title = this.getContext().getString(R.string.SPACE_EQUALLY);
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.SPACE_EQUALLY)");
      item.setTitle(title);
      item.setOnClick(new SpaceEquallyListener(this));
      item.setShowsChevron(true);
      this.addCell(this.getLastSection(), item);
   }

   @Override
   public boolean resetEditor() {
      // With no pending changes it returns true without notifying the callback or calling the
      // superclass reset.
      if(!this.getSaveNeeded()) {
         return true;
      } else {
         // The callback receives the current wrapper before super.resetEditor runs.
         NamedFragment.Callback listener = this.getListener2();
         if(listener != null) {
            listener.onWrapperChanged(this.getWrapper());
         }

         super.resetEditor();
         return true;
      }
   }
}
