package renvonia.index

/**
 * Call-side impact of a change: affected caller methods and top-level file declarations.
 */
internal data class NameCallImpact(
    /** Caller-side method IDs. */
    val callerMethodIds: Set<Long>,
    /** Top-level file declaration IDs. */
    val topLevelFileIds: Set<Long>,
)
