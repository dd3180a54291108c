/*
 * Two numbers compare as doubles, so 9 precedes 10; any other pair compares by toString, so "10"
 * precedes "9".
 */
package sorting

/** Orders sort values: numbers by value, anything else as text. */
class ValueComparator : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        if (a is Number && b is Number) return a.toDouble().compareTo(b.toDouble())
        return a.toString().compareTo(b.toString())
    }
}
