/*
 * Edits one finance transaction record as a form of table cells, switching between editors and
 * plain text displays when the record is read-only. loadItem works out read-only access, loads the
 * record's projects, users, stored shares and document ids into fields, then reloads the table and
 * fills in any pending distribution. Field edits come back through onFieldChanged, which re-labels
 * cells by transaction type, keeps handler and fund exclusive for some types, and keeps the
 * per-user share rows and their total in step with the amount. resetEditor checks required fields
 * in a fixed order, stopping at the first failure with a dialog, then writes every field, custom
 * field and the document list and syncs. The userShares and documents lists are kept parallel to
 * the selected users and to the document rows, so every handler that changes one also changes the
 * other.
 */
package app.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.EditAccess;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.buttons.DocumentButton;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.helpers.BandDataStore.TableName;
import com.lanritor.bandhelper.superclasses.ListItem;

import app.base.InputDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

import app.table.FormFragment;
import app.table.ItemEditFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.table.TableIndex;

import app.util.DefaultValueMap;
import app.util.FormatHelper;
import app.util.TextHelper;
import app.util.ViewUtils;

/**
 * Cells are addressed by string ids such as "amount", "custom_<fieldId>", "userShare<userId>" and
 * "document_<n>", and the handlers below pick their behavior by comparing or prefix-matching these
 * ids.
 */
public final class TransactionEditor extends ItemEditFragment {
   /**
    * Share amounts as strings, in the same order as the comma-separated selected user ids; an
    * empty list stands for an even split, which is why resetEditor clears it when all shares
    * match.
    */
   private ArrayList<String> userShares = new ArrayList<>();
   /**
    * Document ids in row order; index i matches the i-th row of the "documents" section, which
    * openDocumentPopup, removeRow and onCellMoved rely on.
    */
   private ArrayList<String> documents = new ArrayList<>();
   /**
    * True once shares are stored or a share cell was edited; while false, every amount change
    * re-splits evenly, and while true, updateSharesTotal enforces that the shares add up.
    */
   private boolean useCustomShares;
   /**
    * When set before loadItem runs, loadItem calls prefillDistribution to build a payment to this
    * user; after a save it is overwritten with the saved users string.
    */
   private String pendingUserId;
   private double pendingAmount;
   /**
    * Numeric key of the selected transaction type; new items start at 1, and values 0 to 5 decide
    * labels, hidden cells and which fields resetEditor requires.
    */
   private int transactionType;

   @Override
   public void onCellAdded(String cellId, int section, String label) {
      // The "add_document" row passes an empty id, which openDocumentPopup treats as a new
      // document.
      if (Objects.equals(cellId, "add_document")) {
         this.openDocumentPopup("");
      }

   }

   @Override
   public void onCellMoved(String cellId, int fromSection, int fromRow, int toSection, int toRow) {
      // Moves the id inside documents exactly as the row moves, e.g. [a, b, c] moved from 0 to 2
      // becomes [b, c] then [b, c, a], so later index lookups still match the rows.
      if (cellId.startsWith("document")) {
         String documentId = this.documents.get(fromRow);
         this.documents.remove(fromRow);
         this.documents.add(toRow, documentId);
         this.moveCell("documents", fromRow, toRow);
      }

      // The move always marks the record dirty, even for rows that are not documents.
      this.reloadTable(false, false);
      this.setSaveNeeded(true);
      this.updateButtons();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Lets the fragment add its own entries to the options menu.
      this.setHasOptionsMenu(true);
   }

   @Override
   public void loadData() {
      this.addSection(new SectionData(""));
      // Only new records get the Defaults row, whose action copies name, date and users from the
      // most recent started event.
      if (this.isNew()) {
         ListItem defaultsItem = new ListItem("transactionDetailsDefault");
         defaultsItem.setType(ListItem.ItemType.navigation);
         String defaultsLabel = this.getContext().getString(R.string.DEFAULTS);
         defaultsItem.setLabel(defaultsLabel);
         defaultsItem.setAction(this::prefillFromEvent);
         defaultsItem.setEditable(true);
         this.addCell(this.getSectionCount(), defaultsItem);
      }

      ListItem dateItem = new ListItem("date");
      // Read-only records swap each editor for a text display; the same pattern repeats for the
      // cells below.
      dateItem.setType(!this.getReadOnly() ? ListItem.ItemType.datePicker : ListItem.ItemType.textDisplay);
      dateItem.setLabel(this.getContext().getString(R.string.DATE));
      dateItem.setValue(App.Companion.getInstance().getDatabase().getRecordField(TableName.transactions, this.getItemId(), "date"));
      dateItem.setEditable(true);
      this.addCell(this.getSectionCount(), dateItem);

      ListItem typeItem = new ListItem("type");
      typeItem.setType(!this.getReadOnly() ? ListItem.ItemType.picker : ListItem.ItemType.textDisplay);
      typeItem.setLabel(this.getContext().getString(R.string.TYPE));
      typeItem.setPickerData(App.Companion.getInstance().getDatabase().getTableData(TableName.transactionTypes));
      typeItem.setValue(App.Companion.getInstance().getDatabase().getRecordField(TableName.transactions, this.getItemId(), "type"));
      typeItem.setEditable(true);
      this.addCell(this.getSectionCount(), typeItem);

      ListItem categoryItem = new ListItem("category");
      categoryItem.setType(!this.getReadOnly() ? ListItem.ItemType.picker : ListItem.ItemType.textDisplay);
      categoryItem.setLabel(this.getContext().getString(R.string.CATEGORY));
      // The category picker starts with no choices; refreshFieldVisibility later fills it with the
      // categories that fit the type and projects.
      categoryItem.setPickerData(new HashMap<>());
      categoryItem.setEmptyMessage(this.getContext().getString(R.string.ERROR_TRANSACTION_CATEGORY_EMPTY_LIST));
      categoryItem.setValue(App.Companion.getInstance().getDatabase().getRecordField(TableName.transactions, this.getItemId(), "category"));
      // A text display would show the raw stored category id, so in read-only mode the value is
      // replaced by that category's name.
      if (this.getReadOnly()) {
         categoryItem.setValue(App.Companion.getInstance().getDatabase().getRecordField(TableName.transactionCategories, categoryItem.getValue(), "name"));
      }
      categoryItem.setEditable(true);
      this.addCell(this.getSectionCount(), categoryItem);

      ListItem nameItem = new ListItem("name");
      nameItem.setType(!this.getReadOnly() ? ListItem.ItemType.textInput : ListItem.ItemType.textDisplay);
      nameItem.setLabel(this.getContext().getString(R.string.NAME));
      nameItem.setSelectOnFocus(true);
      nameItem.setCapitalization(ListItem.Capitalization.words);
      // Name suggestions come from the names of both events and other transactions.
      nameItem.setAutocompleteTables(new ArrayList<>(Arrays.asList(TableName.events, TableName.transactions)));
      nameItem.setAutocompleteField("name");
      nameItem.setValue(App.Companion.getInstance().getDatabase().getRecordField(TableName.transactions, this.getItemId(), "name"));
      this.addCell(this.getSectionCount(), nameItem);

      // Read-only records show the amount as formatted currency, while editable records keep the
      // raw stored number in a decimal input.
      if (this.getReadOnly()) {
         double amount = TextHelper.helpers.parseLeadingDouble(App.Companion.getInstance().getDatabase().getRecordField(TableName.transactions, this.getItemId(), "amount"));
         // Show only the current user's share of the amount.
         if (TextHelper.helpers.isTruthy(App.Companion.getInstance().getSetting("financePersonalOnly"))) {
            // Without stored shares the shown amount is an even split, e.g. 90.00 among 3 users
            // shows 30.00; a record with no users shows 0.
            ArrayList<String> users = TextHelper.helpers.split(App.Companion.getInstance().getDatabase().getRecordField(TableName.transactions, this.getItemId(), "users"), ",");
            int size = users.size();
            if (size > 0) {
               double userCount = size;
               Double.isNaN(userCount);
               amount /= userCount;
            } else {
               amount = 0.0;
            }

            // A stored share wins only when the selected user is in the users list and the shares
            // list is long enough to reach that user's position; otherwise the even split stays.
            if (this.userShares.size() > 0) {
               int indexOf = users.indexOf(App.Companion.getInstance().getSelectedUser());
               if (indexOf >= 0 && this.userShares.size() > indexOf) {
                  amount = TextHelper.helpers.parseLeadingDouble(this.userShares.get(indexOf));
               }
            }
         }

         ListItem amountItem = new ListItem("amount");
         amountItem.setType(ListItem.ItemType.textDisplay);
         amountItem.setLabel(this.getContext().getString(R.string.AMOUNT));
         amountItem.setValue(FormatHelper.Formatter.formatCurrency(App.Companion.getInstance().getNumberFormat(), amount, 2));
         this.addCell(this.getSectionCount(), amountItem);
      } else {
         ListItem amountItem = new ListItem("amount");
         amountItem.setType(ListItem.ItemType.decimalInput);
         amountItem.setLabel(this.getContext().getString(R.string.AMOUNT));
         amountItem.setSelectOnFocus(true);
         amountItem.setValue(App.Companion.getInstance().getDatabase().getRecordField(TableName.transactions, this.getItemId(), "amount"));
         this.addCell(this.getSectionCount(), amountItem);
      }

      // Collects the users of the current project for the handler picker, using the username when
      // the name is empty and leaving out users with neither.
      HashMap<String, DefaultValueMap> users = App.Companion.getInstance().getDatabase().getTableData(TableName.users);
      HashMap<String, DefaultValueMap> projectUsers = new HashMap<>();
      for (String userId : users.keySet()) {
         DefaultValueMap user = App.Companion.getInstance().getDatabase().getRecord(TableName.users, userId);
         // The project match needs the exact current project id among the user's comma-separated
         // project ids.
         if (user == null || !TextHelper.helpers.split((String) user.get("projects"), ",").contains(App.Companion.getInstance().getCurrentProject())) {
            continue;
         }

         if (((String) user.get("name")).length() == 0) {
            String username = (String) user.get("username");
            if (username.length() == 0) {
               continue;
            }

            // The fallback name is written into the map returned by getRecord before it goes into
            // the picker data.
            user.put("name", username);
         }

         projectUsers.put(userId, user);
      }

      ListItem handlerItem = new ListItem("handler");
      handlerItem.setType(!this.getReadOnly() ? ListItem.ItemType.picker : ListItem.ItemType.textDisplay);
      handlerItem.setLabel(this.getContext().getString(R.string.RECEIVED_BY));
      handlerItem.setPickerData(projectUsers);
      handlerItem.setValue(App.Companion.getInstance().getDatabase().getRecordField(TableName.transactions, this.getItemId(), "handler"));
      handlerItem.setEditable(true);
      this.addCell(this.getSectionCount(), handlerItem);

      // A centered "or" divider between handler and fund; for types 0 to 2 onFieldChanged keeps
      // only one of the two filled.
      ListItem dividerItem = new ListItem("handlerOrFund");
      dividerItem.setType(ListItem.ItemType.divider);
      dividerItem.setLabel(this.getContext().getString(R.string.OR));
      dividerItem.setDividerColor(App.Companion.getInstance().getDividerColor());
      dividerItem.setCentered(true);
      this.addCell(this.getSectionCount(), dividerItem);

      HashMap<String, DefaultValueMap> funds = App.Companion.getInstance().getDatabase().getTableData(TableName.funds);
      ArrayList<String> activeFunds = new ArrayList<>();
      // A fund is offered when its active flag is truthy and its comma-separated projects contain
      // the selected projects value as one element.
      for (String fundId : funds.keySet()) {
         if (TextHelper.helpers.isTruthy(App.Companion.getInstance().getDatabase().getRecordField(TableName.funds, fundId, "active"))
               && TextHelper.helpers.split(App.Companion.getInstance().getDatabase().getRecordField(TableName.funds, fundId, "projects"), ",").contains(this.getSelectedProjects())) {
            activeFunds.add(fundId);
         }
      }

      ListItem fundItem = new ListItem("fund");
      fundItem.setType(!this.getReadOnly() ? ListItem.ItemType.picker : ListItem.ItemType.textDisplay);
      fundItem.setLabel(this.getContext().getString(R.string.FUND));
      // The picker data holds every fund, while the id list below limits which ones are offered as
      // choices.
      fundItem.setPickerData(funds);
      fundItem.setPickerIds(TextHelper.helpers.join2(activeFunds, ","));
      fundItem.setValue(App.Companion.getInstance().getDatabase().getRecordField(TableName.transactions, this.getItemId(), "fund"));
      fundItem.setEditable(true);
      this.addCell(this.getSectionCount(), fundItem);

      ListItem usersItem = new ListItem("users");
      usersItem.setType(!this.getReadOnly() ? ListItem.ItemType.button : ListItem.ItemType.textDisplay);
      usersItem.setLabel(this.getContext().getString(R.string.USERS));
      // The button shows the selected user ids as names, and tapping it opens the user picker with
      // this cell's id.
      usersItem.setValue(this.formatUserNames(this.getSelectedUsers()));
      usersItem.setAction(this::openUserPicker);
      usersItem.setEditable(true);
      this.addCell(this.getSectionCount(), usersItem);

      // The shares section exists only when editable, and rebuildUserShares fills it right after
      // it is added.
      if (!this.getReadOnly()) {
         SectionData sharesSection = new SectionData("userShares");
         sharesSection.setTitle(this.getContext().getString(TextHelper.helpers.localizeHeading(this.getActivity(), R.string.SHARES)));
         this.addSection(sharesSection);
         this.rebuildUserShares();
      }

      this.addSection(new SectionData(""));
      for (String fieldId : App.Companion.getInstance().getCustomFieldsForTable(TableName.transactions, App.Companion.getInstance().getCurrentProject())) {
         // The cell id doubles as the column name in the transactions record, both for loading
         // here and for saving in resetEditor.
         String cellId = String.format("custom_%s", Arrays.copyOf(new Object[]{fieldId}, 1));
         ListItem.Capitalization capitalization = TextHelper.helpers.isTruthy(App.Companion.getInstance().getDatabase().getRecordField(TableName.customFields, fieldId, "capitalization"))
               ? ListItem.Capitalization.words
               : ListItem.Capitalization.none;
         boolean multiline = TextHelper.helpers.isTruthy(App.Companion.getInstance().getDatabase().getRecordField(TableName.customFields, fieldId, "multiline"));
         // Autocomplete is turned on per field and then draws on earlier values of the same
         // column.
         String autocompleteField = TextHelper.helpers.isTruthy(App.Companion.getInstance().getDatabase().getRecordField(TableName.customFields, fieldId, "autocomplete")) ? cellId : "";
         String addedUser = App.Companion.getInstance().getDatabase().getRecordField(TableName.customFields, fieldId, "addedUser");
         // In read-only mode a custom field stays editable for the user who added that field,
         // matching the rule that lets resetEditor save it.
         boolean editable = !this.getReadOnly() || Objects.equals(addedUser, App.Companion.getInstance().getSelectedUser());

         ListItem fieldItem = new ListItem(cellId);
         if (multiline) {
            fieldItem.setType(editable ? ListItem.ItemType.textInputMultiline : ListItem.ItemType.textViewMultiline);
         } else {
            fieldItem.setType(editable ? ListItem.ItemType.textInput : ListItem.ItemType.textDisplay);
         }
         fieldItem.setLines(4);
         fieldItem.setLabel(App.Companion.getInstance().getDatabase().getRecordField(TableName.customFields, fieldId, "name"));
         fieldItem.setCapitalization(capitalization);
         fieldItem.setSelectOnFocus(true);
         fieldItem.setAutocompleteTables(new ArrayList<>(Arrays.asList(TableName.transactions)));
         fieldItem.setAutocompleteField(autocompleteField);
         fieldItem.setValue(App.Companion.getInstance().getDatabase().getRecordField(TableName.transactions, this.getItemId(), cellId));
         this.addCell(this.getSectionCount(), fieldItem);
      }

      ListItem notesItem = new ListItem("notes");
      notesItem.setType(!this.getReadOnly() ? ListItem.ItemType.textInputMultiline : ListItem.ItemType.textViewMultiline);
      notesItem.setLabel(this.getContext().getString(R.string.NOTES));
      notesItem.setLines(6);
      notesItem.setValue(App.Companion.getInstance().getDatabase().getRecordField(TableName.transactions, this.getItemId(), "notes"));
      this.addCell(this.getSectionCount(), notesItem);

      SectionData documentsSection = new SectionData("documents");
      documentsSection.setTitle(this.getContext().getString(TextHelper.helpers.localizeHeading(this.getActivity(), R.string.DOCUMENTS)));
      this.addSection(documentsSection);
      // A new record gets only a note asking to save first and no add row, so the document editor
      // is opened only for a record that has an id to attach to.
      if (this.isNew()) {
         ListItem noteItem = new ListItem("documentAddNote");
         noteItem.setType(ListItem.ItemType.plain);
         String format = this.getContext().getString(R.string.SAVE_BEFORE_ATTACHING);
         Object[] args = new Object[2];
         String documentWord = this.getContext().getString(R.string.DOCUMENT);
         args[0] = TextHelper.helpers.toLowerCaseLocale(documentWord);
         String transactionWord = this.getContext().getString(R.string.TRANSACTION);
         args[1] = TextHelper.helpers.toLowerCaseLocale(transactionWord);
         noteItem.setLabel(String.format(format, Arrays.copyOf(args, 2)));
         noteItem.setCentered(true);
         this.addCell(this.getSectionCount(), noteItem);
      } else {
         // One row per stored document id, with cell id "document_<index>" following the list
         // order.
         int lastIndex = this.documents.size() - 1;
         for (int i = 0; i <= lastIndex; i++) {
            String cellId = "document_" + i;
            String documentId = this.documents.get(i);
            String documentName = App.Companion.getInstance().getDatabase().getRecordField(TableName.documents, documentId, "name");
            String addedUser = App.Companion.getInstance().getDatabase().getRecordField(TableName.documents, documentId, "addedUser");
            boolean canEdit;
            // editAccess set to all allows editing, addedOnly allows it only for the user who
            // added the document, and any other setting denies it.
            if (TextHelper.helpers.parseLeadingInt(App.Companion.getInstance().getSetting("editAccess")) != EditAccess.all.ordinal()
                  && (TextHelper.helpers.parseLeadingInt(App.Companion.getInstance().getSetting("editAccess")) != EditAccess.addedOnly.ordinal()
                  || !Objects.equals(addedUser, App.Companion.getInstance().getSelectedUser()))) {
               canEdit = false;
            } else {
               canEdit = true;
            }

            DocumentButton button = null;
            // Compact layouts show the row without the document button accessory.
            if (!this.isCompactLayout()) {
               button = new DocumentButton(this, documentId, this.getItemId(), null, false, 0);
               button.setCellId(cellId);
               button.setLayoutParams(this.createButtonLayoutParams(button, canEdit, !canEdit, false, false, false));
            }

            ListItem documentItem = new ListItem(cellId);
            documentItem.setType(ListItem.ItemType.plain);
            documentItem.setLabel(documentName);
            documentItem.setHighlightable(true);
            // Tapping passes the row's cell id to openDocumentPopup, which maps it back to a
            // position in documents.
            documentItem.setAction(this::openDocumentPopup);
            documentItem.setEditable(canEdit);
            documentItem.setMovable(canEdit);
            documentItem.setDeletable(canEdit);
            documentItem.setTappable(canEdit);
            documentItem.setAccessoryView(button);
            documentItem.setAccessoryOrientation(ListItem.AccessoryOrientation.horizontal);
            this.addCell(this.getSectionCount(), documentItem);
         }

         // The add row comes after all document rows, so document rows keep rows 0 to n-1 of the
         // section.
         ListItem addDocumentItem = new ListItem("add_document");
         addDocumentItem.setType(ListItem.ItemType.plain);
         addDocumentItem.setLabel(this.getContext().getString(R.string.ADD_A_DOCUMENT));
         addDocumentItem.setShowsAddIcon(true);
         this.addCell(this.getSectionCount(), addDocumentItem);
      }

      // The project picker section is only built for editable records.
      if (!this.getReadOnly()) {
         this.addSection(new SectionData(""));
         ListItem projectsItem = new ListItem("projects");
         projectsItem.setType(ListItem.ItemType.button);
         projectsItem.setLabel(this.getContext().getString(R.string.PROJECT));
         projectsItem.setValue(this.formatProjectNames(this.getSelectedProjects()));
         projectsItem.setAction(this::openProjectPicker);
         projectsItem.setEditable(true);
         this.addCell(this.getSectionCount(), projectsItem);
      }

      // Apply the type-dependent labels once the cells exist.
      Runnable refresh = () -> this.refreshFieldVisibility();
      // The 100 ms delay runs the refresh on the app handler after loadData has returned; the
      // refresh also rebuilds the category choices and reloads the table.
      App.Companion.getInstance().getHandler().postDelayed(refresh, 100L);
   }

   @Override
   public void onPickerHidden() {
      // The title comes from the saved record name, not the name being edited, and is set from
      // loadItem as well as after a picker closes.
      String title;
      if (this.isNew()) {
         title = this.getContext().getString(R.string.NEW_TRANSACTION);
      } else {
         title = App.Companion.getInstance().getDatabase().getRecordField(TableName.transactions, this.getItemId(), "name");
      }

      this.setScreenTitle(title);
   }

   public final void onAmountChanged() {
      // With custom shares the rows stay and only the total is checked against the new amount;
      // otherwise the shares are thrown away and re-split from the new amount.
      if (this.useCustomShares) {
         this.updateSharesTotal();
      } else {
         this.resetUserShares("");
      }
   }

   public final void openDocumentPopup(String cellId) {
      String documentId;
      // A non-empty cell id is looked up among the "documents" section's cell ids, and that
      // position indexes documents, so both must stay in the same order.
      if (cellId.length() != 0) {
         int indexOf = this.getCellIds("documents").indexOf(cellId);
         documentId = this.documents.get(indexOf);
      } else {
         documentId = null;
      }

      // A null item id marks a new document; the transaction id is passed as the snapshot id, and
      // the result comes back through onActivityResult under the documentEdit request code.
      DocumentEditor documentEditor = new DocumentEditor();
      documentEditor.setTable(TableName.transactions);
      documentEditor.setItemId(documentId);
      documentEditor.setNewItem(documentId == null);
      documentEditor.setSnapshotId(this.getItemId());
      App.Companion.getInstance().openPopup(this, documentEditor, R.id.popupSizeSmall, ViewUtils.Companion.toUnsignedShort(R.id.documentEdit));
   }

   public final void prefillFromEvent(String cellId) {
      ArrayList<String> eventIds = App.Companion.getInstance().getDatabase().listIds(TableName.events, "dateStart", false, true);
      // Start dates are compared as strings, which orders them correctly only while both sides use
      // this same SQL date-time format.
      String now = FormatHelper.Formatter.formatSqlDateTime(new Date(), true);
      Iterator<String> iterator = eventIds.iterator();

      // Use the first listed event that has already started.
      DefaultValueMap event;
      // Skips missing records and events starting after now; running out of ids leaves event null.
      do {
         if (!iterator.hasNext()) {
            event = null;
            break;
         }

         String eventId = iterator.next();
         event = App.Companion.getInstance().getDatabase().getRecord(TableName.events, eventId);
      } while (event == null || ((String) event.get("dateStart")).compareTo(now) > 0);

      // With no started event nothing is changed and the record is not marked dirty.
      if (event == null) {
         return;
      }

      this.setTextAndNotify("name", (String) event.get("name"));
      this.setDateValue("date", (String) event.get("dateStart"));
      // The users cell shows the event's user ids as names, and the shares are then reset to an
      // even split.
      this.updateFieldValue("users", this.formatUserNames((String) event.get("users")));
      this.resetUserShares("");
      String currentUser = App.Companion.getInstance().getSelectedUser();
      // The handler defaults to the signed-in user, found in the users table by name.
      if (currentUser != null) {
         this.setLookupValue("handler", currentUser, TableName.users, "name");
      }

      this.setSaveNeeded(true);
      this.updateButtons();
   }

   public final void prefillDistribution() {
      // Does nothing unless setPendingUserId was called; it fills a distribution of pendingAmount
      // to that one user, dated now.
      String userId = this.pendingUserId;
      if (userId == null) {
         return;
      }

      this.setSelectedUsers(userId);
      this.setLookupValue("users", userId, TableName.users, "name");
      // Locale.US keeps a dot as decimal separator on any device, and %f gives six decimals, e.g.
      // 12.5 becomes "12.500000" before the amount cell gets it with 2 decimals.
      String amount = String.format(Locale.US, "%f", Arrays.copyOf(new Object[]{this.pendingAmount}, 1));
      this.setNumericTextAndNotify("amount", amount, 2);
      this.setDateValue("date", FormatHelper.Formatter.formatSqlDateTime(new Date(), true));
      String userName = App.Companion.getInstance().getDatabase().getRecordField(TableName.users, userId, "name");
      String name = String.format("%s %s %s", Arrays.copyOf(new Object[]{this.getContext().getString(R.string.TRANSACTION_TYPE_DISTRIBUTION), this.getContext().getString(R.string.TO), userName}, 3));
      this.setTextAndNotify("name", name);
      // Type key "3" is the one for which refreshFieldVisibility hides category and fund and
      // resetEditor requires exactly one user; the refresh is called next so labels and categories
      // follow.
      this.setLookupValue("type", "3", TableName.transactionTypes, "name");
      this.refreshFieldVisibility();
      String currentUser = App.Companion.getInstance().getSelectedUser();
      if (currentUser != null) {
         this.setLookupValue("handler", currentUser, TableName.users, "name");
      }
   }

   public final void refreshFieldVisibility() {
      // Editable records read the type key from the picker cell and read-only records from the
      // stored record; the parsed number becomes transactionType for all later checks.
      String type;
      if (!this.getReadOnly()) {
         type = this.findKeyForName("type");
      } else {
         type = App.Companion.getInstance().getDatabase().getRecordField(TableName.transactions, this.getItemId(), "type");
      }

      this.transactionType = TextHelper.helpers.parseLeadingInt(type);
      // Unhiding first lets a switch from a hiding type such as 3 bring the cells back before the
      // new type hides its own.
      this.updateCell("category", ListItem::setHidden, false);
      this.updateCell("handlerOrFund", ListItem::setHidden, false);
      this.updateCell("fund", ListItem::setHidden, false);
      int transactionType = this.transactionType;
      String label;
      // Types 0 and 1 use received by, deposited to, shared by; 2 uses paid by, paid from, shared
      // by; 3 hides category, divider and fund and uses paid by with received by for users; 4
      // hides category and divider with paid by, deposited to; 5 does the same with received by,
      // withdrawn from. Other values only unhide.
      if (transactionType != 0 && transactionType != 1) {
         if (transactionType == 2) {
            label = this.getString(R.string.PAID_BY);
            this.updateCell("handler", ListItem::setLabel, label);
            label = this.getString(R.string.PAID_FROM);
            this.updateCell("fund", ListItem::setLabel, label);
            label = this.getString(R.string.SHARED_BY);
            this.updateCell("users", ListItem::setLabel, label);
         } else if (transactionType == 3) {
            this.updateCell("category", ListItem::setHidden, true);
            label = this.getString(R.string.PAID_BY);
            this.updateCell("handler", ListItem::setLabel, label);
            this.updateCell("handlerOrFund", ListItem::setHidden, true);
            this.updateCell("fund", ListItem::setHidden, true);
            label = this.getString(R.string.RECEIVED_BY);
            this.updateCell("users", ListItem::setLabel, label);
         } else if (transactionType == 4) {
            this.updateCell("category", ListItem::setHidden, true);
            label = this.getString(R.string.PAID_BY);
            this.updateCell("handler", ListItem::setLabel, label);
            this.updateCell("handlerOrFund", ListItem::setHidden, true);
            label = this.getString(R.string.DEPOSITED_TO);
            this.updateCell("fund", ListItem::setLabel, label);
            label = this.getString(R.string.SHARED_BY);
            this.updateCell("users", ListItem::setLabel, label);
         } else if (transactionType == 5) {
            this.updateCell("category", ListItem::setHidden, true);
            label = this.getString(R.string.RECEIVED_BY);
            this.updateCell("handler", ListItem::setLabel, label);
            this.updateCell("handlerOrFund", ListItem::setHidden, true);
            label = this.getString(R.string.WITHDRAWN_FROM);
            this.updateCell("fund", ListItem::setLabel, label);
            label = this.getString(R.string.SHARED_BY);
            this.updateCell("users", ListItem::setLabel, label);
         }
      } else {
         label = this.getString(R.string.RECEIVED_BY);
         this.updateCell("handler", ListItem::setLabel, label);
         label = this.getString(R.string.DEPOSITED_TO);
         this.updateCell("fund", ListItem::setLabel, label);
         label = this.getString(R.string.SHARED_BY);
         this.updateCell("users", ListItem::setLabel, label);
      }

      if (!this.getReadOnly()) {
         // The handler picker's title follows the handler label chosen above, so it reads e.g.
         // paid by for type 2.
         FormFragment.PickerDialog handlerPicker = (FormFragment.PickerDialog) this.getPickers().get("handler");
         if (handlerPicker != null) {
            String handlerLabel = (String) this.getCellValue("handler", ListItem::getLabel);
            if (handlerLabel == null) {
               handlerLabel = "";
            }

            handlerPicker.setPickerTitle(handlerLabel);
         }

         if (handlerPicker != null) {
            handlerPicker.showPickerDialog();
         }
      }

      if (!this.getReadOnly()) {
         // Offers categories in sortOrder whose type equals transactionType and that share at
         // least one project with the selection.
         ArrayList<String> projects = TextHelper.helpers.split(this.getSelectedProjects(), ",");
         ArrayList<String> categoryIds = App.Companion.getInstance().getDatabase().listIds(TableName.transactionCategories, "sortOrder", false, false);
         ArrayList<String> matchingCategories = new ArrayList<>();

         for (String categoryId : categoryIds) {
            int categoryType = TextHelper.helpers.parseLeadingInt(App.Companion.getInstance().getDatabase().getRecordField(TableName.transactionCategories, categoryId, "type"));
            ArrayList<String> categoryProjects = TextHelper.helpers.split(App.Companion.getInstance().getDatabase().getRecordField(TableName.transactionCategories, categoryId, "projects"), ",");
            if (categoryType == this.transactionType && App.Companion.getInstance().hasCommonElement(categoryProjects, projects)) {
               matchingCategories.add(categoryId);
            }
         }

         // The selection kept is the saved record's category, and only when it is still among the
         // matches; otherwise the picker gets none.
         String category = App.Companion.getInstance().getDatabase().getRecordField(TableName.transactions, this.getItemId(), "category");
         String selectedCategory = "";
         if (matchingCategories.contains(category)) {
            selectedCategory = category;
         }

         this.updatePickerSource("category", App.Companion.getInstance().getDatabase().getTableData(TableName.transactionCategories), TextHelper.helpers.join2(matchingCategories, ","), selectedCategory);
      }

      this.reloadTable(false, false);
   }

   public final void rebuildUserShares() {
      // Rebuilds the shares section from scratch: the Defaults row, one decimal row per selected
      // user in users sortOrder, and a total row.
      this.clearSection("userShares");
      // indexOfSection is 0-based while addCell takes the 1-based number used throughout this
      // class.
      int section = this.indexOfSection("userShares") + 1;
      ListItem defaultsItem = new ListItem("userSharesDefault");
      defaultsItem.setType(ListItem.ItemType.navigation);
      String defaultsLabel = this.getContext().getString(R.string.DEFAULTS);
      defaultsItem.setLabel(defaultsLabel);
      defaultsItem.setAction(this::resetUserShares);
      defaultsItem.setEditable(true);
      this.addCell(section, defaultsItem);
      ArrayList<String> userIds = App.Companion.getInstance().getDatabase().listIds(TableName.users, "sortOrder", false, false);
      ArrayList<String> selectedUsers = TextHelper.helpers.split(this.getSelectedUsers(), ",");
      double amount = TextHelper.helpers.parseLeadingDouble(this.getNumericValue("amount"));
      double total = 0.0;
      double equalShare;
      // No selected users gives an equal share of 0 instead of dividing by zero, and the total
      // shown is 0.00.
      if (selectedUsers.isEmpty()) {
         equalShare = 0.0;
      } else {
         double userCount = (double) selectedUsers.size();
         Double.isNaN(userCount);
         // For example 100.00 among 3 users gives 33.333…, shown as "33.33" on each row while the
         // unrounded sum shows as 100.00.
         equalShare = amount / userCount;
      }

      for (String userId : userIds) {
         if (selectedUsers.contains(userId)) {
            String userName = App.Companion.getInstance().getDatabase().getRecordField(TableName.users, userId, "name");
            int indexOf = selectedUsers.indexOf(userId);
            double share;
            // Stored shares are indexed by the user's position in the selected list, not by the
            // users sortOrder used for row order.
            if (this.userShares.size() > 0) {
               share = TextHelper.helpers.parseLeadingDouble(this.userShares.get(indexOf));
            } else {
               share = equalShare;
            }

            total += share;
            // The "userShare" prefix is what onFieldChanged and updateSharesTotal use to find
            // these rows.
            ListItem shareItem = new ListItem("userShare" + userId);
            shareItem.setType(ListItem.ItemType.decimalInput);
            shareItem.setLabel(userName);
            shareItem.setSelectOnFocus(true);
            // Locale.US keeps a dot as decimal separator so parseLeadingDouble can read the value
            // back.
            String formattedShare = String.format(Locale.US, "%.2f", Arrays.copyOf(new Object[]{share}, 1));
            shareItem.setValue(formattedShare);
            this.addCell(section, shareItem);
         }
      }

      ListItem totalItem = new ListItem("userSharesTotal");
      totalItem.setType(ListItem.ItemType.numberDisplay);
      String totalLabel = this.getContext().getString(R.string.TOTAL);
      String upperTotalLabel = totalLabel.toUpperCase();
      totalItem.setLabel(upperTotalLabel);
      String formattedTotal = String.format(Locale.US, "%.2f", Arrays.copyOf(new Object[]{total}, 1));
      totalItem.setValue(formattedTotal);
      this.addCell(section, totalItem);
      this.reloadTable(false, false);
      // The final check recolors the total and, in custom mode, recomputes it from the share
      // cells.
      this.updateSharesTotal();
   }

   public final void resetUserShares(String cellId) {
      // The cell id is unused; it lets the method serve as the Defaults row action. Clearing
      // shares and the custom flag brings back the even split.
      this.useCustomShares = false;
      this.userShares = new ArrayList<>();
      this.rebuildUserShares();
      this.setSaveNeeded(true);
      this.updateButtons();
   }

   public final void updateSharesTotalAndRefresh() {
      // Any edit of a share row switches to custom mode, so later amount changes only recheck the
      // total instead of re-splitting.
      this.useCustomShares = true;
      this.updateSharesTotal();
   }

   @Override
   public void removeRow(TableIndex indexPath) {
      int row = indexPath.getRow();
      String cellId = this.cellIdAt(indexPath);
      // A document row's index is also its index in documents, so the id is removed before the
      // base class drops the cell to keep both aligned.
      if (cellId.startsWith("document")) {
         this.documents.remove(row);
      }

      super.removeRow(indexPath);
      this.setSaveNeeded(true);
      this.updateButtons();
   }

   @Override
   public void saveEdits() {
      // isNew is read before saving; only a newly created record that saved gets the full reload,
      // which rebuilds it with its new id.
      boolean wasNew = this.isNew();
      boolean saved = this.resetEditor();
      if (wasNew && saved) {
         this.reloadTable(true, false);
      }

   }

   /**
    * Meant to be set along with setPendingUserId before loadItem runs.
    */
   public final void setPendingAmount(double pendingAmount) {
      this.pendingAmount = pendingAmount;
   }

   public final void setPendingUserId(String pendingUserId) {
      this.pendingUserId = pendingUserId;
   }

   @Override
   public void openProjectPicker(String cellId) {
      super.showProjectPicker(cellId, false);
   }

   @Override
   public void openUserPicker(String cellId) {
      // The second flag is false only for type 3, the type for which resetEditor accepts exactly
      // one user.
      super.showUserPicker(cellId, this.transactionType != 3);
   }

   @Override
   public void copyItem() {
      // A copy starts with no documents, so saving it writes an empty document list and leaves the
      // source's files alone; resetEditor clears the item id so a new record is created.
      this.setCopy(true);
      this.documents.clear();
      this.reloadTable(true, false);
      // Custom fields whose definition has copyValues off are blanked in the copy; the others keep
      // the source's values.
      for (String fieldId : App.Companion.getInstance().getCustomFieldsForTable(TableName.transactions, App.Companion.getInstance().getCurrentProject())) {
         if (!TextHelper.helpers.isTruthy(App.Companion.getInstance().getDatabase().getRecordField(TableName.customFields, fieldId, "copyValues"))) {
            String cellId = String.format("custom_%s", Arrays.copyOf(new Object[]{fieldId}, 1));
            this.setTextAndNotify(cellId, "");
         }
      }
   }

   @Override
   public boolean resetEditor() {
      // Nothing unsaved counts as success. Otherwise checks run in order (date, type, name,
      // amount, projects, category, handler, users, fund, shares), and the first failure shows an
      // OK dialog, reselects the row in "TransactionList" and returns false without saving.
      if (!this.getSaveNeeded()) {
         return true;
      }

      if (!this.getReadOnly()) {
         // An empty date blocks the save; the message names the item kind in lower case.
         if (this.getDateValue("date").length() == 0) {
            InputDialogFragment dialog = new InputDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", "");
            String format = this.getContext().getString(R.string.VALIDATE_DATE);
            Object[] args = new Object[1];
            String transactionWord = this.getContext().getString(R.string.TRANSACTION);
            args[0] = TextHelper.helpers.toLowerCaseLocale(transactionWord);
            String message = String.format(format, Arrays.copyOf(args, 1));
            bundle.putString("message", message);
            bundle.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
            dialog.setArguments(bundle);
            dialog.setTargetFragment(this, 0);
            dialog.show(this.getFragmentManager(), "validateDate");
            this.selectRowInTable(this.getItemId(), "TransactionList");
            return false;
         }

         if (this.findKeyForName("type").length() == 0) {
            InputDialogFragment dialog = new InputDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", "");
            String format = this.getContext().getString(R.string.VALIDATE_TYPE);
            Object[] args = new Object[1];
            String transactionWord = this.getContext().getString(R.string.TRANSACTION);
            args[0] = TextHelper.helpers.toLowerCaseLocale(transactionWord);
            String message = String.format(format, Arrays.copyOf(args, 1));
            bundle.putString("message", message);
            bundle.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
            dialog.setArguments(bundle);
            dialog.setTargetFragment(this, 0);
            dialog.show(this.getFragmentManager(), "validateType");
            this.selectRowInTable(this.getItemId(), "TransactionList");
            return false;
         }

         if (this.getTextValue("name").length() == 0) {
            InputDialogFragment dialog = new InputDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", "");
            String format = this.getContext().getString(R.string.VALIDATE_NAME);
            Object[] args = new Object[1];
            String transactionWord = this.getContext().getString(R.string.TRANSACTION);
            args[0] = TextHelper.helpers.toLowerCaseLocale(transactionWord);
            String message = String.format(format, Arrays.copyOf(args, 1));
            bundle.putString("message", message);
            bundle.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
            dialog.setArguments(bundle);
            dialog.setTargetFragment(this, 0);
            dialog.show(this.getFragmentManager(), "validateName");
            this.selectRowInTable(this.getItemId(), "TransactionList");
            return false;
         }

         if (this.getNumericValue("amount").length() == 0) {
            InputDialogFragment dialog = new InputDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", "");
            String format = this.getContext().getString(R.string.VALIDATE_AMOUNT);
            Object[] args = new Object[1];
            String transactionWord = this.getContext().getString(R.string.TRANSACTION);
            args[0] = TextHelper.helpers.toLowerCaseLocale(transactionWord);
            String message = String.format(format, Arrays.copyOf(args, 1));
            bundle.putString("message", message);
            bundle.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
            dialog.setArguments(bundle);
            dialog.setTargetFragment(this, 0);
            dialog.show(this.getFragmentManager(), "validateAmount");
            this.selectRowInTable(this.getItemId(), "TransactionList");
            return false;
         }

         if (this.getSelectedProjects().length() == 0) {
            InputDialogFragment dialog = new InputDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", "");
            String format = this.getContext().getString(R.string.VALIDATE_PROJECTS);
            Object[] args = new Object[1];
            String transactionWord = this.getContext().getString(R.string.TRANSACTION);
            args[0] = TextHelper.helpers.toLowerCaseLocale(transactionWord);
            String message = String.format(format, Arrays.copyOf(args, 1));
            bundle.putString("message", message);
            bundle.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
            dialog.setArguments(bundle);
            dialog.setTargetFragment(this, 0);
            dialog.show(this.getFragmentManager(), "validateProjects");
            this.selectRowInTable(this.getItemId(), "TransactionList");
            return false;
         }

         int transactionType = this.transactionType;
         // Only types 1 and 2 need a category, matching the types whose category cell
         // refreshFieldVisibility never hides.
         if ((transactionType == 1 || transactionType == 2) && this.findKeyForName("category").length() == 0) {
            InputDialogFragment dialog = new InputDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", "");
            String format = this.getContext().getString(R.string.VALIDATE_CATEGORY);
            Object[] args = new Object[1];
            String transactionWord = this.getContext().getString(R.string.TRANSACTION);
            args[0] = TextHelper.helpers.toLowerCaseLocale(transactionWord);
            String message = String.format(format, Arrays.copyOf(args, 1));
            bundle.putString("message", message);
            bundle.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
            dialog.setArguments(bundle);
            dialog.setTargetFragment(this, 0);
            dialog.show(this.getFragmentManager(), "validateCategory");
            this.selectRowInTable(this.getItemId(), "TransactionList");
            return false;
         }

         // Types 3 to 5 always need a handler; types 1 and 2 need one only when the fund's stored
         // value is empty, and type 0 never does.
         if ((this.transactionType == 1 && Objects.equals(this.getStoredValue("fund"), "")
               || this.transactionType == 2 && Objects.equals(this.getStoredValue("fund"), "")
               || this.transactionType == 3 || this.transactionType == 4 || this.transactionType == 5)
               && this.findKeyForName("handler").length() == 0) {
            String handlerLabel = (String) this.getCellValue("handler", ListItem::getLabel);
            String fieldLabel = handlerLabel == null ? "" : handlerLabel;
            InputDialogFragment dialog = new InputDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", "");
            String format = this.getContext().getString(R.string.VALIDATE_TRANSACTION_HANDLER);
            String message = String.format(format, Arrays.copyOf(new Object[]{fieldLabel}, 1));
            bundle.putString("message", message);
            bundle.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
            dialog.setArguments(bundle);
            dialog.setTargetFragment(this, 0);
            dialog.show(this.getFragmentManager(), "validateUsers");
            this.selectRowInTable(this.getItemId(), "TransactionList");
            return false;
         }

         // Type 3 needs exactly one user, so an empty list or one holding a comma fails; every
         // other type needs at least one.
         if (this.transactionType != 3) {
            if (this.getStoredValue("users").length() == 0) {
               String usersLabel = (String) this.getCellValue("users", ListItem::getLabel);
               String fieldLabel = usersLabel == null ? "" : usersLabel;
               InputDialogFragment dialog = new InputDialogFragment();
               Bundle bundle = new Bundle();
               bundle.putString("title", "");
               String format = this.getContext().getString(R.string.VALIDATE_TRANSACTION_USERS_MULTIPLE);
               String message = String.format(format, Arrays.copyOf(new Object[]{fieldLabel}, 1));
               bundle.putString("message", message);
               bundle.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
               dialog.setArguments(bundle);
               dialog.setTargetFragment(this, 0);
               dialog.show(this.getFragmentManager(), "validateUsers");
               this.selectRowInTable(this.getItemId(), "TransactionList");
               return false;
            }
         } else if (this.getStoredValue("users").length() == 0 || this.getStoredValue("users").contains(",")) {
            String usersLabel = (String) this.getCellValue("users", ListItem::getLabel);
            String fieldLabel = usersLabel == null ? "" : usersLabel;
            InputDialogFragment dialog = new InputDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", "");
            String format = this.getContext().getString(R.string.VALIDATE_TRANSACTION_USERS_SINGLE);
            String message = String.format(format, Arrays.copyOf(new Object[]{fieldLabel}, 1));
            bundle.putString("message", message);
            bundle.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
            dialog.setArguments(bundle);
            dialog.setTargetFragment(this, 0);
            dialog.show(this.getFragmentManager(), "validateUsers");
            this.selectRowInTable(this.getItemId(), "TransactionList");
            return false;
         }

         // Types 4 and 5 always need a fund; types 1 and 2 need one only when no handler is
         // stored, so together with the handler check they need at least one of the two.
         if ((this.transactionType == 1 && Objects.equals(this.getStoredValue("handler"), "")
               || this.transactionType == 2 && Objects.equals(this.getStoredValue("handler"), "")
               || this.transactionType == 4 || this.transactionType == 5)
               && this.findKeyForName("fund").length() == 0) {
            String fundLabel = (String) this.getCellValue("fund", ListItem::getLabel);
            String fieldLabel = fundLabel == null ? "" : fundLabel;
            InputDialogFragment dialog = new InputDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", "");
            String format = this.getContext().getString(R.string.VALIDATE_TRANSACTION_FUND);
            String message = String.format(format, Arrays.copyOf(new Object[]{fieldLabel}, 1));
            bundle.putString("message", message);
            bundle.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
            dialog.setArguments(bundle);
            dialog.setTargetFragment(this, 0);
            dialog.show(this.getFragmentManager(), "validateFund");
            this.selectRowInTable(this.getItemId(), "TransactionList");
            return false;
         }
      }

      if (!this.getReadOnly()) {
         // Fails only in custom mode when the shares do not add up to the amount;
         // updateSharesTotal also marks the total.
         if (!this.updateSharesTotal()) {
            InputDialogFragment dialog = new InputDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", "");
            bundle.putString("message", this.getContext().getString(R.string.VALIDATE_TRANSACTION_USER_SHARES));
            bundle.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
            dialog.setArguments(bundle);
            dialog.setTargetFragment(this, 0);
            dialog.show(this.getFragmentManager(), "validateUserShares");
            this.selectRowInTable(this.getItemId(), "TransactionList");
            return false;
         }

         // Collects each selected user's share cell in selection order; values are compared as
         // strings, so "60.00,40.00" is stored while "50.00,50.00" is cleared.
         ArrayList<String> selectedUsers = TextHelper.helpers.split(this.getSelectedUsers(), ",");
         this.userShares.clear();
         String previousShare = null;
         boolean allEqual = true;
         for (String userId : selectedUsers) {
            int indexOf = selectedUsers.indexOf(userId);
            String share = this.getNumericValue("userShare" + userId);
            this.userShares.add(share);
            if (allEqual && indexOf > 0 && !Objects.equals(share, previousShare)) {
               allEqual = false;
            }

            previousShare = share;
         }

         // Equal shares are not stored; an empty list means an even split.
         if (allEqual) {
            this.userShares.clear();
         }
      }

      // The old document ids and projects are read before anything is written, so removed
      // documents and a project change can be found afterwards; a new record counts the current
      // project as its old one.
      String oldDocuments = App.Companion.getInstance().getDatabase().getRecordField(TableName.transactions, this.getItemId(), "documents");
      String oldProjects = !this.isNew()
            ? App.Companion.getInstance().getDatabase().getRecordField(TableName.transactions, this.getItemId(), "projects")
            : App.Companion.getInstance().getCurrentProject();
      if (this.isCopy()) {
         // A null id makes the first write below create a new record instead of changing the
         // source.
         this.setItemId(null);
      }

      if (!this.getReadOnly()) {
         // The first write returns the record id, which every later write then uses; for new
         // records and copies this is where the id appears.
         this.setItemId(App.Companion.getInstance().getDatabase().setRecordField(TableName.transactions, this.getItemId(), "name", this.getTextValue("name")));
         App.Companion.getInstance().getDatabase().setRecordField(TableName.transactions, this.getItemId(), "date", this.getDateValue("date"));
         App.Companion.getInstance().getDatabase().setRecordField(TableName.transactions, this.getItemId(), "type", this.findKeyForName("type"));
         App.Companion.getInstance().getDatabase().setRecordField(TableName.transactions, this.getItemId(), "category", this.findKeyForName("category"));
         App.Companion.getInstance().getDatabase().setRecordField(TableName.transactions, this.getItemId(), "amount", this.getNumericValue("amount"));
         App.Companion.getInstance().getDatabase().setRecordField(TableName.transactions, this.getItemId(), "handler", this.findKeyForName("handler"));
         App.Companion.getInstance().getDatabase().setRecordField(TableName.transactions, this.getItemId(), "fund", this.findKeyForName("fund"));
         App.Companion.getInstance().getDatabase().setRecordField(TableName.transactions, this.getItemId(), "users", this.getSelectedUsers());
         App.Companion.getInstance().getDatabase().setRecordField(TableName.transactions, this.getItemId(), "userShares", TextHelper.helpers.join2(this.userShares, ","));
         App.Companion.getInstance().getDatabase().setRecordField(TableName.transactions, this.getItemId(), "notes", this.getTextValue("notes"));
         App.Companion.getInstance().getDatabase().setRecordField(TableName.transactions, this.getItemId(), "projects", this.getSelectedProjects());
         // The added time and user are set only once, for new records and copies.
         if (this.isNew() || this.isCopy()) {
            App.Companion.getInstance().getDatabase().setRecordField(TableName.transactions, this.getItemId(), "added", FormatHelper.Formatter.formatSqlDateTime(new Date(), true));
            App.Companion.getInstance().getDatabase().setRecordField(TableName.transactions, this.getItemId(), "addedUser", App.Companion.getInstance().getSelectedUser());
         }
      }

      // Custom fields are saved in read-only mode too, but only those added by the signed-in user,
      // the same rule that left them editable in loadData.
      for (String fieldId : App.Companion.getInstance().getCustomFieldsForTable(TableName.transactions, App.Companion.getInstance().getCurrentProject())) {
         String cellId = String.format("custom_%s", Arrays.copyOf(new Object[]{fieldId}, 1));
         String addedUser = App.Companion.getInstance().getDatabase().getRecordField(TableName.customFields, fieldId, "addedUser");
         if (this.getReadOnly() && !Objects.equals(addedUser, App.Companion.getInstance().getSelectedUser())) {
            continue;
         }

         App.Companion.getInstance().getDatabase().setRecordField(TableName.transactions, this.getItemId(), cellId, this.getTextValue(cellId));
      }

      // The document list is written even for read-only records, since document rows have their
      // own edit permission.
      App.Companion.getInstance().getDatabase().setRecordField(TableName.transactions, this.getItemId(), "documents", TextHelper.helpers.join2(this.documents, ","));
      if (!Objects.equals(oldDocuments, "")) {
         // Ids that were stored but are no longer listed go to deleteOrphanedFiles, e.g. old
         // "a,b,c" with [a, c] left passes "b".
         ArrayList<String> removedDocuments = TextHelper.helpers.split(oldDocuments, ",");
         removedDocuments.removeAll(this.documents);
         if (removedDocuments.size() > 0) {
            App.Companion.getInstance().deleteOrphanedFiles(TextHelper.helpers.join2(removedDocuments, ","), TableName.documents, TableName.transactions, this.getItemId());
         }
      }

      // A project change on an existing record is passed on to its documents.
      if (!this.isNew() && !Objects.equals(oldProjects, this.getSelectedProjects())) {
         App.Companion.getInstance().updateFileProjects(TextHelper.helpers.join2(this.documents, ","), TableName.documents, TableName.transactions);
      }

      App.Companion.getInstance().saveAndSync(true, true);
      // A pending distribution now holds the saved users string and amount instead of the original
      // values.
      if (this.pendingUserId != null) {
         this.pendingUserId = this.getSelectedUsers();
         this.pendingAmount = TextHelper.helpers.parseLeadingDouble(this.getNumericValue("amount"));
      }

      if (!this.getReadOnly()) {
         // Rebuilds the share rows from the list just stored, which is empty for an even split.
         this.rebuildUserShares();
      }

      super.resetEditor();
      return true;
   }

   @Override
   public void deleteItem() {
      // Only a saved record that is not an unsaved copy touches the database: its documents go to
      // deleteOrphanedFiles, the record is removed and the change synced.
      if (!this.isNew() && !this.isCopy()) {
         if (this.documents.size() > 0) {
            App.Companion.getInstance().deleteOrphanedFiles(TextHelper.helpers.join2(this.documents, ","), TableName.documents, TableName.transactions, this.getItemId());
         }

         App.Companion.getInstance().getDatabase().removeRecord(TableName.transactions, this.getItemId(), true);
         App.Companion.getInstance().saveAndSync(true, true);
         super.deleteItem();
         return;
      }

      super.deleteItem();
   }

   @Override
   public void onDeleteClicked() {
      // Asks for confirmation when a saved record exists or edits are unsaved; the answer returns
      // under the confirmDelete request code.
      if (!this.isNew() && !this.isCopy() || this.getSaveNeeded()) {
         InputDialogFragment dialog = new InputDialogFragment();
         Bundle bundle = new Bundle();
         bundle.putString("title", this.getContext().getString(R.string.DELETE_TRANSACTION));
         bundle.putString("message", this.getContext().getString(R.string.CONFIRM_DELETE_TRANSACTION));
         bundle.putString("button1Text", this.getContext().getString(R.string.BUTTON_DELETE));
         bundle.putString("button2Text", this.getContext().getString(R.string.BUTTON_CANCEL));
         dialog.setArguments(bundle);
         dialog.setTargetFragment(this, ViewUtils.Companion.toUnsignedShort(R.id.confirmDelete));
         dialog.show(this.getFragmentManager(), "confirmDelete");
         return;
      }

      // An untouched new item or copy calls the base deleteItem directly, skipping this class's
      // database removal.
      super.deleteItem();
   }

   @Override
   public void loadItem() {
      // Unsaved edits stop the reload so they are not overwritten by the stored values.
      if (this.getSaveNeeded()) {
         return;
      }

      String addedUser = App.Companion.getInstance().getDatabase().getRecordField(TableName.transactions, this.getItemId(), "addedUser");
      boolean readOnly;
      if (!this.isNew()) {
         // An existing record is read-only when edit access is addedOnly or personal-only finance
         // is on, and the signed-in user did not add it; new records are always editable.
         if ((TextHelper.helpers.parseLeadingInt(App.Companion.getInstance().getSetting("editAccess")) == EditAccess.addedOnly.ordinal()
               || TextHelper.helpers.isTruthy(App.Companion.getInstance().getSetting("financePersonalOnly")))
               && !Objects.equals(addedUser, App.Companion.getInstance().getSelectedUser())) {
            readOnly = true;
         } else {
            readOnly = false;
         }
      } else {
         readOnly = false;
      }

      this.setReadOnly(readOnly);
      super.loadItem();
      // New records start as type 1, the same key refreshFieldVisibility treats like type 0.
      this.transactionType = !this.isNew()
            ? TextHelper.helpers.parseLeadingInt(App.Companion.getInstance().getDatabase().getRecordField(TableName.transactions, this.getItemId(), "type"))
            : 1;
      this.setSelectedProjects(App.Companion.getInstance().getDatabase().getRecordField(TableName.transactions, this.getItemId(), "projects"));
      this.setSelectedUsers(App.Companion.getInstance().getDatabase().getRecordField(TableName.transactions, this.getItemId(), "users"));
      String storedShares = App.Companion.getInstance().getDatabase().getRecordField(TableName.transactions, this.getItemId(), "userShares");
      this.userShares = TextHelper.helpers.split(storedShares, ",");
      // Any stored shares string puts the editor in custom mode, so amount edits no longer
      // re-split.
      this.useCustomShares = !(storedShares.length() == 0);
      this.documents = TextHelper.helpers.split(App.Companion.getInstance().getDatabase().getRecordField(TableName.transactions, this.getItemId(), "documents"), ",");
      if (this.isNew()) {
         // New records take the current project, replacing the empty value read above.
         this.setSelectedProjects(App.Companion.getInstance().getCurrentProject());
      }

      this.setEditable(true);
      this.setLoading(true);
      this.reloadTable(true, false);
      // Prefilling runs after the reload so the cells it fills already exist.
      if (this.pendingUserId != null) {
         this.prefillDistribution();
      }

      this.onPickerHidden();
   }

   @Override
   public void onFieldChanged(Object sender) {
      this.setSaveNeeded(true);
      this.updateButtons();
      String cellId;
      // The sender is either a cell id or a view whose id is looked up; anything else gives an
      // empty id that matches none of the checks below.
      if (sender instanceof String) {
         cellId = (String) sender;
      } else if (sender instanceof View) {
         cellId = this.fieldIdForView((View) sender);
      } else {
         cellId = "";
      }

      if (Objects.equals(cellId, "type")) {
         this.refreshFieldVisibility();
      }

      if (Objects.equals(cellId, "handler")) {
         int transactionType = this.transactionType;
         // For types 0 to 2, handler and fund exclude each other: picking one clears the other.
         if (transactionType == 0 || transactionType == 1 || transactionType == 2) {
            this.updateCell("fund", ListItem::setValue, "");
            this.reloadTable(false, false);
         }
      }

      if (Objects.equals(cellId, "fund")) {
         int transactionType = this.transactionType;
         if (transactionType == 0 || transactionType == 1 || transactionType == 2) {
            this.updateCell("handler", ListItem::setValue, "");
            this.reloadTable(false, false);
         }
      }

      if (Objects.equals(cellId, "amount")) {
         this.onAmountChanged();
      }

      // Prefix match on "userShare" sends each share row edit to custom mode.
      if (cellId.startsWith("userShare")) {
         this.updateSharesTotalAndRefresh();
      }
   }

   @Override
   public void onUsersPicked(ArrayList<String> usersPicked) {
      super.onUsersPicked(usersPicked);
      // A new user selection discards the old shares and re-splits evenly.
      this.resetUserShares("");
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
      // The request code is converted the same way as in openDocumentPopup; result 1 with an "id"
      // extra means a document was saved.
      if (requestCode == ViewUtils.Companion.toUnsignedShort(R.id.documentEdit) && resultCode == 1) {
         this.onDocumentSaved(resultData.getStringExtra("id"));
      } else {
         super.onActivityResult(requestCode, resultCode, resultData);
      }
   }

   /**
    * Returns false only in custom mode when the shares do not match the amount; in even-split mode
    * it just resets the total's color and returns true.
    */
   public final boolean updateSharesTotal() {
      TextView totalView = (TextView) this.getFieldView("userSharesTotal");
      if (this.useCustomShares) {
         ArrayList<String> selectedUsers = TextHelper.helpers.split(this.getSelectedUsers(), ",");
         double amount = TextHelper.helpers.parseLeadingDouble(this.getNumericValue("amount"));
         double total = 0.0;
         for (String userId : selectedUsers) {
            total += TextHelper.helpers.parseLeadingDouble(this.getNumericValue("userShare" + userId));
         }

         String formattedTotal = String.format(Locale.US, "%.2f", Arrays.copyOf(new Object[]{total}, 1));
         // The total row is rewritten with the sum of the current share cells, for example 40.00
         // and 50.00 gives 90.00.
         this.setNumericText("userSharesTotal", formattedTotal, 2);
         // The shares must add up to the amount to within a cent.
         if (Math.abs(amount - total) >= 0.01) {
            if (totalView != null) {
               // The ARGB value -65536 is opaque red; with amount 100.00 and a total of 90.00 the
               // gap is 10, so the total turns red and the save is refused.
               totalView.setTextColor(-65536);
            }

            return false;
         }

         if (totalView != null) {
            // When the shares match, the total view shows the amount text itself, e.g. 60.00 plus
            // 40.00 against 100.00 shows the amount.
            totalView.setText(this.getNumericValue("amount"));
         }

         if (totalView != null) {
            totalView.setTextColor(App.Companion.getInstance().getTextColor());
         }

         return true;
      }

      if (totalView != null) {
         totalView.setTextColor(App.Companion.getInstance().getTextColor());
      }

      return true;
   }

   public final void onDocumentSaved(String documentId) {
      int section = this.indexOfSection("documents");
      // For a document already listed, only its row label is refreshed, and only when the stored
      // name differs from the shown one.
      if (documentId != null && this.documents.contains(documentId)) {
         int indexOf = this.documents.indexOf(documentId);
         // The section and row are set after construction; the row is the document's index in
         // documents.
         TableIndex indexPath = new TableIndex(0, 0, 3, null);
         indexPath.setSection(section);
         indexPath.setRow(indexOf);
         String shownName = (String) this.getCellValueAt(indexPath, ListItem::getLabel);
         String documentName = App.Companion.getInstance().getDatabase().getRecordField(TableName.documents, documentId, "name");
         if (!Objects.equals(shownName, documentName)) {
            this.updateCellAt(indexPath, ListItem::setLabel, documentName);
         }
      }

      // A new document id is appended to the list and given a cell id from its new index, e.g. the
      // fourth document becomes "document_3".
      if (documentId != null && !this.documents.contains(documentId)) {
         this.documents.add(documentId);
         String cellId = "document_" + (this.documents.size() - 1);
         String documentName = App.Companion.getInstance().getDatabase().getRecordField(TableName.documents, documentId, "name");
         DocumentButton button;
         if (!this.isCompactLayout()) {
            button = new DocumentButton(this, documentId, this.getItemId(), null, false, 0);
            button.setCellId(cellId);
         } else {
            button = null;
         }

         ListItem documentItem = new ListItem(cellId);
         documentItem.setType(ListItem.ItemType.plain);
         documentItem.setLabel(documentName);
         documentItem.setHighlightable(true);
         documentItem.setAction(this::openDocumentPopup);
         // Rows added here are editable, movable and deletable regardless of the editAccess
         // setting used in loadData.
         documentItem.setEditable(true);
         documentItem.setMovable(true);
         documentItem.setDeletable(true);
         documentItem.setAccessoryView(button);
         documentItem.setAccessoryOrientation(ListItem.AccessoryOrientation.horizontal);
         // Passes section + 1 because addCell takes the 1-based section number used throughout
         // this class.
         this.addCell(section + 1, documentItem);
      }

      this.reloadTable(false, false);
   }
}
