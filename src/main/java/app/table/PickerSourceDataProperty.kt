/*
 * Exposes the same pickerSourceData map of CellData as a mutable property reference, using direct
 * non-null casts for receiver and value.
 */
package app.table

import com.lanritor.bandhelper.superclasses.CellData
import java.util.HashMap
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object PickerSourceDataProperty : MutablePropertyReference1Impl(CellData::class.java, "pickerSourceData", "getPickerSourceData()Ljava/util/HashMap;", 0) {
    override operator fun get(_this: Any?): Any? = (_this as CellData).pickerSourceData
    /**
     * A null value fails the non-null HashMap cast, so this setter cannot clear the map.
     */
    override operator fun set(_this: Any?, value: Any?) { (_this as CellData).pickerSourceData = value as HashMap<String, Any> }
}
