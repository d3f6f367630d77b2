package renvonia.store

/**
 * High-level profile hint for [GraphStore].
 */
enum class StoreProfile {
    /** Default behavior. */
    DEFAULT,

    /** Profile for build-time indexing. */
    ANALYSIS_BUILD,

    /** Profile for read-only analysis sessions. */
    ANALYSIS_READ_ONLY,

    /** Mutable profile. */
    MUTABLE,
}
