/*
 * Bundles one file's resolved references with its resolution statistics.
 */
package renvonia.resolve

import renvonia.api.Ref

data class TopLevelFileMaterialization(
    val fileId: Long,
    val resolvedRefs: List<Ref>,
    val stats: CallResolveStats
)
