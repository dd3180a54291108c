/*
 * Exposes CellData's pickerData list as a mutable property reference, with getter and setter that
 * cast the receiver and the value.
 */
package app.table

import com.lanritor.bandhelper.superclasses.CellData
import java.util.ArrayList
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object PickerDataProperty : MutablePropertyReference1Impl(CellData::class.java, "pickerData", "getPickerData()Ljava/util/ArrayList;", 0) {

    override operator fun get(_this: Any?): Any? {
        // A null receiver passes the nullable cast and then throws at the non-null assertion.
        return (_this as CellData?)!!.pickerData
    }

    /**
     * Set accepts only an ArrayList; a null or other type fails the cast.
     */
    override operator fun set(_this: Any?, value: Any?) {
        (_this as CellData?)!!.pickerData = value as ArrayList<*>
    }

}
