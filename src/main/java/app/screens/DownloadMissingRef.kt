/*
 * Passes the nullable string unchanged to SettingsFragment.downloadMissingFiles as a one-argument
 * function.
 */
package app.screens

internal class DownloadMissingRef(
    private val target: SettingsFragment
) : Function1<String?, Unit> {
    override operator fun invoke(p0: String?) = target.downloadMissingFiles(p0)
}
