/*
 * Function type with two parameters, called with ordinary call syntax through invoke.
 */
package functional

interface BinaryFunction<P1, P2, R> : Function<R> {
    operator fun invoke(first: P1, second: P2): R
}
