/*
 * Example: ranges 5–9, 2–8 and 5–7 sort as 2–8, 5–7, 5–9, and equal starts with equal ends compare
 * as equal.
 */
package base

import com.lanritor.bandhelper.helpers.ChordFormat

/**
 * Orders formatting ranges by start, and ranges with the same start by end, shortest first.
 */
class FormattingOrder : Comparator<ChordFormat> {

    override fun compare(a: ChordFormat, b: ChordFormat): Int {
        return if (a.start != b.start) a.start.compareTo(b.start) else a.end.compareTo(b.end)
    }
}
