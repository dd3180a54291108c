package app.screens

/**
 * Adapts removeDownloadedFilesConfirm to a String? callback.
 */
private class RemoveDownloadedRef(
    private val target: SettingsFragment
) : Function1<String?, Unit> {
    override operator fun invoke(p0: String?) = target.removeDownloadedFilesConfirm(p0)
}
