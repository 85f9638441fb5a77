/*
 * Function type for five parameters and a result; it declares no invoke.
 */
package functional

interface QuinaryFunction<P1, P2, P3, P4, P5, R> : Function<R>
