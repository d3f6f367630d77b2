package renvonia.api

/**
 * Selects a method in one of two ways:
 *
 * - [ByFqn] — by its fully qualified name.
 * - [ByLocation] — by file-relative path and 1-based line.
 */
sealed class MethodSelector {
    /** Same value as `MethodDecl.fqn`. */
    data class ByFqn(val fqn: String) : MethodSelector()

    /**
     * [relPath] is relative to the project; [line1] is 1-based.
     */
    data class ByLocation(val relPath: String, val line1: Int) : MethodSelector()
}
