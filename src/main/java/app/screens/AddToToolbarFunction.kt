/*
 * Wraps MainScreen.addItemToToolbarSelected as an (Int) -> Unit callback and passes the integer
 * through unchanged.
 */
package app.screens

import kotlin.jvm.internal.FunctionReference

class AddToToolbarFunction(private val receiver: MainScreen) :
    (Int) -> Unit {
    override fun invoke(p1: Int) {
        (this.receiver as MainScreen).addItemToToolbarSelected(p1)
    }
}
