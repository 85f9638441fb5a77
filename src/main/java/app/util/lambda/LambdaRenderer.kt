/*
 * Names a lambda by the type name of its first generic interface, or of its generic superclass
 * when it has none.
 */
package app.util.lambda

class LambdaRenderer {
    fun renderLambdaToString(lambda: LambdaBase<*>): String =
        (lambda.javaClass.genericInterfaces.firstOrNull() ?: lambda.javaClass.genericSuperclass).typeName

    companion object {
        val factory = LambdaRenderer()
    }
}
