/*
 * Forwards a list id from a LayoutEditor callback to that editor's setAsDefault.
 */
package app.screens

internal class SetDefaultCallback(private val screen: LayoutEditor) : Function1<String, Unit> {
    override fun invoke(listId: String) {
        screen.setAsDefault(listId)
    }
}
