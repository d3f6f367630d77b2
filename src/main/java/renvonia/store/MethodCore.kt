/*
 * Flat record of a method: id, language, names, owning type and module, source file, and an
 * optional accessor direction that defaults to null; ownerTypeId may be null while ownerTypeFqn
 * may not.
 */
package renvonia.store

import renvonia.api.Lang
import renvonia.api.PropertyAccessorDirection

data class MethodCore(
    val id: Long,
    val lang: Lang,
    val fqn: String,
    val name: String,
    val ownerTypeId: Long?,
    val ownerTypeFqn: String,
    val module: String,
    val fileId: Long,
    val propertyAccessorDirection: PropertyAccessorDirection? = null,
)
