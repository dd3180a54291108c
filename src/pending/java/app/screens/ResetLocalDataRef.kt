package app.screens

/**
 * Adapts resetLocalDataConfirm to a String? callback.
 */
private class ResetLocalDataRef(
    private val target: SettingsFragment
) : Function1<String?, Unit> {
    override operator fun invoke(p0: String?) = target.resetLocalDataConfirm(p0)
}
