package app.index

/** Rewrites the values a query returns, such as paths, into the caller's form. */
fun interface PathResolver {
    fun normalize(value: String): String
}
