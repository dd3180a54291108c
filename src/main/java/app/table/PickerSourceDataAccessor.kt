/*
 * Exposes CellData's pickerSourceData map as a mutable property reference, reading and writing it
 * on a receiver that must be a non-null CellData.
 */
package app.table

import com.lanritor.bandhelper.superclasses.CellData
import java.util.HashMap
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object PickerSourceDataAccessor : MutablePropertyReference1Impl(CellData::class.java, "pickerSourceData", "getPickerSourceData()Ljava/util/HashMap;", 0) {

    override fun get(receiver: Any?): Any? {
        return (receiver as CellData?)!!.pickerSourceData
    }

    /**
     * The nullable map cast lets a null value through to the property, unlike
     * PickerSourceDataProperty's non-null cast.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as CellData?)!!.pickerSourceData = value as HashMap<String, Any>?
    }

}
