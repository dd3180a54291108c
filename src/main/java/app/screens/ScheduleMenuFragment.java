/*
 * Builds the schedule menu table and opens the screen picked from it. loadData adds a calendar
 * cell in its own section, then a section of navigation cells, each carrying a bound reference
 * whose invoke calls select on this fragment. select maps the ids used for those cells to a new
 * screen; in split view the calendar goes to the main view's detail pane, while other known ids go
 * through App's showFragment. pendingSelection is the only state held here, set from outside
 * through setPendingSelection and consumed by select.
 */
package app.screens;

import android.content.Context;
import android.os.Bundle;

import app.table.SectionData;
import app.table.TableFragment;
import app.util.TextHelper;
import app.util.TextHelper.Helpers;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;
import com.lanritor.bandhelper.subclasses.ALActivity;

public final class ScheduleMenuFragment extends TableFragment {
    // handed to the calendar the next time it opens in the split view
    private String pendingSelection;

    /**
     * The background-image and shortcut flags are set before super.onCreate so they are already in
     * place while the superclass's onCreate runs.
     */
    @Override
    public void onCreate(Bundle bundle) {
        setUseBackgroundImage(true);
        setShowShortcuts(true);
        super.onCreate(bundle);
    }

    @Override
    public void loadData() {
        // An empty-titled section holds only the calendar cell; a second one is added below for
        // the rest.
        addSection(new SectionData(""));
        App.Companion app = App.Companion;
        // In split view the calendar cell is plain rather than navigation, matching select, which
        // puts the calendar in the detail pane there instead of calling showFragment.
        ListItem.ItemType calendarType = app.getInstance().getMainView().isSplitView()
                ? ListItem.ItemType.plain
                : ListItem.ItemType.navigation;
        ListItem calendarItem = new ListItem("calendar");
        calendarItem.setType(calendarType);
        Context context = getContext();
        Helpers helpers = TextHelper.Helpers;
        // localizeHeading returns a string resource id, which getString then turns into the label
        // text.
        String calendarLabel = context.getString(helpers.localizeHeading(getContext(), R.string.CALENDAR));
        calendarItem.setLabel(calendarLabel);
        // The bound reference's invoke calls select on this fragment with the String it receives.
        calendarItem.setOnSelect(new CalendarSelect(this));
        calendarItem.setClickable(true);
        calendarItem.setIconResource(2131099918);
        calendarItem.setIconTint(app.getInstance().getScheduleColor());
        // Every addCell here passes getSectionCount() read after the latest addSection, so the
        // calendar gets one value and all later cells share the next one.
        addCell(getSectionCount(), calendarItem);
        addSection(new SectionData(""));
        ListItem eventsItem = new ListItem("events");
        ListItem.ItemType navigation = ListItem.ItemType.navigation;
        eventsItem.setType(navigation);
        String eventsLabel = getContext().getString(helpers.localizeHeading(getContext(), R.string.EVENTS));
        eventsItem.setLabel(eventsLabel);
        eventsItem.setOnSelect(new EventsSelect(this));
        eventsItem.setClickable(true);
        eventsItem.setIconResource(2131099942);
        eventsItem.setIconTint(app.getInstance().getScheduleColor());
        addCell(getSectionCount(), eventsItem);
        // categories and documents are hidden when the schedule is personal only
        if (!helpers.isTruthy(app.getInstance().getSetting("schedulePersonalOnly"))) {
            ListItem categoriesItem = new ListItem("eventCategories");
            categoriesItem.setType(navigation);
            String categoriesLabel = getContext().getString(helpers.localizeHeading(getContext(), R.string.CATEGORIES));
            categoriesItem.setLabel(categoriesLabel);
            categoriesItem.setOnSelect(new CategoriesSelect(this));
            categoriesItem.setClickable(true);
            categoriesItem.setIconResource(2131099919);
            categoriesItem.setIconTint(app.getInstance().getScheduleColor());
            addCell(getSectionCount(), categoriesItem);
        }
        ListItem customFieldsItem = new ListItem("customFields");
        customFieldsItem.setType(navigation);
        String customFieldsLabel = getContext().getString(helpers.localizeHeading(getContext(), R.string.CUSTOM_FIELDS));
        customFieldsItem.setLabel(customFieldsLabel);
        customFieldsItem.setOnSelect(new CustomFieldsSelect(this));
        customFieldsItem.setClickable(true);
        customFieldsItem.setIconResource(2131099923);
        customFieldsItem.setIconTint(app.getInstance().getScheduleColor());
        addCell(getSectionCount(), customFieldsItem);
        // The same setting is read again here; when it is truthy the second section ends with two
        // cells, events and customFields, otherwise with four: events, eventCategories,
        // customFields, documents.
        if (!helpers.isTruthy(app.getInstance().getSetting("schedulePersonalOnly"))) {
            ListItem documentsItem = new ListItem("documents");
            documentsItem.setType(navigation);
            String documentsLabel = getContext().getString(helpers.localizeHeading(getContext(), R.string.DOCUMENTS));
            documentsItem.setLabel(documentsLabel);
            documentsItem.setOnSelect(new DocumentsSelect(this));
            documentsItem.setClickable(true);
            documentsItem.setIconResource(2131099924);
            documentsItem.setIconTint(app.getInstance().getScheduleColor());
            addCell(getSectionCount(), documentsItem);
        }
    }

    /**
     * Stores the value select uses the next time it opens the calendar in split view; passing null
     * clears it.
     */
    public final void setPendingSelection(String str) {
        this.pendingSelection = str;
    }

    /**
     * A null id throws NullPointerException, since a switch on a String dereferences it; the ids
     * handled match those given to the ListItems in loadData.
     */
    public final void select(String id) {
        TableFragment screen;
        switch (id) {
            case "events":
                screen = new EventsFragment();
                break;
            case "calendar":
                screen = new EventCalendarFragment();
                break;
            case "customFields": {
                CustomFieldsFragment customFieldsFragment = new CustomFieldsFragment();
                customFieldsFragment.setTable(BandDataStore.TableName.events);
                screen = customFieldsFragment;
                break;
            }
            case "eventCategories": {
                CategoryListScreen categoryListScreen = new CategoryListScreen();
                categoryListScreen.setTable(BandDataStore.TableName.eventCategories);
                screen = categoryListScreen;
                break;
            }
            case "documents": {
                DocumentListFragment documentListFragment = new DocumentListFragment();
                documentListFragment.setTable(BandDataStore.TableName.events);
                screen = documentListFragment;
                break;
            }
            // Any other id returns without creating or showing a screen.
            default:
                return;
        }
        // Only the calendar in split view takes this branch; the split-view state is read again
        // here rather than taken from when loadData built the cells.
        if ("calendar".equals(id) && App.Companion.getInstance().getMainView().isSplitView()) {
            String pendingSelection2 = this.pendingSelection;
            // screen is an EventCalendarFragment here because id was calendar; a null
            // pendingSelection leaves the month unset.
            if (pendingSelection2 != null) {
                ((EventCalendarFragment) screen).setCurrentMonth(pendingSelection2);
                // Cleared after use so a stored value applies to one calendar opening only.
                setPendingSelection(null);
            }
            // The return skips showFragment, so in split view the calendar goes only to the detail
            // pane.
            App.Companion.getInstance().getMainView().setDetailController(screen);
            return;
        }
        // Every non-calendar screen, and the calendar outside split view, goes through
        // showFragment with the hosting activity cast to ALActivity and false as the last
        // argument.
        App.Companion.getInstance().showFragment((ALActivity) getActivity(), screen, false);
    }

    /**
     * Sets the picker title to the schedule string and configures the toolbar before delegating to
     * the superclass.
     */
    @Override
    public void completePicking() {
        setPickerTitle(getContext().getString(R.string.SCHEDULE));
        this.setupToolbar(true, false);
        super.completePicking();
    }
}
