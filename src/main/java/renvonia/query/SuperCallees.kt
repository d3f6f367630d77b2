/*
 * Finds methods in ancestor types that a method may override, matching by name and overlapping
 * parameter counts. Ancestor types come from encoded extends edges walked level by level; their
 * methods are filtered, deduplicated by id and sorted by fully qualified name, so equal inputs
 * give the same order.
 */
package renvonia.query

import renvonia.api.MethodDecl
import renvonia.store.GraphStore
import renvonia.store.codec.ExtendsEdgeCodec

/**
 * Computes parent-side methods that a method may override.
 *
 * Level `1` resolves the direct parent types; level `2` additionally includes
 * the parents of those parents, and so on.
 */
class SuperCallees(
    private val store: GraphStore,
) {
    /**
     * Returns the parent-side methods for the requested super level.
     */
    fun parentMethods(focus: MethodDecl, level: Int): List<MethodDecl> {
        // A method without an owning type has no parents to search, so the result is empty.
        val ownerTypeId = focus.ownerTypeId ?: return emptyList()
        val parentTypes = nthParentTypes(ownerTypeId, level)
        return parentTypes.asSequence()
            .flatMap { store.hotMethodsByOwnerTypeId(it).asSequence() }
            .filter { method ->
            method.name == focus.name &&
                isArityCompatibleOverride(focus, method)
        }
            .distinctBy { it.id }
            .sortedBy { it.fqn }
            .toList()
    }

    /**
     * Varargs on either side always passes; otherwise the required-to-total ranges must overlap,
     * e.g. required 1 total 3 against required 2 total 2 gives 2 <= 2, compatible.
     */
    private fun isArityCompatibleOverride(focus: MethodDecl, candidate: MethodDecl): Boolean =
        focus.sig.hasVarargs || candidate.sig.hasVarargs ||
            maxOf(focus.sig.requiredParams, candidate.sig.requiredParams) <=
            minOf(focus.sig.totalParams, candidate.sig.totalParams)

    /**
     * Collects every ancestor from depth 1 through level, not only those at exactly that depth;
     * level 0 or less returns the type itself.
     */
    private fun nthParentTypes(typeId: Long, level: Int): Set<Long> {
        if (level <= 0) return setOf(typeId)
        val all = linkedSetOf<Long>()
        var current = setOf(typeId)
        repeat(level) {
            val next = linkedSetOf<Long>()
            current.sorted().forEach { currentTypeId ->
                val edges = store.extendsOutByTypeId[currentTypeId]?.let(ExtendsEdgeCodec::decode).orEmpty()
                edges.forEach { edge -> next += edge.parentTypeId }
            }
            all += next
            current = next
            if (current.isEmpty()) return all
        }
        return all
    }
}
