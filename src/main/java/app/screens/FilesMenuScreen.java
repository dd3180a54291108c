/*
 * Shows a one-section menu with a files row and a file-categories row, both tinted with the app's
 * highlight colour, and opens the matching screen when one is tapped. Each row's listener passes
 * its id to openFileSection. openFileSection compares that id against the two known ids and shows
 * either a file list or a category list bound to the fileCategories table.
 */
package app.screens;

import android.os.Bundle;

import app.table.ButtonTableFragment;
import app.table.SectionData;
import app.table.TableFragment;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import app.util.TextHelper;

public final class FilesMenuScreen extends ButtonTableFragment {

    @Override
    public void onCreate(Bundle bundle) {
        setUseBackgroundImage(true);
        setShowShortcuts(true);
        super.onCreate(bundle);
    }

    @Override
    public void loadData() {
        addSection(new SectionData(""));
        ListItem item = new ListItem("files");
        item.setType(ListItem.ItemType.navigation);
        String str = getContext().getString(TextHelper.Helpers.localizeHeading(getContext(), R.string.FILES));
        item.setTitle(str);
        item.setClickListener(new Function1<String, Unit>() {
            public Unit invoke(String id) {
                openFileSection(id);
                return Unit.INSTANCE;
            }
        });
        item.setEnabled(true);
        item.setIconRes(R.drawable.folder);
        item.setIconColor(App.Companion.getInstance().getColorHighlight());
        // getSectionCount() is read after the single addSection, so both rows are added with the
        // same section index.
        addCell(getSectionCount(), item);

        ListItem categoriesItem = new ListItem("fileCategories");
        categoriesItem.setType(ListItem.ItemType.navigation);
        String categoriesTitle = getContext().getString(TextHelper.Helpers.localizeHeading(getContext(), R.string.CATEGORIES));
        categoriesItem.setTitle(categoriesTitle);
        categoriesItem.setClickListener(new Function1<String, Unit>() {
            public Unit invoke(String id) {
                openFileSection(id);
                return Unit.INSTANCE;
            }
        });
        categoriesItem.setEnabled(true);
        categoriesItem.setIconRes(R.drawable.tag);
        categoriesItem.setIconColor(App.Companion.getInstance().getColorHighlight());
        addCell(getSectionCount(), categoriesItem);
    }

    /**
     * Intrinsics.areEqual is null-safe equality, so a null or unrecognised id falls through both
     * branches and nothing is shown. The ids compared here must match those given to the ListItem
     * constructors in loadData.
     */
    public final void openFileSection(String id) {
        if (Intrinsics.areEqual(id, "files")) {
            App.Companion.getInstance().showFragment(getActivity(), new FilesListFragment(), false);
        } else if (Intrinsics.areEqual(id, "fileCategories")) {
            CategoryListScreen fragment = new CategoryListScreen();
            fragment.setTable(BandDataStore.TableName.fileCategories);
            App.Companion.getInstance().showFragment(getActivity(), fragment, false);
        }
    }

    @Override
    public void completePicking() {
        // Restores the files heading as the title and reloads the rows before the base class
        // finishes picking.
        setTitle(getContext().getString(R.string.FILES));
        this.refreshTable(true, false);
        super.completePicking();
    }
}
