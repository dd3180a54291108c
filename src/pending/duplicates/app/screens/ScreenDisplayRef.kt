/*
 * File-private function passing a nullable string to SettingsFragment.selectScreenDisplay.
 */
package app.screens

private class ScreenDisplayRef(
    private val target: SettingsFragment
) : Function1<String?, Unit> {
    override operator fun invoke(p0: String?) = target.selectScreenDisplay(p0)
}
