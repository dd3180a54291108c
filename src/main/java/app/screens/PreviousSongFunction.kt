/*
 * Wraps MainScreen.selectPreviousSong as a (View) -> Unit callback and forwards the clicked view
 * unchanged.
 */
package app.screens

import android.view.View
import kotlin.jvm.internal.FunctionReference

class PreviousSongFunction(private val receiver: MainScreen) :
    (View) -> Unit {
    override fun invoke(p1: View) {
        (this.receiver as MainScreen).selectPreviousSong(p1)
    }
}
