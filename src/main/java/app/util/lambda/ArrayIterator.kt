/*
 * Walks an array in order; a read past the end restores the index and throws
 * NoSuchElementException.
 */
package app.util.lambda

import java.util.NoSuchElementException

class ArrayIterator<T>(private val array: Array<out T>) : Iterator<T> {
    var index = 0

    override fun hasNext() = index < array.size

    override fun next(): T {
        try {
            return array[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            index--
            throw NoSuchElementException(e.message)
        }
    }
}
