/*
 * Derives direct parents and full ancestor sets for types from the graph store, working in type
 * ids and turning them into names through TypeLookupIndex. Direct parents join decoded extends
 * edges with packed external super type ids. Ancestor sets come from a breadth-first walk over
 * those parents. Every result is kept in a concurrent map by type id or name, and no entry is
 * removed here.
 */
package renvonia.resolve

import renvonia.store.ExtendsEdge
import renvonia.store.GraphStore
import renvonia.store.codec.ExtendsEdgeCodec
import java.util.concurrent.ConcurrentHashMap

internal class TypeHierarchyIndex(
    private val store: GraphStore,
    private val typeLookup: TypeLookupIndex
) {
    private val directParentTypeIdsByTypeId = ConcurrentHashMap<Long, Set<Long>>()
    private val superChainByTypeId = ConcurrentHashMap<Long, Set<Long>>()
    private val superChainByTypeFqn = ConcurrentHashMap<String, Set<String>>()

    fun directParentTypeFqns(typeFqn: String): Set<String> {
        // An unknown name gives an empty set, and parent ids that have no name are dropped.
        val typeId = typeLookup.typeIdForCanonicalFqn(typeFqn) ?: return emptySet()
        return directParentTypeIds(typeId).asSequence()
            .mapNotNull(typeLookup::typeFqnById)
            .toSet()
    }

    fun superChainIncludingSelf(typeFqn: String): Set<String> {
        // Keyed by the name as given, so an unknown name caches an empty set.
        return superChainByTypeFqn.computeIfAbsent(typeFqn) {
            superChainIncludingSelfIds(typeFqn).asSequence()
                .mapNotNull(typeLookup::typeFqnById)
                .toSet()
        }
    }

    fun superChainIncludingSelfIds(typeFqn: String): Set<Long> {
        val typeId = typeLookup.typeIdForCanonicalFqn(typeFqn) ?: return emptySet()
        return superChainIncludingSelfIds(typeId)
    }

    fun superChainIncludingSelfIds(typeId: Long?): Set<Long> {
        val root = typeId ?: return emptySet()
        return superChainByTypeId.computeIfAbsent(root) {
            // Breadth-first walk over all parents, starting with the type itself.
            val visited = LinkedHashSet<Long>()
            val queue = ArrayDeque<Long>()
            queue.add(root)
            while (queue.isNotEmpty()) {
                val current = queue.removeFirst()
                // Already-visited ids are skipped, so cycles and diamonds end the walk. Each id
                // appears once, with the root first.
                if (!visited.add(current)) continue
                directParentTypeIds(current).forEach { parentTypeId ->
                    if (parentTypeId !in visited) queue.add(parentTypeId)
                }
            }
            visited
        }
    }

    fun directParentTypeIds(typeId: Long?): Set<Long> {
        val id = typeId ?: return emptySet()
        return directParentTypeIdsByTypeId.computeIfAbsent(id) {
            // The LinkedHashSet keeps a parent that both sources report only once, in the order it
            // was first found.
            val parentIds = LinkedHashSet<Long>()

            // Parents from stored extends edges, then external super types.
            (store.extendsOutByTypeId[id]?.let { ExtendsEdgeCodec.decode(it) } ?: emptyList())
                .forEach { parentIds.add(it.parentTypeId) }

            store.getPackedLong(store.extSuperTypeIdsByTypeId, id).forEach { parentIds.add(it) }

            parentIds
        }
    }
}
