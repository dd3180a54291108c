/*
 * Compares values by their toString text through the default locale's Collator, so case and
 * accents order by locale rules rather than by code points.
 */
package app.base

import java.text.Collator

/** Orders sort values of fields without a sort rule of their own as text, by the user's locale. */
class FallbackComparator : Comparator<Any> {
    private val collator = Collator.getInstance()

    override fun compare(a: Any, b: Any): Int {
        return collator.compare(a.toString(), b.toString())
    }
}
