/*
 * Swaps the operands of Int.compareTo, so indexes 2, 5, 3 sort as 5, 3, 2.
 */
package app.base

/** Orders page indexes from last to first, so replacing a page never moves the ones still to do. */
class SetListComparator : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        return b.compareTo(a)
    }
}
