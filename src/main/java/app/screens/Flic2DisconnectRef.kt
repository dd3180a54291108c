/*
 * Passes the nullable string unchanged to SettingsFragment.onRefreshRequested as a one-argument
 * function.
 */
package app.screens

internal class Flic2DisconnectRef(
    private val target: SettingsFragment
) : Function1<String?, Unit> {
    override operator fun invoke(p0: String?) = target.onRefreshRequested(p0)
}
