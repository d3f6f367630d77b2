/*
 * Takes the text between the first two colons, with its outer dots trimmed.
 */
package renvonia.resolve

fun moduleOfTypeFqn(fqn: String): String {
    val first = fqn.indexOf(':')
    val second = if (first >= 0) fqn.indexOf(':', first + 1) else -1
    if (first < 0 || second < 0) return ""
    return fqn.substring(first + 1, second).trim('.')
}
