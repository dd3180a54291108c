/*
 * File-private function forwarding a non-null String to SettingsFragment.saveFromCellButton.
 */
package app.screens

private class SaveFromCellRef(
    private val target: SettingsFragment
) : Function1<String, Unit> {
    override operator fun invoke(p0: String) = target.saveFromCellButton(p0)
}
