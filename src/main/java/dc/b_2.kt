package dc

import java.util.Comparator

public object b_2 : Comparator<Comparable<Any?>> {
    /**
     * Operands are swapped to give descending order; reversed returns a_2.
     */
    override fun compare(a: Comparable<Any?>, b: Comparable<Any?>): Int = b.compareTo(a)
    override fun reversed(): Comparator<Comparable<Any?>> = a_2
}
