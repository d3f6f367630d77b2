package renvonia.api

/**
 * A call/reference the resolver couldn't bind. [refLocs] are the call sites
 * within the caller.
 */
data class UnresolvedCallView(
    val callerMethodId: Long,
    /** The member/method being called. */
    val calleeName: String,
    /** The receiver expression's text as written (`ops.events`), if any. */
    val qualifierText: String?,
    val kind: RefKind,
    /** In-source call sites (file, line) of this callee inside the caller. */
    val refLocs: List<Pair<String, Int>>,
)
