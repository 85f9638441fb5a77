/*
 * Function type with one parameter, called with ordinary call syntax through invoke.
 */
package functional

interface UnaryFunction<P1, R> : Function<R> {
    operator fun invoke(input: P1): R
}
