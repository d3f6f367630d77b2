package renvonia.util

/** Reduces type and member names written in source to the forms that lookups use. */
object NameNormalizer {
    /** Drops every `<...>` generic argument list, nested ones included. */
    fun stripGenerics(name: String): String {
        val out = StringBuilder(name.length)
        var depth = 0
        for (c in name) {
            when {
                // "Map<K, List<V>>" gives "Map"; a stray '>' at depth zero is kept, and an
                // unclosed '<' drops the rest.
                c == '<' -> depth++
                c == '>' && depth > 0 -> depth--
                depth == 0 -> out.append(c)
            }
        }
        return out.toString()
    }

    /** The last segment of a qualified name, without generics, nullability or array marks. */
    fun simpleName(name: String): String =
        stripGenerics(name).trim()
            .removeSuffix("...")
            .trimEnd('?', '!', '[', ']', ' ')
            .substringAfterLast("::")
            .substringAfterLast('.')
            .substringAfterLast(':')
            .trim()
}
