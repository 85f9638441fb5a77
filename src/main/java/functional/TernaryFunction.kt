/*
 * Function type for three parameters and a result; it declares no invoke.
 */
package functional

interface TernaryFunction<P1, P2, P3, R> : Function<R>
