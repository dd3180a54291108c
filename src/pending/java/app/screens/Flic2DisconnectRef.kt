package app.screens

/**
 * Adapts disconnectFlic2Button to a String? callback.
 */
private class Flic2DisconnectRef(
    private val target: SettingsFragment
) : Function1<String?, Unit> {
    override operator fun invoke(p0: String?) = target.disconnectFlic2Button(p0)
}
