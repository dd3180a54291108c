/*
 * File-private function forwarding a non-null string to stopRemoteFollow; null throws.
 */
package app.screens

private class StopRemoteFollowAltRef(
    private val target: SettingsFragment
) : Function1<String?, Unit> {
    override operator fun invoke(p0: String?) = target.stopRemoteFollow(p0!!)
}
