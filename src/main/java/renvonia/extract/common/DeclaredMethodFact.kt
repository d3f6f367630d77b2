/*
 * Identifies a declared method by id, linking its scope, its file, an optional owning type and an
 * optional enclosing method.
 */
package renvonia.extract.common

import renvonia.api.Range

data class DeclaredMethodFact(
    val methodId: Long,
    val scopeId: Long,
    val fileId: Long,
    val ownerTypeId: Long?,
    val parentMethodId: Long?,
    val declRange: Range,
    val nameRange: Range,
    val nodeType: String,
)
