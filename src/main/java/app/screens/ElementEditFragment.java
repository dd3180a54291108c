/*
 * Builds an editor table for one placed element or group of elements (a MoveResizeRotate wrapper).
 * The name and the wrapper must be set through setCellName and setWrapper first, because their
 * getters throw when unset and almost every method goes through getWrapper. loadData adds input
 * cells only for properties the wrapper has (a non-null number or label, rotatability), plus
 * action buttons chosen by whether the wrapper is a group. Field edits mark the editor as needing
 * a save, and resetEditor later copies the cell values back onto the wrapper and reports
 * onChanged. Group actions move members and report onRearranged, while single-item actions hand
 * the wrapper to its delegate, apply pending edits and close the hosting popup.
 */
package app.screens;

import app.table.ItemEditFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.TextHelper;

import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.subclasses.ALPopup;
import com.lanritor.bandhelper.superclasses.ListItem;
import com.lanritor.bandhelper.superclasses.MoveResizeRotate;
import com.lanritor.bandhelper.superclasses.MoveResizeRotateGroup;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

public final class ElementEditFragment extends ItemEditFragment {
   /**
    * Optional receiver of change and rearrange notifications, set through setListener3; every use
    * checks it for null, so leaving it unset just silences them.
    */
   private ElementEditFragment.Listener listener;

   /**
    * Title restored to the picker by onPickerHidden; read through getCellName, which throws if it
    * was never set.
    */
   public String name;

   /**
    * The element being edited; read through getWrapper, which throws until setWrapper has been
    * called.
    */
   public MoveResizeRotate wrapper;

   /**
    * Group button action: centers the members through alignToCenter, then reports onRearranged
    * even when the wrapper is not a group. Unlike the single-item actions, it neither applies
    * pending edits nor closes the popup.
    */
   public final void alignCenters(String cellId) {
      Intrinsics.checkNotNullParameter(cellId, "cellId");
      ElementEditFragment fragment = this;
      MoveResizeRotateGroup g = null;
      MoveResizeRotate mr = fragment.getWrapper();
      // Safe cast: a non-group wrapper yields null, so the alignment step is skipped.
      MoveResizeRotateGroup candidate = mr instanceof MoveResizeRotateGroup ? (MoveResizeRotateGroup)mr : null;
      if (candidate != null) {
         g = candidate;
      }

      if (g != null) {
         g.alignToCenter();
      }

      ElementEditFragment.Listener currentListener = fragment.listener;
      if (currentListener != null) {
         currentListener.onRearranged(this);
      }

   }

   /**
    * Group button action: passes the group's member list to the wrapper's delegate through
    * onItemsChanged, then applies pending edits and closes the popup. A non-group wrapper or a
    * missing delegate skips only the notification; the reset and dismiss still run.
    */
   public final void copyItems(String cellId) {
      ArrayList<MoveResizeRotate> members = null;
      ElementEditFragment fragment = this;
      MoveResizeRotateGroup g = null;
      MoveResizeRotate mr = fragment.getWrapper();
      MoveResizeRotateGroup candidate = mr instanceof MoveResizeRotateGroup ? (MoveResizeRotateGroup)mr : null;
      if (candidate != null) {
         g = candidate;
      }

      if (g != null) {
         members = g.getMembers();
      }

      if (members != null) {
         MoveResizeRotate.MoveResizeRotateListener delegate = fragment.getWrapper().getDelegate();
         if (delegate != null) {
            delegate.onItemsChanged(members);
         }
      }

      // Pending field edits are written back through resetEditor before the popup is finished.
      fragment.resetEditor();
      fragment.dismissPopup();
   }

   /**
    * Button action for single items that cannot rotate: hands the wrapper to the delegate's
    * onItemCreated, then applies pending edits and closes the popup.
    */
   public final void defaultPosition(String cellId) {
      ElementEditFragment fragment = this;
      MoveResizeRotate.MoveResizeRotateListener delegate = fragment.getWrapper().getDelegate();
      if (delegate != null) {
         delegate.onItemCreated(fragment.getWrapper());
      }

      fragment.resetEditor();
      fragment.dismissPopup();
   }

   /**
    * Throws Kotlin's uninitialized-property exception when the name is unset, so the return null
    * after it is never reached.
    */
   public final String getCellName() {
      String cellName = this.name;
      if (cellName != null) {
         return cellName;
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("name");
         return null;
      }
   }

   /**
    * Same contract as getCellName. Because every action, loadData and resetEditor read the wrapper
    * through here, all of them require setWrapper to have been called.
    */
   public final MoveResizeRotate getWrapper() {
      MoveResizeRotate currentWrapper = this.wrapper;
      if (currentWrapper != null) {
         return currentWrapper;
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("wrapper");
         return null;
      }
   }

   @Override
   public void loadData() {
      ElementEditFragment fragment = this;
      fragment.addSection(new SectionData(""));
      String value;
      // A null number means the element has no number, and then no number cell is built; the label
      // block below follows the same rule.
      if (fragment.getWrapper().getNumber() != null) {
         ListItem listItem = new ListItem("number");
         listItem.setItemType(ListItem.ItemType.numberInput);
         String title = fragment.getContext().getString(R.string.NUMBER);
         Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.NUMBER)");
         listItem.setTitle(title);
         value = fragment.getWrapper().getNumber();
         if (value == null) {
            value = "";
         }

         listItem.setValue(value);
         fragment.addCell(fragment.getSectionCount(), listItem);
      }

      if (fragment.getWrapper().getLabel() != null) {
         ListItem listItem = new ListItem("label");
         listItem.setItemType(ListItem.ItemType.textInput);
         String text = fragment.getContext().getString(R.string.CUSTOM_LABEL);
         Intrinsics.checkNotNullExpressionValue(text, "this.context.getString(R.string.CUSTOM_LABEL)");
         listItem.setTitle(text);
         listItem.setCapitalization(ListItem.Capitalization.words);
         value = fragment.getWrapper().getLabel();
         text = value;
         if (value == null) {
            text = "";
         }

         listItem.setValue(text);
         fragment.addCell(fragment.getSectionCount(), listItem);
         // The showLabel switch is built only together with the label field, matching resetEditor,
         // which reads showLabel only under the same non-null label check.
         listItem = new ListItem("showLabel");
         listItem.setItemType(ListItem.ItemType.switchInput);
         text = fragment.getContext().getString(R.string.SHOW_LABEL);
         Intrinsics.checkNotNullExpressionValue(text, "this.context.getString(R.string.SHOW_LABEL)");
         listItem.setTitle(text);
         String switchValue;
         // Switch cells carry their state as the string "1" or "0".
         if (fragment.getWrapper().getShowLabel()) {
            switchValue = "1";
         } else {
            switchValue = "0";
         }

         listItem.setValue(switchValue);
         fragment.addCell(fragment.getSectionCount(), listItem);
      }

      // The rotation cell exists only for rotatable wrappers. Its value is the stored angle
      // negated and rounded to an int; for example, a stored 30.6 degrees shows as -31.
      if (fragment.getWrapper().getRotatable()) {
         ListItem listItem = new ListItem("angle");
         listItem.setItemType(ListItem.ItemType.numberInput);
         String title = fragment.getContext().getString(R.string.ROTATION);
         Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.ROTATION)");
         listItem.setTitle(title);
         double zero = (double)0;
         double angle = fragment.getWrapper().getAngleInDegrees();
         Double.isNaN(zero);
         // the field shows the stored angle with the opposite sign
         listItem.setValue(String.valueOf(MathKt.roundToInt(zero - angle)));
         fragment.addCell(fragment.getSectionCount(), listItem);
      }

      // A single item gets one layer button: a moveToBack cell if it is rotatable, otherwise a
      // defaultPosition cell. This check and the group check below exclude each other, so a
      // wrapper gets either this section or the three group sections.
      if (!(fragment.getWrapper() instanceof MoveResizeRotateGroup)) {
         fragment.addSection(new SectionData("layerButtons"));
         ListItem button;
         if (fragment.getWrapper().getRotatable()) {
            button = new ListItem("moveToBack");
            button.setItemType(ListItem.ItemType.cellButton);
            String title = fragment.getContext().getString(R.string.MOVE_TO_BACK);
            Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.MOVE_TO_BACK)");
            button.setTitle(title);
            // setAction takes a Kotlin function that returns Unit, hence the explicit
            // Unit.INSTANCE.
            button.setAction(cellId -> {
               fragment.moveToBack(cellId);
               return Unit.INSTANCE;
            });
            button.setEnabled(true);
            fragment.addCell(fragment.getSectionCount(), button);
         } else {
            button = new ListItem("defaultPosition");
            button.setItemType(ListItem.ItemType.cellButton);
            String title = fragment.getContext().getString(R.string.DEFAULT_POSITION);
            Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.DEFAULT_POSITION)");
            button.setTitle(title);
            button.setAction(cellId -> {
               fragment.defaultPosition(cellId);
               return Unit.INSTANCE;
            });
            button.setEnabled(true);
            fragment.addCell(fragment.getSectionCount(), button);
         }
      }

      // A group gets three buttons, each in its own section: alignCenters, spaceEqually and
      // copyItems.
      if (fragment.getWrapper() instanceof MoveResizeRotateGroup) {
         fragment.addSection(new SectionData("alignCenters"));
         ListItem listItem = new ListItem("alignCenters");
         ListItem.ItemType buttonType = ListItem.ItemType.cellButton;
         listItem.setItemType(buttonType);
         String title = fragment.getContext().getString(R.string.ALIGN_CENTERS);
         Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.ALIGN_CENTERS)");
         listItem.setTitle(title);
         listItem.setAction(cellId -> {
            fragment.alignCenters(cellId);
            return Unit.INSTANCE;
         });
         listItem.setEnabled(true);
         fragment.addCell(fragment.getSectionCount(), listItem);
         fragment.addSection(new SectionData("spaceEqually"));
         listItem = new ListItem("spaceEqually");
         listItem.setItemType(buttonType);
         title = fragment.getContext().getString(R.string.SPACE_EQUALLY);
         Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.SPACE_EQUALLY)");
         listItem.setTitle(title);
         listItem.setAction(cellId -> {
            fragment.spaceEqually(cellId);
            return Unit.INSTANCE;
         });
         listItem.setEnabled(true);
         fragment.addCell(fragment.getSectionCount(), listItem);
         fragment.addSection(new SectionData("copyItems"));
         listItem = new ListItem("copyItems");
         listItem.setItemType(buttonType);
         title = fragment.getContext().getString(R.string.COPY_ITEMS);
         Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.COPY_ITEMS)");
         listItem.setTitle(title);
         listItem.setAction(cellId -> {
            fragment.copyItems(cellId);
            return Unit.INSTANCE;
         });
         listItem.setEnabled(true);
         fragment.addCell(fragment.getSectionCount(), listItem);
      }

   }

   /**
    * Hands the wrapper to the delegate's onItemDeleted, then applies pending edits and closes the
    * popup; with no delegate, only the reset and dismiss run.
    */
   public final void moveToBack(String cellId) {
      ElementEditFragment fragment = this;
      MoveResizeRotate.MoveResizeRotateListener delegate = fragment.getWrapper().getDelegate();
      if (delegate != null) {
         delegate.onItemDeleted(fragment.getWrapper());
      }

      fragment.resetEditor();
      fragment.dismissPopup();
   }

   @Override
   public void onFieldChanged(Object sender) {
      Intrinsics.checkNotNullParameter(sender, "sender");
      this.setSaveNeeded(true);
      this.updateButtons();
   }

   @Override
   public void onPickerHidden() {
      this.setPickerTitle(this.getCellName());
   }

   public final void setCellName(String cellName) {
      Intrinsics.checkNotNullParameter(cellName, "<set-?>");
      this.name = cellName;
   }

   /**
    * Replaces the listener; null is accepted and turns the notifications off.
    */
   public final void setListener3(ElementEditFragment.Listener listener) {
      this.listener = listener;
   }

   /**
    * Closes the popup this editor is shown in; under any other activity it does nothing.
    */
   public final void dismissPopup() {
      // Inside a popup activity, finishWithResult is called with a null result.
      if (this.getActivity() instanceof ALPopup) {
         ((ALPopup) this.getActivity()).finishWithResult(null);
      }
   }

   /**
    * Kotlin's parameter check rejects null, so once set the wrapper can be replaced but not
    * cleared.
    */
   public final void setWrapper(MoveResizeRotate wrapper) {
      Intrinsics.checkNotNullParameter(wrapper, "<set-?>");
      this.wrapper = wrapper;
   }

   /**
    * Group counterpart of alignCenters: spreads the members out through distributeEvenly, then
    * reports onRearranged whether or not the wrapper was a group.
    */
   public final void spaceEqually(String cellId) {
      Intrinsics.checkNotNullParameter(cellId, "cellId");
      ElementEditFragment fragment = this;
      MoveResizeRotateGroup g = null;
      MoveResizeRotate mr = fragment.getWrapper();
      MoveResizeRotateGroup candidate;
      if (mr instanceof MoveResizeRotateGroup) {
         candidate = (MoveResizeRotateGroup)mr;
      } else {
         candidate = null;
      }

      if (candidate != null) {
         g = candidate;
      }

      if (g != null) {
         g.distributeEvenly();
      }

      Listener currentListener = fragment.listener;
      if (currentListener != null) {
         currentListener.onRearranged(this);
      }

   }

   @Override
   public boolean resetEditor() {
      ElementEditFragment fragment = this;
      if (!fragment.getSaveNeeded()) {
         return true;
      } else {
         // Each property is written only if the wrapper already has it, mirroring the checks in
         // loadData, so only cells that loadData added are read.
         if (fragment.getWrapper().getNumber() != null) {
            fragment.getWrapper().setNumber(fragment.getNumericValue("number"));
         }

         if (fragment.getWrapper().getLabel() != null) {
            fragment.getWrapper().setLabel(fragment.getEditTextValue("label"));
            fragment.getWrapper().setShowLabel(fragment.isSwitchChecked("showLabel"));
         }

         if (fragment.getWrapper().getRotatable()) {
            MoveResizeRotate rotate = fragment.getWrapper();
            double zero = (double)0;
            // The angle text is parsed for a leading number and negated back, undoing the sign
            // flip in loadData: an entered -31 stores 31 degrees.
            double angle = TextHelper.Helpers.parseLeadingDouble(fragment.getNumericValue("angle"));
            Double.isNaN(zero);
            // the entered angle is stored with the opposite sign
            rotate.setAngleInDegrees(zero - angle);
         }

         // The listener hears onChanged after the wrapper is updated and before super.resetEditor
         // runs.
         Listener currentListener = fragment.listener;
         if (currentListener != null) {
            currentListener.onChanged(fragment.getWrapper());
         }

         super.resetEditor();
         return true;
      }
   }

   @Override
   public void completePicking() {
      ElementEditFragment fragment = this;
      if (fragment.getSaveNeeded()) {
         return;
      }

      super.completePicking();
      fragment.setupToolbar(true, false);
      fragment.onPickerHidden();
   }


   /**
    * Callbacks to the screen hosting the editor: onChanged after edited values are written onto a
    * wrapper, onRearranged after a group's members have been moved.
    */
   public interface Listener {
      void onChanged(MoveResizeRotate wrapper);

      void onRearranged(ElementEditFragment fragment);
   }
}
