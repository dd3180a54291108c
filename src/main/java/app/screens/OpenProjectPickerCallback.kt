/*
 * Forwards a list id from a LayoutEditor callback to that editor's openProjectPicker.
 */
package app.screens

internal class OpenProjectPickerCallback(private val screen: LayoutEditor) : Function1<String, Unit> {
    override fun invoke(listId: String) {
        screen.openProjectPicker(listId)
    }
}
