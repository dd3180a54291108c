/*
 * Holder whose id and set list id both return name; getSongs reads the set list's songs field from
 * the database on every call and keeps no copy.
 */
package app.model

import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.helpers.BandDataStore

/** One row of the set list overview: a set list and one of its events ("0" when it has none). */
class SetListEntry {
    var name = ""
    var projects: String? = null
    var eventId = "0"
    var dateStart = ""
    var dateEnd = ""

    fun getId() = name

    fun getSetListId() = name

    fun getDate() = dateStart

    fun getSongs() = App.instance.database.getRecordField(BandDataStore.TableName.setLists, name, "songs")
}
