package renvonia.store

/**
 * How a dependency is used by the consumer.
 */
enum class ArtifactUsage {
    /**
     * Order matters if the ordinal is stored; add new kinds at the end.
     */
    COMPILE,        // whole-artifact compile-time dependency
    REFERENCE,      // specific file/path or subtree
    SDK_REFERENCE,  // SDK/stdlib/bootclasspath reference
    HEURISTIC,      // resolver-inferred
}
