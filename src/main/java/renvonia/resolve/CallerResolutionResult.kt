/*
 * Bundles resolved references, two maps from Long-Int-Int triples to LongArray, and
 * call-resolution stats; the generated equality compares those LongArray values by identity, not
 * contents.
 */
package renvonia.resolve

import renvonia.api.Ref

internal data class CallerResolutionResult(
    val resolvedRefs: List<Ref>,
    val outgoing: Map<Triple<Long, Int, Int>, LongArray>,
    val outgoingPreferred: Map<Triple<Long, Int, Int>, LongArray>,
    val stats: CallResolveStats,
)
