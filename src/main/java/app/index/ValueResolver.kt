package app.index

/**
 * Simple combination of [names] and [ids] with a string-to-number [converter].
 *
 * @param names The names.
 * @param ids The numeric IDs.
 * @param converter A function for converting a name to an ID.
 */
class ValueResolver(
    private val names: Collection<String>, val ids: Collection<Int>, private val converter: (String) -> Int?
) {
    /** Converts a name to its ID using the [converter]. */
    fun resolve(s: String) = converter(s)
}
