/*
 * Static helpers the Robolectric tests use to act as a user. Finders walk the view tree
 * depth-first from the window's decor view and keep only shown views. tap, touch and type act on
 * what the finders return, and most actions then idle the main looper for 2 seconds so posted work
 * runs. Popups are real ALPopup activities built from the intent the opener last asked to start:
 * popup only peeks at that intent, and resumingResult or popupResult later consumes it, so each
 * popup is followed by one of them. snap writes a PNG of the window and a text dump of its visible
 * views.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.base.ImportPickerFragment;
import app.table.ListTools;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.subclasses.ALPopup;

/**
 * What a user does on screen: find a shown text or view in the window, tap it (a list row through its
 * list), type into the field of a form row, start the popup a page asked for and hand its result back,
 * and save a picture of the window with its view tree.
 */
public final class ScreenTools {
    /**
     * Holds only static helpers, so it has no instances.
     */
    private ScreenTools() {}

    /** Saves the window to target/screens/NAME.png and its shown views to NAME.txt. */
    public static void snap(Activity activity, String name) {
        View window = activity.getWindow().getDecorView();
        // This relative path resolves against the test's working directory.
        File dir = new File("target/screens");
        dir.mkdirs();
        // The window must have a non-zero size, or createBitmap throws.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // try-with-resources closes both writers even when compressing fails.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
             PrintWriter tree = new PrintWriter(new File(dir, name + ".txt"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            dump(window, "", tree);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void dump(View view, String indent, PrintWriter out) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        String id = "";
        try {
            // Views without an id get an empty one, since View.NO_ID is -1. An id the resources
            // cannot name throws Resources.NotFoundException and is written as "#" followed by the
            // number.
            if (view.getId() > 0) id = view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            id = "#" + view.getId();
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Each line reads like TextView title 320x48 clickable "Songs", and children are indented
        // two more spaces per level.
        out.println(indent + view.getClass().getSimpleName() + " " + id + " " + view.getWidth() + "x" + view.getHeight()
                + (view.isClickable() ? " clickable" : "") + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), indent + "  ", out);
        }
    }

    /** The shown views of the window whose text is this text. */
    public static List<View> withText(Activity activity, String text) {
        return withText(activity.getWindow().getDecorView(), text);
    }

    /** The shown views at or under root whose text is this text. */
    public static List<View> withText(View root, String text) {
        List<View> found = new ArrayList<>();
        collect(root, text, found);
        return found;
    }

    private static void collect(View view, String text, List<View> found) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) return;
        // contentEquals compares characters, so styled text matches its plain string; the match is
        // exact and case-sensitive.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) found.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), text, found);
        }
    }

    /** The one shown view with this text; fails when none shows. */
    public static View shown(Activity activity, String text) {
        List<View> found = withText(activity, text);
        if (found.isEmpty()) throw new AssertionError("not on screen: " + text);
        // When several views match, the first in depth-first order, with parents before children,
        // is returned.
        return found.get(0);
    }

    /** Taps the view: the first clickable view from it up, or the list row that holds it. */
    public static void tap(View view) {
        for (View v = view; v != null; ) {
            ViewParent parent = v.getParent();
            // The clickable check comes before the list check, so a clickable button inside a list
            // row is clicked itself rather than the row. A disabled view is passed over.
            if (v.isClickable() && v.isEnabled()) {
                v.performClick();
                return;
            }
            // List rows are not clicked directly: performItemClick reaches the list's
            // OnItemClickListener with the row's position and id.
            if (parent instanceof ListView) {
                ListView list = (ListView) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            v = parent instanceof View ? (View) parent : null;
        }
        // Reached when the walk passes the top view without finding either a clickable view or a
        // list row.
        throw new AssertionError("nothing to tap at " + view);
    }

    /** Touches the view at its centre as a finger does: a down and an up dispatched through its window, which finds what is touched. */
    public static void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre is in window coordinates, so a 300x80 view at (100, 200) is touched at (250,
        // 240).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events share the down time, which ties them into one gesture, and metaState is
            // 0.
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            // The event is dispatched from the root, so the window's own hit testing decides which
            // view receives it; a view lying on top at that point would get it.
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        // A click from a touch is posted rather than run at once, so the looper is idled for it.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** Touches the shown text (a row's label, a button's word). */
    public static void touchText(Activity activity, String text) {
        touch(shown(activity, text));
    }

    /** Taps the shown text (a row's label, a button's word). */
    public static void tapText(Activity activity, String text) {
        tap(shown(activity, text));
    }

    /** The form row whose label shows this text. */
    public static View row(Activity activity, String label) {
        // Climbs from the label to the child of the nearest ListView, which is the row. When no
        // ListView holds the label, it climbs to the window's top view.
        View v = shown(activity, label);
        while (v.getParent() instanceof View && !(v.getParent() instanceof ListView)) v = (View) v.getParent();
        return v;
    }

    /** Types into the text field of the form row labelled so, as the keyboard does. */
    public static void type(Activity activity, String label, String text) {
        EditText field = find(row(activity, label), EditText.class);
        if (field == null) throw new AssertionError("no text field in the row " + label);
        // Focus is requested first, as a user's tap would do, and then setText triggers the
        // field's text watchers.
        field.requestFocus();
        field.setText(text);
    }

    /** The first shown view of this class at or under view. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Returns null for a hidden view and its subtree; otherwise the search is depth-first and
        // the first match wins.
        if (!view.isShown()) return null;
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Fails unless the view shows whole, neither cut by its parents nor at the window's edge. */
    public static void assertWhole(View view) {
        Rect seen = new Rect();
        // getGlobalVisibleRect is false when no part is visible. Otherwise seen holds the part
        // left after the parents' clipping.
        assertTrue(view.getGlobalVisibleRect(seen));
        View window = view.getRootView();
        // Sizes are compared as "WxH" strings, so a 200x48 button half scrolled out shows 200x24
        // and fails as cut.
        assertEquals("cut: " + seen, view.getWidth() + "x" + view.getHeight(), seen.width() + "x" + seen.height());
        assertTrue("off the window: " + seen, seen.left >= 0 && seen.top >= 0 && seen.right <= window.getWidth() && seen.bottom <= window.getHeight());
    }

    /** Fails unless the label's text contrasts with its heading's background by 4.5:1 or more, so it reads. */
    public static void assertReadsOnHeading(TextView label) {
        int text = label.getCurrentTextColor();
        // The parent's background is cast to a GradientDrawable, and its default colour is used.
        int heading = ((GradientDrawable) ((View) label.getParent()).getBackground()).getColor().getDefaultColor();
        // This is the ratio of the lighter to the darker relative luminance, each plus 0.05. White
        // on black gives 1.05 / 0.05 = 21, and white on a grey of luminance 0.2 gives 1.05 / 0.25
        // = 4.2, which fails.
        double contrast = (Math.max(Color.luminance(text), Color.luminance(heading)) + 0.05) / (Math.min(Color.luminance(text), Color.luminance(heading)) + 0.05);
        assertTrue(label.getText() + " on its heading: contrast " + contrast, contrast >= 4.5);
    }

    /** Starts the popup (a picker, an editor) the page asked for, as the system does. */
    public static ALPopup popup(Activity opener) {
        // peek leaves the intent queued, so resumingResult or popupResult can later take it
        // together with its request code.
        ALPopup popup = Robolectric.buildActivity(ALPopup.class, Shadows.shadowOf(opener).peekNextStartedActivityForResult().intent).setup().visible().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return popup;
    }

    /** Starts the popup the activity asked for, pausing the activity, and stopping it too when the popup's window neither floats nor shows what is behind it, as the system does. */
    public static ALPopup pausingPopup(Activity from) {
        // The opener is paused before the popup starts, in the order the system uses.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(from);
        ALPopup popup = popup(from);
        TypedArray window = popup.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent});
        // Index 0 is windowIsFloating and index 1 is windowIsTranslucent, so a floating
        // dialog-style popup leaves the opener only paused.
        if (!window.getBoolean(0, false) && !window.getBoolean(1, false)) ShadowInstrumentation.getInstrumentation().callActivityOnStop(from);
        window.recycle();
        return popup;
    }

    /** Hands the closed popup's result to the page that asked for it (popups start with equal intents, which the host cannot tell apart) and resumes its activity. */
    public static void resumingResult(Activity from, ALPopup popup, ImportPickerFragment page) {
        // Takes the queued start, so its request code matches this popup; each call consumes one
        // start made by popup or pausingPopup.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(from).getNextStartedActivityForResult();
        // The popup must have finished before its result is handed back.
        assertTrue(popup.isFinishing());
        page.onActivityResult(started.requestCode, Shadows.shadowOf(popup).getResultCode(), Shadows.shadowOf(popup).getResultIntent());
        // Resumes the opener paused by pausingPopup. performResume is not public, so it is called
        // by reflection with false and a reason.
        ReflectionHelpers.callInstanceMethod(Activity.class, from, "performResume", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "popup closed"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** Taps these names in the picker popup the page asked for, saves the pick and hands it back to the page. */
    public static void pickAndSave(Activity from, ImportPickerFragment page, String... names) {
        ALPopup picker = pausingPopup(from);
        // The names are tapped in turn, and a name that is not shown fails the pick.
        for (String name : names) tapText(picker, name);
        // Save is in the overflow menu.
        ListTools.pickOverflowItem(picker, picker.getString(R.string.BUTTON_SAVE));
        resumingResult(from, picker, page);
    }

    /** Taps the row so labelled in a popup editor and picks these names in the picker popup it opens. */
    public static void pickInPopup(ALPopup editor, String row, String... names) {
        tapText(editor, row);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The page that receives the pick is the fragment in the editor's activity_content
        // container.
        pickAndSave(editor, (ImportPickerFragment) editor.getFragmentManager().findFragmentById(R.id.activity_content), names);
    }

    /** Taps the File row of an editor popup, taps the file so named in the browser popup it opens (and Save, where it picks many) and hands the pick back to the editor. */
    public static void pickFile(ALPopup editor, String name) {
        tapText(editor, editor.getString(R.string.FILE));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ALPopup browser = pausingPopup(editor);
        tapText(browser, name);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // A browser that picks one file finishes on the tap; one still open picks many files and
        // needs Save.
        if (!browser.isFinishing()) ListTools.pickOverflowItem(browser, browser.getString(R.string.BUTTON_SAVE));
        resumingResult(editor, browser, (ImportPickerFragment) editor.getFragmentManager().findFragmentById(R.id.activity_content));
    }

    /** Presses the device's Back key in the activity's window. */
    public static void pressBack(Activity activity) {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // Sends down then up, as a key press does.
            activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** Hands the result of the popup, once it has finished, to the page that started it. */
    public static void popupResult(Activity opener, Activity popup) {
        // Takes the queued start and delivers the result through the opener activity's own result
        // handling. Unlike resumingResult, it neither checks that the popup finished nor resumes
        // the opener.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(opener).getNextStartedActivityForResult();
        Shadows.shadowOf(opener).receiveResult(started.intent, Shadows.shadowOf(popup).getResultCode(), Shadows.shadowOf(popup).getResultIntent());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }
}
