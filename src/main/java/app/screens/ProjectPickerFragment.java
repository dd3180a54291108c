/*
 * Lists the projects the selected user can see so that one or several can be picked. onCreate
 * turns off adding and turns on select-all only in multiple-select mode. loadData first filters
 * the visible ids, keeping active projects and inactive ones that are already picked. It then
 * builds one selection cell per kept id, wired to togglePick through ProjectSelectFunction.
 * updateTitle chooses a plural or singular heading and shows it as the prompt in multiple-select
 * mode and as the page title otherwise.
 */
package app.screens;

import android.os.Bundle;

import app.table.PickerFragment;
import app.table.SectionData;
import app.util.DefaultValueMap;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

import java.util.ArrayList;

public final class ProjectPickerFragment extends PickerFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setAddAllowed(false);
        if (this.isMultipleSelect()) {
            this.setAllowAll(true);
        }

    }

    @Override
    public void loadData() {
        this.addSection(new SectionData(""));
        ArrayList<String> activeIds = App.Companion.getInstance().getVisibleProjectIds(App.Companion.getInstance().getSelectedUser(), false);
        // Both id lists are cleared before refilling, so a reload doesn't duplicate entries.
        this.getItemIds().clear();
        this.getFilteredIds().clear();

        // keep active projects, plus inactive ones that are already picked
        for (String projectId : activeIds) {
            DefaultValueMap projectData = App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.projects, projectId);
            // Ids that have no record, or that are already in getAllItems, are left out.
            if (projectData == null || this.getAllItems().contains(projectId)) {
                continue;
            }

            boolean isPicked = this.getPickedItems().contains(projectId);
            // An inactive project stays in the list only while it is picked, so unpicking it and
            // reloading removes it.
            if (!TextHelper.helpers.isTruthy((String)projectData.get("active")) && !isPicked) {
                continue;
            }

            this.getItemIds().add(projectId);
            this.getFilteredIds().add(projectId);
        }

        // More than 25 kept projects switches to grouped display: 25 stays flat and 26 is grouped.
        this.setGrouped(this.getItemIds().size() > 25);

        for (String projectId : this.getFilteredIds()) {
            DefaultValueMap projectData = App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.projects, projectId);
            if (projectData == null) {
                continue;
            }

            boolean isPicked = this.getPickedItems().contains(projectId);
            // Items in getRestoredItems are still listed and can be checked, but are shown
            // inactive.
            boolean isEnabled = !this.getRestoredItems().contains(projectId);
            ListItem cell = new ListItem(projectId);
            cell.setType(ListItem.ItemType.selection);
            cell.setLabel((String)projectData.get("name"));
            cell.setOnSelect(new ProjectSelectFunction(this));
            cell.setChecked(isPicked);
            cell.setSelectable(true);
            cell.setActive(isEnabled);
            this.addCell(this.getSectionCount(), cell);
        }
    }

    @Override
    public void updateTitle() {
        String pageTitle = this.isMultipleSelect() ? this.getContext().getString(R.string.CHOOSE_PROJECTS) : this.getContext().getString(R.string.CHOOSE_A_PROJECT);
        if (this.isMultipleSelect()) {
            this.setPromptTitle(pageTitle);
        } else {
            this.setPageTitle(pageTitle);
        }

    }
}
