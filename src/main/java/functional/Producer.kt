/*
 * Function type with no parameters that yields its result through invoke.
 */
package functional

interface Producer<R> : Function<R> {
    operator fun invoke(): R
}
