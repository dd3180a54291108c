/*
 * Exposes CellData's pickerSourceFilter string as a mutable property reference, asserting the
 * receiver is a non-null CellData on both get and set.
 */
package app.table

import com.lanritor.bandhelper.superclasses.CellData
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object PickerSourceFilterAccessor : MutablePropertyReference1Impl(CellData::class.java, "pickerSourceFilter", "getPickerSourceFilter()Ljava/lang/String;", 0) {

    override fun get(value: Any?): Any? {
        return (value as CellData?)!!.pickerSourceFilter
    }

    /**
     * A null value fails the String cast, so the filter is only ever replaced by a real string.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as CellData?)!!.pickerSourceFilter = value as String
    }

}
