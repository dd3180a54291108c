/*
 * Forwards a non-null string to SettingsFragment.onRollbackRequested; null throws
 * NullPointerException.
 */
package app.screens

internal class RollbackRef(
    private val target: SettingsFragment
) : Function1<String?, Unit> {
    override operator fun invoke(p0: String?) = target.onRollbackRequested(p0!!)
}
