/*
 * Forwards a non-null string to SettingsFragment.connectFlic2; null throws NullPointerException.
 */
package app.screens

internal class Flic2ConnectRef(
    private val target: SettingsFragment
) : Function1<String?, Unit> {
    override operator fun invoke(p0: String?) = target.connectFlic2(p0!!)
}
