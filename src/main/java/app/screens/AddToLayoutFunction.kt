/*
 * Wraps MainScreen.addItemToLayoutSelected as an (Int) -> Unit callback and passes the integer
 * through unchanged.
 */
package app.screens

import kotlin.jvm.internal.FunctionReference

class AddToLayoutFunction(private val receiver: MainScreen) :
    (Int) -> Unit {
    override fun invoke(p1: Int) {
        (this.receiver as MainScreen).addItemToLayoutSelected(p1)
    }
}
