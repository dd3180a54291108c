package app.screens

import kotlin.jvm.internal.FunctionReference

/**
 * Bound reference that forwards a single int to layoutSelected on the given screen.
 */
class LayoutSelectedFunction(target: MainScreen) : FunctionReference(1, target, MainScreen::class.java, "layoutSelected", "layoutSelected(I)V", 0),
    (Int) -> Unit {
    override fun invoke(p1: Int) {
        (this.receiver as MainScreen).layoutSelected(p1)
    }
}
