/*
 * Shows the selected user's notifications as a list and lets the user open or clear them. loadData
 * collects the matching record ids into userIds and unreadIds and builds one cell per id, with an
 * icon chosen from the link prefix. It also marks unviewed records as viewed and sets dirty.
 * Tapping a cell calls showNotification, which opens a View/Cancel dialog and remembers
 * selectedId, and the clear button opens a confirmation dialog. Both dialogs report back through
 * onActivityResult, keyed by request code, which either opens the linked page or deletes the
 * listed records; finishPopup saves and syncs when dirty and closes the hosting popup.
 */
package app.screens;

import app.base.InputDialogFragment;
import app.table.Screen;
import app.table.SectionData;
import app.util.DefaultValueMap;
import app.util.FormatHelper;
import app.util.LayoutUtilsKt;
import app.util.TextHelper;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.subclasses.ALActivity;
import com.lanritor.bandhelper.subclasses.ALPopup;
import com.lanritor.bandhelper.superclasses.ListItem;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

/**
 * Dialog screen that displays a list of notifications for the user.
 */
public final class NotificationsFragment extends Screen {

    /**
     * Set to true once loadData writes a viewed flag; finishPopup saves and syncs only when it is
     * true.
     */
    private boolean dirty;

    /**
     * Assigned in onViewCreated; the getters below throw UninitializedPropertyAccessException if
     * they are read before that.
     */
    public LinearLayout editToolbar;
    public LinearLayout editToolbarBorder;

    public Button clearButton;
    /**
     * Id of the notification whose dialog showNotification last opened; onActivityResult reads it
     * to find the link to open.
     */
    private String selectedId;

    /** The selected user's notifications, and those of them listed in the last reload. */
    private final ArrayList<String> userIds = new ArrayList<>();
    /**
     * loadData adds each matching id to both lists, and deleteAllNotifications removes exactly the
     * ids in unreadIds.
     */
    private final ArrayList<String> unreadIds = new ArrayList<>();

    public NotificationsFragment() {
        // Starting with a non-null value lets onActivityResult pass selectedId to getRecord before
        // any notification has been opened.
        selectedId = ("");
    }

    /**
     * Opens the item a notification link points to; the parts are the item type and its id.
     */
    private static void openLink(ArrayList<String> linkParts) {
        Intrinsics.checkNotNullParameter(linkParts, "$linkParts");
        App app = App.Companion.getInstance();
        // onActivityResult only posts this when the split gave exactly two parts. For link
        // "event/42" the parts are "event" and "42", and openPage receives those with false.
        String itemType = linkParts.get(0);
        String itemId = linkParts.get(1);
        app.openPage(itemType, itemId, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the host does not call this fragment's onCreateOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");

        inflater.inflate(R.menu.popup, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.notifications_view, container, false);
    }

    @Override
    public void loadData() {
        addSection(new SectionData(""));
        BandDataStore database = App.Companion.getInstance().getDatabase();
        // Ids are requested sorted by the datetime field, with the selected project passed in a
        // one-element list.
        ArrayList<String> notificationIds = database.listSortedIds(BandDataStore.TableName.notifications, "datetime",
                kotlin.collections.CollectionsKt.arrayListOf(new String[]{App.Companion.getInstance().getSelectedProject()}),
                null, false, true);

        // Both lists are cleared first, so a repeated load does not duplicate ids.
        getUserIds().clear();
        getUnreadIds().clear();
        for (String id : notificationIds) {
            DefaultValueMap notificationFields = database.getRecord(BandDataStore.TableName.notifications, id);
            // Missing records are skipped. Intrinsics.areEqual treats two nulls as equal, so a
            // record without a user field matches only when the selected user is also null.
            if (notificationFields != null) {
                if (Intrinsics.areEqual(((HashMap<?, ?>) notificationFields).get("user"), App.Companion.getInstance().getSelectedUser())) {
                    getUserIds().add(id);
                    getUnreadIds().add(id);
                }
            }
        }

        // Each record is read again here; one that is gone by now is skipped by the null check
        // below.
        for (String id : getUnreadIds()) {

            DefaultValueMap notificationFields = database.getRecord(BandDataStore.TableName.notifications, id);

            if (notificationFields == null) {
                continue;
            }
            String subject = (String) ((HashMap<?, ?>) notificationFields).get("subject");
            String text = (String) ((HashMap<?, ?>) notificationFields).get("text");
            String link = (String) ((HashMap<?, ?>) notificationFields).get("link");
            String datetime = (String) ((HashMap<?, ?>) notificationFields).get("datetime");

            String formattedDate = FormatHelper.Formatter.formatParsedDate(datetime, true, true, false);


            // For a formatted date D and subject "Rehearsal moved", the title is "D: Rehearsal
            // moved".
            String title = formattedDate + ": " + subject;
            // Icon and colour come from the first matching link prefix, checked in the order
            // set_list, event, action. "event/42" gets the event icon and schedule colour; any
            // other link keeps image 0 and the getPitchTextColumn value.
            int image = 0;
            int color = App.Companion.getInstance().getPitchTextColumn();
            if (kotlin.text.StringsKt.startsWith(link, "set_list", false)) {
                image = R.drawable.set;
                color = App.Companion.getInstance().getBackgroundColor();
            } else if (kotlin.text.StringsKt.startsWith(link, "event", false)) {
                image = R.drawable.event;
                color = App.Companion.getInstance().getScheduleColor();
            } else if (kotlin.text.StringsKt.startsWith(link, "action", false)) {
                image = R.drawable.action;
                color = App.Companion.getInstance().getAccentColor();
            }

            ListItem item = new ListItem(id);
            item.setItemType(ListItem.ItemType.plain);
            item.setTitle(title);
            item.setSubtitle(text);
            // A tap calls showNotification through NotificationSelectFunction, with the string the
            // list item passes.
            item.setOnItemClick(new NotificationSelectFunction(this));
            item.setSelectable(true);
            item.setIconRes(image);
            item.setIconColor(color);
            addCell(getSectionCount(), item);

            // A record whose viewed field is not truthy is written as "1", so later loads leave it
            // alone. dirty makes finishPopup save and sync that change.
            if (!TextHelper.helpers.isTruthy((String) ((HashMap<?, ?>) notificationFields).get("viewed"))) {
                database.writeField(BandDataStore.TableName.notifications, id, "viewed", "1");
                dirty = true;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        boolean handled;
        // The done button closes through finishPopup; any other item goes to the base class.
        if (item.getItemId() == R.id.done_button) {
            finishPopup();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);

        // Each lookup is checked for null before the cast, so a layout lacking one of these ids
        // fails here rather than later.
        View toolbar = view.findViewById(R.id.edit_toolbar);
        Intrinsics.checkNotNullExpressionValue(toolbar, "view.findViewById(R.id.edit_toolbar)");
        setEditToolbar((LinearLayout) toolbar);

        View editToolbarBorder = view.findViewById(R.id.edit_toolbar_border);
        Intrinsics.checkNotNullExpressionValue(editToolbarBorder, "view.findViewById(R.id.edit_toolbar_border)");
        setEditToolbarBorder((LinearLayout) editToolbarBorder);

        View clearButton = view.findViewById(R.id.clear_button);
        Intrinsics.checkNotNullExpressionValue(clearButton, "view.findViewById(R.id.clear_button)");
        setClearButton((Button) clearButton);

        // The values from getRowCount and getPageIndex are used as colour ints for the toolbar and
        // its border.
        getEditToolbar().setBackgroundColor(App.Companion.getInstance().getRowCount());
        getEditToolbarBorder().setBackgroundColor(App.Companion.getInstance().getPageIndex());

        getClearButton().setTextColor(App.Companion.getInstance().getSpan());
        getClearButton().setTypeface(App.Companion.getInstance().getRegularFont());

        // Clicks arrive in onClick, which reacts only to the clear button id.
        getClearButton().setOnClickListener(this);
    }

    @Override
    public void updateTitle() {
        String string = getContext().getString(TextHelper.helpers.localizeHeading(getContext(), R.string.NOTIFICATIONS));
        Intrinsics.checkNotNullExpressionValue(string, "this.context.getString(S\u2026 R.string.NOTIFICATIONS))");
        setTitle(string);
    }

    @Override
    public void onResume() {
        super.onResume();
        reload(true, true);
        updateTitle();
    }

    public final void deleteAllNotifications() {
        BandDataStore database = App.Companion.getInstance().getDatabase();
        // Only ids listed by the last loadData are removed, so other users' notifications stay. A
        // single saveAndSync follows the whole loop.
        for (String id : getUnreadIds()) {
            database.removeRecord(BandDataStore.TableName.notifications, id, true);
        }
        App.Companion.getInstance().saveAndSync(true, true);
        App.Companion.getInstance().getUtilityToolbar().refreshButtons("notifications");
        // Outside a popup the screen stays open after deleting.
        if (isPopup()) {
            finishPopup();
        }
    }

    public final void showClearConfirmation() {
        InputDialogFragment dialog = new InputDialogFragment();
        Bundle dialogBundle = new Bundle();
        dialogBundle.putString("title", getContext().getString(R.string.CLEAR_NOTIFICATIONS));
        dialogBundle.putString("message", getContext().getString(R.string.CONFIRM_CLEAR_NOTIFICATIONS));
        dialogBundle.putString("button1Text", getContext().getString(R.string.BUTTON_CLEAR));
        dialogBundle.putString("button2Text", getContext().getString(R.string.BUTTON_CANCEL));
        dialog.setArguments(dialogBundle);
        // The request code goes through toUnsignedShort, and onActivityResult converts
        // confirmDelete the same way, so the two codes compare equal.
        dialog.setTargetFragment(this, LayoutUtilsKt.utils.toUnsignedShort(R.id.confirmDelete));
        dialog.show(getFragmentManager(), "confirmDelete");
    }

    public final void finishPopup() {
        // A sync happens only if a reload marked something as viewed, so closing an
        // unchanged list costs nothing.
        if (dirty) {
            App.Companion.getInstance().saveAndSync(true, false);
            App.Companion.getInstance().updateNotifications();
        }
        // When the screen is not hosted in an ALPopup, the save above still happens but nothing is
        // closed.
        if (getActivity() instanceof ALPopup) {
            ALActivity activity = getActivity();
            ALPopup popup = null;
            if (activity instanceof ALPopup) {
                popup = (ALPopup) activity;
            }
            if (popup != null) {
                popup.finishWithResult(null);
            }
        }
    }

    /**
     * Returns the field itself, so callers see later changes made by loadData.
     */
    public final ArrayList<String> getUserIds() {
        return userIds;
    }

    public final ArrayList<String> getUnreadIds() {
        return unreadIds;
    }

    /** True when the list is shown in its own popup activity. */
    private boolean isPopup() {
        return getActivity() instanceof ALPopup;
    }

    /**
     * Throws UninitializedPropertyAccessException until onViewCreated has set the button; the null
     * return after it is never reached.
     */
    public final Button getClearButton() {
        Button button = this.clearButton;
        if (button != null) {
            return button;
        }
        Intrinsics.throwUninitializedPropertyAccessException("clearButton");
        return null;
    }

    public final LinearLayout getEditToolbar() {
        LinearLayout linearLayout = this.editToolbar;
        if (linearLayout != null) {
            return linearLayout;
        }
        Intrinsics.throwUninitializedPropertyAccessException("editToolbar");
        return null;
    }

    @Override
    public void onClick(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Views with any other id are ignored.
        if (view.getId() == R.id.clear_button) {
            showClearConfirmation();
        }
    }

    public final LinearLayout getEditToolbarBorder() {
        LinearLayout linearLayout = this.editToolbarBorder;
        if (linearLayout != null) {
            return linearLayout;
        }
        Intrinsics.throwUninitializedPropertyAccessException("editToolbarBorder");
        return null;
    }

    public final void showNotification(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        DefaultValueMap notificationFields = App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.notifications, id);
        // Ids with no record are ignored, and selectedId keeps its previous value.
        if (notificationFields == null) {
            return;
        }

        String subject = (String) ((HashMap<?, ?>) notificationFields).get("subject");
        String text = (String) ((HashMap<?, ?>) notificationFields).get("text");

        InputDialogFragment dialog = new InputDialogFragment();
        Bundle dialogBundle = new Bundle();
        dialogBundle.putString("title", subject);
        dialogBundle.putString("message", text);
        dialogBundle.putString("button1Text", getContext().getString(R.string.BUTTON_VIEW));
        dialogBundle.putString("button2Text", getContext().getString(R.string.BUTTON_CANCEL));
        dialog.setArguments(dialogBundle);
        dialog.setTargetFragment(this, LayoutUtilsKt.utils.toUnsignedShort(R.id.notificationView));
        dialog.show(getFragmentManager(), "notificationView");

        // Stored after the dialog is shown; onActivityResult looks this id up again when the
        // dialog returns result 1.
        this.selectedId = id;
    }

    public final void setClearButton(Button button) {
        Intrinsics.checkNotNullParameter(button, "<set-?>");
        this.clearButton = button;
    }

    public final void setEditToolbar(LinearLayout linearLayout) {
        Intrinsics.checkNotNullParameter(linearLayout, "<set-?>");
        this.editToolbar = linearLayout;
    }

    public final void setEditToolbarBorder(LinearLayout linearLayout) {
        Intrinsics.checkNotNullParameter(linearLayout, "<set-?>");
        this.editToolbarBorder = linearLayout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        Intrinsics.checkNotNullParameter(resultData, "resultData");
        // Result 1 from the notificationView dialog opens the link of selectedId. For
        // "set_list/7", split gives two parts and the page is scheduled; any other part count
        // opens nothing, but finishPopup still runs.
        if (requestCode == LayoutUtilsKt.utils.toUnsignedShort(R.id.notificationView) && resultCode == 1) {
            // If the record has been removed since the dialog opened, this returns without closing
            // the popup.
            DefaultValueMap notificationFields = App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.notifications, selectedId);
            if (notificationFields == null) {
                return;
            }
            String link = (String) ((HashMap<?, ?>) notificationFields).get("link");
            ArrayList<String> linkParts = TextHelper.helpers.split(link, "/");
            if (linkParts.size() == 2) {
                // finishPopup runs right away, and openLink runs one second later on the timer
                // handler.
                App.Companion.getInstance().getTimerHandler().postDelayed(() -> openLink(linkParts), 1000L);
            }
            finishPopup();
        } else if (requestCode == LayoutUtilsKt.utils.toUnsignedShort(R.id.confirmDelete) && resultCode == 1) {
            deleteAllNotifications();
        }
    }
}
