/*
 * File-private function forwarding a non-null string to startRemoteControl; null throws.
 */
package app.screens

private class SelectRemoteFollowAltRef(
    private val target: SettingsFragment
) : Function1<String?, Unit> {
    override operator fun invoke(p0: String?) = target.startRemoteControl(p0!!)
}
