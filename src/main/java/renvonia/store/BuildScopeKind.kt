package renvonia.store

/**
 * Source/build scope dimensions for external dependency modeling.
 */
enum class BuildScopeKind {
    /**
     * Append new kinds only at the end, because reordering shifts any stored ordinals.
     */
    REPOSITORY,
    PROJECT,
    SOURCE_SET,
    TARGET_FRAMEWORK,
    CONFIGURATION,
    HEURISTIC,
}
