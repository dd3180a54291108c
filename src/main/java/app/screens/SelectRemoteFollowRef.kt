/*
 * Forwards a non-null string to SettingsFragment.startRemoteControl; null throws
 * NullPointerException.
 */
package app.screens

internal class SelectRemoteFollowRef(
    private val target: SettingsFragment
) : Function1<String?, Unit> {
    override operator fun invoke(p0: String?) = target.startRemoteControl(p0!!)
}
