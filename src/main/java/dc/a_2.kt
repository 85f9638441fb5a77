package dc

import java.util.Comparator

/**
 * Natural order; reversed returns b_2, so reversing twice returns this object.
 */
public object a_2 : Comparator<Comparable<Any?>> {
    override fun compare(a: Comparable<Any?>, b: Comparable<Any?>): Int = a.compareTo(b)
    override fun reversed(): Comparator<Comparable<Any?>> = b_2
}
