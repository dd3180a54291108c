package app.screens

import kotlin.jvm.internal.FunctionReference

/**
 * Bound reference with arity 2 that forwards both ints to addItemSelected on the fragment it was
 * built with.
 */
class ItemSelectedFunction(target: StagePlotFragment) : FunctionReference(2, target, StagePlotFragment::class.java, "addItemSelected", "addItemSelected(II)V", 0),
    (Int, Int) -> Unit {
    override fun invoke(p1: Int, p2: Int) {
        (this.receiver as StagePlotFragment).addItemSelected(p1, p2)
    }
}
