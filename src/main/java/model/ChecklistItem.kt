/*
 * A plain holder of one row's fields; checklistId and eventId only return checklist and event as
 * they were set.
 */
package model

/** One row of the checklist overview: a checklist and one of its events ("0" when undated). */
class ChecklistItem {
    var checklist = ""
    var projects: String? = null
    var event = "0"
    var date = ""

    val checklistId: String
        get() = checklist

    val eventId: String
        get() = event
}
