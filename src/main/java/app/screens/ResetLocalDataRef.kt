/*
 * Forwards a non-null string to SettingsFragment.showResetLocalDataDialog; null throws
 * NullPointerException.
 */
package app.screens

internal class ResetLocalDataRef(
    private val target: SettingsFragment
) : Function1<String?, Unit> {
    override operator fun invoke(p0: String?) = target.showResetLocalDataDialog(p0!!)
}
