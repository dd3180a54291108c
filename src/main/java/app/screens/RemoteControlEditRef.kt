/*
 * Forwards a non-null String to SettingsFragment.showRemoteActionPopup; the type admits no null.
 */
package app.screens

internal class RemoteControlEditRef(
    private val target: SettingsFragment
) : Function1<String, Unit> {
    override operator fun invoke(p0: String) = target.showRemoteActionPopup(p0)
}
