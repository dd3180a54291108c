/*
 * Forwards a non-null string to SettingsFragment.stopRemoteFollow; null throws
 * NullPointerException.
 */
package app.screens

internal class StopRemoteFollowRef(
    private val target: SettingsFragment
) : Function1<String?, Unit> {
    override operator fun invoke(p0: String?) = target.stopRemoteFollow(p0!!)
}
