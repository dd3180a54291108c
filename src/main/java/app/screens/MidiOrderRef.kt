/*
 * Passes the nullable string unchanged to SettingsFragment.showMidiPresetOrderPopup as a
 * one-argument function.
 */
package app.screens

internal class MidiOrderRef(
    private val target: SettingsFragment
) : Function1<String?, Unit> {
    override operator fun invoke(p0: String?) = target.showMidiPresetOrderPopup(p0)
}
