/*
 * Stand-in for the support library's android.support.v4.app.DialogFragment. The framework's
 * android.app.DialogFragment does the work (creating, showing and dismissing the dialog).
 */
package android.support.v4.app;

/** The framework's DialogFragment under the support library's name. */
public class DialogFragment extends android.app.DialogFragment {
}
