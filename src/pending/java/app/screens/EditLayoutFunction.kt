package app.screens

import kotlin.jvm.internal.FunctionReference

/**
 * Bound reference that forwards a single int to editLayoutSelected on the given screen.
 */
class EditLayoutFunction(target: MainScreen) : FunctionReference(1, target, MainScreen::class.java, "editLayoutSelected", "editLayoutSelected(I)V", 0),
    (Int) -> Unit {
    override fun invoke(p1: Int) {
        (this.receiver as MainScreen).editLayoutSelected(p1)
    }
}
