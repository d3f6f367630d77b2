/*
 * Holds one method id with its signature and an optional type signature.
 */
package renvonia.store

import renvonia.api.MethodSig
import renvonia.api.MethodTypeSig

data class MethodSigRecord(
    val methodId: Long,
    val sig: MethodSig,
    val typeSig: MethodTypeSig?
)
