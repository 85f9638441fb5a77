package app.config

/** The name of the Firebase user property with the given index. */
fun userPropertyName(index: Int) = "p$index"
