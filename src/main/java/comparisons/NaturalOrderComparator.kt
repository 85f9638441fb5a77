/*
 * Singleton comparator that orders values by their own compareTo and pairs with
 * ReverseOrderComparator, so reversed() hands back an existing object instead of building a new
 * one.
 */
package comparisons

import java.util.Comparator

/**
 * Natural order; reversed returns ReverseOrderComparator, so reversing twice returns this object.
 */
public object NaturalOrderComparator : Comparator<Comparable<Any?>> {
    /**
     * Example: compare(1, 2) is 1.compareTo(2), which is negative.
     */
    override fun compare(a: Comparable<Any?>, b: Comparable<Any?>): Int = a.compareTo(b)
    override fun reversed(): Comparator<Comparable<Any?>> = ReverseOrderComparator
}
