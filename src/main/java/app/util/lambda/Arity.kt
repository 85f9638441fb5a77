package app.util.lambda

/**
 * A function that exposes its parameter count at runtime through arity.
 */
interface Arity<out R : Any?> : Function<R> {
    /**
     * The arity of this function.
     */
    val arity: Int
}
