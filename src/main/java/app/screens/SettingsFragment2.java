/*
 * Builds the top-level settings list as one untitled section of nine rows, each keyed by a string
 * id. The row id is passed to the row's click listener. Seven rows route to editSection; the
 * "apps" and "reportTotals" rows route to openSection. editSection reads the app's split-view
 * state. If the detail pane already holds a SettingsFragment, it retargets that fragment;
 * otherwise it creates a new one and shows it in the detail pane or as a full screen. openSection
 * maps its two ids to their own screens. completePicking resets the title and reloads the table.
 */
package app.screens;

import android.os.Bundle;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.table.SectionData;
import app.table.TableFragment;
import app.table.TableListFragment;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.superclasses.ListItem;
import com.lanritor.bandhelper.subclasses.ALActivity;

final public class SettingsFragment2 extends TableFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is already in place while the base class creates
        // the fragment.
        setShowShortcuts(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void loadData() {
        @Nullable ListItem item;
        @NonNull ListItem.ItemType type;
        // Every row below is added at getSectionCount(), which is read after this single
        // addSection call, so all nine rows share one index.
        addSection(new SectionData(""));

        @NonNull App app = App.Companion.getInstance();
        // Split view gives plain rows and single-pane gives navigation rows. For example, if
        // isSplitView() is true, eight rows become plain; the "apps" row stays navigation
        // regardless.
        type = app.getMainView().isSplitView() ? ListItem.ItemType.plain : ListItem.ItemType.navigation;

        item = new ListItem("general");
        item.setType(type);
        item.setLabel(getContext().getString(R.string.GENERAL_SETTINGS));
        // The listener receives this row's id, "general", and passes it to editSection as the
        // section to edit.
        item.setClickListener(new GeneralEditRef(this));
        item.setShowArrow(true);
        item.setIcon(R.drawable.adjust);
        item.setColor(app.getAccentColor2());
        addCell(getSectionCount(), item);

        item = new ListItem("appearance");
        item.setType(type);
        item.setLabel(getContext().getString(R.string.APPEARANCE));
        item.setClickListener(new AppearanceEditRef(this));
        item.setShowArrow(true);
        item.setIcon(R.drawable.brush);
        item.setColor(app.getAccentColor2());
        addCell(getSectionCount(), item);

        item = new ListItem("audio_midi");
        item.setType(type);
        item.setLabel(getContext().getString(R.string.AUDIO_AND_MIDI));
        item.setClickListener(new AudioEditRef(this));
        item.setShowArrow(true);
        item.setIcon(R.drawable.headphones);
        item.setColor(app.getAccentColor2());
        addCell(getSectionCount(), item);

        item = new ListItem("tempo_pitch");
        item.setType(type);
        item.setLabel(getContext().getString(R.string.TEMPO_AND_PITCH));
        item.setClickListener(new TempoEditRef(this));
        item.setShowArrow(true);
        item.setIcon(R.drawable.note);
        item.setColor(app.getAccentColor2());
        addCell(getSectionCount(), item);

        item = new ListItem("remoteControl");
        item.setType(type);
        item.setLabel(getContext().getString(R.string.REMOTE_CONTROL));
        item.setClickListener(new RemoteEditRef(this));
        item.setShowArrow(true);
        item.setIcon(R.drawable.device);
        item.setColor(app.getAccentColor2());
        addCell(getSectionCount(), item);

        item = new ListItem("deviceLinking");
        item.setType(type);
        item.setLabel(getContext().getString(R.string.LIVE_SHARING));
        item.setClickListener(new SharingEditRef(this));
        item.setShowArrow(true);
        item.setIcon(R.drawable.share);
        item.setColor(app.getAccentColor2());
        addCell(getSectionCount(), item);

        item = new ListItem("sync");
        item.setType(type);
        item.setLabel(getContext().getString(R.string.ACCOUNT_SYNC));
        item.setClickListener(new SyncEditRef(this));
        item.setShowArrow(true);
        item.setIcon(R.drawable.cloud);
        item.setColor(app.getAccentColor2());
        addCell(getSectionCount(), item);

        item = new ListItem("apps");
        // Fixed to navigation, unlike the other rows, because openSection shows the apps list with
        // showFragment even in split view.
        item.setType(ListItem.ItemType.navigation);
        item.setLabel(getContext().getString(R.string.APPS));
        item.setClickListener(new AppsSelectRef(this));
        item.setShowArrow(true);
        item.setIcon(R.drawable.apps);
        item.setColor(app.getAccentColor2());
        addCell(getSectionCount(), item);

        item = new ListItem("reportTotals");
        item.setType(type);
        item.setLabel(getContext().getString(R.string.TOTALS_REPORT));
        // "reportTotals" reaches openSection, which puts it in the detail pane when the view is
        // split.
        item.setClickListener(new TotalsSelectRef(this));
        item.setShowArrow(true);
        item.setIcon(R.drawable.totals);
        item.setColor(app.getAccentColor2());
        addCell(getSectionCount(), item);
    }

    /**
     * edit the selected settings section
     */
    public final void editSection(@NonNull String section) {
        @Nullable SettingsFragment dialog;
        @Nullable TableListFragment tableList;

        @Nullable String sectionName;
        @NonNull App app = App.Companion.getInstance();
        // Reuses the existing editor only when both hold: the view is split and the detail
        // controller is already a SettingsFragment. Any other case falls to the else branch and
        // creates a new editor.
        if (app.getMainView().isSplitView() && app.getDetailViewController() instanceof SettingsFragment) {
            dialog = (SettingsFragment) app.getDetailViewController();
            // When resetEditor reports false, the method returns with the editor unchanged and the
            // new section is ignored.
            if (!dialog.resetEditor()) {
                return;
            }
            dialog.setItemId(app.getAccountId());
            dialog.setSection(section);
            sectionName = (String) getCellValue(section, ExistingLabelAccessor.INSTANCE);
            // A null label from getCellValue becomes "", so setSectionName never receives null.
            dialog.setSectionName(sectionName != null ? sectionName : "");
            dialog.resetFlags();
            // completePicking runs after the item id, section and name are set, so it works with
            // the new section's values.
            dialog.completePicking();
            tableList = dialog.getTableAdapter();
            if (tableList != null) {
                ListView listView = tableList.getListView();
                if (listView != null) {
                    // Scrolls the reused list back to its first row, so the new section does not
                    // open at the old scroll offset. Skipped when the adapter or its ListView is
                    // null.
                    listView.setSelection(0);
                }
            }

        } else {
            dialog = new SettingsFragment();
            dialog.setItemId(app.getAccountId());
            dialog.setSection(section);
            // Same label lookup as above, using the accessor kept for the new-editor path; null
            // again falls back to "".
            sectionName = (String) getCellValue(section, NewLabelAccessor.INSTANCE);
            dialog.setSectionName(sectionName != null ? sectionName : "");
            if (app.getMainView().isSplitView()) {
                app.getMainView().setDetailController(dialog);
            } else {
                // The cast expects the hosting activity to be an ALActivity; any other host fails
                // here.
                app.showFragment((ALActivity) getActivity(), dialog, false);
            }
        }
    }

    /**
     * open the selected setting section
     */
    public final void openSection(@NonNull String id) {
        // open selected section
        @Nullable TableFragment page;
        // Only "apps" and "reportTotals" open a screen; any other id returns and nothing happens.
        switch (id) {
            case "apps":
                page = new AppListFragment();
                break;
            case "reportTotals":
                page = new TotalsForm();
                break;
            default:
                return;
        }
        // Only "reportTotals" can go to the detail pane. For example, "apps" in split view still
        // goes through showFragment.
        if (id.equals("reportTotals") && App.Companion.getInstance().getMainView().isSplitView()) {
            App.Companion.getInstance().getMainView().setDetailController(page);
        } else {
            App.Companion.getInstance().showFragment((ALActivity) getActivity(), page, false);
        }
    }

    /**
     * set title after picking
     */
    @Override
    public void completePicking() {
        // The title is set before reload and the base completePicking, so both run with the
        // settings title already in place.
        setPickerTitle(getContext().getString(R.string.SETTINGS));
        this.reload(true, false);
        super.completePicking();
    }

}
