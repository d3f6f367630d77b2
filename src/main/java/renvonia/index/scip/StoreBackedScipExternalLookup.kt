/*
 * Answers SCIP external-symbol lookups from GraphStore's external type, method and property
 * indexes. Type lookup prefers an exact fqn-plus-arity entry, then a single owner-matching fqn
 * match, counting that fallback in the shared stats object. Method lookup merges several index
 * buckets and then filters them by argument count. Property lookup scans the owner's property list
 * by name.
 */
package renvonia.index.scip

import renvonia.store.ExternalLangFamily
import renvonia.store.ExternalPropertyAccessors
import renvonia.store.GraphStore

internal class StoreBackedScipExternalLookup(
    private val store: GraphStore,
    private val stats: MutableScipExternalMapStats
) : ScipExternalLookup {
    /**
     * Returns the exact-key id only if its core matches the owner's language family, package and
     * npm path. Otherwise it returns the fqn-wide match only when exactly one id survives the
     * owner filter. For example, two matching arity variants of the same fqn give null rather than
     * a guess.
     */
    override fun existingTypeId(
        fqn: String,
        genericArity: Int,
        langFamily: ExternalLangFamily,
        packageIdentity: ScipPackageIdentity,
        npmDeclarationPath: String?
    ): Long? {
        val fallbackMatches = store.externalTypeIdsForFqn(fqn)
            .filter { id ->
                store.getExternalTypeCore(id).matchesScipOwner(
                    langFamily = langFamily,
                    packageIdentity = packageIdentity,
                    npmDeclarationPath = npmDeclarationPath
                )
            }
            .toLongArray()
        val exact = store.extTypeIdByFqn[GraphStore.externalTypeIdentityKey(fqn, genericArity)]
            ?.takeIf { id ->
                store.getExternalTypeCore(id).matchesScipOwner(
                    langFamily = langFamily,
                    packageIdentity = packageIdentity,
                    npmDeclarationPath = npmDeclarationPath
                )
            }
        if (exact != null) {
            return exact
        }
        if (fallbackMatches.size == 1) {
            stats.mappedExistingTypeByFqnFallback += 1
            return fallbackMatches[0]
        }
        return null
    }

    override fun methodCandidatesByOwnerNameArity(
        ownerTypeId: Long,
        name: String,
        argCount: Int
    ): List<ScipMethodCandidate> {
        val nameId = store.nameId(name) ?: return emptyList()
        val exactArityIds = store.getPackedLong(
            store.extMethodIdsByOwnerTypeAndNameIdArity,
            store.extOwnerNameArityKey(ownerTypeId, nameId, argCount)
        )
        // Varargs methods are looked up under the wildcard `-1` arity key.
        val wildcardArityIds = store.getPackedLong(
            store.extMethodIdsByOwnerTypeAndNameIdArity,
            store.extOwnerNameArityKey(ownerTypeId, nameId, -1)
        )
        // Fall back to the full owner+name bucket.
        val ownerNameIds = store.getPackedLong(
            store.extMethodIdsByOwnerTypeAndNameId,
            store.extOwnerNameKey(ownerTypeId, nameId)
        )
        // The name-only index is also scanned, and filtered down to this owner, whenever the meta
        // value is not "1", including when it is absent.
        val legacyOwnerNameIds = if (store.meta["external.ownerNameIndexVersion"] != "1") {
            store.getPackedLong(store.extMethodIdsByNameId, nameId).filter { id ->
                store.getExternalMethodCore(id)?.ownerTypeId == ownerTypeId
            }
        } else {
            emptyList()
        }
        // One id can sit in several buckets, so duplicates are dropped before the arity check.
        val candidateIds = (exactArityIds.toList() + wildcardArityIds.toList() + ownerNameIds.toList() + legacyOwnerNameIds)
            .distinct()
        // Getter/setter method ids of the properties declared on an NPM owner type.
        val nativeNpmAccessorIds = if (store.getExternalTypeCore(ownerTypeId)?.langFamily == ExternalLangFamily.NPM) {
            store.getPackedLong(store.extPropertyIdsByOwnerTypeId, ownerTypeId)
                .asSequence()
                .mapNotNull { store.getExternalPropertyAccessors(it) }
                .flatMap { accessors -> listOfNotNull(accessors.getterMethodId, accessors.setterMethodId).asSequence() }
                .toSet()
        } else {
            emptySet()
        }
        return candidateIds.mapNotNull { id ->
            store.getExternalMethodCore(id)?.let { core ->
                val fits =
                    argCount < 0 ||
                        (argCount <= core.totalParams && core.requiredParams <= argCount) ||
                        (core.hasVarargs && argCount >= core.requiredParams)
                // Ids with no method core, or whose parameters don't fit, are dropped.
                if (!fits) return@mapNotNull null
                ScipMethodCandidate(
                    id,
                    store.scipSyntheticMethodIdentityById[id],
                    id in nativeNpmAccessorIds
                )
            }
        }
    }

    /**
     * Scans every property of the owner and keeps those whose name equals the given name, so it
     * yields an empty list if none match.
     */
    override fun propertyCandidatesByOwnerName(ownerTypeId: Long, name: String): List<ScipPropertyCandidate> {
        return store.getPackedLong(store.extPropertyIdsByOwnerTypeId, ownerTypeId)
            .asSequence()
            .mapNotNull { id ->
                store.getExternalPropertyCore(id)?.let { core ->
                    if (core.name == name) ScipPropertyCandidate(id) else null
                }
            }
            .toList()
    }

    override fun propertyAccessors(propertyId: Long): ExternalPropertyAccessors? = store.getExternalPropertyAccessors(propertyId)
}
