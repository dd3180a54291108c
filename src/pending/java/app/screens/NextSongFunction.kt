package app.screens

import android.view.View
import kotlin.jvm.internal.FunctionReference

/**
 * Bound reference that passes the tapped view to selectNextSong on the given screen.
 */
class NextSongFunction(target: MainScreen) : FunctionReference(1, target, MainScreen::class.java, "selectNextSong", "selectNextSong(Landroid/view/View;)V", 0),
    (View) -> Unit {
    override fun invoke(p1: View) {
        (this.receiver as MainScreen).selectNextSong(p1)
    }
}
