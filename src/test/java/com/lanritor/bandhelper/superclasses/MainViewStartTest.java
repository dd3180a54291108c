/*
 * Launches the real app without the test base, so it runs the same start as a user's launch. Async
 * tasks run inline and the main looper is idled before anything is read. The drawn window and its
 * visible texts are dumped for a person to inspect. The checks then require the accounts list
 * first in the fragment stack, the settings fragment as navigation controller, and the New Account
 * title.
 */
package com.lanritor.bandhelper.superclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.screens.AccountsFragment;
import app.screens.SettingsFragment;

/**
 * Starts the program as Android would: the real App from the manifest, then the launcher activity
 * MainView built, resumed and shown; with no account yet, the accounts list opens the new-account
 * form. Saves the window to target/first-screen.png and prints the
 * texts it shows; README's start command runs this test.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainViewStartTest {

    @Test
    public void firstStartAsksForANewAccount() throws Exception {
        // AsyncTask work runs inline on the caller, so background work started during startup has
        // finished before the window is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup runs create, start and resume in order, and visible attaches the window so that
        // views get a size.
        MainView mainView = Robolectric.buildActivity(MainView.class).setup().visible().get();
        // Lets posted UI work within 2 seconds run, so the form is on screen before it is drawn.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        View window = mainView.getWindow().getDecorView();

        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // With native graphics mode, this draws real pixels into the bitmap.
        window.draw(new Canvas(picture));
        File png = new File("target/first-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        List<String> texts = new ArrayList<>();
        collectTexts(window, texts);
        System.out.println("Window saved to " + png.getAbsolutePath());
        System.out.println("Title: " + mainView.getTitle());
        for (String text : texts) System.out.println("  " + text);

        App app = App.Companion.getInstance();
        // The first entry of the fragment stack must be the accounts list.
        assertTrue(app.getFragmentStack().get(0) instanceof AccountsFragment);
        assertTrue(app.getNavigationController() instanceof SettingsFragment);
        assertEquals(mainView.getString(R.string.NEW_ACCOUNT), mainView.getTitle().toString());
        assertTrue(texts.toString(), texts.contains(mainView.getString(R.string.ACCOUNT_NAME)));
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false for a hidden view or one under a hidden ancestor, so whole hidden
        // branches are skipped.
        if (!view.isShown()) return;
        // Empty texts are not collected.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited in index order, depth first, so texts come in layout-tree
            // order.
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }
}
