package renvonia.api

/**
 * Minimal identity for a call-site.
 *
 * Coordinates are 0-based.
 */
data class CallSiteKey(
    val fileId: Long,
    val kind: RefKind,
    val startLine0: Int,
    val startCol0: Int,
    val endLine0: Int,
    val endCol0: Int,
    val calleeSimpleName: String,
    val argCount: Int?
)
