/*
 * Builds a grid of shortcut cards from the main menu's section items and routes taps on cards and
 * header rows back into the app's screens. onLayoutCells reads the MainMenuFragment at index 1 of
 * the fragment stack and the current set list name, fills the header and the inherited cell
 * sections, and records each card's module and item id and each files item's button; onClick reads
 * those maps. Header rows carry Add*Action references to the add methods, which bring the matching
 * list screen to the top and open its add flow 500 ms later. completePicking creates the
 * RecordingPlayer before layout so file cards receive it.
 */
package app.screens;

import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.table.GridFragment;
import app.util.RecordingPlayer;
import app.util.TextHelper;
import app.util.ViewUtils;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.buttons.AddressButton;
import com.lanritor.bandhelper.buttons.DocumentButton;
import com.lanritor.bandhelper.buttons.EmailButton;
import com.lanritor.bandhelper.buttons.NotesButton;
import com.lanritor.bandhelper.buttons.PhoneButton;
import com.lanritor.bandhelper.buttons.RecordingButton;
import com.lanritor.bandhelper.buttons.SMSButton;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

/**
 * Acts as the click listener of every card it builds; header rows get their own listeners from
 * createHeaderRow instead, so they never reach onClick here.
 */
public final class ModuleListFragment extends GridFragment implements View.OnClickListener {
    /**
     * Maps each card view to the module it was built for; cleared and refilled by onLayoutCells
     * and read by onClick to choose which shortcut to run.
     */
    private HashMap<View, String> buttonModules = new HashMap<View, String>();
    /**
     * Maps each card view to its ListItem id; filled in the same step as buttonModules, so a card
     * found in one map is also found in the other.
     */
    private HashMap<View, String> buttonItemIds = new HashMap<View, String>();
    /**
     * Maps a files item id to the DocumentButton or RecordingButton built for its card, so a tap
     * on the whole card can trigger that button's action.
     */
    private HashMap<String, View> itemButtons = new HashMap<String, View>();
    /**
     * Set at the end of each full onLayoutCells run; the early returns there leave the previous
     * value in place.
     */
    private boolean changed;
    /**
     * Passed to every RecordingButton built for a files card; may be null until completePicking
     * finds a content view.
     */
    private RecordingPlayer touchHelper;

    /**
     * Runs from the delayed Runnable posted by addChecklist; the ObjectRef holds the checklist
     * screen chosen there, and a null element is skipped.
     */
    private static final void showAddChecklistSheet(Ref.ObjectRef viewController) {
        ChecklistsFragment2 fragment = (ChecklistsFragment2)viewController.element;
        if (fragment != null) {
            fragment.onAddPressed();
        }

    }

    /**
     * Runs from the delayed Runnable posted by addContact and calls onAddPressed on the contacts
     * screen held in the ObjectRef, if any.
     */
    private static final void showAddContactSheet(Ref.ObjectRef viewController) {
        ContactsFragment fragment = (ContactsFragment)viewController.element;
        if (fragment != null) {
            fragment.onAddPressed();
        }

    }

    /**
     * Runs 500 ms after addEvent and calls onAddPressed on the events screen stored in the
     * ObjectRef, skipping a null element.
     */
    private static final void showAddEventSheet(Ref.ObjectRef viewController) {
        EventsFragment fragment = (EventsFragment)viewController.element;
        if (fragment != null) {
            fragment.onAddPressed();
        }

    }

    /**
     * Runs 500 ms after addFile and calls onAddPressed on the files screen held in the ObjectRef,
     * skipping a null element.
     */
    private static final void showAddFileSheet(Ref.ObjectRef viewController) {
        FilesListFragment fragment = (FilesListFragment)viewController.element;
        if (fragment != null) {
            fragment.onAddPressed();
        }

    }

    /**
     * Runs 500 ms after addSession and calls onAddPressed on the practice sessions screen held in
     * the ObjectRef, if one is set.
     */
    private static final void showAddSessionSheet(Ref.ObjectRef viewController) {
        PracticeSessionsFragment fragment = (PracticeSessionsFragment)viewController.element;
        if (fragment != null) {
            fragment.onAddPressed();
        }

    }

    /**
     * Runs 500 ms after addSetList and calls onAddPressed on the set lists screen held in the
     * ObjectRef, skipping a null element.
     */
    private static final void showAddSetListSheet(Ref.ObjectRef viewController) {
        SetListsFragment fragment = (SetListsFragment)viewController.element;
        if (fragment != null) {
            fragment.onAddPressed();
        }

    }

    /**
     * Runs 500 ms after addSmartList and calls onAddPressed on the smart lists screen held in the
     * ObjectRef, if one is set.
     */
    private static final void showAddSmartListSheet(Ref.ObjectRef viewController) {
        SmartListsScreen fragment = (SmartListsScreen)viewController.element;
        if (fragment != null) {
            fragment.onAddPressed();
        }

    }

    /**
     * Runs 500 ms after addSong and calls onAddPressed on the song list screen held in the
     * ObjectRef, skipping a null element.
     */
    private static final void showAddSongSheet(Ref.ObjectRef viewController) {
        SongListFragment fragment = (SongListFragment)viewController.element;
        if (fragment != null) {
            fragment.onAddPressed();
        }

    }

    /**
     * Runs 500 ms after addStagePlot and calls onAddPressed on the stage plot list screen held in
     * the ObjectRef, if one is set.
     */
    private static final void showAddStagePlotSheet(Ref.ObjectRef viewController) {
        StagePlotListFragment fragment = (StagePlotListFragment)viewController.element;
        if (fragment != null) {
            fragment.onAddPressed();
        }

    }

    /**
     * Runs 500 ms after addTransaction and calls onAddPressed on the transaction list screen held
     * in the ObjectRef, skipping a null element.
     */
    private static final void showAddTransactionSheet(Ref.ObjectRef viewController) {
        TransactionListFragment fragment = (TransactionListFragment)viewController.element;
        if (fragment != null) {
            fragment.onAddPressed();
        }

    }

    /**
     * Reports the flag computed at the end of the last full onLayoutCells run.
     */
    public final boolean isChanged() {
        return this.changed;
    }

    /**
     * Only cards built by later onLayoutCells runs see the new player, because it is handed to
     * each RecordingButton when that button is constructed.
     */
    public final void setTouchHelper(RecordingPlayer touchHelper) {
        this.touchHelper = touchHelper;
    }

    /**
     * Rebuilds the header and every card from scratch on each call: it clears headers, cells and
     * the two card maps, lays out the header for the current set list name, then adds one section
     * of cards per module that has items. All sizes are dp values converted to pixels, and the
     * column count comes from the scroll view width.
     */
    @Override
    public void onLayoutCells() {
        // Copied before the in-place clear below so the final comparison still has the previous
        // cell list to compare against.
        ArrayList old = new ArrayList(this.getCells());
        RelativeLayout hView = this.getHeaderView();
        if (hView != null) {
            hView.removeAllViews();
        }

        this.getHeaders().clear();
        this.getCells().clear();
        buttonModules.clear();
        buttonItemIds.clear();
        // The section items come from the MainMenuFragment at index 1 of the fragment stack; with
        // one or no entries, or another type at index 1, the grid stays empty and changed keeps
        // its old value.
        if (App.Companion.getInstance().getFragmentStack().size() <= 1) {
            return;
        }

        Object menuFragment = App.Companion.getInstance().getFragmentStack().get(1);
        MainMenuFragment mainMenu;
        if (menuFragment instanceof MainMenuFragment) {
            mainMenu = (MainMenuFragment)menuFragment;
        } else {
            mainMenu = null;
        }

        if (mainMenu == null) {
            return;
        }

        // With no scroll view the width is 0, which still yields one column, of width 0.
        ScrollView scrollView = this.getScrollView();
        int layoutWidth;
        if (scrollView == null) {
            layoutWidth = 0;
        } else {
            layoutWidth = scrollView.getWidth();
        }

        int headerHeight = ViewUtils.Companion.dpToPx(this.getContext(), 65);
        double minColumnWidth = ViewUtils.Companion.dpToPxDouble(this.getContext(), 200);
        // Worked example: a 1080 px wide scroll view at 2.0 density has a 400 px minimum column,
        // floor(2.7) = 2 columns, and with 20 px cell spacing each column is (1080 - 20) / 2 = 530
        // px. A width below one minimum column is coerced up to one column.
        int columns = RangesKt.coerceAtLeast(MathKt.roundToInt(Math.floor((double)layoutWidth / minColumnWidth)), 1);
        int columnWidth = (layoutWidth - this.getCellSpacing() * (columns - 1)) / columns;
        // Card geometry in dp: 100 tall with 10 padding, 22 square icons, a 22 high title above a
        // 48 high detail area, and a bottom row of 23 by 20 action buttons 10 apart.
        int rowHeight = ViewUtils.Companion.dpToPx(this.getContext(), 100);
        int cellPadding = ViewUtils.Companion.dpToPx(this.getContext(), 10);
        int cornerRadius = ViewUtils.Companion.dpToPx(this.getContext(), 10);
        int iconSize = ViewUtils.Companion.dpToPx(this.getContext(), 22);
        int iconSpacing = ViewUtils.Companion.dpToPx(this.getContext(), 5);
        int labelHeight = ViewUtils.Companion.dpToPx(this.getContext(), 22);
        int detailHeight = ViewUtils.Companion.dpToPx(this.getContext(), 48);
        int labelPadding = ViewUtils.Companion.dpToPx(this.getContext(), 4);
        int buttonSize = ViewUtils.Companion.dpToPx(this.getContext(), 23);
        int buttonHeight = ViewUtils.Companion.dpToPx(this.getContext(), 20);
        int buttonSpacing = ViewUtils.Companion.dpToPx(this.getContext(), 10);
        // The header is 65 dp tall; each add row placed below is centered in it at (65 dp minus
        // the row's height) / 2.
        ViewUtils.Companion.setSizeKeepingPosition(this.getHeaderView(), -1, headerHeight);
        // An empty set list name means the overview of all modules: the header shows a welcome
        // title and a hint instead of add rows.
        if (Intrinsics.areEqual(App.Companion.getInstance().getCurrentSetListName(), "")) {
            int titleHeight = ViewUtils.Companion.dpToPx(this.getContext(), 32);
            int hintHeight = ViewUtils.Companion.dpToPx(this.getContext(), 22);
            BandDataStore.TableName users = BandDataStore.TableName.users;
            // The selected user's name field is shown, falling back to the username field when the
            // name is empty.
            String user = App.Companion.getInstance().getDatabase().getRecordField(users, App.Companion.getInstance().getSelectedUser(), "name");
            if (Intrinsics.areEqual(user, "")) {
                user = App.Companion.getInstance().getDatabase().getRecordField(users, App.Companion.getInstance().getSelectedUser(), "username");
            }

            TextView welcomeTitle = new TextView(this.getContext());
            ViewUtils.Companion.setRelativeBounds(welcomeTitle, 0, 0, layoutWidth, titleHeight);
            welcomeTitle.setTypeface(App.Companion.getInstance().getBoldFont());
            welcomeTitle.setTextSize(28.0F);
            welcomeTitle.setTextColor(App.Companion.getInstance().getSelectedIndex());
            String welcomeText = this.getContext().getString(R.string.WELCOME_USER);
            Object[] formatArgs = new Object[]{user};
            // WELCOME_USER is used as a format string whose placeholder receives the user name.
            welcomeText = String.format(welcomeText, Arrays.copyOf(formatArgs, formatArgs.length));
            welcomeTitle.setText(welcomeText);
            TextView hint = new TextView(this.getContext());
            ViewUtils.Companion.setRelativeBounds(hint, 0, titleHeight, layoutWidth, hintHeight);
            hint.setTypeface(App.Companion.getInstance().getRegularFont());
            hint.setTextSize(16.0F);
            hint.setTextColor(App.Companion.getInstance().getScrollIndex());
            hint.setText(this.getContext().getString(R.string.SHORTCUTS_HINT));
            RelativeLayout header = this.getHeaderView();
            if (header != null) {
                header.addView(welcomeTitle);
            }

            header = this.getHeaderView();
            if (header != null) {
                header.addView(hint);
            }
        } else if (Intrinsics.areEqual(App.Companion.getInstance().getCurrentSetListName(), "repertoire")) {
            String label = this.getContext().getString(R.string.ADD_A_SET_LIST);
            // createHeaderRow returns an unattached row that is columnWidth wide; it is positioned
            // and only then added to the header.
            RelativeLayout button = this.createHeaderRow(columnWidth, label, new AddSetListAction(this));
            ViewUtils.Companion.setRelativeBounds(button, 0, (headerHeight - button.getHeight()) / 2, button.getWidth(), button.getHeight());
            RelativeLayout header = this.getHeaderView();
            if (header != null) {
                header.addView(button);
            }

            if (columns > 1) {
                label = this.getContext().getString(R.string.ADD_A_SMART_LIST);
                button = this.createHeaderRow(columnWidth, label, new AddSmartListAction(this));
                ViewUtils.Companion.setRelativeBounds(button, columnWidth + this.getCellSpacing(), (headerHeight - button.getHeight()) / 2, button.getWidth(), button.getHeight());
                header = this.getHeaderView();
                if (header != null) {
                    header.addView(button);
                }
            }

            if (columns > 2) {
                label = this.getContext().getString(R.string.ADD_A_SONG);
                button = this.createHeaderRow(columnWidth, label, new AddSongAction(this));
                ViewUtils.Companion.setRelativeBounds(button, (columnWidth + this.getCellSpacing()) * 2, (headerHeight - button.getHeight()) / 2, button.getWidth(), button.getHeight());
                header = this.getHeaderView();
                if (header != null) {
                    header.addView(button);
                }
            }
        } else if (Intrinsics.areEqual(App.Companion.getInstance().getCurrentSetListName(), "schedule")) {
            String label = this.getContext().getString(R.string.ADD_AN_EVENT);
            RelativeLayout button = this.createHeaderRow(columnWidth, label, new AddEventAction(this));
            ViewUtils.Companion.setRelativeBounds(button, 0, (headerHeight - button.getHeight()) / 2, button.getWidth(), button.getHeight());
            RelativeLayout header = this.getHeaderView();
            if (header != null) {
                header.addView(button);
            }
        } else if (Intrinsics.areEqual(App.Companion.getInstance().getCurrentSetListName(), "contacts")) {
            String label = this.getContext().getString(R.string.ADD_A_CONTACT);
            RelativeLayout button = this.createHeaderRow(columnWidth, label, new AddContactAction(this));
            ViewUtils.Companion.setRelativeBounds(button, 0, (headerHeight - button.getHeight()) / 2, button.getWidth(), button.getHeight());
            RelativeLayout header = this.getHeaderView();
            if (header != null) {
                header.addView(button);
            }
        } else if (Intrinsics.areEqual(App.Companion.getInstance().getCurrentSetListName(), "finance")) {
            String label = this.getContext().getString(R.string.ADD_A_TRANSACTION);
            RelativeLayout button = this.createHeaderRow(columnWidth, label, new AddTransactionAction(this));
            ViewUtils.Companion.setRelativeBounds(button, 0, (headerHeight - button.getHeight()) / 2, button.getWidth(), button.getHeight());
            RelativeLayout header = this.getHeaderView();
            if (header != null) {
                header.addView(button);
            }
        } else if (Intrinsics.areEqual(App.Companion.getInstance().getCurrentSetListName(), "checklists")) {
            String label = this.getContext().getString(R.string.ADD_A_CHECKLIST);
            RelativeLayout button = this.createHeaderRow(columnWidth, label, new AddChecklistAction(this));
            ViewUtils.Companion.setRelativeBounds(button, 0, (headerHeight - button.getHeight()) / 2, button.getWidth(), button.getHeight());
            RelativeLayout header = this.getHeaderView();
            if (header != null) {
                header.addView(button);
            }
        } else if (Intrinsics.areEqual(App.Companion.getInstance().getCurrentSetListName(), "stagePlots")) {
            String label = this.getContext().getString(R.string.ADD_A_STAGE_PLOT);
            RelativeLayout button = this.createHeaderRow(columnWidth, label, new AddStagePlotAction(this));
            ViewUtils.Companion.setRelativeBounds(button, 0, (headerHeight - button.getHeight()) / 2, button.getWidth(), button.getHeight());
            RelativeLayout header = this.getHeaderView();
            if (header != null) {
                header.addView(button);
            }
        } else if (Intrinsics.areEqual(App.Companion.getInstance().getCurrentSetListName(), "files")) {
            String label = this.getContext().getString(R.string.ADD_A_FILE);
            RelativeLayout button = this.createHeaderRow(columnWidth, label, new AddFileAction(this));
            ViewUtils.Companion.setRelativeBounds(button, 0, (headerHeight - button.getHeight()) / 2, button.getWidth(), button.getHeight());
            RelativeLayout header = this.getHeaderView();
            if (header != null) {
                header.addView(button);
            }
        } else if (Intrinsics.areEqual(App.Companion.getInstance().getCurrentSetListName(), "practiceLog")) {
            String label = this.getContext().getString(R.string.ADD_A_SESSION);
            RelativeLayout button = this.createHeaderRow(columnWidth, label, new AddSessionAction(this));
            ViewUtils.Companion.setRelativeBounds(button, 0, (headerHeight - button.getHeight()) / 2, button.getWidth(), button.getHeight());
            RelativeLayout header = this.getHeaderView();
            if (header != null) {
                header.addView(button);
            }
        }

        // Modules are visited in this fixed order, so sections appear as repertoire, schedule,
        // contacts, checklists, stage plots, then files. On the overview every module is taken;
        // otherwise only the one equal to the current set list name.
        for (String module : kotlin.collections.CollectionsKt.arrayListOf(new String[]{"repertoire", "schedule", "contacts", "checklists", "stagePlots", "files"})) {
            if (!Intrinsics.areEqual(App.Companion.getInstance().getCurrentSetListName(), "") && !Intrinsics.areEqual(App.Companion.getInstance().getCurrentSetListName(), module)) {
                continue;
            }

            ArrayList<RelativeLayout> cells = new ArrayList<>();
            // A module with no entry in the main menu's section items is treated as having no
            // items.
            ArrayList<ListItem> sectionItems = (ArrayList)mainMenu.getSectionItems().get(module);
            if (sectionItems == null) {
                sectionItems = new ArrayList<>();
            }

            for (ListItem item : sectionItems) {
                // The title color starts as getSelectedIndex; modules that read item.getColor()
                // below replace it with the item's own color.
                int titleColor = App.Companion.getInstance().getSelectedIndex();
                ArrayList listButtons = new ArrayList();
                int imageColor;
                int imageName;
                // Each module chooses the icon resource, its tint and which quick action buttons
                // the card gets; a button is added only for a non-empty field, in the order
                // written.
                switch (module) {
                    case "schedule":
                        imageColor = App.Companion.getInstance().getScheduleColor();
                        titleColor = item.getColor();
                        if (!Intrinsics.areEqual(item.getAddress(), "")) {
                            listButtons.add(new AddressButton(this, item.getAddress()));
                        }

                        imageName = 2131099942;
                        break;
                    // Contact cards can get up to four buttons, left to right: phone, SMS, email,
                    // address.
                    case "contacts":
                        imageColor = App.Companion.getInstance().getAccentColor();
                        if (!Intrinsics.areEqual(item.getPhone(), "")) {
                            listButtons.add(new PhoneButton(this, item.getPhone()));
                        }

                        if (!Intrinsics.areEqual(item.getSmsNumber(), "")) {
                            listButtons.add(new SMSButton(this, item.getSmsNumber()));
                        }

                        if (!Intrinsics.areEqual(item.getEmail(), "")) {
                            listButtons.add(new EmailButton(this, item.getEmail()));
                        }

                        if (!Intrinsics.areEqual(item.getAddress(), "")) {
                            listButtons.add(new AddressButton(this, item.getAddress()));
                        }

                        imageName = 2131099922;
                        break;
                    case "checklists":
                        imageColor = App.Companion.getInstance().getColorRed();
                        titleColor = item.getColor();
                        imageName = 2131099920;
                        break;
                    case "files":
                        imageColor = App.Companion.getInstance().getColorHighlight();
                        titleColor = item.getColor();
                        if (!Intrinsics.areEqual(item.getDocumentPath(), "")) {
                            DocumentButton button2 = new DocumentButton(this, item.getDocumentPath(), null, null, false, 100);
                            button2.setAllowAutoScroll(false);
                            listButtons.add(button2);
                            itemButtons.put(item.getItemId(), button2);
                        }

                        // Both file buttons are stored under the same item id, so an item with a
                        // document and a recording keeps only the RecordingButton in itemButtons,
                        // and a tap on its card plays the recording.
                        if (!Intrinsics.areEqual(item.getRecordingPath(), "")) {
                            RecordingButton button = new RecordingButton(this, item.getRecordingPath(), null, this.touchHelper, false, 100);
                            listButtons.add(button);
                            itemButtons.put(item.getItemId(), button);
                        }

                        imageName = 2131099925;
                        break;
                    case "stagePlots":
                        imageName = 2131099948;
                        imageColor = App.Companion.getInstance().getAccentColor3();
                        break;
                    case "repertoire":
                        // Repertoire items with details get their own title color and the notes,
                        // phone, email and address buttons; items with empty details get a
                        // different icon, no buttons and the default title color.
                        if (!Intrinsics.areEqual(item.getDetails(), "")) {
                            imageColor = App.Companion.getInstance().getBackgroundColor();
                            titleColor = item.getColor();
                            if (!Intrinsics.areEqual(item.getNotes(), "")) {
                                listButtons.add(new NotesButton(this, false, item.getNotes()));
                            }

                            if (!Intrinsics.areEqual(item.getPhone(), "")) {
                                listButtons.add(new PhoneButton(this, item.getPhone()));
                            }

                            if (!Intrinsics.areEqual(item.getEmail(), "")) {
                                listButtons.add(new EmailButton(this, item.getEmail()));
                            }

                            if (!Intrinsics.areEqual(item.getAddress(), "")) {
                                listButtons.add(new AddressButton(this, item.getAddress()));
                            }

                            imageName = 2131099943;
                            break;
                        }

                        imageName = 2131099947;
                        imageColor = App.Companion.getInstance().getBackgroundColor();
                        break;
                    default:
                        imageColor = 0;
                        imageName = 0;
                        break;
                }

                // Each card is a RelativeLayout sized through GridLayout params to one column by
                // one row; its children are placed inside it at fixed offsets.
                RelativeLayout cell = new RelativeLayout(this.getContext());
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.width = columnWidth;
                params.height = rowHeight;
                cell.setLayoutParams(params);
                // Rounded corners need setBackground with a GradientDrawable, which exists from
                // API 16; older devices get a flat color of the same value.
                if (Build.VERSION.SDK_INT >= 16) {
                    GradientDrawable shape = new GradientDrawable();
                    shape.setCornerRadius((float)cornerRadius);
                    shape.setColor(App.Companion.getInstance().getColumnCount());
                    cell.setBackground(shape);
                } else {
                    cell.setBackgroundColor(App.Companion.getInstance().getColumnCount());
                }

                // Card taps go to onClick, which finds this card in buttonModules and
                // buttonItemIds.
                cell.setOnClickListener(this);
                ImageView imageView = new ImageView(this.getContext());
                imageView.setImageResource(imageName);
                imageView.setBackgroundColor(0);
                imageView.setColorFilter(imageColor, PorterDuff.Mode.SRC_ATOP);
                ViewUtils.Companion.setRelativeBounds(imageView, cellPadding, cellPadding, iconSize, iconSize);
                // The title starts after the module icon, 10 + 22 + 5 = 37 dp from the left, and
                // is 22 + 5 + 20 = 47 dp narrower than the column.
                int labelLeft = cellPadding + iconSize + iconSpacing;
                int labelWidth = columnWidth - iconSize - iconSpacing - cellPadding * 2;
                ImageView statusImageView = null;
                // Only items whose status image equals this one id show a status icon; it takes
                // the title's starting spot and pushes the title a further 27 dp right and 27 dp
                // narrower.
                if (item.getStatusImage() == 2131099934) {
                    statusImageView = new ImageView(this.getContext());
                    statusImageView.setImageResource(item.getStatusImage());
                    statusImageView.setBackgroundColor(0);
                    statusImageView.setColorFilter(item.getStatusColor(), PorterDuff.Mode.SRC_ATOP);
                    ViewUtils.Companion.setRelativeBounds(statusImageView, labelLeft, cellPadding, iconSize, iconSize);
                    labelLeft += iconSize + iconSpacing;
                    labelWidth -= iconSize + iconSpacing;
                }

                TextView labelView = new TextView(this.getContext());
                labelView.setEnabled(false);
                // The vertical offset adds half the difference of label and icon heights; both are
                // 22 dp, so the title top lands at the 10 dp padding.
                ViewUtils.Companion.setRelativeBounds(labelView, labelLeft, cellPadding + (labelHeight - iconSize) / 2, labelWidth, labelHeight + labelPadding);
                labelView.setTypeface(App.Companion.getInstance().getRegularFont());
                labelView.setTextSize(20.0F);
                labelView.setTextColor(titleColor);
                labelView.setText(item.getTitle());
                TextView detailView = new TextView(this.getContext());
                detailView.setEnabled(false);
                ViewUtils.Companion.setRelativeBounds(detailView, cellPadding, cellPadding + labelHeight, columnWidth - cellPadding * 2, detailHeight);
                detailView.setTypeface(App.Companion.getInstance().getRegularFont());
                detailView.setTextSize(15.0F);
                detailView.setTextColor(App.Companion.getInstance().getScrollIndex());
                // Details split into lines at each " - ", so "Club - 9pm" shows as "Club" above
                // "9pm" in the 48 dp area.
                detailView.setText(item.getDetails().replace(" - ", "\n"));
                RelativeLayout buttonsLayout = new RelativeLayout(this.getContext());
                // Buttons sit 5 dp above the card bottom: 100 - 5 - 20 = 75 dp from the top.
                int buttonsTop = rowHeight - ViewUtils.Companion.dpToPx(this.getContext(), 5) - buttonHeight;
                // The strip is 33 dp wide per button, so three buttons take 99 dp and sit at x =
                // 0, 33 and 66 dp.
                ViewUtils.Companion.setRelativeBounds(buttonsLayout, cellPadding, buttonsTop, (buttonSize + buttonSpacing) * listButtons.size(), buttonHeight);

                for (int i = 0; i < listButtons.size(); ++i) {
                    View listButton = (View)listButtons.get(i);
                    ViewUtils.Companion.setRelativeBounds(listButton, (buttonSize + buttonSpacing) * i, 0, buttonSize, buttonHeight);
                    buttonsLayout.addView(listButton);
                }

                // Children are added in this order, so later ones draw above earlier ones where
                // they overlap.
                cell.addView(imageView);
                if (statusImageView != null) {
                    cell.addView(statusImageView);
                }

                cell.addView(labelView);
                cell.addView(detailView);
                cell.addView(buttonsLayout);
                cells.add(cell);
                // Both maps are keyed by the card view itself, which is the view onClick receives.
                this.buttonModules.put(cell, module);
                this.buttonItemIds.put(cell, item.getItemId());
            }

            // Modules without items add no empty section to the grid.
            if (cells.size() > 0) {
                this.getCells().add(cells);
            }
        }

        // Cards are new view objects each run and compare by identity, so this is false only when
        // the old and new cell lists are both empty.
        this.changed = !Intrinsics.areEqual(this.getCells(), old);
    }

    /**
     * Handles taps on cards only: views that onLayoutCells did not put in both card maps are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        // Uses the same MainMenuFragment at index 1 that supplied the section items, and returns
        // when it is missing.
        Object menuFragment = App.Companion.getInstance().getFragmentStack().get(1);
        MainMenuFragment mainMenu;
        if (menuFragment instanceof MainMenuFragment) {
            mainMenu = (MainMenuFragment)menuFragment;
        } else {
            mainMenu = null;
        }

        if (mainMenu == null) {
            return;
        }

        if (v == null) {
            return;
        }

        String module = this.buttonModules.get(v);
        if (module == null) {
            return;
        }

        String itemId = this.buttonItemIds.get(v);
        if (itemId == null) {
            return;
        }

        // openSection decides whether the main menu also switches to the card's module after the
        // shortcut has run.
        boolean openSection = true;
        switch (module) {
            case "schedule":
                mainMenu.selectScheduleShortcut(itemId);
                break;
            case "contacts":
                mainMenu.selectContactsShortcut(itemId);
                break;
            case "checklists":
                mainMenu.selectChecklistsShortcut(itemId);
                break;
            // File cards trigger their stored button directly: a DocumentButton opens its document
            // and keeps openSection true; a RecordingButton starts playback and leaves openSection
            // false.
            case "files": {
                Object documentView = this.itemButtons.get(itemId);
                DocumentButton documentButton;
                if (documentView instanceof DocumentButton) {
                    documentButton = (DocumentButton)documentView;
                } else {
                    documentButton = null;
                }

                if (documentButton == null) {
                    openSection = false;
                } else {
                    documentButton.viewCurrent(null, false);
                }

                Object recordingView = this.itemButtons.get(itemId);
                RecordingButton recordingButton;
                if (recordingView instanceof RecordingButton) {
                    recordingButton = (RecordingButton)recordingView;
                } else {
                    recordingButton = null;
                }

                if (recordingButton == null) {
                    break;
                }

                recordingButton.onPlayButtonClick(null);
                break;
            }
            // Stage plot and repertoire shortcuts never switch sections afterwards.
            case "stagePlots":
                mainMenu.selectStagePlotsShortcut(itemId);
                openSection = false;
                break;
            case "repertoire":
                mainMenu.selectRepertoireShortcut(itemId);
                openSection = false;
                break;
            default:
                openSection = false;
                break;
        }

        // Only on the overview does a tap also switch sections; for example a contact card there
        // calls selectContactsShortcut with its id and then select("contacts").
        if (Intrinsics.areEqual(App.Companion.getInstance().getCurrentSetListName(), "") && openSection) {
            mainMenu.select(module);
        }

    }

    /**
     * Reuses the checklist screen if it is on top of the fragment stack, otherwise creates and
     * shows a new one; then posts a call to its onAddPressed 500 ms later and closes the slide
     * menu when the main view is in slide menu mode.
     */
    public final void addChecklist() {
        // The ObjectRef lets the anonymous Runnable read the screen chosen below, since that
        // screen is assigned on two separate paths.
        Ref.ObjectRef viewController = new Ref.ObjectRef();
        Object lastFragment = kotlin.collections.CollectionsKt.lastOrNull(App.Companion.getInstance().getFragmentStack());
        ChecklistsFragment2 existing;
        if (lastFragment instanceof ChecklistsFragment2) {
            existing = (ChecklistsFragment2)lastFragment;
        } else {
            existing = null;
        }

        if (existing != null) {
            viewController.element = existing;
        }

        // Only the top of the stack is checked, so a checklist screen lower in the stack is not
        // reused and a new one is shown.
        if (viewController.element == null) {
            ChecklistsFragment2 created = new ChecklistsFragment2();
            App.Companion.getInstance().showFragment(this.getActivity(), created, true);
            viewController.element = created;
        }

        // Posting with a 500 ms delay means onAddPressed runs after this method and showFragment
        // have returned, not inside them.
        App.Companion.getInstance().getTimerHandler().postDelayed(new Runnable() {
            public final void run() {
                ModuleListFragment.showAddChecklistSheet(viewController);
            }
        }, 500L);
        if (App.Companion.getInstance().getMainView().isSlideMenuMode()) {
            App.Companion.getInstance().closeSlideMenu();
        }

    }

    /**
     * Same reuse-or-show and delayed onAddPressed flow as addChecklist, for the contacts screen,
     * but the slide menu is left as it is.
     */
    public final void addContact() {
        Ref.ObjectRef viewController = new Ref.ObjectRef();
        Object lastFragment = kotlin.collections.CollectionsKt.lastOrNull(App.Companion.getInstance().getFragmentStack());
        ContactsFragment existing;
        if (lastFragment instanceof ContactsFragment) {
            existing = (ContactsFragment)lastFragment;
        } else {
            existing = null;
        }

        if (existing != null) {
            viewController.element = existing;
        }

        if (viewController.element == null) {
            ContactsFragment created = new ContactsFragment();
            App.Companion.getInstance().showFragment(this.getActivity(), created, true);
            viewController.element = created;
        }

        App.Companion.getInstance().getTimerHandler().postDelayed(new Runnable() {
            public final void run() {
                ModuleListFragment.showAddContactSheet(viewController);
            }
        }, 500L);
    }

    /**
     * Same flow as addContact for the events screen: reuse it if on top, else show a new one, then
     * call onAddPressed after 500 ms.
     */
    public final void addEvent() {
        Ref.ObjectRef viewController = new Ref.ObjectRef();
        Object lastFragment = kotlin.collections.CollectionsKt.lastOrNull(App.Companion.getInstance().getFragmentStack());
        EventsFragment existing;
        if (lastFragment instanceof EventsFragment) {
            existing = (EventsFragment)lastFragment;
        } else {
            existing = null;
        }

        if (existing != null) {
            viewController.element = existing;
        }

        if (viewController.element == null) {
            EventsFragment created = new EventsFragment();
            App.Companion.getInstance().showFragment(this.getActivity(), created, true);
            viewController.element = created;
        }

        App.Companion.getInstance().getTimerHandler().postDelayed(new Runnable() {
            public final void run() {
                ModuleListFragment.showAddEventSheet(viewController);
            }
        }, 500L);
    }

    /**
     * Creates the RecordingPlayer on first use, once a content view exists, before laying out, so
     * recording buttons on file cards receive it; with no content view the cards get null. Then
     * rebuilds the cards and calls the base implementation.
     */
    @Override
    public void completePicking() {
        if (this.touchHelper == null) {
            View contentView = this.getContentView();
            if (contentView != null) {
                this.setTouchHelper(new RecordingPlayer(this, true, contentView));
            }
        }

        this.onLayoutCells();
        super.completePicking();
    }

    /**
     * Same flow as addContact for the files screen; the slide menu is not closed here.
     */
    public final void addFile() {
        Ref.ObjectRef viewController = new Ref.ObjectRef();
        Object lastFragment = kotlin.collections.CollectionsKt.lastOrNull(App.Companion.getInstance().getFragmentStack());
        FilesListFragment existing;
        if (lastFragment instanceof FilesListFragment) {
            existing = (FilesListFragment)lastFragment;
        } else {
            existing = null;
        }

        if (existing != null) {
            viewController.element = existing;
        }

        if (viewController.element == null) {
            FilesListFragment created = new FilesListFragment();
            App.Companion.getInstance().showFragment(this.getActivity(), created, true);
            viewController.element = created;
        }

        App.Companion.getInstance().getTimerHandler().postDelayed(new Runnable() {
            public final void run() {
                ModuleListFragment.showAddFileSheet(viewController);
            }
        }, 500L);
    }

    /**
     * Same flow as addContact for the practice sessions screen: reuse it if on top, else show a
     * new one, then onAddPressed after 500 ms.
     */
    public final void addSession() {
        Ref.ObjectRef viewController = new Ref.ObjectRef();
        Object lastFragment = kotlin.collections.CollectionsKt.lastOrNull(App.Companion.getInstance().getFragmentStack());
        PracticeSessionsFragment existing;
        if (lastFragment instanceof PracticeSessionsFragment) {
            existing = (PracticeSessionsFragment)lastFragment;
        } else {
            existing = null;
        }

        if (existing != null) {
            viewController.element = existing;
        }

        if (viewController.element == null) {
            PracticeSessionsFragment created = new PracticeSessionsFragment();
            App.Companion.getInstance().showFragment(this.getActivity(), created, true);
            viewController.element = created;
        }

        App.Companion.getInstance().getTimerHandler().postDelayed(new Runnable() {
            public final void run() {
                ModuleListFragment.showAddSessionSheet(viewController);
            }
        }, 500L);
    }

    /**
     * Same flow as addChecklist for the set lists screen, including closing the slide menu when
     * the main view is in slide menu mode.
     */
    public final void addSetList() {
        Ref.ObjectRef viewController = new Ref.ObjectRef();
        Object lastFragment = kotlin.collections.CollectionsKt.lastOrNull(App.Companion.getInstance().getFragmentStack());
        SetListsFragment existing;
        if (lastFragment instanceof SetListsFragment) {
            existing = (SetListsFragment)lastFragment;
        } else {
            existing = null;
        }

        if (existing != null) {
            viewController.element = existing;
        }

        if (viewController.element == null) {
            SetListsFragment created = new SetListsFragment();
            App.Companion.getInstance().showFragment(this.getActivity(), created, true);
            viewController.element = created;
        }

        App.Companion.getInstance().getTimerHandler().postDelayed(new Runnable() {
            public final void run() {
                ModuleListFragment.showAddSetListSheet(viewController);
            }
        }, 500L);
        if (App.Companion.getInstance().getMainView().isSlideMenuMode()) {
            App.Companion.getInstance().closeSlideMenu();
        }

    }

    /**
     * Same flow as addChecklist for the smart lists screen, including closing the slide menu when
     * in slide menu mode.
     */
    public final void addSmartList() {
        Ref.ObjectRef viewController = new Ref.ObjectRef();
        Object lastFragment = kotlin.collections.CollectionsKt.lastOrNull(App.Companion.getInstance().getFragmentStack());
        SmartListsScreen existing;
        if (lastFragment instanceof SmartListsScreen) {
            existing = (SmartListsScreen)lastFragment;
        } else {
            existing = null;
        }

        if (existing != null) {
            viewController.element = existing;
        }

        if (viewController.element == null) {
            SmartListsScreen created = new SmartListsScreen();
            App.Companion.getInstance().showFragment(this.getActivity(), created, true);
            viewController.element = created;
        }

        App.Companion.getInstance().getTimerHandler().postDelayed(new Runnable() {
            public final void run() {
                ModuleListFragment.showAddSmartListSheet(viewController);
            }
        }, 500L);
        if (App.Companion.getInstance().getMainView().isSlideMenuMode()) {
            App.Companion.getInstance().closeSlideMenu();
        }

    }

    /**
     * Same flow as addContact for the song list screen; the slide menu is not closed here.
     */
    public final void addSong() {
        Ref.ObjectRef viewController = new Ref.ObjectRef();
        Object lastFragment = kotlin.collections.CollectionsKt.lastOrNull(App.Companion.getInstance().getFragmentStack());
        SongListFragment existing;
        if (lastFragment instanceof SongListFragment) {
            existing = (SongListFragment)lastFragment;
        } else {
            existing = null;
        }

        if (existing != null) {
            viewController.element = existing;
        }

        if (viewController.element == null) {
            SongListFragment created = new SongListFragment();
            App.Companion.getInstance().showFragment(this.getActivity(), created, true);
            viewController.element = created;
        }

        App.Companion.getInstance().getTimerHandler().postDelayed(new Runnable() {
            public final void run() {
                ModuleListFragment.showAddSongSheet(viewController);
            }
        }, 500L);
    }

    /**
     * Same flow as addChecklist for the stage plot list screen, including closing the slide menu
     * when in slide menu mode.
     */
    public final void addStagePlot() {
        Ref.ObjectRef viewController = new Ref.ObjectRef();
        Object lastFragment = kotlin.collections.CollectionsKt.lastOrNull(App.Companion.getInstance().getFragmentStack());
        StagePlotListFragment existing;
        if (lastFragment instanceof StagePlotListFragment) {
            existing = (StagePlotListFragment)lastFragment;
        } else {
            existing = null;
        }

        if (existing != null) {
            viewController.element = existing;
        }

        if (viewController.element == null) {
            StagePlotListFragment created = new StagePlotListFragment();
            App.Companion.getInstance().showFragment(this.getActivity(), created, true);
            viewController.element = created;
        }

        App.Companion.getInstance().getTimerHandler().postDelayed(new Runnable() {
            public final void run() {
                ModuleListFragment.showAddStagePlotSheet(viewController);
            }
        }, 500L);
        if (App.Companion.getInstance().getMainView().isSlideMenuMode()) {
            App.Companion.getInstance().closeSlideMenu();
        }

    }

    /**
     * Same flow as addContact for the transaction list screen: reuse it if on top, else show a new
     * one, then onAddPressed after 500 ms.
     */
    public final void addTransaction() {
        Ref.ObjectRef viewController = new Ref.ObjectRef();
        Object lastFragment = kotlin.collections.CollectionsKt.lastOrNull(App.Companion.getInstance().getFragmentStack());
        TransactionListFragment existing;
        if (lastFragment instanceof TransactionListFragment) {
            existing = (TransactionListFragment)lastFragment;
        } else {
            existing = null;
        }

        if (existing != null) {
            viewController.element = existing;
        }

        if (viewController.element == null) {
            TransactionListFragment created = new TransactionListFragment();
            App.Companion.getInstance().showFragment(this.getActivity(), created, true);
            viewController.element = created;
        }

        App.Companion.getInstance().getTimerHandler().postDelayed(new Runnable() {
            public final void run() {
                ModuleListFragment.showAddTransactionSheet(viewController);
            }
        }, 500L);
    }

    /**
     * The spacing set here feeds onLayoutCells: cellSpacing is the gap in its column width formula
     * and the x step between repertoire header rows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setSectionSpacing(ViewUtils.Companion.dpToPx(this.getContext(), 30));
        this.setRowSpacing(ViewUtils.Companion.dpToPx(this.getContext(), 10));
        this.setCellSpacing(ViewUtils.Companion.dpToPx(this.getContext(), 10));
        this.setColumnSpacing(ViewUtils.Companion.dpToPx(this.getContext(), 10));
    }

    /**
     * Builds a 35 dp tall rounded row with a tinted plus icon and an italic label and returns it
     * unattached, for the caller to position and add; a click on the row runs the given action.
     */
    public final RelativeLayout createHeaderRow(int width, final String text, final Function0<Unit> action) {
        int rowHeight = ViewUtils.Companion.dpToPx(this.getContext(), 35);
        int padding = ViewUtils.Companion.dpToPx(this.getContext(), 7);
        int cornerRadius = ViewUtils.Companion.dpToPx(this.getContext(), 10);
        int iconSize = ViewUtils.Companion.dpToPx(this.getContext(), 20);
        int iconSpacing = ViewUtils.Companion.dpToPx(this.getContext(), 5);
        int labelHeight = ViewUtils.Companion.dpToPx(this.getContext(), 20);
        RelativeLayout row = new RelativeLayout(this.getContext());
        ViewUtils.Companion.setRelativeBounds(row, 0, 0, width, rowHeight);
        // Same API 16 split as the cards: rounded GradientDrawable background where setBackground
        // exists, flat color otherwise.
        if (Build.VERSION.SDK_INT >= 16) {
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius((float)cornerRadius);
            shape.setColor(App.Companion.getInstance().getColumnCount());
            row.setBackground(shape);
        } else {
            row.setBackgroundColor(App.Companion.getInstance().getColumnCount());
        }

        ImageView plus = new ImageView(this.getContext());
        plus.setImageResource(2131100005);
        plus.setBackgroundColor(0);
        plus.setColorFilter(App.Companion.getInstance().getSelectedIndex(), PorterDuff.Mode.SRC_ATOP);
        ViewUtils.Companion.setRelativeBounds(plus, padding, padding, iconSize, iconSize);
        TextView label = new TextView(this.getContext());
        // The label starts at 7 + 20 + 5 = 32 dp from the left; icon and label are both 20 dp
        // high, so its top matches the icon's 7 dp.
        ViewUtils.Companion.setRelativeBounds(label, padding + iconSize + iconSpacing, padding + (labelHeight - iconSize) / 2, width - padding - iconSpacing - padding * 2, labelHeight);
        label.setTypeface(App.Companion.getInstance().getItalicFont());
        label.setTextSize(20.0F);
        label.setTextColor(App.Companion.getInstance().getSelectedIndex());
        label.setText(text);
        row.addView(plus);
        row.addView(label);
        // Row taps go straight to the action and never reach onClick, so header rows need no
        // entries in the card maps.
        row.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                action.invoke();
            }
        });
        return row;
    }
}
