/*
 * Builds a read-only upgrade screen from the current account's plus and pro flags. It shows an
 * intro footer naming the current level, a titled, colored cell for each module on offer, an outro
 * footer and a button that opens the billing page. loadData adds each section and then its cell,
 * and the button's BillingLinkAction calls back into goBilling. completePicking redraws the table
 * and restores the picker title.
 */
package app.screens;

import app.table.FormFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

public final class AccountUpgradeFragment extends FormFragment {
    @Override
    public void loadData() {
        // Both flags come from the record of the current account id and pass through isTruthy, so
        // a missing or non-truthy field counts as false.
        boolean hasPlus = TextHelper.Helpers.isTruthy(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.account, App.Companion.getInstance().getAccountId(), "plus"));
        boolean hasPro = TextHelper.Helpers.isTruthy(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.account, App.Companion.getInstance().getAccountId(), "pro"));
        // The Basic text is chosen only when both flags are false; any true flag, pro alone
        // included, selects the Plus text. With plus=false and pro=false the screen gets the Basic
        // text and also lists Schedule and Contacts below.
        String message = !hasPlus && !hasPro ? "You currently have a Basic account.\nYou can upgrade to the Plus level\nto access the Schedule and Contacts\nmodules, or upgrade to the Pro level\nto access all these modules." : "You currently have a Plus account.\nYou can upgrade to the Pro level\nto access all these modules.";
        // The intro section has an empty id and no cell; it exists only to show its footer.
        SectionData section = new SectionData("");
        section.setFooter("*** " + message);
        this.addSection(section);
        ListItem cell;
        // Schedule and Contacts are already included at the Plus level.
        if (!hasPlus) {
            section = new SectionData("schedule");
            section.setFooter("Manage your band's calendar, with\nautomated availability requests\nand confirmations");
            this.addSection(section);
            cell = new ListItem("schedule");
            cell.setItemType(ListItem.ItemType.plain);
            String title = this.getContext().getString(R.string.SCHEDULE);
            cell.setTitle(title);
            cell.setIcon(R.drawable.al_contact_calendar);
            cell.setColor(App.Companion.getInstance().getScheduleColor());
            cell.setTextColor(App.Companion.getInstance().getTextColor());
            // addCell receives the section count read right after addSection, so each cell goes
            // with the section just added; keep the addSection-then-addCell order when inserting a
            // module.
            this.addCell(this.getSectionCount(), cell);
            section = new SectionData("contacts");
            section.setFooter("Manage your music contacts\nand schedule follow-up reminders");
            this.addSection(section);
            cell = new ListItem("contacts");
            cell.setItemType(ListItem.ItemType.plain);
            title = this.getContext().getString(R.string.CONTACTS);
            cell.setTitle(title);
            cell.setIcon(R.drawable.al_contact_toggledown);
            cell.setColor(App.Companion.getInstance().getAccentColor());
            cell.setTextColor(App.Companion.getInstance().getTextColor());
            this.addCell(this.getSectionCount(), cell);
        }

        // Every module from here on is listed for any account, whatever its flags.
        section = new SectionData("finance");
        section.setFooter("Track your band's income and expenses\nand calculate payments");
        this.addSection(section);
        cell = new ListItem("finance");
        cell.setItemType(ListItem.ItemType.plain);
        String title = this.getContext().getString(R.string.FINANCE);
        cell.setTitle(title);
        cell.setIcon(R.drawable.al_contact_userinfo);
        cell.setColor(App.Companion.getInstance().getDefaultColor());
        cell.setTextColor(App.Companion.getInstance().getTextColor());
        this.addCell(this.getSectionCount(), cell);
        section = new SectionData("checklists");
        section.setFooter("Build multi-level checklists\nto organize tasks");
        this.addSection(section);
        cell = new ListItem("checklists");
        cell.setItemType(ListItem.ItemType.plain);
        title = this.getContext().getString(R.string.CHECKLISTS);
        cell.setTitle(title);
        cell.setIcon(R.drawable.al_contact_folder);
        cell.setColor(App.Companion.getInstance().getColorRed());
        cell.setTextColor(App.Companion.getInstance().getTextColor());
        this.addCell(this.getSectionCount(), cell);
        section = new SectionData("stagePlots");
        section.setFooter("Create and send stage plots");
        this.addSection(section);
        cell = new ListItem("stagePlots");
        cell.setItemType(ListItem.ItemType.plain);
        title = this.getContext().getString(R.string.STAGE_PLOTS);
        cell.setTitle(title);
        cell.setIcon(R.drawable.al_contact_share);
        cell.setColor(App.Companion.getInstance().getAccentColor3());
        cell.setTextColor(App.Companion.getInstance().getTextColor());
        this.addCell(this.getSectionCount(), cell);
        section = new SectionData("files");
        section.setFooter("Share standalone documents and\nrecordings with your bandmates");
        this.addSection(section);
        cell = new ListItem("files");
        cell.setItemType(ListItem.ItemType.plain);
        title = this.getContext().getString(R.string.FILES);
        cell.setTitle(title);
        cell.setIcon(R.drawable.al_contact_settings);
        cell.setColor(App.Companion.getInstance().getColorHighlight());
        cell.setTextColor(App.Companion.getInstance().getTextColor());
        this.addCell(this.getSectionCount(), cell);
        section = new SectionData("practiceLog");
        section.setFooter("Log and report on your personal practice time");
        this.addSection(section);
        cell = new ListItem("practiceLog");
        cell.setItemType(ListItem.ItemType.plain);
        title = this.getContext().getString(R.string.PRACTICE_LOG);
        cell.setTitle(title);
        cell.setIcon(R.drawable.al_contact_list);
        cell.setColor(App.Companion.getInstance().getMutedColor());
        cell.setTextColor(App.Companion.getInstance().getTextColor());
        this.addCell(this.getSectionCount(), cell);
        // The outro, like the intro, carries only a footer; the button sits in its own billing
        // section after it.
        section = new SectionData("outro");
        section.setFooter("*** To upgrade your account, visit the\nAccount > Billing page of the GigPlanner\nwebsite and make a minimum 1-month\npayment at the new level.");
        this.addSection(section);
        this.addSection(new SectionData("billing"));
        cell = new ListItem("billing");
        // A selectable cellButton whose action is a BillingLinkAction bound to this fragment, so
        // tapping it runs goBilling with the cell id.
        cell.setItemType(ListItem.ItemType.cellButton);
        cell.setTitle("Go to Billing Page");
        cell.setAction(new BillingLinkAction(this));
        cell.setSelectable(true);
        this.addCell(this.getSectionCount(), cell);
    }

    public final void goBilling(String cellId) {
        // The cell id is ignored; the same fixed billing address is always opened through
        // App.openUrl with this fragment's context.
        App.Companion.getInstance().openUrl("http://www.gigplanner.example/account/billing.html", this.getContext());
    }

    @Override
    public void completePicking() {
        // The superclass step runs first, then the table is rebuilt and the title reset to the
        // Upgrade string.
        super.completePicking();
        this.refreshTable(true, false);
        this.setPickerTitle(this.getContext().getString(R.string.UPGRADE));
    }
}
