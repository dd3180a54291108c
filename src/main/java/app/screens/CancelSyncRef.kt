/*
 * Forwards a non-null string to SettingsFragment.onSavedAccount; null throws NullPointerException.
 */
package app.screens

internal class CancelSyncRef(
    private val target: SettingsFragment
) : Function1<String?, Unit> {
    override operator fun invoke(p0: String?) = target.onSavedAccount(p0!!)
}
