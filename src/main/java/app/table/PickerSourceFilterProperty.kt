/*
 * Exposes CellData's pickerSourceFilter string as a mutable property reference, casting receiver
 * and value directly without nullable casts.
 */
package app.table

import com.lanritor.bandhelper.superclasses.CellData
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object PickerSourceFilterProperty : MutablePropertyReference1Impl(CellData::class.java, "pickerSourceFilter", "getPickerSourceFilter()Ljava/lang/String;", 0) {
    override operator fun get(_this: Any?): Any? = (_this as CellData).pickerSourceFilter
    /**
     * Both casts are non-null, so a null receiver or value throws.
     */
    override operator fun set(_this: Any?, value: Any?) { (_this as CellData).pickerSourceFilter = value as String }
}
