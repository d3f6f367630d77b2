/*
 * Bundles a syntax tree node with its type, scope, optional owner ids and position.
 */
package renvonia.extract.common

import org.treesitter.TSNode

data class ExtractionVisit(
    val node: TSNode,
    val nodeType: String,
    val scopeId: Long,
    val ownerTypeId: Long?,
    val ownerMethodId: Long?,
    val signatureMethodId: Long?,
    val line0: Int,
    val col0: Int,
)
