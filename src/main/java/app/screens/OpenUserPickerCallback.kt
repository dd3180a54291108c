/*
 * Forwards a list id from a LayoutEditor callback to that editor's openUserPicker.
 */
package app.screens

internal class OpenUserPickerCallback(private val screen: LayoutEditor) : Function1<String, Unit> {
    override fun invoke(listId: String) {
        screen.openUserPicker(listId)
    }
}
