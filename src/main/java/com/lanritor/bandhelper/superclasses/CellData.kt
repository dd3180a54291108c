/*
 * A plain mutable holder with no logic: every field has a default, action starts null and type
 * starts as plain.
 */
package com.lanritor.bandhelper.superclasses

/**
 * The data behind a picker cell: its tap action, its kind, and the picker's source rows, filter and
 * built rows.
 */
class CellData {
    enum class Type { plain, picker }

    var action: ((String) -> Unit)? = null
    var type = Type.plain
    var pickerData: ArrayList<*> = ArrayList<Any>()
    var pickerSourceData: HashMap<String, Any>? = null
    var pickerSourceFilter = ""
}
