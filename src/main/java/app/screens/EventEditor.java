/*
 * Edits a single event record as a sectioned form of rows. loadItem reads the stored event into
 * fields: contact and document id lists, repeat selections and the four response lists. loadData
 * then builds rows from those fields, and row actions, popup pickers and onActivityResult change
 * the same fields and mark a save as needed. resetEditor checks the input, writes every field back
 * to the data store, and then either creates the instances of a repeating series or carries edits
 * over to the later instances. The four response lists are comma-separated id strings. The
 * setUser* methods keep each user in only one of them and record who moved in movedUsers until the
 * next save.
 */
package app.screens;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.base.InputDialogFragment;
import app.table.FormFragment;
import app.table.TableIndex;
import app.table.ItemEditFragment;
import app.table.PickerFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.DefaultValueMap;
import app.util.FormatHelper;
import app.util.StringUtils;
import app.util.ViewUtils;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.ColorTheme;
import com.lanritor.bandhelper.EditAccess;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.buttons.AddressButton;
import com.lanritor.bandhelper.buttons.DocumentButton;
import com.lanritor.bandhelper.buttons.EmailButton;
import com.lanritor.bandhelper.buttons.PhoneButton;
import com.lanritor.bandhelper.buttons.SMSButton;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public final class EventEditor extends ItemEditFragment {
   /**
    * True when the loaded record has a non-empty repeatParent. Such an instance gets no repeat
    * rows in loadData, skips repeat validation and repeat writes in resetEditor, and
    * updateRepeatFields returns early for it.
    */
   private boolean isRepeatInstance;
   /**
    * Start date handed in before loading. loadItem applies it last, through setStartDate, so the
    * prefilled date does not count as a user edit.
    */
   private String pendingStartDate;
   /**
    * Contact ids in the order of the rows in the contacts section. Row indexes are used as indexes
    * into this list, so onCellMoved, removeRow and the add paths must change it in step with the
    * rows.
    */
   private ArrayList<String> contacts;
   /**
    * Document ids kept in step with the rows of the documents section in the same way as contacts.
    * It is written back as a comma-separated string and compared with the stored value to find
    * removed documents.
    */
   private ArrayList<String> documents;
   /**
    * Comma-separated weekDays ids chosen for repeats value 2. updateRepeatFields also writes the
    * start date's weekday here when it fills the repeatMonthWeeksDay picker.
    */
   private String repeatWeekDays;
   /**
    * Comma-separated monthWeeks ids chosen for repeats value 3, filled by default from the start
    * date's week of the month.
    */
   private String repeatMonthWeeks;
   /**
    * Comma-separated monthDays ids chosen for repeats value 4, filled by default from the start
    * date's day of the month.
    */
   private String repeatMonthDays;
   /**
    * Comma-separated ids of users who accepted. Together with the maybe, declined and no-response
    * lists it forms the response state that resetEditor saves.
    */
   private String acceptedUsers;
   private String maybeUsers;
   private String declinedUsers;
   /**
    * Not loaded from the record. loadItem derives it as the selected users who are in none of the
    * other three response lists.
    */
   private String noResponseUsers;
   /**
    * Users whose response changed since the last save. resetEditor writes it to the record history
    * under usersMoved and then clears it.
    */
   private String movedUsers;

   /**
    * Every string starts empty and every list starts non-null, so splitting and list calls work
    * before loadItem fills them.
    */
   public EventEditor() {
      this.contacts = new ArrayList<>();
      this.documents = new ArrayList<>();
      this.repeatWeekDays = "";
      this.repeatMonthWeeks = "";
      this.repeatMonthDays = "";
      this.acceptedUsers = "";
      this.maybeUsers = "";
      this.declinedUsers = "";
      this.noResponseUsers = "";
      this.movedUsers = "";
   }

   /**
    * Static so that the Runnable posted from loadData only holds the editor it was given. Repeat
    * rows, colours, update switches and response rows are refreshed in that order against the rows
    * just created.
    */
   private static final void refreshRowStates(EventEditor editor) {
      editor.updateRepeatFields();
      editor.applyPublicColors();
      editor.updateUpdateButtons();
      editor.updateResponseRows();
   }

   /**
    * Called when the contact editor popup returns. An id already in the list has its row's label
    * and detail refreshed from the store, a new id is appended as a new row, and a null id changes
    * nothing but the reload.
    */
   public final void updateContactRow(String contactId) {
      int section = this.indexOfSection("contacts");
      String detail;
      if (contactId != null) {
         String contactName = App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.contacts, contactId, "contactName");
         String contactTitle = App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.contacts, contactId, "contactTitle");
         // The detail joins the non-empty contactName and contactTitle with ", ". For example
         // "Ann" with an empty title gives "Ann", and "Ann" with "Agent" gives "Ann, Agent".
         ArrayList<String> parts = new ArrayList<>();
         if (contactName.length() != 0) {
            parts.add(contactName);
         }

         if (contactTitle.length() != 0) {
            parts.add(contactTitle);
         }

         detail = StringUtils.Companion.arrayToString(parts, ", ");
      } else {
         detail = "";
      }

      // The row is found by the id's position in contacts, which matches the row order only while
      // the list and the section are kept in step.
      if (contactId != null && this.contacts.contains(contactId)) {
         int row = this.contacts.indexOf(contactId);
         TableIndex indexPath = new TableIndex();
         indexPath.setSection(section);
         indexPath.setRow(row);
         String oldName = (String)this.getCellValueAt(indexPath, ListItem::getLabel);
         String name = App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.contacts, contactId, "name");
         String oldDetail = (String)this.getCellValueAt(indexPath, ListItem::getDetails);
         // Each cell is written only when its value differs, so an unchanged contact causes no
         // cell updates.
         if (!Objects.equals(oldName, name)) {
            this.updateCellAt(indexPath, ListItem::setLabel, name);
         }

         if (!Objects.equals(oldDetail, detail)) {
            this.updateCellAt(indexPath, ListItem::setDetail, detail);
         }
      }

      if (contactId != null && !this.contacts.contains(contactId)) {
         this.contacts.add(contactId);
         // The suffix is the contact's id, so it stays unique after moves or deletions.
         String cellId = "contact_" + contactId;
         String name = App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.contacts, contactId, "name");
         // Embedded screens get no call/message/mail/address buttons. When buttons exist, the
         // row's extra height is taken from the container height that createContactButtons set.
         LinearLayout buttons = !this.isEmbedded() ? this.createContactButtons(cellId, contactId, true) : null;
         ListItem item = new ListItem(cellId);
         item.setType(ListItem.ItemType.plain);
         item.setLabel(name);
         item.setDetail(detail);
         item.setAction(this::showContactEditor);
         item.setEnabled(true);
         item.setMovable(true);
         item.setDeletable(true);
         item.setAccessoryView(buttons);
         item.setAccessoryLayout(ListItem.RowOrientation.vertical);
         item.extraHeight = buttons != null ? buttons.getLayoutParams().height : 0;
         this.insertCell(section + 1, item);
      }

      // Rebuilds the visible table from the cell data without a full reload, in both the update
      // and the insert case.
      this.reloadData(false, false);
   }

   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.setAutoSave(true);
   }

   /**
    * A new event shows the NEW_EVENT string. A saved event shows its stored name, not the text
    * currently typed in the name field.
    */
   @Override
   public void updateTitle() {
      String title;
      if (this.isNew()) {
         title = this.getContext().getString(R.string.NEW_EVENT);
      } else {
         title = App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.events, this.getItemId(), "name");
      }

      this.setScreenTitle(title);
   }

   /**
    * Only movable contact and document rows reach here. The id list is changed first, then the
    * cell, so both stay in the same order. For example contacts [a,b,c] moved from 0 to 2 gives
    * [b,c] after the remove and [b,c,a] after the insert.
    */
   @Override
   public void onCellMoved(String cellId, int fromSection, int fromRow, int toSection, int toRow) {
      if (cellId.contains("contact")) {
         String contactId = this.contacts.get(fromRow);
         this.contacts.remove(fromRow);
         this.contacts.add(toRow, contactId);
         this.moveCell("contacts", fromRow, toRow);
      }

      if (cellId.contains("document")) {
         String documentId = this.documents.get(fromRow);
         this.documents.remove(fromRow);
         this.documents.add(toRow, documentId);
         this.moveCell("documents", fromRow, toRow);
      }

      // A reorder is a change that must be saved, so the save flag and toolbar buttons are updated
      // after the table reload.
      this.reloadData(false, false);
      this.setSaveNeeded(true);
      this.updateButtons();
   }

   /**
    * Handles the ids returned by the contact picker. Each id is appended to contacts and gets a
    * row built the same way as in updateContactRow; an empty pick still marks a save as needed.
    */
   public final void addContacts(ArrayList<String> contactsPicked) {
      if (contactsPicked.size() > 0) {
         int section = this.indexOfSection("contacts");

         for (String contact : contactsPicked) {
            this.contacts.add(contact);
            String cellId = "contact_" + contact;
            String name = App.Companion.getInstance().getDatabase()
               .getRecordField(BandDataStore.TableName.contacts, contact, "name");
            String contactName = App.Companion.getInstance().getDatabase()
               .getRecordField(BandDataStore.TableName.contacts, contact, "contactName");
            String contactTitle = App.Companion.getInstance().getDatabase()
               .getRecordField(BandDataStore.TableName.contacts, contact, "contactTitle");
            ArrayList<String> parts = new ArrayList<>();
            if (contactName.length() != 0) {
               parts.add(contactName);
            }

            if (contactTitle.length() != 0) {
               parts.add(contactTitle);
            }

            LinearLayout buttons;
            if (!this.isEmbedded()) {
               buttons = this.createContactButtons(cellId, contact, true);
            } else {
               buttons = null;
            }

            ListItem item = new ListItem(cellId);
            item.setType(ListItem.ItemType.plain);
            item.setLabel(name);
            item.setDetail(StringUtils.Companion.arrayToString(parts, ", "));
            item.setAction(this::showContactEditor);
            item.setEnabled(true);
            item.setMovable(true);
            item.setDeletable(true);
            item.setAccessoryView(buttons);
            item.setAccessoryLayout(ListItem.RowOrientation.vertical);
            item.extraHeight = buttons != null ? buttons.getLayoutParams().height : 0;
            this.insertCell(section + 1, item);
         }
      }

      this.setSaveNeeded(true);
      this.updateButtons();
      this.reloadData(false, false);
   }

   /**
    * As a button action the argument is the cell id "decline", which stands for the current user.
    * The move-user picker passes a real user id instead. Nothing happens when there is no current
    * user.
    */
   public final void setUserDeclined(String userId) {
      if (Objects.equals(userId, "decline")) {
         userId = App.Companion.getInstance().getSelectedUser();
      }

      if (userId == null) {
         return;
      }

      // The five lists are split, changed and joined back. For example accepted "u1,u2" and
      // declined "" with u1 give accepted "u2", declined "u1", and u1 added once to moved.
      ArrayList<String> accepted = StringUtils.Companion.stringToArray(this.acceptedUsers, ",");
      ArrayList<String> maybe = StringUtils.Companion.stringToArray(this.maybeUsers, ",");
      ArrayList<String> declined = StringUtils.Companion.stringToArray(this.declinedUsers, ",");
      ArrayList<String> noResponse = StringUtils.Companion.stringToArray(this.noResponseUsers, ",");
      ArrayList<String> moved = StringUtils.Companion.stringToArray(this.movedUsers, ",");
      accepted.remove(userId);
      maybe.remove(userId);
      if (!declined.contains(userId)) {
         declined.add(userId);
      }

      noResponse.remove(userId);
      if (!moved.contains(userId)) {
         moved.add(userId);
      }

      this.acceptedUsers = StringUtils.Companion.arrayToString(accepted, ",");
      this.maybeUsers = StringUtils.Companion.arrayToString(maybe, ",");
      this.declinedUsers = StringUtils.Companion.arrayToString(declined, ",");
      this.noResponseUsers = StringUtils.Companion.arrayToString(noResponse, ",");
      this.movedUsers = StringUtils.Companion.arrayToString(moved, ",");
      // Row texts are refreshed before the button styles, and the change is marked for saving.
      this.updateUserRows();
      this.updateResponseRows();
      this.setSaveNeeded(true);
      this.updateButtons();
   }

   /**
    * Called with the id returned by the document editor. A known id has its row label refreshed,
    * an unknown id is appended with a DocumentButton accessory unless the screen is embedded, and
    * a null id only reloads.
    */
   public final void updateDocumentRow(String documentId) {
      int section = this.indexOfSection("documents");
      if (documentId != null && this.documents.contains(documentId)) {
         int row = this.documents.indexOf(documentId);
         TableIndex indexPath = new TableIndex();
         indexPath.setSection(section);
         indexPath.setRow(row);
         String oldName = (String)this.getCellValueAt(indexPath, ListItem::getLabel);
         String name = App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.documents, documentId, "name");
         if (!Objects.equals(oldName, name)) {
            this.updateCellAt(indexPath, ListItem::setLabel, name);
         }
      }

      if (documentId != null && !this.documents.contains(documentId)) {
         this.documents.add(documentId);
         String cellId = "document_" + documentId;
         String name = App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.documents, documentId, "name");
         DocumentButton button;
         if (!this.isEmbedded()) {
            button = new DocumentButton(this, documentId, this.getItemId(), null, false, 0);
            button.setCellId(cellId);
         } else {
            button = null;
         }

         ListItem item = new ListItem(cellId);
         item.setType(ListItem.ItemType.plain);
         item.setLabel(name);
         item.setDocumentRow(true);
         item.setAction(this::showDocumentEditor);
         item.setEnabled(true);
         item.setMovable(true);
         item.setDeletable(true);
         item.setAccessoryView(button);
         item.setAccessoryLayout(ListItem.RowOrientation.horizontal);
         this.insertCell(section + 1, item);
      }

      this.reloadData(false, false);
   }

   /**
    * The row index is used as the index into the matching id list. The id is removed before
    * super.removeRow deletes the cell, which keeps list and rows aligned.
    */
   @Override
   public void removeRow(TableIndex indexPath) {
      int row = indexPath.getRow();
      String cellId = this.cellIdAt(indexPath);
      if (cellId.contains("contact")) {
         this.contacts.remove(row);
      }

      if (cellId.contains("document")) {
         this.documents.remove(row);
      }

      super.removeRow(indexPath);
      this.setSaveNeeded(true);
      this.updateButtons();
   }

   /**
    * Whether responses are required comes from the live switch when the form is editable and from
    * the stored record otherwise, because the requireResponse switch row only exists in the
    * editable layout.
    */
   public final void updateResponseRows() {
      if (!this.isReadOnly() && !this.isLocked()
         ? this.isSwitchChecked("requireResponse")
         : StringUtils.Companion.isTrue(App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.events, this.getItemId(), "requireResponse"))) {
         if (!this.isReadOnly() && !this.isLocked()) {
            Boolean enabled = Boolean.TRUE;
            this.updateCell("sendResponseReminders", ListItem::setEnabled, enabled);
            this.updateCell("sendResponseReminders", ListItem::setEnabled, enabled);
         }

         // The four list rows are enabled or disabled together. The moveUser row is only touched
         // when the conditions under which loadData created it also hold.
         Boolean enabled = Boolean.TRUE;
         this.updateCell("usersAccepted", ListItem::setEnabled, enabled);
         this.updateCell("usersMaybe", ListItem::setEnabled, enabled);
         this.updateCell("usersDeclined", ListItem::setEnabled, enabled);
         this.updateCell("usersNoResponse", ListItem::setEnabled, enabled);
         if (!this.isReadOnly() && !this.isLocked()
            && !StringUtils.Companion.isTrue(App.Companion.getInstance().getSetting("schedulePersonalOnly"))) {
            this.updateCell("moveUser", ListItem::setEnabled, enabled);
         }

         ArrayList<String> accepted = StringUtils.Companion.stringToArray(this.acceptedUsers, ",");
         ArrayList<String> maybe = StringUtils.Companion.stringToArray(this.maybeUsers, ",");
         ArrayList<String> declined = StringUtils.Companion.stringToArray(this.declinedUsers, ",");
         ArrayList<String> noResponse = StringUtils.Companion.stringToArray(this.noResponseUsers, ",");
         // The accept cell exists only when the current user is among the selected users. The
         // button for the list the user is already in is disabled and the other three are restyled
         // with their actions. For example a user in maybe gets accept, decline and no-response
         // buttons active.
         if (this.getCell("accept") != null) {
            if (!accepted.contains(App.Companion.getInstance().getSelectedUser())) {
               this.styleButton("accept", this::setUserAccepted, ListItem.ButtonStyle.highlighted);
            } else {
               this.disableButton("accept");
            }

            if (!maybe.contains(App.Companion.getInstance().getSelectedUser())) {
               this.styleButton("maybe", this::setUserMaybe, ListItem.ButtonStyle.plain);
            } else {
               this.disableButton("maybe");
            }

            if (!declined.contains(App.Companion.getInstance().getSelectedUser())) {
               this.styleButton("decline", this::setUserDeclined, ListItem.ButtonStyle.destructive);
            } else {
               this.disableButton("decline");
            }

            if (!noResponse.contains(App.Companion.getInstance().getSelectedUser())) {
               this.styleButton("noResponse", this::setUserNoResponse, ListItem.ButtonStyle.plain);
            } else {
               this.disableButton("noResponse");
            }

            if (!this.isReadOnly() && !this.isLocked()
               && !StringUtils.Companion.isTrue(App.Companion.getInstance().getSetting("schedulePersonalOnly"))) {
               this.styleButton("moveUser", this::showMoveUserPicker, ListItem.ButtonStyle.plain);
            }
         }
      } else {
         if (!this.isReadOnly() && !this.isLocked()) {
            Boolean enabled = Boolean.FALSE;
            this.updateCell("sendResponseReminders", ListItem::setEnabled, enabled);
            this.updateCell("sendResponseReminders", ListItem::setEnabled, enabled);
         }

         Boolean enabled = Boolean.FALSE;
         this.updateCell("usersAccepted", ListItem::setEnabled, enabled);
         this.updateCell("usersMaybe", ListItem::setEnabled, enabled);
         this.updateCell("usersDeclined", ListItem::setEnabled, enabled);
         this.updateCell("usersNoResponse", ListItem::setEnabled, enabled);
         if (this.getCell("accept") != null) {
            this.disableButton("accept");
            this.disableButton("maybe");
            this.disableButton("decline");
            this.disableButton("noResponse");
            if (!this.isReadOnly() && !this.isLocked()
               && !StringUtils.Companion.isTrue(App.Companion.getInstance().getSetting("schedulePersonalOnly"))) {
               this.disableButton("moveUser");
            }
         }
      }

      this.reloadData(false, false);
   }

   /**
    * The update switch and its comment field are enabled only while there are unsaved changes.
    * Read-only and locked forms have neither row, so nothing is done for them.
    */
   public final void updateUpdateButtons() {
      if (!this.isReadOnly() && !this.isLocked()) {
         if (this.getSaveNeeded()) {
            View updateView = this.getFieldView("update");
            if (updateView != null) {
               updateView.setEnabled(true);
            }

            View commentView = this.getFieldView("updateComment");
            if (commentView != null) {
               commentView.setEnabled(true);
            }
         } else {
            View updateView = this.getFieldView("update");
            if (updateView != null) {
               updateView.setEnabled(false);
            }

            View commentView = this.getFieldView("updateComment");
            if (commentView != null) {
               commentView.setEnabled(false);
            }
         }
      }
   }

   /**
    * Turns comma-separated option ids into names joined by ", ". Names follow the table order
    * returned for sortOrder, not the order of selection, and ids missing from the table are
    * dropped. For example "3,1" gives the name of whichever of 1 and 3 lists first, then the
    * other.
    */
   public final String formatOptionNames(String options, BandDataStore.TableName table) {
      ArrayList<String> selected = StringUtils.Companion.stringToArray(options, ",");
      ArrayList<String> sortedIds = App.Companion.getInstance().getDatabase().listIds(table, "sortOrder", false, false);
      ArrayList<String> names = new ArrayList<>();

      for (String optionId : sortedIds) {
         if (selected.contains(optionId)) {
            names.add(App.Companion.getInstance().getDatabase().getRecordField(table, optionId, "name"));
         }
      }

      return StringUtils.Companion.arrayToString(names, ", ");
   }

   /**
    * With the public switch on, the name field and every custom field marked public get a tint
    * chosen by the colour theme setting. With it off they get colour 0, which is fully
    * transparent.
    */
   public final void applyPublicColors() {
      if (!this.isReadOnly() && !this.isLocked()) {
         int color;
         if (this.isSwitchChecked("public")) {
            if (StringUtils.Companion.toInt(App.Companion.getInstance().getSetting("colorTheme")) == ColorTheme.light.ordinal()) {
               color = Color.argb(255, 255, 255, 207);
            } else {
               color = Color.argb(255, 102, 96, 26);
            }
         } else {
            color = 0;
         }

         View nameView = this.getFieldView("name");
         if (nameView != null) {
            nameView.setBackgroundColor(color);
         }

         // Fields without a view are skipped, so the tint is only applied to rows whose views
         // exist.
         for (String fieldId : App.Companion.getInstance()
            .getCustomFieldsForTable(BandDataStore.TableName.events, App.Companion.getInstance().getSelectedProject())) {
            if (StringUtils.Companion.isTrue(App.Companion.getInstance().getDatabase()
               .getRecordField(BandDataStore.TableName.customFields, fieldId, "public"))) {
               String cellId = String.format("custom_%s", fieldId);
               View fieldView = this.getFieldView(cellId);
               if (fieldView == null) {
                  continue;
               }

               fieldView.setBackgroundColor(color);
            }
         }
      }
   }

   /**
    * The add rows open the contact picker, or the document editor with an empty cell id, which
    * showDocumentEditor turns into a null id for a new document.
    */
   @Override
   public void onCellAdded(String cellId, int position, String label) {
      if (Objects.equals(cellId, "add_contact")) {
         this.showContactPicker();
      }

      if (Objects.equals(cellId, "add_document")) {
         this.showDocumentEditor("");
      }
   }

   /**
    * isNew is read before saving. Only a record that was new and has just saved gets a full
    * reload, so rows that loadData builds differently for new records are rebuilt.
    */
   @Override
   public void saveEdits() {
      boolean wasNew = this.isNew();
      boolean saved = this.resetEditor();
      if (wasNew && saved) {
         this.reloadData(true, false);
      }
   }

   /**
    * Builds the horizontal row of four contact buttons. The container width is the sum of the four
    * button widths and its height is the phone button's height. The editable flag is passed to
    * createButtonLayoutParams as is, and its negation as the next flag.
    */
   public final LinearLayout createContactButtons(String id, String contact, boolean editable) {
      PhoneButton phoneButton = new PhoneButton(this, contact);
      SMSButton smsButton = new SMSButton(this, contact);
      EmailButton emailButton = new EmailButton(this, contact);
      AddressButton addressButton = new AddressButton(this, contact);
      phoneButton.setCellId(id);
      smsButton.setCellId(id);
      emailButton.setCellId(id);
      addressButton.setCellId(id);
      LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(phoneButton.getWidth(), phoneButton.getHeight());
      LinearLayout.LayoutParams smsParams = new LinearLayout.LayoutParams(smsButton.getWidth(), smsButton.getHeight());
      LinearLayout.LayoutParams emailParams = new LinearLayout.LayoutParams(emailButton.getWidth(), emailButton.getHeight());
      LinearLayout.LayoutParams addressParams = new LinearLayout.LayoutParams(addressButton.getWidth(), addressButton.getHeight());
      phoneParams.setMargins(0, 0, 0, 0);
      phoneParams.setMargins(0, 0, 0, 0);
      emailParams.setMargins(0, 0, 0, 0);
      addressParams.setMargins(0, 0, 0, 0);
      phoneButton.setLayoutParams(phoneParams);
      smsButton.setLayoutParams(smsParams);
      emailButton.setLayoutParams(emailParams);
      addressButton.setLayoutParams(addressParams);
      // The container size is set before its layout params are created from it, since
      // createButtonLayoutParams receives the sized layout.
      LinearLayout layout = new LinearLayout(this.getContext());
      ViewUtils.Companion.setSizeKeepingPosition(
         layout,
         phoneButton.getWidth() + 0 + smsButton.getWidth() + 0 + emailButton.getWidth() + 0 + addressButton.getWidth() + 0,
         phoneButton.getHeight()
      );
      layout.setLayoutParams(this.createButtonLayoutParams(layout, editable, !editable, false, false, false));
      layout.addView(phoneButton);
      layout.addView(smsButton);
      layout.addView(emailButton);
      layout.addView(addressButton);
      return layout;
   }

   /**
    * The cell id "maybe" stands for the current user. Otherwise it follows the same steps as
    * setUserDeclined: the user leaves the other lists, is added once to maybe and is recorded in
    * moved.
    */
   public final void setUserMaybe(String userId) {
      if (Objects.equals(userId, "maybe")) {
         userId = App.Companion.getInstance().getSelectedUser();
      }

      if (userId == null) {
         return;
      }

      ArrayList<String> accepted = StringUtils.Companion.stringToArray(this.acceptedUsers, ",");
      ArrayList<String> maybe = StringUtils.Companion.stringToArray(this.maybeUsers, ",");
      ArrayList<String> declined = StringUtils.Companion.stringToArray(this.declinedUsers, ",");
      ArrayList<String> noResponse = StringUtils.Companion.stringToArray(this.noResponseUsers, ",");
      ArrayList<String> moved = StringUtils.Companion.stringToArray(this.movedUsers, ",");
      accepted.remove(userId);
      if (!maybe.contains(userId)) {
         maybe.add(userId);
      }

      declined.remove(userId);
      noResponse.remove(userId);
      if (!moved.contains(userId)) {
         moved.add(userId);
      }

      this.acceptedUsers = StringUtils.Companion.arrayToString(accepted, ",");
      this.maybeUsers = StringUtils.Companion.arrayToString(maybe, ",");
      this.declinedUsers = StringUtils.Companion.arrayToString(declined, ",");
      this.noResponseUsers = StringUtils.Companion.arrayToString(noResponse, ",");
      this.movedUsers = StringUtils.Companion.arrayToString(moved, ",");
      this.updateUserRows();
      this.updateResponseRows();
      this.setSaveNeeded(true);
      this.updateButtons();
   }

   /**
    * Opens a sectioned picker with one section per selected user, each offering the same four
    * response options. Their order matches the row numbers that onMoveUserPicked maps.
    */
   public final void showMoveUserPicker(String cellId) {
      List<String> responseOptions = Arrays.asList(
         this.getContext().getString(R.string.ACCEPTED),
         this.getContext().getString(R.string.MAYBE),
         this.getContext().getString(R.string.DECLINED),
         this.getContext().getString(R.string.NO_RESPONSE)
      );
      ArrayList<String> userNames = new ArrayList<>();
      HashMap<String, List<String>> optionsByUser = new HashMap<>();

      // A user's display name falls back to the username when the name is empty. Users with
      // neither are left out of the picker.
      for (String userId : StringUtils.Companion.stringToArray(this.getSelectedUsers(), ",")) {
         String name = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.users, userId, "name");
         if (Objects.equals(name, "")) {
            name = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.users, userId, "username");
         }

         if (!Objects.equals(name, "")) {
            userNames.add(name);
            optionsByUser.put(name, responseOptions);
         }
      }

      // The picker is anchored to the moveUser row's view. Without that view nothing is shown.
      View view = this.findCellView("moveUser");
      if (view == null) {
         return;
      }

      String title = this.getContext().getString(StringUtils.Companion.getTermResource(this.getContext(), R.string.USER));
      this.showSectionedPicker("moveUser", title, userNames, optionsByUser, -1, this::onMoveUserPicked, this, view);
   }

   /**
    * The section number indexes the selected users list. Row 0 accepts, 1 maybe, 2 declines, 3
    * sets no response, and any other row does nothing.
    */
   public final void onMoveUserPicked(int section, int row) {
      String userId = StringUtils.Companion.stringToArray(this.getSelectedUsers(), ",").get(section);
      if (row != 0) {
         if (row != 1) {
            if (row != 2) {
               if (row == 3) {
                  this.setUserNoResponse(userId);
               }
            } else {
               this.setUserDeclined(userId);
            }
         } else {
            this.setUserMaybe(userId);
         }
      } else {
         this.setUserAccepted(userId);
      }
   }

   @Override
   public void loadData() {
      // Only a saved event can have a set list, so new events skip the lookup and get no set-list
      // row.
      String setListId = !this.isNew() ? App.Companion.getInstance().getSetListForEvent(this.getItemId()) : null;
      this.addSection(new SectionData(""));
      // Only categories that share at least one project with the event are visible. For example a
      // category with projects "p1,p2" is offered to an event in "p2".
      ArrayList<String> projects = StringUtils.Companion.stringToArray(this.getSelectedProjects(), ",");
      ArrayList<String> categoryIds = App.Companion.getInstance().getDatabase()
         .listIds(BandDataStore.TableName.eventCategories, "sortOrder", false, false);
      ArrayList<String> availableCategories = new ArrayList<>();

      for (String categoryId : categoryIds) {
         ArrayList<String> categoryProjects = StringUtils.Companion.stringToArray(App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.eventCategories, categoryId, "projects"), ",");
         if (App.Companion.getInstance().hasCommonElement(categoryProjects, projects)) {
            availableCategories.add(categoryId);
         }
      }

      ListItem nameItem = new ListItem("name");
      // This pattern repeats for most rows: an input type when neither read-only nor locked,
      // otherwise a display type showing formatted text.
      nameItem.setType(!this.isReadOnly() && !this.isLocked() ? ListItem.ItemType.textInput : ListItem.ItemType.textDisplay);
      nameItem.setLabel(this.getContext().getString(R.string.NAME));
      nameItem.setSingleLine(true);
      nameItem.setCapitalization(ListItem.Capitalization.words);
      nameItem.setAutocompleteTables(Collections.singletonList(BandDataStore.TableName.events));
      nameItem.setAutocompleteField("name");
      nameItem.setValue(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "name"));
      nameItem.setCopyable(true);
      this.insertCell(this.getCellCount(), nameItem);
      // The full layout with category, dates and times is built outside popovers. A popover gets a
      // single combined date row from the stored record instead.
      if (!this.isPopover()) {
         ListItem categoryItem = new ListItem("category");
         categoryItem.setType(!this.isReadOnly() && !this.isLocked() ? ListItem.ItemType.picker : ListItem.ItemType.textDisplay);
         categoryItem.setLabel(this.getContext().getString(R.string.CATEGORY));
         categoryItem.setOptions(App.Companion.getInstance().getDatabase().getTableData(BandDataStore.TableName.eventCategories));
         categoryItem.setVisibleOptionIds(StringUtils.Companion.arrayToString(availableCategories, ","));
         categoryItem.setEmptyListMessage(this.getContext().getString(R.string.ERROR_EVENT_CATEGORY_EMPTY_LIST));
         categoryItem.setValue(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "category"));
         // A display-only category shows the category's name looked up from the stored id, instead
         // of the id itself.
         if (this.isReadOnly() || this.isLocked()) {
            categoryItem.setValue(App.Companion.getInstance().getDatabase()
               .getRecordField(BandDataStore.TableName.eventCategories, categoryItem.getValue(), "name"));
         }

         categoryItem.setEnabled(!this.isReadOnly() && !this.isLocked());
         categoryItem.setCopyable(true);
         this.insertCell(this.getCellCount(), categoryItem);
         ListItem dateStartItem = new ListItem("dateStart");
         dateStartItem.setType(!this.isReadOnly() && !this.isLocked() ? ListItem.ItemType.datePicker : ListItem.ItemType.textDisplay);
         dateStartItem.setLabel(this.getContext().getString(R.string.START_DATE));
         dateStartItem.setValue(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "dateStart"));
         if (this.isReadOnly() || this.isLocked()) {
            dateStartItem.setValue(FormatHelper.Formatter.formatDateFromString(dateStartItem.getValue(), true, false));
         }

         dateStartItem.setEnabled(!this.isReadOnly() && !this.isLocked());
         dateStartItem.setCopyable(true);
         this.insertCell(this.getCellCount(), dateStartItem);
         ListItem dateEndItem = new ListItem("dateEnd");
         dateEndItem.setType(!this.isReadOnly() && !this.isLocked() ? ListItem.ItemType.datePicker : ListItem.ItemType.textDisplay);
         dateEndItem.setLabel(this.getContext().getString(R.string.END_DATE));
         dateEndItem.setValue(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "dateEnd"));
         if (this.isReadOnly() || this.isLocked()) {
            dateEndItem.setValue(FormatHelper.Formatter.formatDateFromString(dateEndItem.getValue(), true, false));
         }

         dateEndItem.setEnabled(!this.isReadOnly() && !this.isLocked());
         dateEndItem.setCopyable(true);
         this.insertCell(this.getCellCount(), dateEndItem);
         // The end-date picker gets the start date as its minimum. This must come after the
         // dateEnd row is inserted, because updateEndDate looks that picker up.
         this.updateEndDate();
         ListItem timeStartItem = new ListItem("timeStart");
         timeStartItem.setType(!this.isReadOnly() && !this.isLocked() ? ListItem.ItemType.timePicker : ListItem.ItemType.textDisplay);
         timeStartItem.setLabel(this.getContext().getString(R.string.START_TIME));
         timeStartItem.setValue(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "timeStart"));
         if (this.isReadOnly() || this.isLocked()) {
            timeStartItem.setValue(FormatHelper.Formatter.normalizeTime(timeStartItem.getValue()));
         }

         timeStartItem.setEnabled(!this.isReadOnly() && !this.isLocked());
         timeStartItem.setCopyable(true);
         this.insertCell(this.getCellCount(), timeStartItem);
         ListItem timeEndItem = new ListItem("timeEnd");
         timeEndItem.setType(!this.isReadOnly() && !this.isLocked() ? ListItem.ItemType.timePicker : ListItem.ItemType.textDisplay);
         timeEndItem.setLabel(this.getContext().getString(R.string.END_TIME));
         timeEndItem.setValue(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "timeEnd"));
         if (this.isReadOnly() || this.isLocked()) {
            timeEndItem.setValue(FormatHelper.Formatter.normalizeTime(timeEndItem.getValue()));
         }

         timeEndItem.setEnabled(!this.isReadOnly() && !this.isLocked());
         timeEndItem.setCopyable(true);
         this.insertCell(this.getCellCount(), timeEndItem);
         // Repeat rows exist only for editable events that are not instances of a series.
         // updateRepeatFields later hides the ones that do not apply to the chosen repeat value.
         if (!this.isReadOnly() && !this.isLocked() && !this.isRepeatInstance) {
            this.addSection(new SectionData(""));
            ListItem repeatsItem = new ListItem("repeats");
            repeatsItem.setType(ListItem.ItemType.picker);
            repeatsItem.setLabel(this.getContext().getString(R.string.REPEATS));
            repeatsItem.setOptions(App.Companion.getInstance().getDatabase().getTableData(BandDataStore.TableName.repeatOptions));
            // Limits the repeat picker to these option ids of the repeatOptions table.
            repeatsItem.setVisibleOptionIds("2,3,4,5");
            repeatsItem.setValue(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "repeats"));
            repeatsItem.setEnabled(true);
            this.insertCell(this.getCellCount(), repeatsItem);
            ListItem weekDaysItem = new ListItem("repeatWeekDays");
            weekDaysItem.setType(ListItem.ItemType.button);
            weekDaysItem.setLabel(this.getContext().getString(R.string.DAYS));
            // Option rows show names, not ids. The ids stay in the repeat fields and are changed
            // through showRepeatOptionPicker.
            weekDaysItem.setValue(this.formatOptionNames(this.repeatWeekDays, BandDataStore.TableName.weekDays));
            weekDaysItem.setAction(this::showRepeatOptionPicker);
            weekDaysItem.setEnabled(true);
            this.insertCell(this.getCellCount(), weekDaysItem);
            ListItem monthWeeksItem = new ListItem("repeatMonthWeeks");
            monthWeeksItem.setType(ListItem.ItemType.button);
            monthWeeksItem.setLabel(this.getContext().getString(R.string.WEEKS));
            monthWeeksItem.setValue(this.formatOptionNames(this.repeatMonthWeeks, BandDataStore.TableName.monthWeeks));
            monthWeeksItem.setAction(this::showRepeatOptionPicker);
            monthWeeksItem.setEnabled(true);
            this.insertCell(this.getCellCount(), monthWeeksItem);
            ListItem monthWeeksDayItem = new ListItem("repeatMonthWeeksDay");
            monthWeeksDayItem.setType(ListItem.ItemType.picker);
            monthWeeksDayItem.setLabel(this.getContext().getString(R.string.DAY));
            monthWeeksDayItem.setOptions(App.Companion.getInstance().getDatabase().getTableData(BandDataStore.TableName.weekDays));
            monthWeeksDayItem.setValue(App.Companion.getInstance().getDatabase()
               .getRecordField(BandDataStore.TableName.events, this.getItemId(), "repeatMonthWeeksDay"));
            monthWeeksDayItem.setEnabled(true);
            this.insertCell(this.getCellCount(), monthWeeksDayItem);
            ListItem monthDaysItem = new ListItem("repeatMonthDays");
            monthDaysItem.setType(ListItem.ItemType.button);
            monthDaysItem.setLabel(this.getContext().getString(R.string.DAYS));
            monthDaysItem.setValue(this.formatOptionNames(this.repeatMonthDays, BandDataStore.TableName.monthDays));
            monthDaysItem.setAction(this::showRepeatOptionPicker);
            monthDaysItem.setEnabled(true);
            this.insertCell(this.getCellCount(), monthDaysItem);
            ListItem alternatingItem = new ListItem("repeatAlternating");
            alternatingItem.setType(ListItem.ItemType.picker);
            alternatingItem.setLabel(this.getContext().getString(R.string.REPEAT_ALTERNATING));
            alternatingItem.setOptions(App.Companion.getInstance().getDatabase().getTableData(BandDataStore.TableName.alternatingOptions));
            alternatingItem.setValue(App.Companion.getInstance().getDatabase()
               .getRecordField(BandDataStore.TableName.events, this.getItemId(), "repeatAlternating"));
            alternatingItem.setEnabled(true);
            this.insertCell(this.getCellCount(), alternatingItem);
            ListItem repeatEndItem = new ListItem("repeatEnd");
            repeatEndItem.setType(ListItem.ItemType.datePicker);
            repeatEndItem.setLabel(this.getContext().getString(R.string.REPEAT_UNTIL) + "\u2026");
            repeatEndItem.setValue(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "repeatEnd"));
            repeatEndItem.setEnabled(true);
            this.insertCell(this.getCellCount(), repeatEndItem);
            // A count from 0 to 52. 52 is also the largest number of dates resetEditor accepts
            // when it creates the instances.
            ListItem repeatCountItem = new ListItem("repeatCount");
            repeatCountItem.setType(ListItem.ItemType.numberPicker);
            repeatCountItem.setLabel("\u2026" + this.getContext().getString(R.string.OR));
            repeatCountItem.setMinValue(0.0);
            repeatCountItem.setMaxValue(52.0);
            repeatCountItem.setUnitLabel(" " + StringUtils.Companion.lowercase(this.getContext().getString(R.string.REPEAT_TIMES)));
            repeatCountItem.setValue(App.Companion.getInstance().getDatabase()
               .getRecordField(BandDataStore.TableName.events, this.getItemId(), "repeatCount"));
            repeatCountItem.setEnabled(true);
            this.insertCell(this.getCellCount(), repeatCountItem);
         }

         if (setListId != null) {
            this.addSection(new SectionData(""));
            // The set list id is appended to the cell id, and openSetList strips the prefix again
            // to get it back.
            ListItem setListItem = new ListItem("setList" + setListId);
            setListItem.setType(ListItem.ItemType.button);
            setListItem.setLabel(this.getContext().getString(R.string.SET_LIST));
            setListItem.setValue(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.setLists, setListId, "name"));
            setListItem.setAction(this::openSetList);
            setListItem.setEnabled(true);
            setListItem.setCopyable(true);
            this.insertCell(this.getCellCount(), setListItem);
         }
      } else {
         // Builds the popover date text as start date, delimiter, end date, then ", " start time,
         // delimiter, end time. Each part is added only when its formatted text is not empty.
         DefaultValueMap record = App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.events, this.getItemId());
         if (record != null) {
            String dateStart = record.get("dateStart");
            String dateEnd = record.get("dateEnd");
            String timeStart = record.get("timeStart");
            String timeEnd = record.get("timeEnd");
            String dateText = FormatHelper.Formatter.formatParsedDate(dateStart, true, true, false);
            String endDateText = FormatHelper.Formatter.formatParsedDate(dateEnd, true, true, false);
            if (!Objects.equals(endDateText, "")) {
               dateText = dateText + " " + this.getContext().getString(R.string.TIME_DELIMITER) + " " + endDateText;
            }

            String startTimeText = FormatHelper.Formatter.normalizeTime(timeStart);
            if (!Objects.equals(startTimeText, "")) {
               dateText = dateText + ", " + startTimeText;
            }

            String endTimeText = FormatHelper.Formatter.normalizeTime(timeEnd);
            String fullText = !Objects.equals(endTimeText, "")
               ? dateText + " " + this.getContext().getString(R.string.TIME_DELIMITER) + " " + endTimeText
               : dateText;
            ListItem dateItem = new ListItem("dateStart");
            dateItem.setType(ListItem.ItemType.textDisplay);
            dateItem.setLabel(this.getContext().getString(R.string.DATE));
            dateItem.setValue(fullText);
            dateItem.setCopyable(true);
            this.insertCell(this.getCellCount(), dateItem);
         }
      }

      if (!this.isPopover()) {
         this.addSection(new SectionData(""));
         // Pay is neither shown nor saved when the financePersonalOnly setting is on.
         if (!StringUtils.Companion.isTrue(App.Companion.getInstance().getSetting("financePersonalOnly"))) {
            ListItem payItem = new ListItem("pay");
            payItem.setType(!this.isLocked() && !this.isReadOnly() ? ListItem.ItemType.textInput : ListItem.ItemType.textDisplay);
            payItem.setLabel(this.getContext().getString(R.string.PAY));
            payItem.setSingleLine(true);
            payItem.setValue(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "pay"));
            payItem.setCopyable(true);
            this.insertCell(this.getCellCount(), payItem);
         }
      }

      // Each custom field row uses "custom_<field id>" as its cell id, which is also the event
      // record field it is read from and saved to.
      for (String fieldId : App.Companion.getInstance()
         .getCustomFieldsForTable(BandDataStore.TableName.events, App.Companion.getInstance().getSelectedProject())) {
         String cellId = String.format("custom_%s", fieldId);
         ListItem.Capitalization capitalization = StringUtils.Companion.isTrue(App.Companion.getInstance().getDatabase()
               .getRecordField(BandDataStore.TableName.customFields, fieldId, "capitalization"))
            ? ListItem.Capitalization.words
            : ListItem.Capitalization.none;
         boolean multiline = StringUtils.Companion.isTrue(App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.customFields, fieldId, "multiline"));
         String autocompleteField = StringUtils.Companion.isTrue(App.Companion.getInstance().getDatabase()
               .getRecordField(BandDataStore.TableName.customFields, fieldId, "autocomplete"))
            ? cellId
            : "";
         String addedUser = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.customFields, fieldId, "addedUser");
         boolean editable;
         // A custom field is editable when the form is not locked and either the form is not
         // read-only or the current user added the field. resetEditor uses the same user rule for
         // saving.
         if (!this.isLocked() && (!this.isReadOnly() || Objects.equals(addedUser, App.Companion.getInstance().getSelectedUser()))) {
            editable = true;
         } else {
            editable = false;
         }

         String value = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), cellId);
         // Popovers leave out custom fields with empty values, and the full form shows them all.
         if (!this.isPopover() || !Objects.equals(value, "")) {
            ListItem fieldItem = new ListItem(cellId);
            if (multiline) {
               fieldItem.setType(editable ? ListItem.ItemType.textInputMultiline : ListItem.ItemType.textViewMultiline);
            } else {
               fieldItem.setType(editable ? ListItem.ItemType.textInput : ListItem.ItemType.textDisplay);
            }

            fieldItem.setLineCount(4);
            fieldItem.setLabel(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.customFields, fieldId, "name"));
            fieldItem.setCapitalization(capitalization);
            fieldItem.setSingleLine(true);
            fieldItem.setAutocompleteTables(Collections.singletonList(BandDataStore.TableName.events));
            fieldItem.setAutocompleteField(autocompleteField);
            fieldItem.setReadOnly(!editable);
            fieldItem.setValue(value);
            fieldItem.setCopyable(true);
            this.insertCell(this.getCellCount(), fieldItem);
         }
      }

      ListItem notesItem = new ListItem("notes");
      notesItem.setType(!this.isLocked() && !this.isReadOnly() ? ListItem.ItemType.textInputMultiline : ListItem.ItemType.textViewMultiline);
      notesItem.setLabel(this.getContext().getString(R.string.NOTES));
      notesItem.setLineCount(6);
      notesItem.setValue(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "notes"));
      notesItem.setReadOnly(this.isLocked() || this.isReadOnly());
      notesItem.setCopyable(true);
      this.insertCell(this.getCellCount(), notesItem);
      // The editable contacts layout lists every contact with buttons. The contactsEventsOnly
      // setting turns off moving, deleting, tapping and the add row.
      if (!this.isLocked() && !this.isReadOnly()) {
         SectionData contactsSection = new SectionData("contacts");
         Context context = this.getContext();
         contactsSection.setTitle(context.getString(StringUtils.Companion.getTermResource(this.getContext(), R.string.CONTACTS)));
         this.addSection(contactsSection);
         boolean contactsEditable = !StringUtils.Companion.isTrue(App.Companion.getInstance().getSetting("contactsEventsOnly"));

         for (int i = 0; i < this.contacts.size(); i++) {
            String cellId = "contact_" + i;
            String contactId = this.contacts.get(i);
            String name = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.contacts, contactId, "name");
            String contactName = App.Companion.getInstance().getDatabase()
               .getRecordField(BandDataStore.TableName.contacts, contactId, "contactName");
            String contactTitle = App.Companion.getInstance().getDatabase()
               .getRecordField(BandDataStore.TableName.contacts, contactId, "contactTitle");
            ArrayList<String> parts = new ArrayList<>();
            if (contactName.length() != 0) {
               parts.add(contactName);
            }

            if (contactTitle.length() != 0) {
               parts.add(contactTitle);
            }

            LinearLayout buttons = !this.isEmbedded() ? this.createContactButtons(cellId, contactId, contactsEditable) : null;
            ListItem contactItem = new ListItem(cellId);
            contactItem.setType(ListItem.ItemType.plain);
            contactItem.setLabel(name);
            contactItem.setDetail(StringUtils.Companion.arrayToString(parts, ", "));
            contactItem.setAction(this::showContactEditor);
            contactItem.setEnabled(contactsEditable);
            contactItem.setMovable(contactsEditable);
            contactItem.setDeletable(contactsEditable);
            contactItem.setAccessoryVisible(true);
            contactItem.setAccessoryView(buttons);
            contactItem.setAccessoryLayout(ListItem.RowOrientation.vertical);
            contactItem.extraHeight = buttons != null ? buttons.getLayoutParams().height : 0;
            this.insertCell(this.getCellCount(), contactItem);
         }

         if (contactsEditable) {
            ListItem addContactItem = new ListItem("add_contact");
            addContactItem.setType(ListItem.ItemType.plain);
            addContactItem.setLabel(this.getContext().getString(R.string.ADD_CONTACTS));
            addContactItem.setAddRow(true);
            this.insertCell(this.getCellCount(), addContactItem);
         }
      } else {
         this.addSection(new SectionData("contacts"));
         String contactId;
         String contactName;
         String address;
         if (!Objects.equals(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "contacts"), "")) {
            contactId = StringUtils.Companion.stringToArray(App.Companion.getInstance().getDatabase()
               .getRecordField(BandDataStore.TableName.events, this.getItemId(), "contacts"), ",").get(0);
            contactName = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.contacts, contactId, "name");
            address = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.contacts, contactId, "address");
         } else {
            contactId = "";
            contactName = "";
            address = "";
         }

         ListItem contactNameItem = new ListItem("contactName");
         contactNameItem.setType(ListItem.ItemType.textDisplay);
         contactNameItem.setLabel(this.getContext().getString(R.string.CONTACT_NAME));
         contactNameItem.setValue(contactName);
         contactNameItem.setCopyable(true);
         this.insertCell(this.getCellCount(), contactNameItem);
         RelativeLayout addressButton;
         // Embedded non-popover views get no address button. Otherwise its vertical margins are -8
         // dp so it fits the multiline row.
         if (this.isEmbedded() && !this.isPopover()) {
            addressButton = null;
         } else {
            addressButton = new AddressButton(this, contactId);
            LinearLayout.LayoutParams params = this.createButtonLayoutParams(addressButton, false, false, true, false, true);
            params.setMargins(0, ViewUtils.Companion.dpToPx(this.getContext(), -8), 0, ViewUtils.Companion.dpToPx(this.getContext(), -8));
            addressButton.setLayoutParams(params);
         }

         ListItem addressItem = new ListItem("address");
         addressItem.setType(ListItem.ItemType.textViewMultiline);
         addressItem.setLineCount(4);
         addressItem.setLabel(this.getContext().getString(R.string.ADDRESS));
         addressItem.setValue(address);
         addressItem.setAccessoryView(addressButton);
         addressItem.setAccessoryLayout(ListItem.RowOrientation.horizontal);
         addressItem.setCopyable(true);
         this.insertCell(this.getCellCount(), addressItem);
      }

      // The DocumentButton built from all document ids supplies the document list and the
      // hasDocuments flag that decide the rows below. In a popover the section appears only when
      // documents exist.
      DocumentButton availableDocumentsButton = new DocumentButton(
         this, StringUtils.Companion.arrayToString(this.documents, ","), this.getItemId(), null, false, 0
      );
      if (!this.isPopover() || !availableDocumentsButton.getDocuments().isEmpty() && availableDocumentsButton.getHasDocuments()) {
         SectionData documentsSection = new SectionData("documents");
         documentsSection.setTitle(this.getContext().getString(StringUtils.Companion.getTermResource(this.getContext(), R.string.DOCUMENTS)));
         this.addSection(documentsSection);
         // A new event gets only a note to save before attaching documents, with no document rows
         // or add row.
         if (this.isNew()) {
            ListItem noteItem = new ListItem("documentAddNote");
            noteItem.setType(ListItem.ItemType.plain);
            String message = String.format(
               this.getContext().getString(R.string.SAVE_BEFORE_ATTACHING),
               StringUtils.Companion.lowercase(this.getContext().getString(R.string.DOCUMENT)),
               StringUtils.Companion.lowercase(this.getContext().getString(R.string.EVENT))
            );
            noteItem.setLabel(message);
            noteItem.setNote(true);
            this.insertCell(this.getCellCount(), noteItem);
         } else {
            if (availableDocumentsButton.getHasDocuments()) {
               for (int i = 0; i < availableDocumentsButton.getDocuments().size(); i++) {
                  String cellId = "document_" + i;
                  String documentId = availableDocumentsButton.getDocuments().get(i);
                  String name = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.documents, documentId, "name");
                  String documentUsers = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.documents, documentId, "users");
                  String addedUser = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.documents, documentId, "addedUser");
                  // A document is editable when editAccess is all, or addedOnly and the current
                  // user added it. Locking overrides both.
                  boolean editable = StringUtils.Companion.toInt(App.Companion.getInstance().getSetting("editAccess")) == EditAccess.all.ordinal()
                     || StringUtils.Companion.toInt(App.Companion.getInstance().getSetting("editAccess")) == EditAccess.addedOnly.ordinal()
                        && Objects.equals(addedUser, App.Companion.getInstance().getSelectedUser());
                  if (this.isLocked()) {
                     editable = false;
                  }

                  DocumentButton documentButton;
                  // The document button appears only when the screen is not embedded and the
                  // document has no user list or lists the current user.
                  if (!this.isEmbedded()
                     && (documentUsers.length() == 0
                        || StringUtils.Companion.stringToArray(documentUsers, ",").contains(App.Companion.getInstance().getSelectedUser()))) {
                     documentButton = new DocumentButton(this, documentId, this.getItemId(), null, false, 0);
                     documentButton.setCellId(cellId);
                     documentButton.setLayoutParams(this.createButtonLayoutParams(documentButton, editable, !editable && !this.isLocked(), false, false, false));
                  } else {
                     documentButton = null;
                  }

                  ListItem documentItem = new ListItem(cellId);
                  documentItem.setType(ListItem.ItemType.plain);
                  documentItem.setLabel(name);
                  documentItem.setDocumentRow(true);
                  documentItem.setAction(this::showDocumentEditor);
                  documentItem.setEnabled(editable);
                  documentItem.setMovable(editable);
                  documentItem.setDeletable(editable);
                  // The enabled, movable and deletable flags have already used the locked value.
                  // Setting editable to true here only makes the accessory visible on locked
                  // forms.
                  if (this.isLocked()) {
                     editable = true;
                  }

                  documentItem.setAccessoryVisible(editable);
                  documentItem.setAccessoryView(documentButton);
                  documentItem.setAccessoryLayout(ListItem.RowOrientation.horizontal);
                  this.insertCell(this.getCellCount(), documentItem);
               }
            }

            // Locked forms get no add row.
            if (!this.isLocked()) {
               ListItem addDocumentItem = new ListItem("add_document");
               addDocumentItem.setType(ListItem.ItemType.plain);
               addDocumentItem.setLabel(this.getContext().getString(R.string.ADD_A_DOCUMENT));
               addDocumentItem.setAddRow(true);
               this.insertCell(this.getCellCount(), addDocumentItem);
            }
         }
      }

      // Editable forms get switches and reminders. The update switch and its comment start empty
      // on every load, so an update is only recorded when the user sets them before saving.
      if (!this.isLocked() && !this.isReadOnly()) {
         this.addSection(new SectionData(""));
         ListItem publicItem = new ListItem("public");
         publicItem.setType(ListItem.ItemType.switchInput);
         publicItem.setLabel(this.getContext().getString(R.string.PUBLIC));
         publicItem.setValue(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "public"));
         this.insertCell(this.getCellCount(), publicItem);
         ListItem hideDetailsItem = new ListItem("hideDetails");
         hideDetailsItem.setType(ListItem.ItemType.switchInput);
         hideDetailsItem.setLabel(this.getContext().getString(R.string.HIDE_DETAILS));
         hideDetailsItem.setValue(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "hideDetails"));
         this.insertCell(this.getCellCount(), hideDetailsItem);
         ListItem confirmedItem = new ListItem("confirmed");
         confirmedItem.setType(ListItem.ItemType.switchInput);
         confirmedItem.setLabel(this.getContext().getString(R.string.CONFIRMED));
         confirmedItem.setValue(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "confirmed"));
         this.insertCell(this.getCellCount(), confirmedItem);
         ListItem cancelledItem = new ListItem("cancelled");
         cancelledItem.setType(ListItem.ItemType.switchInput);
         cancelledItem.setLabel(this.getContext().getString(R.string.CANCELLED));
         cancelledItem.setValue(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "cancelled"));
         this.insertCell(this.getCellCount(), cancelledItem);
         ListItem emailRemindersItem = new ListItem("sendEmailReminders");
         emailRemindersItem.setType(ListItem.ItemType.numberPicker);
         emailRemindersItem.setLabel(this.getContext().getString(R.string.SEND_EMAIL_REMINDERS));
         emailRemindersItem.setMinValue(0.0);
         emailRemindersItem.setMaxValue(90.0);
         emailRemindersItem.setUnitLabel(" " + StringUtils.Companion.lowercase(this.getContext().getString(R.string.DAYS)));
         emailRemindersItem.setValue(App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.events, this.getItemId(), "sendEmailReminders"));
         emailRemindersItem.setEnabled(true);
         this.insertCell(this.getCellCount(), emailRemindersItem);
         ListItem smsRemindersItem = new ListItem("sendSmsReminders");
         smsRemindersItem.setType(ListItem.ItemType.numberPicker);
         smsRemindersItem.setLabel(this.getContext().getString(R.string.SEND_SMS_REMINDERS));
         smsRemindersItem.setMinValue(0.0);
         smsRemindersItem.setMaxValue(72.0);
         smsRemindersItem.setUnitLabel(" " + StringUtils.Companion.lowercase(this.getContext().getString(R.string.HOURS)));
         smsRemindersItem.setValue(App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.events, this.getItemId(), "sendSmsReminders"));
         smsRemindersItem.setEnabled(true);
         this.insertCell(this.getCellCount(), smsRemindersItem);
         ListItem updateItem = new ListItem("update");
         updateItem.setType(ListItem.ItemType.switchInput);
         updateItem.setLabel(this.getContext().getString(R.string.SEND_UPDATE) + "...");
         updateItem.setValue("");
         this.insertCell(this.getCellCount(), updateItem);
         ListItem updateCommentItem = new ListItem("updateComment");
         updateCommentItem.setType(ListItem.ItemType.textInput);
         updateCommentItem.setLabel(this.getContext().getString(R.string.SEND_UPDATE_COMMENT));
         updateCommentItem.setSingleLine(true);
         updateCommentItem.setValue("");
         this.insertCell(this.getCellCount(), updateCommentItem);
         this.addSection(new SectionData(""));
         ListItem projectsItem = new ListItem("projects");
         projectsItem.setType(ListItem.ItemType.button);
         projectsItem.setLabel(this.getContext().getString(R.string.PROJECTS));
         projectsItem.setValue(this.formatProjectNames(this.getSelectedProjects()));
         projectsItem.setAction(this::openProjectPicker);
         projectsItem.setEnabled(true);
         this.insertCell(this.getCellCount(), projectsItem);
         ListItem usersItem = new ListItem("users");
         usersItem.setType(ListItem.ItemType.button);
         usersItem.setLabel(this.getContext().getString(R.string.USERS));
         usersItem.setValue(this.formatUserNames(this.getSelectedUsers()));
         usersItem.setAction(this::pickUsers);
         usersItem.setEnabled(true);
         this.insertCell(this.getCellCount(), usersItem);
         ListItem requireResponseItem = new ListItem("requireResponse");
         requireResponseItem.setType(ListItem.ItemType.switchInput);
         requireResponseItem.setLabel(this.getContext().getString(R.string.REQUIRE_RESPONSE));
         requireResponseItem.setValue(App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.events, this.getItemId(), "requireResponse"));
         // The switch reports changes through onFieldChanged, which refreshes the response rows
         // when requireResponse changes.
         requireResponseItem.setAction(this::onFieldChanged);
         this.insertCell(this.getCellCount(), requireResponseItem);
         ListItem responseRemindersItem = new ListItem("sendResponseReminders");
         responseRemindersItem.setType(ListItem.ItemType.numberPicker);
         responseRemindersItem.setLabel(this.getContext().getString(R.string.SEND_RESPONSE_REMINDERS));
         responseRemindersItem.setMinValue(0.0);
         responseRemindersItem.setMaxValue(72.0);
         // Response reminders go from 0 to 72 hours in steps of 6.
         responseRemindersItem.setStep(6.0);
         responseRemindersItem.setUnitLabel(" " + StringUtils.Companion.lowercase(this.getContext().getString(R.string.HOURS)));
         responseRemindersItem.setValue(App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.events, this.getItemId(), "sendResponseReminders"));
         responseRemindersItem.setEnabled(true);
         this.insertCell(this.getCellCount(), responseRemindersItem);
      } else if (!this.isPopover()) {
         this.addSection(new SectionData(""));
         ListItem confirmedItem = new ListItem("confirmed");
         confirmedItem.setType(ListItem.ItemType.textDisplay);
         confirmedItem.setLabel(this.getContext().getString(R.string.CONFIRMED));
         String confirmedText;
         if (StringUtils.Companion.isTrue(App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.events, this.getItemId(), "confirmed"))) {
            confirmedText = this.getContext().getString(R.string.YES);
         } else {
            confirmedText = this.getContext().getString(R.string.NO);
         }

         confirmedItem.setValue(confirmedText);
         this.insertCell(this.getCellCount(), confirmedItem);
         ListItem cancelledItem = new ListItem("cancelled");
         cancelledItem.setType(ListItem.ItemType.textDisplay);
         cancelledItem.setLabel(this.getContext().getString(R.string.CANCELLED));
         String cancelledText;
         if (StringUtils.Companion.isTrue(App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.events, this.getItemId(), "cancelled"))) {
            cancelledText = this.getContext().getString(R.string.YES);
         } else {
            cancelledText = this.getContext().getString(R.string.NO);
         }

         cancelledItem.setValue(cancelledText);
         this.insertCell(this.getCellCount(), cancelledItem);
         // With a personal-only schedule and responses required, the users row lists only accepted
         // users. Otherwise it lists all selected users.
         String shownUsers = StringUtils.Companion.isTrue(App.Companion.getInstance().getSetting("schedulePersonalOnly"))
               && StringUtils.Companion.isTrue(App.Companion.getInstance().getDatabase()
                  .getRecordField(BandDataStore.TableName.events, this.getItemId(), "requireResponse"))
            ? this.acceptedUsers
            : this.getSelectedUsers();
         ListItem usersItem = new ListItem("users");
         usersItem.setType(ListItem.ItemType.textDisplay);
         usersItem.setLabel(this.getContext().getString(R.string.USERS));
         usersItem.setValue(this.formatUserNames(shownUsers));
         this.insertCell(this.getCellCount(), usersItem);
      }

      // A personal-only schedule hides the four response lists. Tapping one opens the user picker
      // for that list.
      if (!this.isPopover()) {
         if (!StringUtils.Companion.isTrue(App.Companion.getInstance().getSetting("schedulePersonalOnly"))) {
            ListItem acceptedItem = new ListItem("usersAccepted");
            acceptedItem.setType(ListItem.ItemType.textDisplay);
            acceptedItem.setLabel(this.getContext().getString(R.string.ACCEPTED));
            acceptedItem.setValue(this.formatUserNames(this.acceptedUsers));
            acceptedItem.setAction(this::pickUsers);
            acceptedItem.setEnabled(true);
            this.insertCell(this.getCellCount(), acceptedItem);
            ListItem maybeItem = new ListItem("usersMaybe");
            maybeItem.setType(ListItem.ItemType.textDisplay);
            maybeItem.setLabel(this.getContext().getString(R.string.MAYBE));
            maybeItem.setValue(this.formatUserNames(this.maybeUsers));
            maybeItem.setAction(this::pickUsers);
            maybeItem.setEnabled(true);
            this.insertCell(this.getCellCount(), maybeItem);
            ListItem declinedItem = new ListItem("usersDeclined");
            declinedItem.setType(ListItem.ItemType.textDisplay);
            declinedItem.setLabel(this.getContext().getString(R.string.DECLINED));
            declinedItem.setValue(this.formatUserNames(this.declinedUsers));
            declinedItem.setAction(this::pickUsers);
            declinedItem.setEnabled(true);
            this.insertCell(this.getCellCount(), declinedItem);
            ListItem noResponseItem = new ListItem("usersNoResponse");
            noResponseItem.setType(ListItem.ItemType.textDisplay);
            noResponseItem.setLabel(this.getContext().getString(R.string.NO_RESPONSE));
            noResponseItem.setValue(this.formatUserNames(this.noResponseUsers));
            noResponseItem.setAction(this::pickUsers);
            noResponseItem.setEnabled(true);
            this.insertCell(this.getCellCount(), noResponseItem);
         }

         // The response buttons appear only when the current user is one of the event's users.
         // updateResponseRows checks for the accept cell to tell whether they exist.
         if (StringUtils.Companion.stringToArray(this.getSelectedUsers(), ",").contains(App.Companion.getInstance().getSelectedUser())) {
            this.addSection(new SectionData("responseButtons"));
            ListItem acceptItem = new ListItem("accept");
            acceptItem.setType(ListItem.ItemType.cellButton);
            acceptItem.setButtonStyle(ListItem.ButtonStyle.highlighted);
            acceptItem.setLabel(this.getContext().getString(R.string.BUTTON_ACCEPT));
            acceptItem.setAction(this::setUserAccepted);
            acceptItem.setEnabled(true);
            this.insertCell(this.getCellCount(), acceptItem);
            ListItem maybeItem = new ListItem("maybe");
            maybeItem.setType(ListItem.ItemType.cellButton);
            maybeItem.setLabel(this.getContext().getString(R.string.BUTTON_MAYBE));
            maybeItem.setAction(this::setUserMaybe);
            maybeItem.setEnabled(true);
            this.insertCell(this.getCellCount(), maybeItem);
            ListItem declineItem = new ListItem("decline");
            declineItem.setType(ListItem.ItemType.cellButton);
            declineItem.setButtonStyle(ListItem.ButtonStyle.destructive);
            declineItem.setLabel(this.getContext().getString(R.string.BUTTON_DECLINE));
            declineItem.setAction(this::setUserDeclined);
            declineItem.setEnabled(true);
            this.insertCell(this.getCellCount(), declineItem);
            ListItem noResponseItem = new ListItem("noResponse");
            noResponseItem.setType(ListItem.ItemType.cellButton);
            noResponseItem.setLabel(this.getContext().getString(R.string.NO_RESPONSE));
            noResponseItem.setAction(this::setUserNoResponse);
            noResponseItem.setEnabled(true);
            this.insertCell(this.getCellCount(), noResponseItem);
         }

         if (!this.isReadOnly() && !this.isLocked()
            && !StringUtils.Companion.isTrue(App.Companion.getInstance().getSetting("schedulePersonalOnly"))) {
            ListItem moveUserItem = new ListItem("moveUser");
            moveUserItem.setType(ListItem.ItemType.cellButton);
            moveUserItem.setLabel(this.getContext().getString(R.string.MOVE_A_USER));
            moveUserItem.setAction(this::showMoveUserPicker);
            moveUserItem.setEnabled(true);
            this.insertCell(this.getCellCount(), moveUserItem);
         }
      }

      // Popovers end with a More button that hands the event id to the listener.
      if (this.isPopover()) {
         this.addSection(new SectionData("continue"));
         ListItem moreItem = new ListItem("popoverMore");
         moreItem.setType(ListItem.ItemType.cellButton);
         moreItem.setLabel(this.getContext().getString(R.string.BUTTON_MORE));
         moreItem.setAction(this::onMoreClicked);
         moreItem.setEnabled(true);
         this.insertCell(this.getCellCount(), moreItem);
      }

      // Row visibility and colors depend on the cells created above
      EventEditor editor = this;
      Runnable runnable = () -> refreshRowStates(editor);
      // The refresh runs on the app handler 100 ms after the rows are built instead of inline. The
      // steps it calls look up field views and skip any that come back null.
      App.Companion.getInstance().getHandler().postDelayed(runnable, 100L);
   }

   /**
    * The cell id is stored first so the picked result can be matched to the row that opened the
    * picker. The users row preselects all selected users, and a response row preselects that list.
    */
   public void pickUsers(String cellId) {
      this.setPickerCellId(cellId);
      PickerFragment picker = new UserPickerFragment();
      if (!Objects.equals(this.getSelectedUsers(), "")) {
         String pickedUsers = null;
         if (Objects.equals(this.getPickerCellId(), "users")) {
            pickedUsers = this.getSelectedUsers();
         } else if (Objects.equals(this.getPickerCellId(), "usersAccepted")) {
            pickedUsers = this.acceptedUsers;
         } else if (Objects.equals(this.getPickerCellId(), "usersMaybe")) {
            pickedUsers = this.maybeUsers;
         } else if (Objects.equals(this.getPickerCellId(), "usersDeclined")) {
            pickedUsers = this.declinedUsers;
         } else if (Objects.equals(this.getPickerCellId(), "usersNoResponse")) {
            pickedUsers = this.noResponseUsers;
         }

         picker.setPickedItems(StringUtils.Companion.stringToArray(pickedUsers, ","));
         // For the response-list rows the picker's full item list is set to the ids in the users
         // table with the selected users removed. Nothing is preselected when no users are
         // selected.
         if (!Objects.equals(this.getPickerCellId(), "users")) {
            ArrayList<String> excludedUsers = new ArrayList<>(App.Companion.getInstance().getDatabase()
               .getTableData(BandDataStore.TableName.users).keySet());
            excludedUsers.removeAll(StringUtils.Companion.stringToArray(this.getSelectedUsers(), ","));
            picker.setAllItems(excludedUsers);
         }
      }

      picker.setMultipleSelect(true);
      picker.setRestoring(false);
      picker.setProjects(this.getSelectedProjects());
      App.Companion.getInstance()
         .openPopup(this, picker, R.id.popupSizeSmall, ViewUtils.Companion.toUnsignedShort(R.id.userPicker));
   }

   /**
    * The cell id "noResponse" stands for the current user. The user leaves the other lists, is
    * added once to no response and is recorded in moved.
    */
   public final void setUserNoResponse(String userId) {
      if (Objects.equals(userId, "noResponse")) {
         userId = App.Companion.getInstance().getSelectedUser();
      }

      if (userId == null) {
         return;
      }

      ArrayList<String> accepted = StringUtils.Companion.stringToArray(this.acceptedUsers, ",");
      ArrayList<String> maybe = StringUtils.Companion.stringToArray(this.maybeUsers, ",");
      ArrayList<String> declined = StringUtils.Companion.stringToArray(this.declinedUsers, ",");
      ArrayList<String> noResponse = StringUtils.Companion.stringToArray(this.noResponseUsers, ",");
      ArrayList<String> moved = StringUtils.Companion.stringToArray(this.movedUsers, ",");
      accepted.remove(userId);
      maybe.remove(userId);
      declined.remove(userId);
      if (!noResponse.contains(userId)) {
         noResponse.add(userId);
      }

      if (!moved.contains(userId)) {
         moved.add(userId);
      }

      this.acceptedUsers = StringUtils.Companion.arrayToString(accepted, ",");
      this.maybeUsers = StringUtils.Companion.arrayToString(maybe, ",");
      this.declinedUsers = StringUtils.Companion.arrayToString(declined, ",");
      this.noResponseUsers = StringUtils.Companion.arrayToString(noResponse, ",");
      this.movedUsers = StringUtils.Companion.arrayToString(moved, ",");
      this.updateUserRows();
      this.updateResponseRows();
      this.setSaveNeeded(true);
      this.updateButtons();
   }

   /**
    * An empty cell id opens the contact editor for a new contact with a null id. Otherwise the
    * row's position among the contacts section cell ids indexes the contacts list.
    */
   public final void showContactEditor(String cellId) {
      String contactId;
      if (!Objects.equals(cellId, "")) {
         int index = this.getCellIds("contacts").indexOf(cellId);
         contactId = this.contacts.get(index);
      } else {
         contactId = null;
      }

      ItemEditFragment editor = new ContactEditor();
      editor.setItemId(contactId);
      editor.setSnapshotId(this.getItemId());
      App.Companion.getInstance()
         .openPopup(this, editor, R.id.popupSizeSmall, ViewUtils.Companion.toUnsignedShort(R.id.contactEdit));
   }

   /**
    * The picker receives a copy of the current contact ids, so its changes do not touch this
    * editor's list.
    */
   public final void showContactPicker() {
      PickerFragment picker = new ContactPickerFragment();
      picker.setAllItems(new ArrayList<>(this.contacts));
      picker.setMultipleSelect(true);
      picker.setRestoring(false);
      picker.setProjects(this.getSelectedProjects());
      App.Companion.getInstance()
         .openPopup(this, picker, R.id.popupSizeSmall, ViewUtils.Companion.toUnsignedShort(R.id.contactPicker));
   }

   /**
    * As with contacts, an empty cell id means a new document, and setNewItem gets true exactly
    * when the id is null.
    */
   public final void showDocumentEditor(String cellId) {
      String documentId;
      if (!Objects.equals(cellId, "")) {
         int index = this.getCellIds("documents").indexOf(cellId);
         documentId = this.documents.get(index);
      } else {
         documentId = null;
      }

      DocumentEditor editor = new DocumentEditor();
      editor.setTable(BandDataStore.TableName.events);
      editor.setItemId(documentId);
      editor.setNewItem(documentId == null);
      editor.setSnapshotId(this.getItemId());
      App.Companion.getInstance()
         .openPopup(this, editor, R.id.popupSizeSmall, ViewUtils.Companion.toUnsignedShort(R.id.documentEdit));
   }

   /**
    * Copying drops the documents and clears accepted, maybe and declined. All selected users start
    * as no response. The reload comes before the custom-field and switch resets so they apply to
    * the rebuilt rows.
    */
   @Override
   public void onCopyClicked() {
      this.setCopy(true);
      this.documents.clear();
      this.acceptedUsers = "";
      this.maybeUsers = "";
      this.declinedUsers = "";
      this.noResponseUsers = this.getSelectedUsers();
      this.reloadData(true, false);

      for (String fieldId : App.Companion.getInstance()
         .getCustomFieldsForTable(BandDataStore.TableName.events, App.Companion.getInstance().getSelectedProject())) {
         // Only custom fields whose definition has copyValues set keep their value in the copy.
         if (!StringUtils.Companion.isTrue(App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.customFields, fieldId, "copyValues"))) {
            String cellId = String.format("custom_%s", fieldId);
            this.setTextValue(cellId, "");
         }
      }

      this.setSwitchValue("confirmed", false);
      this.setSwitchValue("cancelled", false);
   }

   /**
    * Maps the tapped row to its option table and its current selection. Any other cell id opens
    * nothing. The picker's result returns through onActivityResult to setRepeatOptions.
    */
   public final void showRepeatOptionPicker(String cellId) {
      BandDataStore.TableName table;
      String selected;
      switch (cellId) {
         case "repeatMonthDays":
            table = BandDataStore.TableName.monthDays;
            selected = this.repeatMonthDays;
            break;
         case "repeatMonthWeeks":
            table = BandDataStore.TableName.monthWeeks;
            selected = this.repeatMonthWeeks;
            break;
         case "repeatWeekDays":
            table = BandDataStore.TableName.weekDays;
            selected = this.repeatWeekDays;
            break;
         default:
            return;
      }

      this.setPickerCellId(cellId);
      OptionsPicker picker = new OptionsPicker();
      picker.setTable(table);
      picker.setPickedItems(StringUtils.Companion.stringToArray(selected, ","));
      picker.setMultipleSelect(true);
      picker.setRestoring(false);
      picker.setProjects(this.getSelectedProjects());
      App.Companion.getInstance()
         .openPopup(this, picker, R.id.popupSizeSmall, ViewUtils.Companion.toUnsignedShort(R.id.optionPicker));
   }

   /**
    * The table sent back by the picker decides which repeat field receives the joined ids. Any
    * other table is ignored. The row then shows the formatted names.
    */
   public final void setRepeatOptions(ArrayList<String> optionsPicked, BandDataStore.TableName table) {
      String options = StringUtils.Companion.arrayToString(optionsPicked, ",");
      String cellId;
      if (table == BandDataStore.TableName.weekDays) {
         this.repeatWeekDays = options;
         cellId = "repeatWeekDays";
      } else if (table == BandDataStore.TableName.monthWeeks) {
         this.repeatMonthWeeks = options;
         cellId = "repeatMonthWeeks";
      } else {
         if (table != BandDataStore.TableName.monthDays) {
            return;
         }

         this.repeatMonthDays = options;
         cellId = "repeatMonthDays";
      }

      this.updateFieldValue(cellId, this.formatOptionNames(options, table));
   }

   @Override
   public void onEmailClicked() {
      this.shareRecord(BandDataStore.TableName.events);
   }

   /**
    * A record without an id has nothing to hand over, so More does nothing. Otherwise the listener
    * gets the id before the editor closes.
    */
   public final void onMoreClicked(String cellId) {
      String itemId = this.getItemId();
      if (itemId == null) {
         return;
      }

      ItemEditFragment.ValueListener listener = this.getListener();
      if (listener != null) {
         listener.onValueChosen(itemId);
      }

      this.closeEditor();
   }

   @Override
   public boolean resetEditor() {
      // With no unsaved changes the save counts as done, and nothing is written or synced.
      if (!this.getSaveNeeded()) {
         return true;
      }

      // A locked form can only change responses. The three lists are written only if the stored
      // record requires responses, and the moved users go to history and are cleared.
      if (this.isLocked()) {
         if (StringUtils.Companion.isTrue(App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.events, this.getItemId(), "requireResponse"))) {
            App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.events, this.getItemId(), "usersAccepted", this.acceptedUsers);
            App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.events, this.getItemId(), "usersMaybe", this.maybeUsers);
            App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.events, this.getItemId(), "usersDeclined", this.declinedUsers);
            String itemId = this.getItemId();
            Objects.requireNonNull(itemId);
            App.Companion.getInstance().getDatabase().recordHistory(BandDataStore.TableName.events, itemId, "update", "usersMoved", this.movedUsers);
            this.movedUsers = "";
         }
      } else {
         // Checks run in order: name, start date, projects, users, end date, end time, then repeat
         // settings. The first failure shows an OK dialog, selects the row in the event list and
         // returns false before anything is written.
         if (!this.isReadOnly()) {
            if (this.getTextValue("name").length() == 0) {
               InputDialogFragment dialog = new InputDialogFragment();
               Bundle arguments = new Bundle();
               arguments.putString("title", "");
               String message = String.format(
                  this.getContext().getString(R.string.VALIDATE_NAME),
                  StringUtils.Companion.lowercase(this.getContext().getString(R.string.EVENT))
               );
               arguments.putString("message", message);
               arguments.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
               dialog.setArguments(arguments);
               dialog.setTargetFragment(this, 0);
               dialog.show(this.getFragmentManager(), "validateName");
               this.selectRowInTable(this.getItemId(), "EventList");
               return false;
            }

            if (this.getDateValue("dateStart").length() == 0) {
               InputDialogFragment dialog = new InputDialogFragment();
               Bundle arguments = new Bundle();
               arguments.putString("title", "");
               String message = String.format(
                  this.getContext().getString(R.string.VALIDATE_DATE),
                  StringUtils.Companion.lowercase(this.getContext().getString(R.string.EVENT))
               );
               arguments.putString("message", message);
               arguments.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
               dialog.setArguments(arguments);
               dialog.setTargetFragment(this, 0);
               dialog.show(this.getFragmentManager(), "validateDate");
               this.selectRowInTable(this.getItemId(), "EventList");
               return false;
            }

            if (this.getSelectedProjects().length() == 0) {
               InputDialogFragment dialog = new InputDialogFragment();
               Bundle arguments = new Bundle();
               arguments.putString("title", "");
               String message = String.format(
                  this.getContext().getString(R.string.VALIDATE_PROJECTS),
                  StringUtils.Companion.lowercase(this.getContext().getString(R.string.EVENT))
               );
               arguments.putString("message", message);
               arguments.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
               dialog.setArguments(arguments);
               dialog.setTargetFragment(this, 0);
               dialog.show(this.getFragmentManager(), "validateProjects");
               this.selectRowInTable(this.getItemId(), "EventList");
               return false;
            }

            if (this.getFieldValue("users").length() == 0) {
               InputDialogFragment dialog = new InputDialogFragment();
               Bundle arguments = new Bundle();
               arguments.putString("title", "");
               String message = String.format(
                  this.getContext().getString(R.string.VALIDATE_USERS),
                  StringUtils.Companion.lowercase(this.getContext().getString(R.string.EVENT))
               );
               arguments.putString("message", message);
               arguments.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
               dialog.setArguments(arguments);
               dialog.setTargetFragment(this, 0);
               dialog.show(this.getFragmentManager(), "validateUsers");
               this.selectRowInTable(this.getItemId(), "EventList");
               return false;
            }

            // Dates are compared as strings, which sorts correctly for text in the same
            // year-month-day form. An empty end date is not checked.
            if (!Objects.equals(this.getDateValue("dateEnd"), "") && this.getDateValue("dateStart").compareTo(this.getDateValue("dateEnd")) > 0) {
               InputDialogFragment dialog = new InputDialogFragment();
               Bundle arguments = new Bundle();
               arguments.putString("title", "");
               String message = String.format(
                  "%s %s %s",
                  this.getContext().getString(R.string.END_DATE),
                  this.getContext().getString(R.string.VALIDATE_REPORT_GREATER_THAN),
                  this.getContext().getString(R.string.START_DATE)
               );
               arguments.putString("message", message);
               arguments.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
               dialog.setArguments(arguments);
               dialog.setTargetFragment(this, 0);
               dialog.show(this.getFragmentManager(), "validateEndDate");
               this.selectRowInTable(this.getItemId(), "EventList");
               return false;
            }

            // Times are checked only when the end date is empty or equal to the start date. An
            // event that ends on a later day may end earlier in the day than it started.
            if (!Objects.equals(this.getTimeValue("timeEnd"), "")
               && (Objects.equals(this.getDateValue("dateStart"), this.getDateValue("dateEnd")) || Objects.equals(this.getDateValue("dateEnd"), ""))
               && this.getTimeValue("timeStart").compareTo(this.getTimeValue("timeEnd")) > 0) {
               InputDialogFragment dialog = new InputDialogFragment();
               Bundle arguments = new Bundle();
               arguments.putString("title", "");
               String message = String.format(
                  "%s %s %s",
                  this.getContext().getString(R.string.END_TIME),
                  this.getContext().getString(R.string.VALIDATE_REPORT_GREATER_THAN),
                  this.getContext().getString(R.string.START_TIME)
               );
               arguments.putString("message", message);
               arguments.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
               dialog.setArguments(arguments);
               dialog.setTargetFragment(this, 0);
               dialog.show(this.getFragmentManager(), "validateEndTime");
               this.selectRowInTable(this.getItemId(), "EventList");
               return false;
            }

            if (!this.isRepeatInstance) {
               // Repeats 2 needs week days, 3 needs month weeks and a weekday, 4 needs month days,
               // and any value above 1 needs an end date or a count above zero.
               int repeats = StringUtils.Companion.toInt(this.getPickerValue("repeats"));
               if (repeats == 2 && Objects.equals(this.repeatWeekDays, "")) {
                  InputDialogFragment dialog = new InputDialogFragment();
                  Bundle arguments = new Bundle();
                  arguments.putString("title", "");
                  arguments.putString("message", this.getContext().getString(R.string.VALIDATE_REPEATS_DAYS));
                  arguments.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
                  dialog.setArguments(arguments);
                  dialog.setTargetFragment(this, 0);
                  dialog.show(this.getFragmentManager(), "validateUsers");
                  this.selectRowInTable(this.getItemId(), "EventList");
                  return false;
               }

               if (repeats == 3 && Objects.equals(this.repeatMonthWeeks, "")) {
                  InputDialogFragment dialog = new InputDialogFragment();
                  Bundle arguments = new Bundle();
                  arguments.putString("title", "");
                  arguments.putString("message", this.getContext().getString(R.string.VALIDATE_REPEATS_WEEKS));
                  arguments.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
                  dialog.setArguments(arguments);
                  dialog.setTargetFragment(this, 0);
                  dialog.show(this.getFragmentManager(), "validateUsers");
                  this.selectRowInTable(this.getItemId(), "EventList");
                  return false;
               }

               if (repeats == 3 && Objects.equals(this.getPickerValue("repeatMonthWeeksDay"), "")) {
                  InputDialogFragment dialog = new InputDialogFragment();
                  Bundle arguments = new Bundle();
                  arguments.putString("title", "");
                  arguments.putString("message", this.getContext().getString(R.string.VALIDATE_REPEATS_WEEKS_DAY));
                  arguments.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
                  dialog.setArguments(arguments);
                  dialog.setTargetFragment(this, 0);
                  dialog.show(this.getFragmentManager(), "validateUsers");
                  this.selectRowInTable(this.getItemId(), "EventList");
                  return false;
               }

               if (repeats == 4 && Objects.equals(this.repeatMonthDays, "")) {
                  InputDialogFragment dialog = new InputDialogFragment();
                  Bundle arguments = new Bundle();
                  arguments.putString("title", "");
                  arguments.putString("message", this.getContext().getString(R.string.VALIDATE_REPEATS_DAYS));
                  arguments.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
                  dialog.setArguments(arguments);
                  dialog.setTargetFragment(this, 0);
                  dialog.show(this.getFragmentManager(), "validateUsers");
                  this.selectRowInTable(this.getItemId(), "EventList");
                  return false;
               }

               if (repeats > 1 && Objects.equals(this.getDateValue("repeatEnd"), "") && this.getIntValue("repeatCount") == 0) {
                  InputDialogFragment dialog = new InputDialogFragment();
                  Bundle arguments = new Bundle();
                  arguments.putString("title", "");
                  arguments.putString("message", this.getContext().getString(R.string.VALIDATE_REPEATS_END));
                  arguments.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
                  dialog.setArguments(arguments);
                  dialog.setTargetFragment(this, 0);
                  dialog.show(this.getFragmentManager(), "validateUsers");
                  this.selectRowInTable(this.getItemId(), "EventList");
                  return false;
               }
            }
         }

         // Old values are read before any write, so they can be compared with the stored values
         // after the write.
         boolean startDateChanged = !this.isReadOnly() && !Objects.equals(this.getDateValue("dateStart"),
            App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "dateStart"));
         String oldDateStart = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "dateStart");
         String oldDateEnd = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "dateEnd");
         String oldRepeats = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "repeats");
         String oldRepeatWeekDays = App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.events, this.getItemId(), "repeatWeekDays");
         String oldRepeatMonthWeeks = App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.events, this.getItemId(), "repeatMonthWeeks");
         String oldRepeatMonthWeeksDay = App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.events, this.getItemId(), "repeatMonthWeeksDay");
         String oldRepeatMonthDays = App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.events, this.getItemId(), "repeatMonthDays");
         String oldRepeatAlternating = App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.events, this.getItemId(), "repeatAlternating");
         String oldRepeatEndValue = App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.events, this.getItemId(), "repeatEnd");
         // An empty repeat end is treated as "0000-00-00" in both the old and the new value, so an
         // empty field and that stored text compare as equal.
         String oldRepeatEnd = Objects.equals(oldRepeatEndValue, "") ? "0000-00-00" : oldRepeatEndValue;
         String oldRepeatCount = App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.events, this.getItemId(), "repeatCount");
         String oldDocuments = App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.events, this.getItemId(), "documents");
         String oldProjects;
         // A new event has no stored projects, so the current project is the old value. For new
         // events it is never compared, because the project update below skips them.
         if (!this.isNew()) {
            oldProjects = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "projects");
         } else {
            oldProjects = App.Companion.getInstance().getSelectedProject();
         }

         // Clearing the id makes the first writeField create a new record for the copy.
         if (this.isCopy()) {
            this.setItemId(null);
         }

         if (!this.isReadOnly()) {
            // Only the name write uses the id returned by writeField. Every later write uses that
            // id, which for a new or copied event is the record just created.
            this.setItemId(App.Companion.getInstance().getDatabase()
               .writeField(BandDataStore.TableName.events, this.getItemId(), "name", this.getTextValue("name")));
            App.Companion.getInstance().getDatabase()
               .writeField(BandDataStore.TableName.events, this.getItemId(), "category", this.getPickerValue("category"));
            App.Companion.getInstance().getDatabase()
               .writeField(BandDataStore.TableName.events, this.getItemId(), "dateStart", this.getDateValue("dateStart"));
            App.Companion.getInstance().getDatabase()
               .writeField(BandDataStore.TableName.events, this.getItemId(), "dateEnd", this.getDateValue("dateEnd"));
            App.Companion.getInstance().getDatabase()
               .writeField(BandDataStore.TableName.events, this.getItemId(), "timeStart", this.getTimeValue("timeStart"));
            App.Companion.getInstance().getDatabase()
               .writeField(BandDataStore.TableName.events, this.getItemId(), "timeEnd", this.getTimeValue("timeEnd"));
            App.Companion.getInstance().getDatabase()
               .writeField(BandDataStore.TableName.events, this.getItemId(), "projects", this.getSelectedProjects());
            if (!this.isRepeatInstance) {
               App.Companion.getInstance().getDatabase()
                  .writeField(BandDataStore.TableName.events, this.getItemId(), "repeats", this.getPickerValue("repeats"));
               App.Companion.getInstance().getDatabase()
                  .writeField(BandDataStore.TableName.events, this.getItemId(), "repeatWeekDays", this.repeatWeekDays);
               App.Companion.getInstance().getDatabase()
                  .writeField(BandDataStore.TableName.events, this.getItemId(), "repeatMonthWeeks", this.repeatMonthWeeks);
               App.Companion.getInstance().getDatabase()
                  .writeField(BandDataStore.TableName.events, this.getItemId(), "repeatMonthWeeksDay", this.getPickerValue("repeatMonthWeeksDay"));
               App.Companion.getInstance().getDatabase()
                  .writeField(BandDataStore.TableName.events, this.getItemId(), "repeatMonthDays", this.repeatMonthDays);
               App.Companion.getInstance().getDatabase()
                  .writeField(BandDataStore.TableName.events, this.getItemId(), "repeatAlternating", this.getPickerValue("repeatAlternating"));
               App.Companion.getInstance().getDatabase()
                  .writeField(BandDataStore.TableName.events, this.getItemId(), "repeatEnd", this.getDateValue("repeatEnd"));
               // Counts are stored as rounded whole numbers, and zero or less as an empty string.
               // For example 3.6 becomes "4".
               String repeatCount = this.getDoubleValue("repeatCount") > 0.0
                  ? String.valueOf((int)Math.round(this.getDoubleValue("repeatCount")))
                  : "";
               App.Companion.getInstance().getDatabase()
                  .writeField(BandDataStore.TableName.events, this.getItemId(), "repeatCount", repeatCount);
            }

            App.Companion.getInstance().getDatabase()
               .writeField(BandDataStore.TableName.events, this.getItemId(), "public", this.getSwitchString("public"));
            App.Companion.getInstance().getDatabase()
               .writeField(BandDataStore.TableName.events, this.getItemId(), "hideDetails", this.getSwitchString("hideDetails"));
            App.Companion.getInstance().getDatabase()
               .writeField(BandDataStore.TableName.events, this.getItemId(), "confirmed", this.getSwitchString("confirmed"));
            App.Companion.getInstance().getDatabase()
               .writeField(BandDataStore.TableName.events, this.getItemId(), "cancelled", this.getSwitchString("cancelled"));
            String emailReminders = this.getDoubleValue("sendEmailReminders") > 0.0
               ? String.valueOf((int)Math.round(this.getDoubleValue("sendEmailReminders")))
               : "";
            App.Companion.getInstance().getDatabase()
               .writeField(BandDataStore.TableName.events, this.getItemId(), "sendEmailReminders", emailReminders);
            String smsReminders = this.getDoubleValue("sendSmsReminders") > 0.0
               ? String.valueOf((int)Math.round(this.getDoubleValue("sendSmsReminders")))
               : "";
            App.Companion.getInstance().getDatabase()
               .writeField(BandDataStore.TableName.events, this.getItemId(), "sendSmsReminders", smsReminders);
            App.Companion.getInstance().getDatabase()
               .writeField(BandDataStore.TableName.events, this.getItemId(), "contacts", StringUtils.Companion.arrayToString(this.contacts, ","));
            if (!StringUtils.Companion.isTrue(App.Companion.getInstance().getSetting("financePersonalOnly"))) {
               App.Companion.getInstance().getDatabase()
                  .writeField(BandDataStore.TableName.events, this.getItemId(), "pay", this.getTextValue("pay"));
            }

            App.Companion.getInstance().getDatabase()
               .writeField(BandDataStore.TableName.events, this.getItemId(), "notes", this.getTextValue("notes"));
            App.Companion.getInstance().getDatabase()
               .writeField(BandDataStore.TableName.events, this.getItemId(), "users", this.getSelectedUsers());
            App.Companion.getInstance().getDatabase()
               .writeField(BandDataStore.TableName.events, this.getItemId(), "requireResponse", this.getSwitchString("requireResponse"));
            String responseReminders = this.getDoubleValue("sendResponseReminders") > 0.0
               ? String.valueOf((int)Math.round(this.getDoubleValue("sendResponseReminders")))
               : "";
            App.Companion.getInstance().getDatabase()
               .writeField(BandDataStore.TableName.events, this.getItemId(), "sendResponseReminders", responseReminders);
            // The creation time and creating user are stamped only on new records and copies.
            if (this.isNew() || this.isCopy()) {
               App.Companion.getInstance().getDatabase()
                  .writeField(BandDataStore.TableName.events, this.getItemId(), "added", FormatHelper.Formatter.formatSqlDateTime(new Date(), true));
               App.Companion.getInstance().getDatabase()
                  .writeField(BandDataStore.TableName.events, this.getItemId(), "addedUser", App.Companion.getInstance().getSelectedUser());
            }
         }

         // Documents are written even on read-only forms, since read-only users can still attach
         // documents.
         App.Companion.getInstance().getDatabase()
            .writeField(BandDataStore.TableName.events, this.getItemId(), "documents", StringUtils.Companion.arrayToString(this.documents, ","));

         for (String fieldId : App.Companion.getInstance()
            .getCustomFieldsForTable(BandDataStore.TableName.events, App.Companion.getInstance().getSelectedProject())) {
            String cellId = String.format("custom_%s", fieldId);
            String addedUser = App.Companion.getInstance().getDatabase()
               .getRecordField(BandDataStore.TableName.customFields, fieldId, "addedUser");
            // Read-only users can still save custom fields they added themselves, matching the
            // editable rule in loadData.
            if (!this.isReadOnly() || Objects.equals(addedUser, App.Companion.getInstance().getSelectedUser())) {
               App.Companion.getInstance().getDatabase()
                  .writeField(BandDataStore.TableName.events, this.getItemId(), cellId, this.getTextValue(cellId));
            }
         }

         // Copies do not write the response lists.
         if (!this.isCopy()) {
            App.Companion.getInstance().getDatabase()
               .writeField(BandDataStore.TableName.events, this.getItemId(), "usersAccepted", this.acceptedUsers);
            App.Companion.getInstance().getDatabase()
               .writeField(BandDataStore.TableName.events, this.getItemId(), "usersMaybe", this.maybeUsers);
            App.Companion.getInstance().getDatabase()
               .writeField(BandDataStore.TableName.events, this.getItemId(), "usersDeclined", this.declinedUsers);
         }

         // When the start date changed, the set-list counts are refreshed for the songs of the
         // first set list that includes this event. Song entries containing "-" or "~" are
         // skipped, and the search stops after that set list.
         if (startDateChanged) {
            for (String setListId : App.Companion.getInstance().getDatabase().getTableData(BandDataStore.TableName.setLists).keySet()) {
               DefaultValueMap setList = App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.setLists, setListId);
               if (setList == null) {
                  continue;
               }

               String setListEvents = setList.get("events");
               String setListSongs = setList.get("songs");
               if (StringUtils.Companion.stringToArray(setListEvents, ",").contains(this.getItemId())) {
                  for (String song : App.Companion.getInstance().songsFromString(setListSongs)) {
                     if (!song.contains("-") && !song.contains("~")) {
                        App.Companion.getInstance().getDatabase().updateSongSetListCounts(song, this.getSelectedProjects());
                     }
                  }

                  break;
               }
            }
         }

         // An update is recorded in history only for existing events with the update switch on,
         // together with its comment.
         if (!this.isNew() && this.isSwitchChecked("update")) {
            App.Companion.getInstance().getDatabase()
               .recordHistory(BandDataStore.TableName.events, this.getItemId(), "update", "update", "1");
            App.Companion.getInstance().getDatabase()
               .recordHistory(BandDataStore.TableName.events, this.getItemId(), "update", "updateComment", this.getTextValue("updateComment"));
         }

         App.Companion.getInstance().getDatabase()
            .recordHistory(BandDataStore.TableName.events, this.getItemId(), "update", "usersMoved", this.movedUsers);
         this.movedUsers = "";
         // New values are re-read from the store, so old and new are compared in the same stored
         // form.
         String newDateStart = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "dateStart");
         String newDateEnd = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "dateEnd");
         String newRepeats = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "repeats");
         String newRepeatWeekDays = App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.events, this.getItemId(), "repeatWeekDays");
         String newRepeatMonthWeeks = App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.events, this.getItemId(), "repeatMonthWeeks");
         String newRepeatMonthWeeksDay = App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.events, this.getItemId(), "repeatMonthWeeksDay");
         String newRepeatMonthDays = App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.events, this.getItemId(), "repeatMonthDays");
         String newRepeatAlternating = App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.events, this.getItemId(), "repeatAlternating");
         String newRepeatEnd = App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.events, this.getItemId(), "repeatEnd");
         if (Objects.equals(newRepeatEnd, "")) {
            newRepeatEnd = "0000-00-00";
         }

         String newRepeatCount = App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.events, this.getItemId(), "repeatCount");
         String repeatParent = App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.events, this.getItemId(), "repeatParent");
         String itemId = this.getItemId();
         boolean repeatChanged;
         // Numeric repeat fields are compared as integers so "" and "0" count as equal, and list
         // fields are compared as exact strings. New events always have repeatChanged false and go
         // through the isNew test below.
         if (!this.isNew() && itemId != null) {
            if (StringUtils.Companion.toInt(oldRepeats) == StringUtils.Companion.toInt(newRepeats)
               && Objects.equals(oldRepeatWeekDays, newRepeatWeekDays)
               && Objects.equals(oldRepeatMonthWeeks, newRepeatMonthWeeks)
               && StringUtils.Companion.toInt(oldRepeatMonthWeeksDay) == StringUtils.Companion.toInt(newRepeatMonthWeeksDay)
               && Objects.equals(oldRepeatMonthDays, newRepeatMonthDays)
               && StringUtils.Companion.toInt(oldRepeatAlternating) == StringUtils.Companion.toInt(newRepeatAlternating)
               && Objects.equals(oldRepeatEnd, newRepeatEnd)
               && StringUtils.Companion.toInt(oldRepeatCount) == StringUtils.Companion.toInt(newRepeatCount)) {
               repeatChanged = false;
            } else {
               repeatChanged = true;
            }

            if (repeatChanged) {
               // The future instances are rebuilt from the new repeat settings below
               String now = FormatHelper.Formatter.formatSqlDateTime(new Date(), true);

               // The key set is copied because deleteItem removes records while the loop runs.
               // Instances starting now or later are deleted, and past instances are kept.
               for (String eventId : new ArrayList<>(App.Companion.getInstance().getDatabase().getTableData(BandDataStore.TableName.events).keySet())) {
                  DefaultValueMap event = App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.events, eventId);
                  if (event == null || !Objects.equals(event.get("repeatParent"), itemId)) {
                     continue;
                  }

                  String eventDateStart = event.get("dateStart");
                  if (!Objects.equals(eventDateStart, "") && !eventDateStart.startsWith("0000-00-00") && eventDateStart.compareTo(now) >= 0) {
                     EventEditor editor = new EventEditor();
                     editor.setItemId(eventId);
                     editor.deleteItem();
                  }
               }
            }
         } else {
            repeatChanged = false;
         }

         // Instances are created for a new repeating event or after a repeat change to an existing
         // one.
         if (StringUtils.Companion.toInt(newRepeats) > 0 && (this.isNew() || repeatChanged)) {
            ArrayList<String> repeatDates = App.Companion.getInstance()
               .expandRecurrence(
                  newDateStart,
                  StringUtils.Companion.toInt(newRepeats),
                  new ArrayList<>(Arrays.asList(newRepeatWeekDays)),
                  new ArrayList<>(Arrays.asList(newRepeatMonthWeeks)),
                  StringUtils.Companion.toInt(newRepeatMonthWeeksDay),
                  new ArrayList<>(Arrays.asList(newRepeatMonthDays)),
                  StringUtils.Companion.toInt(newRepeatAlternating),
                  newRepeatEnd,
                  StringUtils.Companion.toInt(newRepeatCount)
               );
            // More than 52 dates is refused. The event keeps its other saved fields, but its
            // repeat fields are reset to no repeat, and resetEditor returns false before syncing.
            if (repeatDates.size() > 52) {
               InputDialogFragment dialog = new InputDialogFragment();
               Bundle arguments = new Bundle();
               arguments.putString("title", "");
               String message = String.format(this.getContext().getString(R.string.ERROR_MAX_REPEATS), 52);
               arguments.putString("message", message);
               arguments.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
               dialog.setArguments(arguments);
               dialog.setTargetFragment(this, 0);
               dialog.show(this.getFragmentManager(), "validateRepeatCount");
               App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.events, this.getItemId(), "repeats", "0");
               App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.events, this.getItemId(), "repeatWeekDays", "");
               App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.events, this.getItemId(), "repeatMonthWeeks", "");
               App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.events, this.getItemId(), "repeatMonthWeeksDay", "0");
               App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.events, this.getItemId(), "repeatMonthDays", "");
               App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.events, this.getItemId(), "repeatAlternating", "0");
               App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.events, this.getItemId(), "repeatEnd", "0000-00-00");
               App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.events, this.getItemId(), "repeatCount", "0");
               this.selectRowInTable(this.getItemId(), "EventList");
               return false;
            }

            String now = FormatHelper.Formatter.formatSqlDateTime(new Date(), true);
            int durationDays;
            // durationDays is the number of days from start to end, 0 without an end date. Each
            // instance ends that many days after its own start.
            if (newDateEnd.length() != 0) {
               durationDays = App.Companion.getInstance().countDaysBetween(newDateStart, newDateEnd);
            } else {
               durationDays = 0;
            }

            Calendar calendar = Calendar.getInstance();
            // The saved record becomes the template for the instances. Its dates, repeat fields
            // and responses are removed and repeatParent is set to this event's id. Each instance
            // starts with a dateStart write and then gets every template field.
            DefaultValueMap template = App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.events, this.getItemId());
            if (template == null) {
               this.logError("Repeating event " + this.getItemId());
            } else {
               String parentId = this.getItemId();
               template.put("repeatParent", parentId == null ? "" : parentId);
               template.remove("dateStart");
               template.remove("dateEnd");
               template.remove("repeats");
               template.remove("repeatWeekDays");
               template.remove("repeatMonthWeeks");
               template.remove("repeatMonthWeeksDay");
               template.remove("repeatMonthDays");
               template.remove("repeatAlternating");
               template.remove("repeatEnd");
               template.remove("repeatCount");
               template.remove("usersAccepted");
               template.remove("usersMaybe");
               template.remove("usersDeclined");

               for (String date : repeatDates) {
                  // After a repeat change, dates before now are skipped, because the past
                  // instances were kept.
                  if (repeatChanged && date.compareTo(now) < 0) {
                     continue;
                  }

                  String newEventId = App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.events, null, "dateStart", date);
                  if (newDateEnd.length() != 0 && !newDateEnd.startsWith("0000-00-00")) {
                     calendar.setTime(FormatHelper.Formatter.parseSqlDate(date, true));
                     calendar.add(Calendar.DATE, durationDays);
                     Date time = calendar.getTime();
                     // For example start and end two days apart give each instance an end two days
                     // after its own start.
                     newDateEnd = FormatHelper.Formatter.formatSqlTimestamp(time, true, false);
                     App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.events, newEventId, "dateEnd", newDateEnd);
                  }

                  for (String field : template.keySet()) {
                     String value = template.get(field);
                     App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.events, newEventId, field, value);
                  }
               }
            }
         } else if (StringUtils.Companion.toInt(newRepeats) > 0 || !Objects.equals(repeatParent, "")) {
            if (StringUtils.Companion.toInt(newRepeats) > 0) {
               repeatParent = this.getItemId();
               if (repeatParent == null) {
                  repeatParent = "";
               }
            }

            DefaultValueMap template = App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.events, this.getItemId());
            if (template == null) {
               this.logError("Repeating event " + this.getItemId());
            } else {
               template.remove("dateStart");
               template.remove("dateEnd");
               template.remove("repeats");
               template.remove("repeatWeekDays");
               template.remove("repeatMonthWeeks");
               template.remove("repeatMonthWeeksDay");
               template.remove("repeatMonthDays");
               template.remove("repeatAlternating");
               template.remove("repeatEnd");
               template.remove("repeatCount");
               // Besides the fields the template removes when creating instances, confirmed and
               // cancelled are also kept per instance here.
               template.remove("confirmed");
               template.remove("cancelled");
               template.remove("usersAccepted");
               template.remove("usersMaybe");
               template.remove("usersDeclined");
               int endOffset;
               int startOffset;
               // The offsets are the days the start and end moved, or 0 when unchanged or empty.
               // For example a start moved three days later gives startOffset 3, and every later
               // instance's start moves three days.
               if (Objects.equals(newDateStart, oldDateStart) && Objects.equals(newDateEnd, oldDateEnd)) {
                  endOffset = 0;
                  startOffset = 0;
               } else {
                  startOffset = !Objects.equals(newDateStart, "") ? App.Companion.getInstance().countDaysBetween(oldDateStart, newDateStart) : 0;
                  if (!Objects.equals(newDateEnd, "")) {
                     endOffset = App.Companion.getInstance().countDaysBetween(oldDateEnd, newDateEnd);
                  } else {
                     endOffset = 0;
                  }
               }

               // Apply the changes to this and the following instances of the series
               Calendar calendar = Calendar.getInstance();

               for (String eventId : new ArrayList<>(App.Companion.getInstance().getDatabase().getTableData(BandDataStore.TableName.events).keySet())) {
                  DefaultValueMap event = App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.events, eventId);
                  if (event == null) {
                     continue;
                  }

                  if (!Objects.equals(event.get("repeatParent"), repeatParent)) {
                     continue;
                  }

                  String eventDateStart = event.get("dateStart");
                  // Only members starting on or after the new start date are updated, and the
                  // record being saved is skipped.
                  if (!Objects.equals(eventDateStart, "")
                     && (!eventDateStart.startsWith("0000-00-00") && eventDateStart.compareTo(newDateStart) >= 0)) {
                     if (Objects.equals(eventId, this.getItemId())) {
                        continue;
                     }

                     for (String field : template.keySet()) {
                        String value = template.get(field);
                        App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.events, eventId, field, value);
                     }

                     if (startOffset != 0) {
                        String eventStart = event.get("dateStart");
                        // The shift is applied to each instance's own stored date, not to the new
                        // date of the saved record.
                        calendar.setTime(FormatHelper.Formatter.parseSqlDate(eventStart, true));
                        calendar.add(Calendar.DATE, startOffset);
                        Date time = calendar.getTime();
                        String shiftedStart = FormatHelper.Formatter.formatSqlTimestamp(time, true, false);
                        App.Companion.getInstance().getDatabase()
                           .writeField(BandDataStore.TableName.events, eventId, "dateStart", shiftedStart);
                     }

                     if (endOffset != 0) {
                        String eventEnd = event.get("dateEnd");
                        calendar.setTime(FormatHelper.Formatter.parseSqlDate(eventEnd, true));
                        calendar.add(Calendar.DATE, endOffset);
                        Date time = calendar.getTime();
                        String shiftedEnd = FormatHelper.Formatter.formatSqlTimestamp(time, true, false);
                        App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.events, eventId, "dateEnd", shiftedEnd);
                     }
                  }
               }
            }
         }

         // Documents that were stored but are no longer listed are passed to deleteOrphanedFiles.
         // For example stored "d1,d2" with [d2] left passes "d1".
         if (!Objects.equals(oldDocuments, "")) {
            ArrayList<String> removedDocuments = StringUtils.Companion.stringToArray(oldDocuments, ",");
            removedDocuments.removeAll(this.documents);
            if (removedDocuments.size() > 0) {
               App.Companion.getInstance()
                  .deleteOrphanedFiles(
                     StringUtils.Companion.arrayToString(removedDocuments, ","), BandDataStore.TableName.documents,
                     BandDataStore.TableName.events, this.getItemId()
                  );
            }
         }

         // When an existing event's projects change, its documents' projects are updated too.
         if (!this.isNew() && !Objects.equals(oldProjects, this.getSelectedProjects())) {
            App.Companion.getInstance()
               .updateFileProjects(
                  StringUtils.Companion.arrayToString(this.documents, ","), BandDataStore.TableName.documents,
                  BandDataStore.TableName.events
               );
         }
      }

      // The sync runs for both locked and normal saves, before the base reset. If the editor was
      // opened from a picker's edit dialog, that picker is then told the new or saved id.
      boolean noPicker = this.getEditDialog() == null;
      App.Companion.getInstance().saveAndSync(noPicker, true);
      super.resetEditor();
      if (this.getEditDialog() != null) {
         String itemId = this.getItemId();
         if (itemId != null) {
            PickerFragment picker = this.getEditDialog();
            if (picker != null) {
               picker.onItemCreated(itemId);
            }
         }
      }

      return true;
   }

   /**
    * Drops the users from all four response lists but leaves movedUsers unchanged, then refreshes
    * the row texts.
    */
   public final void removeUsers(ArrayList<String> users) {
      ArrayList<String> accepted = StringUtils.Companion.stringToArray(this.acceptedUsers, ",");
      ArrayList<String> maybe = StringUtils.Companion.stringToArray(this.maybeUsers, ",");
      ArrayList<String> declined = StringUtils.Companion.stringToArray(this.declinedUsers, ",");
      ArrayList<String> noResponse = StringUtils.Companion.stringToArray(this.noResponseUsers, ",");
      accepted.removeAll(users);
      maybe.removeAll(users);
      declined.removeAll(users);
      noResponse.removeAll(users);
      this.acceptedUsers = StringUtils.Companion.arrayToString(accepted, ",");
      this.maybeUsers = StringUtils.Companion.arrayToString(maybe, ",");
      this.declinedUsers = StringUtils.Companion.arrayToString(declined, ",");
      this.noResponseUsers = StringUtils.Companion.arrayToString(noResponse, ",");
      this.updateUserRows();
   }

   public final void setPendingStartDate(String pendingStartDate) {
      this.pendingStartDate = pendingStartDate;
   }

   /**
    * Keeps the end-date picker from offering days before the current start date. With no dateEnd
    * picker, as on read-only forms, nothing happens.
    */
   public final void updateEndDate() {
      FormFragment.DatePickerEntry picker = (FormFragment.DatePickerEntry)this.getPickers().get("dateEnd");
      if (picker != null) {
         picker.setMinDate(FormatHelper.Formatter.parseSqlDate(this.getDateValue("dateStart"), true));
      }
   }

   /**
    * The prefilled date is not a user edit, so the save flag is cleared after it is set.
    */
   public final void setStartDate(String date) {
      this.setDateValue("dateStart", date);
      this.setSaveNeeded(false);
   }

   /**
    * Only saved events cascade. The on-screen editor has a view; the editors created here for
    * members have none, so they delete just their own record, set-list links and documents without
    * cascading further.
    */
   @Override
   public void deleteItem() {
      if (!this.isNew() && !this.isCopy()) {
         if (this.getView() != null) {
            String dateStart = App.Companion.getInstance().getDatabase()
               .getRecordField(BandDataStore.TableName.events, this.getItemId(), "dateStart");
            String repeats = App.Companion.getInstance().getDatabase()
               .getRecordField(BandDataStore.TableName.events, this.getItemId(), "repeats");
            String repeatParent = App.Companion.getInstance().getDatabase()
               .getRecordField(BandDataStore.TableName.events, this.getItemId(), "repeatParent");
            String itemId = this.getItemId();
            // Deleting a series parent deletes every instance whose repeatParent is its id.
            // Deleting an instance deletes the members of the same series that start on or after
            // its start.
            if (StringUtils.Companion.toInt(repeats) > 0 && itemId != null) {
               // Deleting the series parent deletes all of its instances
               for (String eventId : new ArrayList<>(App.Companion.getInstance().getDatabase().getTableData(BandDataStore.TableName.events).keySet())) {
                  DefaultValueMap event = App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.events, eventId);
                  if (event == null || !Objects.equals(event.get("repeatParent"), itemId)) {
                     continue;
                  }

                  EventEditor editor = new EventEditor();
                  editor.setItemId(eventId);
                  editor.deleteItem();
               }
            } else if (!Objects.equals(repeatParent, "")) {
               // Deleting an instance deletes the instances that follow it
               for (String eventId : new ArrayList<>(App.Companion.getInstance().getDatabase().getTableData(BandDataStore.TableName.events).keySet())) {
                  DefaultValueMap event = App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.events, eventId);
                  if (event == null || !Objects.equals(event.get("repeatParent"), repeatParent)) {
                     continue;
                  }

                  String eventDateStart = event.get("dateStart");
                  if (!Objects.equals(eventDateStart, "") && !eventDateStart.startsWith("0000-00-00") && eventDateStart.compareTo(dateStart) >= 0) {
                     EventEditor editor = new EventEditor();
                     editor.setItemId(eventId);
                     editor.deleteItem();
                  }
               }
            }
         }

         // The event id is taken out of every set list that lists it, and a set list is rewritten
         // only when its list got shorter.
         for (String setListId : App.Companion.getInstance().getDatabase().getTableData(BandDataStore.TableName.setLists).keySet()) {
            String setListEvents = App.Companion.getInstance().getDatabase()
               .getRecordField(BandDataStore.TableName.setLists, setListId, "events");
            ArrayList<String> eventIds = StringUtils.Companion.stringToArray(setListEvents, ",");
            int size = eventIds.size();
            String itemId = this.getItemId();
            eventIds.remove(itemId);
            if (eventIds.size() < size) {
               String remainingEvents = StringUtils.Companion.arrayToString(eventIds, ",");
               App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.setLists, setListId, "events", remainingEvents);
            }
         }

         if (!this.documents.isEmpty()) {
            App.Companion.getInstance()
               .deleteOrphanedFiles(
                  StringUtils.Companion.arrayToString(this.documents, ","), BandDataStore.TableName.documents,
                  BandDataStore.TableName.events, this.getItemId()
               );
         }

         App.Companion.getInstance().getDatabase().removeRecord(BandDataStore.TableName.events, this.getItemId(), true);
         // Only the on-screen editor syncs and runs the base deletion after removing the record.
         if (this.getView() != null) {
            App.Companion.getInstance().saveAndSync(true, true);
            super.deleteItem();
         }

         return;
      }

      // New events and copies have no stored record, so the base deletion is all that runs.
      super.deleteItem();
   }

   /**
    * Shows the full text of a row in an OK dialog, for user lists too long for their row. Empty
    * rows show nothing.
    */
   public final void showUserList(String cellId) {
      String text = this.getTextValue(cellId);
      if (!Objects.equals(text, "")) {
         InputDialogFragment dialog = new InputDialogFragment();
         Bundle arguments = new Bundle();
         arguments.putString("title", "");
         arguments.putString("message", text);
         arguments.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
         dialog.setArguments(arguments);
         dialog.setTargetFragment(this, 0);
         dialog.show(this.getFragmentManager(), "showAllUsers");
      }
   }

   @Override
   public void onDeleteClicked() {
      // A saved event, or one with unsaved changes, asks first with a dialog tagged with the
      // confirmDelete request code. Otherwise it is discarded at once.
      if (!this.isNew() && !this.isCopy() || this.getSaveNeeded()) {
         InputDialogFragment dialog = new InputDialogFragment();
         Bundle arguments = new Bundle();
         arguments.putString("title", this.getContext().getString(R.string.DELETE_EVENT));
         arguments.putString("message", this.getContext().getString(R.string.CONFIRM_DELETE_EVENT));
         arguments.putString("button1Text", this.getContext().getString(R.string.BUTTON_DELETE));
         arguments.putString("button2Text", this.getContext().getString(R.string.BUTTON_CANCEL));
         dialog.setArguments(arguments);
         dialog.setTargetFragment(this, ViewUtils.Companion.toUnsignedShort(R.id.confirmDelete));
         dialog.show(this.getFragmentManager(), "confirmDelete");
         return;
      }

      super.deleteItem();
   }

   /**
    * Hides every repeat row, then shows only those that the chosen repeats value uses. Empty
    * selections are filled from the start date. Read-only forms and series instances are left as
    * they are.
    */
   public final void updateRepeatFields() {
      if (this.isReadOnly()) {
         return;
      }

      if (this.isRepeatInstance) {
         return;
      }

      int repeats = StringUtils.Companion.toInt(this.getPickerValue("repeats"));
      Boolean hidden = Boolean.TRUE;
      this.updateCell("repeatWeekDays", ListItem::setHidden, hidden);
      this.updateCell("repeatMonthWeeks", ListItem::setHidden, hidden);
      this.updateCell("repeatMonthWeeksDay", ListItem::setHidden, hidden);
      this.updateCell("repeatMonthDays", ListItem::setHidden, hidden);
      this.updateCell("repeatAlternating", ListItem::setHidden, hidden);
      this.updateCell("repeatEnd", ListItem::setHidden, hidden);
      this.updateCell("repeatCount", ListItem::setHidden, hidden);
      Date startDate;
      Calendar calendar;
      // The start date is parsed once into a Calendar that all default values below use. With no
      // start date no defaults are filled.
      if (!Objects.equals(this.getDateValue("dateStart"), "")) {
         startDate = FormatHelper.Formatter.parseSqlDate(this.getDateValue("dateStart"), true);
         calendar = Calendar.getInstance();
         calendar.setTime(startDate);
      } else {
         startDate = null;
         calendar = null;
      }

      if (repeats != 2) {
         if (repeats != 3) {
            if (repeats == 4) {
               this.updateCell("repeatMonthDays", ListItem::setHidden, Boolean.FALSE);
               // A monthly-by-day repeat defaults to the start date's day of the month. For
               // example a start on the 15th gives "15".
               if (startDate != null && calendar != null && (Objects.equals(this.repeatMonthDays, "") || Objects.equals(this.repeatMonthDays, "0"))) {
                  this.repeatMonthDays = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
                  this.updateFieldValue("repeatMonthDays", this.formatOptionNames(this.repeatMonthDays, BandDataStore.TableName.monthDays));
               }
            }
         } else {
            Boolean shown = Boolean.FALSE;
            this.updateCell("repeatMonthWeeks", ListItem::setHidden, shown);
            this.updateCell("repeatMonthWeeksDay", ListItem::setHidden, shown);
            if (startDate != null && (Objects.equals(this.repeatMonthWeeks, "") || Objects.equals(this.repeatMonthWeeks, "0"))) {
               String monthStart = FormatHelper.Formatter
                  .formatSqlTimestamp(App.Companion.getInstance().parseMonthStart(this.getDateValue("dateStart")), true, false);
               // The week of the month is the number of weeks from the month start to the start
               // date plus one. For example 2 weeks between gives week "3".
               this.repeatMonthWeeks = String.valueOf(App.Companion.getInstance().countWeeksBetween(monthStart, this.getDateValue("dateStart")) + 1);
               this.updateFieldValue("repeatMonthWeeks", this.formatOptionNames(this.repeatMonthWeeks, BandDataStore.TableName.monthWeeks));
            }

            if (startDate != null && calendar != null && Objects.equals(this.getPickerValue("repeatMonthWeeksDay"), "")) {
               // Calendar.DAY_OF_WEEK gives 1 for Sunday to 7 for Saturday. The value goes into
               // repeatWeekDays and is shown in the day picker through a name lookup.
               this.repeatWeekDays = String.valueOf(calendar.get(Calendar.DAY_OF_WEEK));
               this.setLookupValue("repeatMonthWeeksDay", this.repeatWeekDays, BandDataStore.TableName.weekDays, "name");
            }
         }
      } else {
         this.updateCell("repeatWeekDays", ListItem::setHidden, Boolean.FALSE);
         // A weekly repeat with no days chosen defaults to the start date's weekday.
         if (startDate != null && calendar != null && (Objects.equals(this.repeatWeekDays, "") || Objects.equals(this.repeatWeekDays, "0"))) {
            this.repeatWeekDays = String.valueOf(calendar.get(Calendar.DAY_OF_WEEK));
            this.updateFieldValue("repeatWeekDays", this.formatOptionNames(this.repeatWeekDays, BandDataStore.TableName.weekDays));
         }
      }

      // Alternation, end date and count are shown for every repeats value above 1.
      if (repeats > 1) {
         Boolean shown = Boolean.FALSE;
         this.updateCell("repeatAlternating", ListItem::setHidden, shown);
         this.updateCell("repeatEnd", ListItem::setHidden, shown);
         this.updateCell("repeatCount", ListItem::setHidden, shown);
      }

      this.reloadData(false, false);
   }

   /**
    * The users row text is refreshed only where it exists, in editable forms. The response list
    * texts are refreshed unless the schedule is personal-only.
    */
   public final void updateUserRows() {
      if (!this.isReadOnly() && !this.isLocked()) {
         this.updateFieldValue("users", this.formatUserNames(this.getSelectedUsers()));
      }

      if (!StringUtils.Companion.isTrue(App.Companion.getInstance().getSetting("schedulePersonalOnly"))) {
         this.setTextValue("usersAccepted", this.formatUserNames(this.acceptedUsers));
         this.setTextValue("usersMaybe", this.formatUserNames(this.maybeUsers));
         this.setTextValue("usersDeclined", this.formatUserNames(this.declinedUsers));
         this.setTextValue("usersNoResponse", this.formatUserNames(this.noResponseUsers));
      }
   }

   public final void openSetList(String cellId) {
      String setListId = null;
      // Every occurrence of "setList" is removed from the cell id, so what remains is the set list
      // id added in loadData.
      if (cellId.startsWith("setList")) {
         setListId = cellId.replace("setList", "");
      }

      if (setListId != null) {
         SetListFragment fragment = new SetListFragment();
         fragment.setSetListId(setListId);
         fragment.setEventId(this.getItemId());
         App.Companion.getInstance().showFragment(this.getActivity(), fragment, false);
         App.Companion.getInstance().closeSlideMenu();
      }
   }

   /**
    * Reloading is skipped while there are unsaved changes, so a refresh does not overwrite edits.
    */
   @Override
   public void loadItem() {
      if (this.getSaveNeeded()) {
         return;
      }

      boolean notInProject;
      if (!this.isNew()) {
         // An event outside the current project is locked. New events are never outside it.
         notInProject = !StringUtils.Companion.stringToArray(App.Companion.getInstance().getDatabase()
               .getRecordField(BandDataStore.TableName.events, this.getItemId(), "projects"), ",")
            .contains(App.Companion.getInstance().getSelectedProject());
      } else {
         notInProject = false;
      }

      String addedUser = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "addedUser");
      boolean readOnly;
      if (!this.isNew()) {
         // Saved events are read-only for anyone but the user who added them when editAccess is
         // addedOnly or the schedule is personal-only.
         readOnly = (StringUtils.Companion.toInt(App.Companion.getInstance().getSetting("editAccess")) == EditAccess.addedOnly.ordinal()
               || StringUtils.Companion.isTrue(App.Companion.getInstance().getSetting("schedulePersonalOnly")))
            && !Objects.equals(addedUser, App.Companion.getInstance().getSelectedUser());
      } else {
         readOnly = false;
      }

      this.setReadOnly(readOnly);
      // Locking comes from editAccess none, being a popover, or the project check. Locked forms
      // hide the toolbars and others show one unless embedded.
      this.setLocked(StringUtils.Companion.toInt(App.Companion.getInstance().getSetting("editAccess")) == EditAccess.none.ordinal()
         || this.isPopover()
         || notInProject);
      if (this.isLocked()) {
         this.hideToolbars();
      } else if (!this.isEmbedded()) {
         this.showToolbar();
      }

      // The base load runs first, then the event's fields are copied into this editor. New events
      // start with the current project.
      super.loadItem();
      this.setSelectedProjects(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "projects"));
      if (this.isNew()) {
         this.setSelectedProjects(App.Companion.getInstance().getSelectedProject());
      }

      this.contacts = StringUtils.Companion.stringToArray(App.Companion.getInstance().getDatabase()
         .getRecordField(BandDataStore.TableName.events, this.getItemId(), "contacts"), ",");
      this.documents = StringUtils.Companion.stringToArray(App.Companion.getInstance().getDatabase()
         .getRecordField(BandDataStore.TableName.events, this.getItemId(), "documents"), ",");
      this.repeatWeekDays = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "repeatWeekDays");
      this.repeatMonthWeeks = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "repeatMonthWeeks");
      this.repeatMonthDays = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "repeatMonthDays");
      this.setSelectedUsers(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "users"));
      this.acceptedUsers = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "usersAccepted");
      this.maybeUsers = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "usersMaybe");
      this.declinedUsers = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "usersDeclined");
      // No-response users are worked out rather than loaded. For example selected "a,b,c" with
      // accepted "a" and declined "c" gives "b".
      ArrayList<String> pendingUsers = StringUtils.Companion.stringToArray(this.getSelectedUsers(), ",");
      pendingUsers.removeAll(StringUtils.Companion.stringToArray(this.acceptedUsers, ","));
      pendingUsers.removeAll(StringUtils.Companion.stringToArray(this.maybeUsers, ","));
      pendingUsers.removeAll(StringUtils.Companion.stringToArray(this.declinedUsers, ","));
      this.noResponseUsers = StringUtils.Companion.arrayToString(pendingUsers, ",");
      this.movedUsers = "";
      this.isRepeatInstance = this.getItemId() != null
         && !Objects.equals(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events, this.getItemId(), "repeatParent"), "");
      this.updateTitle();
      this.setTitleEditable(!this.isLocked());
      this.setEditable(!this.isLocked());
      this.setLoading(!this.isLocked());
      // The full reload builds the rows from the fields just loaded. A pending start date is
      // applied after it, so the dateStart row exists.
      this.reloadData(true, false);
      String startDate = this.pendingStartDate;
      if (startDate != null) {
         this.setStartDate(startDate);
      }
   }

   /**
    * Every change marks a save as needed. The sender is a cell id or a view mapped to its field
    * id, and the other refreshes run only for the fields that need them.
    */
   @Override
   public void onFieldChanged(Object sender) {
      this.setSaveNeeded(true);
      this.updateButtons();
      String cellId;
      if (sender instanceof String) {
         cellId = (String)sender;
      } else if (sender instanceof View) {
         cellId = this.fieldIdForView((View)sender);
      } else {
         cellId = "";
      }

      if (Objects.equals(cellId, "dateStart")) {
         this.updateEndDate();
      }

      if (Objects.equals(cellId, "repeats")) {
         this.updateRepeatFields();
      }

      // A repeat end date and a repeat count exclude each other
      if (Objects.equals(cellId, "repeatEnd") && !Objects.equals(this.getDateValue("repeatEnd"), "")) {
         // Setting the count to 0 means resetEditor stores it as empty.
         this.setFieldValue("repeatCount", "0");
      } else if (Objects.equals(cellId, "repeatCount") && this.getDoubleValue("repeatCount") > 0.0) {
         this.setDateValue("repeatEnd", "");
      }

      if (Objects.equals(cellId, "public")) {
         this.applyPublicColors();
      }

      if (Objects.equals(cellId, "requireResponse")) {
         this.updateResponseRows();
      }

      this.updateUpdateButtons();
   }

   /**
    * Added and removed users are only worked out when responses are required. Otherwise
    * removedUsers keeps all previously selected users and they are all cleared from the response
    * lists.
    */
   @Override
   public void onUsersPicked(ArrayList<String> usersPicked) {
      ArrayList<String> previousUsers = StringUtils.Companion.stringToArray(this.getSelectedUsers(), ",");
      ArrayList<String> addedUsers = new ArrayList<>();
      ArrayList<String> removedUsers = new ArrayList<>(previousUsers);
      this.setSelectedUsers(StringUtils.Companion.arrayToString(usersPicked, ","));
      if (!this.isReadOnly() && !this.isLocked()
         ? this.isSwitchChecked("requireResponse")
         : StringUtils.Companion.isTrue(App.Companion.getInstance().getDatabase()
            .getRecordField(BandDataStore.TableName.events, this.getItemId(), "requireResponse"))) {
         // Users new to the selection are added as no response, and users still selected are taken
         // off the removal list. For example previous "a,b" and picked "b,c" add c and remove a.
         for (String user : usersPicked) {
            if (!previousUsers.contains(user)) {
               addedUsers.add(user);
            }

            removedUsers.remove(user);
         }
      }

      if (addedUsers.size() > 0) {
         this.addNoResponseUsers(addedUsers);
      }

      if (removedUsers.size() > 0) {
         this.removeUsers(removedUsers);
      }

      // The rows are refreshed in any case, but a save is marked only when the response lists
      // changed.
      this.updateUserRows();
      if (addedUsers.size() > 0 || removedUsers.size() > 0) {
         this.setSaveNeeded(true);
         this.updateButtons();
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
      // Result code 1 means a popup finished with a result. Each request code is the unsigned
      // short form of the id used when the popup was opened, and results for other codes go to the
      // base class.
      if (requestCode == ViewUtils.Companion.toUnsignedShort(R.id.contactPicker) && resultCode == 1) {
         ArrayList<String> itemsPicked = resultData.getStringArrayListExtra("itemsPicked");
         if (itemsPicked != null) {
            this.addContacts(itemsPicked);
         }
      } else if (requestCode == ViewUtils.Companion.toUnsignedShort(R.id.documentEdit) && resultCode == 1) {
         this.updateDocumentRow(resultData.getStringExtra("id"));
      } else if (requestCode == ViewUtils.Companion.toUnsignedShort(R.id.contactEdit) && resultCode == 1) {
         String contactId = resultData.getStringExtra("id");
         if (contactId != null) {
            this.updateContactRow(contactId);
         }
      } else if (requestCode == ViewUtils.Companion.toUnsignedShort(R.id.optionPicker) && resultCode == 1) {
         ArrayList<String> itemsPicked = resultData.getStringArrayListExtra("itemsPicked");
         if (itemsPicked != null) {
            // The picker sends back its table as a serializable extra. A missing or wrong value is
            // ignored, so only known tables reach setRepeatOptions.
            Serializable tableExtra = resultData.getSerializableExtra("table");
            BandDataStore.TableName table;
            if (tableExtra instanceof BandDataStore.TableName) {
               table = (BandDataStore.TableName)tableExtra;
            } else {
               table = null;
            }

            if (table != null) {
               this.setRepeatOptions(itemsPicked, table);
            }
         }
      } else {
         super.onActivityResult(requestCode, resultCode, resultData);
      }
   }

   /**
    * The cell id "accept" stands for the current user. The user is added once to accepted, leaves
    * the other lists and is recorded in moved.
    */
   public final void setUserAccepted(String userId) {
      if (Objects.equals(userId, "accept")) {
         userId = App.Companion.getInstance().getSelectedUser();
      }

      if (userId == null) {
         return;
      }

      ArrayList<String> accepted = StringUtils.Companion.stringToArray(this.acceptedUsers, ",");
      ArrayList<String> maybe = StringUtils.Companion.stringToArray(this.maybeUsers, ",");
      ArrayList<String> declined = StringUtils.Companion.stringToArray(this.declinedUsers, ",");
      ArrayList<String> noResponse = StringUtils.Companion.stringToArray(this.noResponseUsers, ",");
      ArrayList<String> moved = StringUtils.Companion.stringToArray(this.movedUsers, ",");
      if (!accepted.contains(userId)) {
         accepted.add(userId);
      }

      maybe.remove(userId);
      declined.remove(userId);
      noResponse.remove(userId);
      if (!moved.contains(userId)) {
         moved.add(userId);
      }

      this.acceptedUsers = StringUtils.Companion.arrayToString(accepted, ",");
      this.maybeUsers = StringUtils.Companion.arrayToString(maybe, ",");
      this.declinedUsers = StringUtils.Companion.arrayToString(declined, ",");
      this.noResponseUsers = StringUtils.Companion.arrayToString(noResponse, ",");
      this.movedUsers = StringUtils.Companion.arrayToString(moved, ",");
      this.updateUserRows();
      this.updateResponseRows();
      this.setSaveNeeded(true);
      this.updateButtons();
   }

   /**
    * Appends without checking for duplicates. Its only caller shown passes users who were not
    * selected before.
    */
   public final void addNoResponseUsers(ArrayList<String> users) {
      ArrayList<String> noResponse = StringUtils.Companion.stringToArray(this.noResponseUsers, ",");
      noResponse.addAll(users);
      this.noResponseUsers = StringUtils.Companion.arrayToString(noResponse, ",");
      this.updateUserRows();
   }
}
