/*
 * Wraps MainScreen.selectNextSong as a (View) -> Unit callback and forwards the clicked view.
 */
package app.screens

import android.view.View
import kotlin.jvm.internal.FunctionReference

class NextSongFunction(private val receiver: MainScreen) :
    (View) -> Unit {
    override fun invoke(p1: View) {
        (this.receiver as MainScreen).selectNextSong(p1)
    }
}
