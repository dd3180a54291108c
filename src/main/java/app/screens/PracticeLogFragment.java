/*
 * Builds the practice-log menu of three cells: totals in its own section, followed by sessions and
 * goals. Each cell's callback sends its id to openSection, which creates the matching screen. It
 * then either pushes that screen or, for totals in split view, sets it as the detail pane.
 */
package app.screens;

import android.os.Bundle;

import app.table.SectionData;
import app.table.TableFragment;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.superclasses.ListItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PracticeLogFragment extends TableFragment {
    @Override
    public void onCreate(Bundle bundle) {
        // Flags are set ahead of super.onCreate so the base class has them during creation, as in
        // the finance menu.
        setUseBackgroundImage(true);
        setShowShortcuts(true);
        super.onCreate(bundle);
    }

    @Override
    public void loadData() {
        addSection(new SectionData(""));

        ListItem listItem = new ListItem("totals");
        // Every cell here uses navigation style, including totals in split view, even though
        // openSection puts totals in the detail pane in that case.
        ListItem.ItemType itemType = ListItem.ItemType.navigation;
        listItem.setItemType(itemType);
        String string = getContext().getString(TextHelper.helpers.localizeHeading(getContext(), R.string.TOTALS));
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
        // Cells take the app's muted color rather than the default color used by the finance menu.
        listItem.setColor(App.Companion.getInstance().getMutedColor());
        addCell(getSectionCount(), listItem);

        addSection(new SectionData(""));

        ListItem listItem2 = new ListItem("sessions");
        listItem2.setItemType(itemType);
        String string2 = getContext().getString(TextHelper.helpers.localizeHeading(getContext(), R.string.SESSIONS));
        Intrinsics.checkNotNullExpressionValue(string2, "this.context.getString(S…text, R.string.SESSIONS))");
        listItem2.setTitle(string2);
        listItem2.setOnSelected(new Function1<String, Unit>() {
            @Override
            public Unit invoke(String str) {
                openSection(str);
                return Unit.INSTANCE;
            }
        });
        listItem2.setEditable(true);
        listItem2.setIconResource(2131099938);
        listItem2.setColor(App.Companion.getInstance().getMutedColor());
        addCell(getSectionCount(), listItem2);

        ListItem listItem3 = new ListItem("goals");
        listItem3.setItemType(itemType);
        String string3 = getContext().getString(TextHelper.helpers.localizeHeading(getContext(), R.string.GOALS));
        Intrinsics.checkNotNullExpressionValue(string3, "this.context.getString(S…context, R.string.GOALS))");
        listItem3.setTitle(string3);
        listItem3.setOnSelected(new Function1<String, Unit>() {
            @Override
            public Unit invoke(String str) {
                openSection(str);
                return Unit.INSTANCE;
            }
        });
        listItem3.setEditable(true);
        listItem3.setIconResource(2131099937);
        listItem3.setColor(App.Companion.getInstance().getMutedColor());
        addCell(getSectionCount(), listItem3);
    }

    public final void openSection(String str) {
        Intrinsics.checkNotNullParameter(str, "id");
        // Dispatch checks the hash of the id first and confirms with equals, so a string that only
        // shares a hash with goals, totals or sessions returns without opening anything.
        int hashCode = str.hashCode();
        TableFragment goalsFragment;
        if (hashCode != 1405079709) {
            if (hashCode != -867922513) {
                if (hashCode == 98526144 && str.equals("goals")) {
                    goalsFragment = new GoalsScreen();
                } else {
                    // Any id other than the three cell ids ends at one of these returns with no
                    // screen shown.
                    return;
                }
            } else if (str.equals("totals")) {
                goalsFragment = new PracticeLogTotalsScreen();
            } else {
                return;
            }
        } else if (str.equals("sessions")) {
            goalsFragment = new PracticeSessionsFragment();
        } else {
            return;
        }
        // In split view the totals open in the detail pane
        if (!Intrinsics.areEqual(str, "totals") || !App.Companion.getInstance().getMainView().isSplitView()) {
            // Sessions, goals, and totals outside split view are shown via showFragment from this
            // fragment's activity.
            App.Companion.getInstance().showFragment(getActivity(), goalsFragment, false);
        } else {
            App.Companion.getInstance().getMainView().setDetailController(goalsFragment);
        }
    }

    @Override
    public void completePicking() {
        // The title is set first, then the list is reloaded and the toolbar refreshed, all before
        // super.completePicking runs.
        setPickerTitle(getContext().getString(R.string.PRACTICE_LOG));
        this.reload(true, false);
        this.updateToolbar(true, false);
        super.completePicking();
    }
}
