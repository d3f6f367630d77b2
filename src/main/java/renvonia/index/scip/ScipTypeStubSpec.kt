/*
 * Holds the naming, generic arity, package identity and module or assembly of one external type
 * stub.
 */
package renvonia.index.scip

import renvonia.store.ExternalLangFamily

data class ScipTypeStubSpec(
    val id: Long,
    val langFamily: ExternalLangFamily,
    val fqn: String,
    val simpleName: String,
    val genericArity: Int,
    val packageIdentity: ScipPackageIdentity,
    val moduleOrAssembly: String,
)
