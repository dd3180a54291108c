/*
 * Passes the nullable string unchanged to SettingsFragment.syncNow as a one-argument function.
 */
package app.screens

internal class SyncNowRef(
    private val target: SettingsFragment
) : Function1<String?, Unit> {
    override operator fun invoke(p0: String?) = target.syncNow(p0)
}
