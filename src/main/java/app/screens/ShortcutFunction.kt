/*
 * Wraps MainScreen.shortcutSelected as an (Int) -> Unit callback, passing the integer unchanged.
 */
package app.screens

import kotlin.jvm.internal.FunctionReference

class ShortcutFunction(private val receiver: MainScreen) :
    (Int) -> Unit {
    override fun invoke(p1: Int) {
        (this.receiver as MainScreen).shortcutSelected(p1)
    }
}
