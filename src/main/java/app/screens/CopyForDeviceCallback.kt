/*
 * Forwards a list id from a LayoutEditor callback to that editor's showScaleOptions.
 */
package app.screens

internal class CopyForDeviceCallback(private val screen: LayoutEditor) : Function1<String, Unit> {
    override fun invoke(listId: String) {
        screen.showScaleOptions(listId)
    }
}
