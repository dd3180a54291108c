/*
 * Forwards a non-null string to SettingsFragment.showDirectoryPicker; null throws
 * NullPointerException.
 */
package app.screens

internal class DirectoryPickerRef(
    private val target: SettingsFragment
) : Function1<String?, Unit> {
    override operator fun invoke(p0: String?) = target.showDirectoryPicker(p0!!)
}
