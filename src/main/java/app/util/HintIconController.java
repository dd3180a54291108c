/*
 * Links one view, a help-string key and a hint TextView for a fragment. When a view is set, it
 * shows the hint TextView if the view is visible, a key is set, and hints are enabled. Hints are
 * enabled either by the showHintIcons setting or, in a SettingsFragment, by its getNewItem flag.
 * It also attaches a long-press listener that opens the help text in an InputDialogFragment.
 * setView triggers the update at once, so the key and the TextView must be set before it for the
 * update to show anything.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.base.ImportPickerFragment;
import app.base.InputDialogFragment;
import app.screens.SettingsFragment;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;

/**
 * Shows the hint icon of a view and opens its help text on a long press.
 */
public final class HintIconController {

    private ImportPickerFragment fragment;
    private Context context;
    private View view;
    private String helpTextKey;
    private TextView textView;

    public HintIconController(ImportPickerFragment fragment) {
        super();
        this.fragment = fragment;
        // String resources come from the app-wide instance, not from the fragment.
        this.context = App.Companion.getInstance();
    }

    private boolean handleLongClick(View v) {
        this.showHelpDialog(v);
        // Returning true marks the long press as handled.
        return true;
    }

    public final void setFragment(ImportPickerFragment value) {
        this.fragment = value;
    }

    public final void setView(View value) {
        this.view = value;
        // Refreshes immediately. A key or TextView set after this call takes effect only at the
        // next updateHintVisibility.
        if (value != null) {
            this.updateHintVisibility(value);
        }
    }

    public final void setHelpTextKey(String value) {
        this.helpTextKey = value;
    }

    public final void setTextView(TextView value) {
        this.textView = value;
    }

    public final void updateHintVisibility(View v) {
        int showHintIcon;
        boolean alwaysShow = TextHelper.Helpers.isTruthy(
            App.Companion.getInstance().getSetting("showHintIcons")
        );
        if (alwaysShow) {
            showHintIcon = 1;
        } else {
            // Without the global setting, only a SettingsFragment whose getNewItem is true shows
            // hints.
            boolean isSettingsFragment = this.fragment instanceof SettingsFragment;
            if (!isSettingsFragment) {
                showHintIcon = 0;
            } else {
                boolean isNew = ((SettingsFragment) this.fragment).getNewItem();
                showHintIcon = isNew ? 1 : 0;
            }
        }

        boolean visible = v != null
            && v.getVisibility() == View.VISIBLE
            && this.helpTextKey != null
            && showHintIcon != 0;

        if (visible) {
            if (this.textView != null) {
                TextView tv = this.textView;
                tv.setTextColor(App.Companion.getInstance().getFontSize());
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (this.textView != null) {
                TextView tv = this.textView;
                tv.setVisibility(View.GONE);
            }
        }

        // The listener is attached whether or not the icon is shown, and it replaces any earlier
        // long-click listener on v.
        if (this.helpTextKey != null && v != null) {
            v.setOnLongClickListener(view -> this.handleLongClick(view));
        }
    }

    public void showHelpDialog(@NonNull View view) {
        final String currentHelpTextKey = this.helpTextKey;
        if (currentHelpTextKey == null) {
            return;
        }

        // The key is resolved as the name of a string resource.
        int helpTextId = ViewUtils.Companion.getResourceId(
            this.context, currentHelpTextKey, "string"
        );
        String helpText = this.context.getString(helpTextId);
        InputDialogFragment inputDialogFragment = new InputDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", "");
        bundle.putString("message", helpText);
        bundle.putString("button1Text", this.context.getString(R.string.BUTTON_OK));
        inputDialogFragment.setArguments(bundle);
        // The owning fragment becomes the dialog's target with request code 0. The dialog is shown
        // through that fragment's parent manager under the tag "helpText".
        inputDialogFragment.setTargetFragment(this.fragment, 0);
        inputDialogFragment.show(this.fragment.getParentFragmentManager(), "helpText");
    }
}
