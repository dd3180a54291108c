package app.screens

import kotlin.jvm.internal.FunctionReference

/**
 * Bound reference that forwards a single int to shortcutSelected on the given screen.
 */
class ShortcutFunction(target: MainScreen) : FunctionReference(1, target, MainScreen::class.java, "shortcutSelected", "shortcutSelected(I)V", 0),
    (Int) -> Unit {
    override fun invoke(p1: Int) {
        (this.receiver as MainScreen).shortcutSelected(p1)
    }
}
