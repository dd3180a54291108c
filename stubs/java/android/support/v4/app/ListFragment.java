/*
 * Stand-in for the support library's android.support.v4.app.ListFragment. The framework's
 * android.app.ListFragment does the work (a fragment that shows a ListView fed by an adapter).
 */
package android.support.v4.app;

/** The framework's ListFragment under the support library's name. */
public class ListFragment extends android.app.ListFragment {
}
