/*
 * Pairs a ResolutionSession with a ResolutionRequest as one immutable value.
 */
package renvonia.resolve

internal data class ResolutionContext(
    val session: ResolutionSession,
    val request: ResolutionRequest,
)
