/*
 * Forwards a non-null string to showRemoveDownloadedFilesDialog; null throws NullPointerException.
 */
package app.screens

internal class RemoveDownloadedRef(
    private val target: SettingsFragment
) : Function1<String?, Unit> {
    override operator fun invoke(p0: String?) = target.showRemoveDownloadedFilesDialog(p0!!)
}
