/*
 * Base for lambdas that carry their arity, rendered as text by LambdaRenderer.
 */
package app.util.lambda

import java.io.Serializable

abstract class LambdaBase<out R>(override val arity: Int) : Arity<R>, Serializable {
    override fun toString(): String = LambdaRenderer.factory.renderLambdaToString(this)
}
