/*
 * Carries a reference's scope, file, optional owning type and method, node type, expression range
 * and optional signature method id.
 */
package renvonia.extract.common

import renvonia.api.Range

data class RefSeed(
    val scopeId: Long,
    val fileId: Long,
    val ownerTypeId: Long?,
    val ownerMethodId: Long?,
    val nodeType: String,
    val exprRange: Range,
    val signatureMethodId: Long?,
)
