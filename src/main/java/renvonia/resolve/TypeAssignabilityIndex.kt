/*
 * Decides whether an argument type may be passed where a parameter type is expected, by checking
 * whether the normalized parameter name appears in the normalized argument's super chain. Results
 * are cached per normalized pair of names, and true answers that involve an external type are
 * counted.
 */
package renvonia.resolve

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

internal class TypeAssignabilityIndex(
    private val typeLookup: TypeLookupIndex,
    private val typeHierarchy: TypeHierarchyIndex
) {
    private val assignabilityCache = ConcurrentHashMap<Pair<String, String>, Boolean>()
    private val externalAssignabilityHitCounter = AtomicLong(0)

    fun isAssignable(argTypeFqn: String, paramTypeFqn: String): Boolean {
        val argCanonical = typeLookup.normalizeTypeFqn(argTypeFqn)
        val paramCanonical = typeLookup.normalizeTypeFqn(paramTypeFqn)
        val cacheKey = Pair(argCanonical, paramCanonical)
        val isAssignable = assignabilityCache.computeIfAbsent(cacheKey) {
            // Equal canonical names count as assignable even for a type the hierarchy does not
            // know, whose super chain would be empty.
            if (argCanonical == paramCanonical) return@computeIfAbsent true
            // The walk starts from the canonical name of the cache key, so every spelling of one
            // type gets the same result.
            typeHierarchy.superChainIncludingSelf(argCanonical)
                .asSequence()
                .map(typeLookup::normalizeTypeFqn)
                .contains(paramCanonical)
        }
        // The external check uses the names as passed, and it counts every true answer, cached
        // ones included.
        if (isAssignable && (typeLookup.isExternalType(argTypeFqn) || typeLookup.isExternalType(paramTypeFqn))) {
            externalAssignabilityHitCounter.incrementAndGet()
        }
        return isAssignable
    }

    fun externalAssignabilityHits(): Long = externalAssignabilityHitCounter.get()

}
