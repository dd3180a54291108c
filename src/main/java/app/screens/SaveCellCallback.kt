/*
 * Forwards a list id from a LayoutEditor callback to that editor's saveFromCellButton.
 */
package app.screens

internal class SaveCellCallback(private val screen: LayoutEditor) : Function1<String, Unit> {
    override fun invoke(listId: String) {
        screen.saveFromCellButton(listId)
    }
}
