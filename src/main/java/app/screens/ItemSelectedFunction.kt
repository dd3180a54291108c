/*
 * Adapts StagePlotFragment.onSectionItemClicked to an (Int, Int) -> Unit callback, passing both
 * integers in order.
 */
package app.screens

import kotlin.jvm.internal.FunctionReference

class ItemSelectedFunction(private val receiver: StagePlotFragment) :
    (Int, Int) -> Unit {
    override fun invoke(p1: Int, p2: Int) {
        (this.receiver as StagePlotFragment).onSectionItemClicked(p1, p2)
    }
}
