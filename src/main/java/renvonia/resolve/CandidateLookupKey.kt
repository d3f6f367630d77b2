/*
 * Groups callee name, argument count, reference kind and caller family into one value that equals
 * another only when all four fields match.
 */
package renvonia.resolve

import renvonia.api.RefKind

internal data class CandidateLookupKey(
    val calleeName: String,
    val argCount: Int,
    val refKind: RefKind,
    val callerFamily: LangFamily,
)
