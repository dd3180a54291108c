/*
 * Compares the numbers parsed from the strings' starts, so "9|..." sorts before "10|...", and
 * plain String.compareTo breaks ties.
 */
package app.base

import app.util.TextHelper

/** Orders ids and "time|name|value" events by their leading number, then as text. */
class ItemIdComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val result = TextHelper.parseLeadingDouble(a).compareTo(TextHelper.parseLeadingDouble(b))
        return if (result != 0) result else a.compareTo(b)
    }
}
