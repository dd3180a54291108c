/*
 * Exposes CellData's action as a mutable property reference: get reads it from a receiver cast to
 * CellData, and set casts the new value to a String callback and stores it.
 */
package app.table

import com.lanritor.bandhelper.superclasses.CellData
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object ActionProperty : MutablePropertyReference1Impl(CellData::class.java, "action", "getAction()Lkotlin/jvm/functions/Function1;", 0) {
    override operator fun get(_this: Any?): Any? = (_this as CellData).action
    /**
     * A receiver that is not a CellData fails the cast.
     */
    override operator fun set(_this: Any?, value: Any?) { (_this as CellData).action = value as Function1<String, Unit> }
}
