/*
 * Bridges a one-argument function call to onFieldChanged, casting the stored receiver to
 * SetListShareSettings on every call.
 */
package app.screens

import kotlin.jvm.internal.FunctionReference

internal class OnChangeBridgeG(private val receiver: Any) : Function1<Any, Unit> {
    override operator fun invoke(p1: Any) = (this.receiver as SetListShareSettings).onFieldChanged(p1)

}
