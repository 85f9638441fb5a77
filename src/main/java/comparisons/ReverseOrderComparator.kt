/*
 * Singleton comparator for descending order that mirrors NaturalOrderComparator. Example:
 * compare(1, 2) is 2.compareTo(1), which is positive, so 2 sorts first.
 */
package comparisons

import java.util.Comparator

public object ReverseOrderComparator : Comparator<Comparable<Any?>> {
    /**
     * Operands are swapped to give descending order; reversed returns NaturalOrderComparator.
     */
    override fun compare(a: Comparable<Any?>, b: Comparable<Any?>): Int = b.compareTo(a)
    override fun reversed(): Comparator<Comparable<Any?>> = NaturalOrderComparator
}
