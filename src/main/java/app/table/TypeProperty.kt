/*
 * Exposes CellData's type as a mutable property reference, reading it and writing a value cast to
 * CellData.Type on a CellData receiver.
 */
package app.table

import com.lanritor.bandhelper.superclasses.CellData
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object TypeProperty : MutablePropertyReference1Impl(CellData::class.java, "type", "getType()Lcom/lanritor/bandhelper/superclasses/CellData\$Type;", 0) {
    override operator fun get(_this: Any?): Any? = (_this as CellData).type
    override operator fun set(_this: Any?, value: Any?) { (_this as CellData).type = value as CellData.Type }
}
