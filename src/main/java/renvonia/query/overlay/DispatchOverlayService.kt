/*
 * Infers extra call edges for a method's callee list from the type hierarchy and from name
 * matches, without writing to the store. overlayCallees is the entry point: it adds override edges
 * for resolved calls on the caller's own type and, when preferInferred is set, edges from a
 * declaration-like method to same-named implementations. Both paths walk the hierarchy through
 * descendantTypeIds and filter candidates with isArityCompatibleOverride. Type and method lookups
 * go through three concurrent caches that fill on first use and are shared by all calls on one
 * instance.
 */
package renvonia.query.overlay

import renvonia.api.CallEdgeView
import renvonia.api.EdgeType
import renvonia.api.Lang
import renvonia.api.MatchKind
import renvonia.api.MethodDecl
import renvonia.api.TypeKind
import renvonia.api.TypeSymbol
import renvonia.store.GraphStore
import renvonia.store.codec.ExtendsEdgeCodec
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap

/**
 * Read-only query overlay service for virtual-dispatch inferred edges.
 * It never mutates the stored graph data.
 */
class DispatchOverlayService(
    private val store: GraphStore,
) {

    /**
     * This class never removes cache entries, so they stay for the service's lifetime.
     */
    private val typeByIdCache = ConcurrentHashMap<Long, TypeSymbol>()
    private val methodsByOwnerTypeIdCache = ConcurrentHashMap<Long, List<MethodDecl>>()
    private val methodsByNameCache = ConcurrentHashMap<String, List<MethodDecl>>()

    fun overlayCallees(
        source: MethodDecl,
        resolved: List<CallEdgeView>,
        preferInferred: Boolean,
    ): List<CallEdgeView> {
        // With no resolved edges there is nothing to expand by self-dispatch, so only the
        // virtual-dispatch path can add edges.
        if (resolved.isEmpty()) {
            return if (preferInferred) computeVirtualDispatchCallees(source) else emptyList()
        }

        val selfDispatch = computeSelfDispatchOverrideCallees(source, resolved)
        if (!preferInferred) {
            return selfDispatch
        }
        // The two lists are joined without a shared dedup, so one callee may appear once from each
        // path.
        return selfDispatch + computeVirtualDispatchCallees(source)
    }

    private fun computeVirtualDispatchCallees(source: MethodDecl): List<CallEdgeView> {
        val ownerTypeId = source.ownerTypeId ?: return emptyList()
        // Constructors, named <init>, never produce inferred edges.
        if (source.name == "<init>") return emptyList()
        val ownerType = typeById(ownerTypeId) ?: return emptyList()
        val descendants = descendantTypeIds(ownerTypeId)
        val descendantCandidates = descendants.asSequence()
            .flatMap { methodsByOwnerTypeId(it).asSequence() }
            .filter { it.name == source.name }
            .filter { it.bodyRange != null }
            .filter { isArityCompatibleOverride(source, it) }
            .distinctBy { it.id }
            .sortedBy { it.id }
            .toList()
        // Also matches same-named methods on any other owner type in the same module and language,
        // even outside the hierarchy.
        val moduleCandidates = methodsByName(source.name).asSequence()
            .filter { it.id != source.id }
            .filter { it.lang == source.lang }
            .filter { it.ownerTypeFqn != source.ownerTypeFqn }
            .filter { it.bodyRange != null }
            .filter { it.module == source.module }
            .filter { isArityCompatibleOverride(source, it) }
            .toList()
        // Sorting by id keeps the output order the same across calls.
        val candidates = (descendantCandidates + moduleCandidates)
            .distinctBy { it.id }
            .sortedBy { it.id }

        if (candidates.isEmpty()) return emptyList()
        val hasLocalRefs = store.getPackedLong(store.refIdsByCallerMethodId, source.id).isNotEmpty()
        // Edges are emitted only when the source looks like a declaration: it has no body, its
        // owner is an interface, or it is a non-JavaScript class method with no recorded outgoing
        // refs. A concrete method with refs gets no edges from this path.
        val declarationLike = source.bodyRange == null || ownerType.kind == TypeKind.INTERFACE
        val abstractLikeWithoutBodyRefs = !hasLocalRefs &&
            ownerType.kind == TypeKind.CLASS &&
            source.lang != Lang.JAVASCRIPT
        if (!declarationLike && !abstractLikeWithoutBodyRefs) return emptyList()

        return candidates.map { callee ->
            CallEdgeView(
                caller = source,
                callee = callee,
                kind = MatchKind.FULL_INFERRED,
                edgeType = EdgeType.INFERRED,
                refLocs = emptyList(),
            )
        }
    }

    private fun computeSelfDispatchOverrideCallees(
        source: MethodDecl,
        resolved: List<CallEdgeView>,
    ): List<CallEdgeView> {
        val sourceOwnerTypeId = source.ownerTypeId ?: return emptyList()

        // Only resolved calls to a method of the caller's own type are expanded. Each one becomes
        // edges to same-named overrides in descendant types that reuse the original call's
        // refLocs; the distinctBy keeps the first edge per callee.
        return resolved.asSequence().flatMap { edge ->
            val baseCallee = edge.callee
            val baseOwnerTypeId = baseCallee.ownerTypeId ?: return@flatMap emptySequence()
            if (baseCallee.name == "<init>") return@flatMap emptySequence()
            if (baseOwnerTypeId != sourceOwnerTypeId) return@flatMap emptySequence()

            descendantTypeIds(baseOwnerTypeId).asSequence()
                .flatMap { methodsByOwnerTypeId(it).asSequence() }
                .filter { it.name == baseCallee.name }
                .filter { it.ownerTypeId != baseOwnerTypeId }
                .filter { it.bodyRange != null }
                .filter { isArityCompatibleOverride(baseCallee, it) }
                .map { overrideMethod ->
                    CallEdgeView(
                        caller = source,
                        callee = overrideMethod,
                        kind = MatchKind.FULL_INFERRED,
                        edgeType = EdgeType.INFERRED,
                        refLocs = edge.refLocs,
                    )
                }
        }.distinctBy { it.callee.id }.toList()
    }

    /**
     * Breadth-first walk from rootTypeId that follows the parentTypeId of each edge stored under
     * extendsInByTypeId. The visited set stops cycles, and the root is dropped from the result
     * even if the walk reaches it again.
     */
    private fun descendantTypeIds(rootTypeId: Long): Set<Long> {
        val visited = linkedSetOf<Long>()
        val queue = ArrayDeque<Long>()
        queue.add(rootTypeId)

        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            if (!visited.add(current)) continue

            // Types with no stored entry, or bytes that decode to null, contribute no children.
            val bytes = store.extendsInByTypeId[current] ?: continue
            val edges = ExtendsEdgeCodec.decode(bytes).orEmpty()
            // Children are sorted so the walk order, and with it the linked set's order, is
            // deterministic.
            val children = edges
                .map { it.parentTypeId }
                .distinct()
                .sorted()

            for (child in children) {
                if (child !in visited) {
                    queue.add(child)
                }
            }
        }

        return visited.filter { it != rootTypeId }.toSet()
    }

    /**
     * Two signatures are compatible when their accepted argument counts overlap, and varargs on
     * either side always matches. Example: base takes 1 to 3 args and candidate exactly 2, so
     * max(1,2)=2 <= min(3,2)=2 gives true; base takes 0 to 1 and candidate 2, so 2 <= 1 gives
     * false.
     */
    private fun isArityCompatibleOverride(base: MethodDecl, candidate: MethodDecl): Boolean {
        if (base.sig.hasVarargs || candidate.sig.hasVarargs) return true
        val minRequired = maxOf(base.sig.requiredParams, candidate.sig.requiredParams)
        val maxTotal = minOf(base.sig.totalParams, candidate.sig.totalParams)
        return minRequired <= maxTotal
    }

    private fun methodsByOwnerTypeId(typeId: Long): List<MethodDecl> =
        methodsByOwnerTypeIdCache.computeIfAbsent(typeId, store::hotMethodsByOwnerTypeId)

    private fun methodsByName(name: String): List<MethodDecl> =
        methodsByNameCache.computeIfAbsent(name, store::hotMethodsByName)

    /**
     * A missing type is not cached, because ConcurrentHashMap cannot store null, so it is looked
     * up again on each call. putIfAbsent followed by a read makes concurrent callers return the
     * first stored instance.
     */
    private fun typeById(typeId: Long): TypeSymbol? {
        typeByIdCache[typeId]?.let { return it }
        val typeSymbol = store.getTypeSymbol(typeId) ?: return null
        typeByIdCache.putIfAbsent(typeId, typeSymbol)
        return typeByIdCache[typeId] ?: typeSymbol
    }
}
