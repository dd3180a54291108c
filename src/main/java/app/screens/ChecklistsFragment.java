/*
 * Builds a small menu screen with two navigation rows, checklists and checklist categories, each
 * tinted with the app's red colour and wired to select through a function object. select maps the
 * id it receives to a new screen: a ChecklistsFragment2 for checklists, or a CategoryListScreen
 * bound to the checklistCategories table for categories. It then asks the app to show that screen
 * in the current activity. Any other id is ignored and nothing is shown.
 */
package app.screens;

import android.os.Bundle;

import app.table.Screen;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

import kotlin.jvm.internal.Intrinsics;

public final class ChecklistsFragment extends TableFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These flags are set before super.onCreate, so the base setup already sees them.
        setUseBackgroundImage(true);
        setShowShortcuts(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void loadData() {
        addSection(new SectionData(""));
        ListItem listItem = new ListItem("checklists");
        listItem.setItemType(ListItem.ItemType.navigation);
        TextHelper.Helpers helpers = TextHelper.Helpers;
        // The heading resource id goes through localizeHeading first, and the id it returns is
        // what getString resolves.
        listItem.setTitle(getContext().getString(helpers.localizeHeading(getContext(), R.string.CHECKLISTS)));
        // ChecklistSelector and CategorySelector both call the same select method, so the screen
        // opened depends only on the String passed in.
        listItem.setOnSelect(new ChecklistSelector(this));
        listItem.setSelectable(true);
        listItem.setIconRes(2131099920);
        listItem.setIconTint(App.Companion.getInstance().getColorRed());
        addCell(getSectionCount(), listItem);
        ListItem listItem2 = new ListItem("checklistCategories");
        listItem2.setItemType(ListItem.ItemType.navigation);
        listItem2.setTitle(getContext().getString(helpers.localizeHeading(getContext(), R.string.CATEGORIES)));
        listItem2.setOnSelect(new CategorySelector(this));
        listItem2.setSelectable(true);
        listItem2.setIconRes(2131099919);
        listItem2.setIconTint(App.Companion.getInstance().getColorRed());
        addCell(getSectionCount(), listItem2);
    }

    public final void select(String id) {
        Screen screen;
        Intrinsics.checkNotNullParameter(id, "id");
        if (Intrinsics.areEqual(id, "checklists")) {
            screen = new ChecklistsFragment2();
        } else if (!Intrinsics.areEqual(id, "checklistCategories")) {
            return;
        } else {
            CategoryListScreen categoryListScreen = new CategoryListScreen();
            screen = categoryListScreen;
            // Binds the generic category list to the checklistCategories table before it is shown.
            categoryListScreen.setTable(BandDataStore.TableName.checklistCategories);
        }
        App.Companion appCompanion = App.Companion;
        appCompanion.getInstance().showFragment(getActivity(), screen, false);
    }

    @Override
    public void completePicking() {
        // Unlike AboutFragment, the title and toolbar are set before the base completePicking
        // runs.
        setPickerTitle(getContext().getString(R.string.CHECKLISTS));
        this.setupToolbar(true, false);
        super.completePicking();
    }
}
