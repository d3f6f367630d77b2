/*
 * Identifies a declared type by id, with its scope, file and source ranges.
 */
package renvonia.extract.common

import renvonia.api.Range

data class DeclaredTypeFact(
    val typeId: Long,
    val scopeId: Long,
    val fileId: Long,
    val declRange: Range,
    val nameRange: Range,
    val nodeType: String,
)
