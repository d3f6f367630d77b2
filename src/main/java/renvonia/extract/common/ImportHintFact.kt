/*
 * Records one imported name with its optional qualifier, scope, file and declaration location.
 */
package renvonia.extract.common

import renvonia.api.Loc

internal data class ImportHintFact(
    val scopeId: Long,
    val fileId: Long,
    val importedName: String,
    val qualifierText: String?,
    val declaredAt: Loc,
)
