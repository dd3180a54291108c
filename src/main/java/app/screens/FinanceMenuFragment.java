/*
 * Builds the finance menu as a fixed list of cells and opens the matching screen when one is
 * picked. loadData puts totals alone in the first section and the transaction-related entries in a
 * second. It hides funds, categories and documents when the financePersonalOnly setting is truthy.
 * Each cell's selection callback passes its id to openSection. openSection maps the id to a new
 * screen and sets its table where needed, then either pushes it or, for totals in split view,
 * places it in the detail pane.
 */
package app.screens;

import android.os.Bundle;

import app.base.ImportPickerFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.LayoutUtilsKt;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class FinanceMenuFragment extends TableFragment {
    @Override
    public void onCreate(Bundle bundle) {
        // Both flags are set before super.onCreate so the base class has them while it creates the
        // screen.
        setUseBackgroundImage(true);
        setShowShortcuts(true);
        super.onCreate(bundle);
    }

    @Override
    public void loadData() {
        addSection(new SectionData(""));

        App.Companion companion = App.Companion;
        // Totals shows as plain in split view because openSection puts it in the detail pane there
        // instead of pushing a new screen; the other cells always use navigation.
        ListItem.ItemType itemType = companion.getInstance().getMainView().isSplitView() ? ListItem.ItemType.plain : ListItem.ItemType.navigation;

        // The id given to each ListItem is the key openSection switches on, so an id with no
        // matching case leaves the cell doing nothing.
        ListItem listItem = new ListItem("totals");
        listItem.setItemType(itemType);
        String string = getContext().getString(TextHelper.Helpers.localizeHeading(getContext(), R.string.TOTALS));
        Intrinsics.checkNotNullExpressionValue(string, "this.context.getString(S…ontext, R.string.TOTALS))");
        listItem.setTitle(string);
        listItem.setOnSelected(new Function1<String, Unit>() {
            @Override
            public Unit invoke(String str) {
                openSection(str);
                return Unit.INSTANCE;
            }
        });
        listItem.setEditable(true);
        listItem.setIconResource(2131099952);
        // Icons come from fixed resource ids and each cell takes the app's default color.
        listItem.setColor(companion.getInstance().getDefaultColor());
        addCell(getSectionCount(), listItem);

        // A second empty-titled section separates the list entries from the totals cell.
        addSection(new SectionData(""));

        ListItem listItem2 = new ListItem("transactions");
        ListItem.ItemType itemType2 = ListItem.ItemType.navigation;
        listItem2.setItemType(itemType2);
        String string2 = getContext().getString(TextHelper.Helpers.localizeHeading(getContext(), R.string.TRANSACTIONS));
        Intrinsics.checkNotNullExpressionValue(string2, "this.context.getString(S…, R.string.TRANSACTIONS))");
        listItem2.setTitle(string2);
        listItem2.setOnSelected(new Function1<String, Unit>() {
            @Override
            public Unit invoke(String str) {
                openSection(str);
                return Unit.INSTANCE;
            }
        });
        listItem2.setEditable(true);
        listItem2.setIconResource(2131099926);
        listItem2.setColor(companion.getInstance().getDefaultColor());
        addCell(getSectionCount(), listItem2);

        // With personal-only finance, funds and categories are left out while transactions and
        // custom fields still show.
        if (!TextHelper.Helpers.isTruthy(companion.getInstance().getSetting("financePersonalOnly"))) {
            ListItem listItem3 = new ListItem("funds");
            listItem3.setItemType(itemType2);
            String string3 = getContext().getString(TextHelper.Helpers.localizeHeading(getContext(), R.string.FUNDS));
            Intrinsics.checkNotNullExpressionValue(string3, "this.context.getString(S…context, R.string.FUNDS))");
            listItem3.setTitle(string3);
            listItem3.setOnSelected(new Function1<String, Unit>() {
                @Override
                public Unit invoke(String str) {
                    openSection(str);
                    return Unit.INSTANCE;
                }
            });
            listItem3.setEditable(true);
            listItem3.setIconResource(2131099927);
            listItem3.setColor(companion.getInstance().getDefaultColor());
            addCell(getSectionCount(), listItem3);

            ListItem listItem4 = new ListItem("transactionCategories");
            listItem4.setItemType(itemType2);
            String string4 = getContext().getString(TextHelper.Helpers.localizeHeading(getContext(), R.string.CATEGORIES));
            Intrinsics.checkNotNullExpressionValue(string4, "this.context.getString(S…xt, R.string.CATEGORIES))");
            listItem4.setTitle(string4);
            listItem4.setOnSelected(new Function1<String, Unit>() {
                @Override
                public Unit invoke(String str) {
                    openSection(str);
                    return Unit.INSTANCE;
                }
            });
            listItem4.setEditable(true);
            listItem4.setIconResource(2131099919);
            listItem4.setColor(companion.getInstance().getDefaultColor());
            addCell(getSectionCount(), listItem4);
        }

        ListItem listItem5 = new ListItem("customFields");
        listItem5.setItemType(itemType2);
        String string5 = getContext().getString(TextHelper.Helpers.localizeHeading(getContext(), R.string.CUSTOM_FIELDS));
        Intrinsics.checkNotNullExpressionValue(string5, "this.context.getString(S… R.string.CUSTOM_FIELDS))");
        listItem5.setTitle(string5);
        listItem5.setOnSelected(new Function1<String, Unit>() {
            @Override
            public Unit invoke(String str) {
                openSection(str);
                return Unit.INSTANCE;
            }
        });
        listItem5.setEditable(true);
        listItem5.setIconResource(2131099923);
        listItem5.setColor(companion.getInstance().getDefaultColor());
        addCell(getSectionCount(), listItem5);

        // Documents is hidden under the same setting, so in personal-only mode the second section
        // holds just transactions and custom fields.
        if (!TextHelper.Helpers.isTruthy(companion.getInstance().getSetting("financePersonalOnly"))) {
            ListItem listItem6 = new ListItem("documents");
            listItem6.setItemType(itemType2);
            String string6 = getContext().getString(TextHelper.Helpers.localizeHeading(getContext(), R.string.DOCUMENTS));
            Intrinsics.checkNotNullExpressionValue(string6, "this.context.getString(S…ext, R.string.DOCUMENTS))");
            listItem6.setTitle(string6);
            listItem6.setOnSelected(new Function1<String, Unit>() {
                @Override
                public Unit invoke(String str) {
                    openSection(str);
                    return Unit.INSTANCE;
                }
            });
            listItem6.setEditable(true);
            listItem6.setIconResource(2131099924);
            listItem6.setColor(companion.getInstance().getDefaultColor());
            addCell(getSectionCount(), listItem6);
        }
    }

    public final void openSection(String str) {
        Intrinsics.checkNotNullParameter(str, "id");
        // Declared as ImportPickerFragment so each branch's screen fits one variable for the
        // shared show step below.
        ImportPickerFragment transactionListFragment;
        switch (str) {
            case "customFields": {
                // Custom fields are scoped to the transactions table, which also makes that screen
                // apply financePersonalOnly to its edit rights.
                CustomFieldsFragment customFieldsFragment = new CustomFieldsFragment();
                customFieldsFragment.setTable(BandDataStore.TableName.transactions);
                transactionListFragment = customFieldsFragment;
                break;
            }
            case "documents": {
                DocumentListFragment documentListFragment = new DocumentListFragment();
                documentListFragment.setTable(BandDataStore.TableName.transactions);
                transactionListFragment = documentListFragment;
                break;
            }
            case "funds":
                transactionListFragment = new FundListFragment();
                break;
            case "totals":
                // Tablet layouts get the distribution table and other layouts the summary table,
                // whether or not split view is on.
                transactionListFragment = LayoutUtilsKt.utils.isTabletLayout(getContext()) ? new DistributionTableFragment() : new SummaryTableFragment();
                break;
            case "transactionCategories": {
                CategoryListScreen categoryListScreen = new CategoryListScreen();
                // Categories use their own transactionCategories table rather than transactions.
                categoryListScreen.setTable(BandDataStore.TableName.transactionCategories);
                transactionListFragment = categoryListScreen;
                break;
            }
            case "transactions":
                transactionListFragment = new TransactionListFragment();
                break;
            default:
                // An unrecognized id returns without creating or showing anything.
                return;
        }
        // In split view the totals open in the detail pane
        if (!Intrinsics.areEqual(str, "totals") || !App.Companion.getInstance().getMainView().isSplitView()) {
            // Every id other than totals, and totals outside split view, is shown through
            // showFragment from this fragment's activity.
            App.Companion.getInstance().showFragment(getActivity(), transactionListFragment, false);
        } else {
            App.Companion.getInstance().getMainView().setDetailController(transactionListFragment);
        }
    }

    @Override
    public void completePicking() {
        // Unlike the practice log menu, the list is not reloaded here; only the title and toolbar
        // change before super.completePicking runs.
        setPickerTitle(getContext().getString(R.string.FINANCE));
        this.updateToolbar(true, false);
        super.completePicking();
    }
}
