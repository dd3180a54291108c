/*
 * Builds a navigation menu of contact-related screens and opens the one that is tapped. loadData
 * adds two sections of rows: contacts and actions in the first, and categories, custom fields and
 * documents in the second. Each row gets a localized title, an icon tinted with the app accent
 * colour, and a click listener that hands the row id to openSection. openSection maps that id to a
 * new screen, sets the data table on the screens that take one, and asks App to show it.
 */
package app.screens;

import android.os.Bundle;

import app.table.Screen;
import app.table.SectionData;
import app.table.TableFragment;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import app.util.TextHelper;

public final class ContactsMenuScreen extends TableFragment {

    @Override
    public void onCreate(Bundle bundle) {
        // Both display flags are set before super.onCreate runs, so they are already in place when
        // the base class's creation code executes.
        setUseBackgroundImage(true);
        setShowShortcuts(true);
        super.onCreate(bundle);
    }

    @Override
    public void loadData() {
        // Each addCell passes getSectionCount() as it stands at that moment, so the three rows
        // added after the second addSection get a section index one higher than the first two;
        // moving a row across that call moves it to the other group.
        addSection(new SectionData(""));
        ListItem item = new ListItem("contacts");
        item.setType(ListItem.ItemType.navigation);
        // localizeHeading takes a string resource id and returns one, which getString then turns
        // into the displayed title.
        String str = getContext().getString(TextHelper.Helpers.localizeHeading(getContext(), R.string.CONTACTS));
        item.setTitle(str);
        // The listener forwards the id it receives to openSection; the id given to the ListItem
        // constructor must match a case there, or a tap opens nothing.
        item.setClickListener(new Function1<String, Unit>() {
            public Unit invoke(String id) {
                openSection(id);
                return Unit.INSTANCE;
            }
        });
        item.setEnabled(true);
        item.setIconRes(R.drawable.user);
        item.setIconColor(App.Companion.getInstance().getAccentColor());
        addCell(getSectionCount(), item);

        ListItem actionsItem = new ListItem("actions");
        actionsItem.setType(ListItem.ItemType.navigation);
        String actionsTitle = getContext().getString(TextHelper.Helpers.localizeHeading(getContext(), R.string.ACTIONS));
        actionsItem.setTitle(actionsTitle);
        actionsItem.setClickListener(new Function1<String, Unit>() {
            public Unit invoke(String id) {
                openSection(id);
                return Unit.INSTANCE;
            }
        });
        actionsItem.setEnabled(true);
        actionsItem.setIconRes(R.drawable.action);
        actionsItem.setIconColor(App.Companion.getInstance().getAccentColor());
        addCell(getSectionCount(), actionsItem);

        addSection(new SectionData(""));
        ListItem categoriesItem = new ListItem("contactCategories");
        categoriesItem.setType(ListItem.ItemType.navigation);
        String categoriesTitle = getContext().getString(TextHelper.Helpers.localizeHeading(getContext(), R.string.CATEGORIES));
        categoriesItem.setTitle(categoriesTitle);
        categoriesItem.setClickListener(new Function1<String, Unit>() {
            public Unit invoke(String id) {
                openSection(id);
                return Unit.INSTANCE;
            }
        });
        categoriesItem.setEnabled(true);
        categoriesItem.setIconRes(R.drawable.tag);
        categoriesItem.setIconColor(App.Companion.getInstance().getAccentColor());
        addCell(getSectionCount(), categoriesItem);

        ListItem customFieldsItem = new ListItem("customFields");
        customFieldsItem.setType(ListItem.ItemType.navigation);
        String customFieldsTitle = getContext().getString(TextHelper.Helpers.localizeHeading(getContext(), R.string.CUSTOM_FIELDS));
        customFieldsItem.setTitle(customFieldsTitle);
        customFieldsItem.setClickListener(new Function1<String, Unit>() {
            public Unit invoke(String id) {
                openSection(id);
                return Unit.INSTANCE;
            }
        });
        customFieldsItem.setEnabled(true);
        customFieldsItem.setIconRes(R.drawable.pencil);
        customFieldsItem.setIconColor(App.Companion.getInstance().getAccentColor());
        addCell(getSectionCount(), customFieldsItem);

        ListItem documentsItem = new ListItem("documents");
        documentsItem.setType(ListItem.ItemType.navigation);
        String documentsTitle = getContext().getString(TextHelper.Helpers.localizeHeading(getContext(), R.string.DOCUMENTS));
        documentsItem.setTitle(documentsTitle);
        documentsItem.setClickListener(new Function1<String, Unit>() {
            public Unit invoke(String id) {
                openSection(id);
                return Unit.INSTANCE;
            }
        });
        documentsItem.setEnabled(true);
        documentsItem.setIconRes(R.drawable.document);
        documentsItem.setIconColor(App.Companion.getInstance().getAccentColor());
        addCell(getSectionCount(), documentsItem);
    }

    public final void openSection(String id) {
        // Left unassigned here; every case either assigns it before break or returns, so
        // showFragment is only reached with a screen set.
        Screen screen;
        // A fresh screen is created on each tap. For example, the row built as new
        // ListItem("documents") lands in the documents case, gets a DocumentListFragment bound to
        // the contacts table, and is shown. Any id without a case reaches default and returns
        // before showFragment.
        switch (id) {
            // Categories read the contactCategories table, while custom fields and documents below
            // are both bound to the contacts table.
            case "contactCategories": {
                CategoryListScreen categoryFragment = new CategoryListScreen();
                screen = categoryFragment;
                categoryFragment.setTable(BandDataStore.TableName.contactCategories);
                break;
            }
            case "actions":
                screen = new ActionsFragment();
                break;
            case "contacts":
                screen = new ContactsFragment();
                break;
            case "customFields": {
                CustomFieldsFragment customFieldsFragment = new CustomFieldsFragment();
                screen = customFieldsFragment;
                customFieldsFragment.setTable(BandDataStore.TableName.contacts);
                break;
            }
            case "documents": {
                DocumentListFragment documentFragment = new DocumentListFragment();
                screen = documentFragment;
                documentFragment.setTable(BandDataStore.TableName.contacts);
                break;
            }
            default:
                // unknown ids open nothing
                return;
        }
        App.Companion.getInstance().showFragment(getActivity(), screen, false);
    }

    @Override
    public void completePicking() {
        // Sets the picker title back to the contacts heading and reloads the rows before the base
        // class finishes picking.
        setPickerTitle(getContext().getString(R.string.CONTACTS));
        this.refreshTable(true, false);
        super.completePicking();
    }
}
