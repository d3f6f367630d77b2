package renvonia.index.scip

import renvonia.store.ExternalLangFamily
import renvonia.store.ExternalPropertyAccessors

/** Read view over the types already in the graph for FQN/arity
 * lookup. */
interface ScipExternalLookup {
    /**
     * Returns the id of a type already in the graph that matches this FQN, generic arity, language
     * family and package, or null when none matches. The npm declaration path is optional and
     * defaults to null.
     */
    fun existingTypeId(
        fqn: String,
        genericArity: Int,
        langFamily: ExternalLangFamily,
        packageIdentity: ScipPackageIdentity,
        npmDeclarationPath: String? = null,
    ): Long?

    fun methodCandidatesByOwnerNameArity(
        ownerTypeId: Long,
        name: String,
        argCount: Int,
    ): List<ScipMethodCandidate>

    /** Properties on an owner by name. */
    fun propertyCandidatesByOwnerName(
        ownerTypeId: Long,
        name: String,
    ): List<ScipPropertyCandidate>

    /** Accessor pairing for a property node. */
    fun propertyAccessors(propertyId: Long): ExternalPropertyAccessors?
}
