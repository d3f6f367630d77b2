/*
 * Immutable record of one method's identity, owner, module, file and signatures.
 */
package renvonia.store

import renvonia.api.Lang
import renvonia.api.MethodSig
import renvonia.api.MethodTypeSig
import renvonia.api.PropertyAccessorDirection

/**
 * ownerTypeId, typeSig and propertyAccessorDirection may be null; ownerTypeFqn may not.
 */
data class ResolverMethod(
    val id: Long,
    val lang: Lang,
    val fqn: String,
    val name: String,
    val ownerTypeId: Long?,
    val ownerTypeFqn: String,
    val module: String,
    val fileId: Long,
    val sig: MethodSig,
    val typeSig: MethodTypeSig?,
    val propertyAccessorDirection: PropertyAccessorDirection? = null,
)
