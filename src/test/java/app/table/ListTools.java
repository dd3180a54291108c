/*
 * Drives list pages and their sort and filter panel through their views, the way a user would.
 * Each action taps or types through ScreenTools or the Robolectric shadows and then idles the main
 * looper, so the next call sees the screen as it settled. Dialogs and popup menus are taken as the
 * latest one shown, so each picking helper must run right after its own tap. The order checks
 * compare the on-screen tops of the shown texts.
 */
package app.table;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.ActionMenuView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.ScreenTools;
import com.lanritor.bandhelper.R;

/**
 * What a user does on a list page: press the toolbar's add or search button, type into the sort and
 * filter panel, pick its sort, pick from a menu or a date dialog, and see which rows show and in what order.
 */
public final class ListTools {
    private ListTools() {}

    private static void idle() {
        // Advances the main looper's clock by 2 seconds and runs whatever falls due, so posted and
        // delayed UI work up to then has run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** Presses a toolbar button of the list page (R.id.add_button, R.id.search_button); fails when it is not shown. */
    public static void press(Activity activity, int buttonId) {
        View button = activity.findViewById(buttonId);
        assertTrue("toolbar button not shown", button.isShown());
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // The left edge in the window plus the width must fit inside the decor view's width, so a
        // button pushed past the right side fails even when it counts as shown.
        assertTrue("toolbar button off the window", button.getWidth() > 0 && at[0] + button.getWidth() <= activity.getWindow().getDecorView().getWidth());
        // the search button takes two taps within 0.3 s (on the real clock) as "clear the filters"
        if (buttonId == R.id.search_button) {
            try {
                // 400 ms is more than the 0.3 s window, so this tap is never taken as the second
                // of a pair with an earlier search tap.
                Thread.sleep(400);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        button.performClick();
        idle();
    }

    /** Types into the panel's Text field; the list follows once the typing pauses. */
    public static void filterText(Activity activity, String text) {
        ListView panel = ScreenTools.find(activity.findViewById(R.id.filter_view), ListView.class);
        // Moves the selection down one row at a time until a Text label shows or the rows run out;
        // type is called either way.
        for (int row = 0; row < panel.getCount() && !shows(activity, "Text"); row++) {
            panel.setSelection(row);
            idle();
        }
        ScreenTools.type(activity, "Text", text);
        idle();
    }

    /** Scrolls the panel to its end, taps its Sort by row and picks this option in the wheel. */
    public static void pickSort(Activity activity, String option) {
        pick(activity, "Sort by", option);
    }

    /** Scrolls the panel to its end, taps the picker row so labelled, types the option into its wheel and saves. */
    public static void pick(Activity activity, String label, String option) {
        ListView panel = ScreenTools.find(activity.findViewById(R.id.filter_view), ListView.class);
        // Selecting the last row brings the panel's end into view, where the picker rows are.
        panel.setSelection(panel.getCount() - 1);
        idle();
        pickOnWheel(activity, label, option);
    }

    /** Taps the picker row so labelled, types the option into its wheel and saves. */
    public static void pickOnWheel(Activity activity, String label, String option) {
        ScreenTools.tapText(activity, label);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog just opened is the latest one, and its wheel's typed text lives in the
        // EditText inside the NumberPicker.
        EditText wheel = ScreenTools.find(ScreenTools.find(dialog.getWindow().getDecorView(), NumberPicker.class), EditText.class);
        wheel.requestFocus();
        wheel.setText(option);
        // NumberPicker reads typed text when its field loses focus, so without clearFocus the
        // wheel would keep its old value when saved.
        wheel.clearFocus();
        // The positive button saves the picked value.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Scrolls the list in this page down until the text shows; fails when it never does. */
    public static void scrollTo(Activity activity, View page, String text) {
        ListView list = ScreenTools.find(page, ListView.class);
        // The loop stops at the first row that brings the text into view; the shown call after it
        // is what fails when no row ever does.
        for (int row = 0; row < list.getCount() && !shows(activity, text); row++) {
            list.setSelection(row);
            idle();
        }
        ScreenTools.shown(activity, text);
    }

    /** Scrolls the list in this page to the add row so labelled and taps its + button; fails when the button is not shown. */
    public static void tapAddRow(Activity activity, View page, String label) {
        scrollTo(activity, page, label);
        View plus = ScreenTools.row(activity, label).findViewById(R.id.add_row_button);
        // The + button is looked up inside that row only.
        assertTrue("no + in the row " + label, plus.isShown());
        ScreenTools.tap(plus);
        idle();
    }

    /** Taps the row so labelled, sets its date dialog to this day (month from 0) and presses the dialog's OK button. */
    public static void pickDate(Activity activity, String label, int year, int month, int day) {
        ScreenTools.tapText(activity, label);
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate counts months from 0, so 2 is the third month.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the toolbar's overflow button (its last button) and the item of the menu it opens with this title. */
    public static void pickOverflowItem(Activity activity, String title) {
        ActionMenuView buttons = ScreenTools.find(activity.getWindow().getDecorView(), ActionMenuView.class);
        // The overflow button is taken to be the ActionMenuView's last child.
        ScreenTools.tap(buttons.getChildAt(buttons.getChildCount() - 1));
        idle();
        // The opened menu is its own window; the last view the window manager holds is taken as
        // the newest one, the menu.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        // The first view with the title is tapped; a missing title throws
        // IndexOutOfBoundsException from get(0).
        ScreenTools.tap(ScreenTools.withText(windows.get(windows.size() - 1), title).get(0));
        idle();
    }

    /** Taps the item of the menu last shown that has this title; fails when it has none. */
    public static void pickMenuItem(String title) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            // contentEquals compares against the CharSequence title, which need not be a String;
            // the first matching item wins.
            if (title.contentEquals(menu.getMenu().getItem(i).getTitle())) {
                // The listener is called directly with the item instead of tapping a view.
                Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Taps the row so labelled, types the values into its dialog's hour, minute and AM/PM wheels, in that order, and presses the dialog's Save button. */
    public static void pickOnWheels(Activity activity, String label, String... values) {
        ScreenTools.tapText(activity, label);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Values fill the wheels in this order; fewer values leave the later wheels as they were,
        // and more than three run past the array and throw.
        String[] wheels = {"hour", "minute", "amPm"};
        for (int i = 0; i < values.length; i++) {
            // Each wheel is found by the framework's own id, looked up by name in the android
            // package at run time.
            EditText field = ScreenTools.find(dialog.findViewById(Resources.getSystem().getIdentifier(wheels[i], "id", "android")), EditText.class);
            field.requestFocus();
            field.setText(values[i]);
            field.clearFocus();
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens the list's panel with the toolbar's search button and picks this sort. */
    public static void sortInPanel(Activity activity, String option) {
        // The panel must be opened before its sort row can be picked.
        press(activity, R.id.search_button);
        pickSort(activity, option);
    }

    /** Types the panel's filter text, closes the panel with the search button and takes a picture of the list. */
    public static void filterInPanel(Activity activity, String text, String picture) {
        filterText(activity, text);
        // The second press closes the panel, and the picture is taken after that.
        press(activity, R.id.search_button);
        ScreenTools.snap(activity, picture);
    }

    /** True when the texts show from top to bottom in this order. */
    public static boolean inOrder(Activity activity, String... texts) {
        // Compares each neighbouring pair; with fewer than two texts the loop never runs and the
        // answer is true.
        for (int i = 1; i < texts.length; i++) {
            if (!above(activity, texts[i - 1], texts[i])) return false;
        }
        return true;
    }

    /** True when the first text shows above the second. */
    public static boolean above(Activity activity, String first, String second) {
        int[] a = new int[2];
        int[] b = new int[2];
        ScreenTools.shown(activity, first).getLocationOnScreen(a);
        ScreenTools.shown(activity, second).getLocationOnScreen(b);
        // Index 1 is the y coordinate, so equal tops do not count as above; both texts must be
        // shown or shown fails.
        return a[1] < b[1];
    }

    public static boolean shows(Activity activity, String text) {
        // A text shows when withText finds at least one view with it.
        return !ScreenTools.withText(activity, text).isEmpty();
    }
}
