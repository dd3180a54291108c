/*
 * Passes the nullable string unchanged to SettingsFragment.connectFlicButton as a one-argument
 * function.
 */
package app.screens

internal class FlicConnectRef(
    private val target: SettingsFragment
) : Function1<String?, Unit> {
    override operator fun invoke(p0: String?) = target.connectFlicButton(p0)
}
