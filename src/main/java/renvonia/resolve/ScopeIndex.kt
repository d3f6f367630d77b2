/*
 * Decides whether a method is visible from a caller's build scope, using the scope parent tree and
 * the dependency and artifact lists held in the store. A caller first gets a scope id from
 * callerScopeId, then asks isExternalMethodVisible or isInternalMethodVisible with it. Any null,
 * unknown or HEURISTIC scope makes the answer true, so filtering applies only between
 * authoritative scopes. The scope maps load lazily on first use, and results are memoized per
 * caller scope and never cleared, so later store changes are not reflected.
 */
package renvonia.resolve

import renvonia.store.BuildScope
import renvonia.store.BuildScopeKind
import renvonia.store.GraphStore

internal class ScopeIndex(
    private val store: GraphStore
) {
    /**
     * Loaded on first access, which is also when the store is first read for scopes.
     */
    private val scopesById: Map<Long, BuildScope> by lazy {
        store.allBuildScopes().associateBy { it.id }
    }
    /**
     * Root scopes end up under the null key, and child order follows the scope listing.
     */
    private val childScopeIdsByParentId: Map<Long?, Set<Long>> by lazy {
        scopesById.values
            .groupBy { it.parentScopeId }
            .mapValues { (_, children) -> children.mapTo(linkedSetOf()) { it.id } }
    }
    /**
     * Memo per caller scope of every artifact id declared in its subtree.
     */
    private val visibleArtifactIdsByScopeId = mutableMapOf<Long, Set<Long>>()
    private val visibleInternalScopeIdsByScopeId = mutableMapOf<Long, Set<Long>>()

    fun callerScopeId(callerMethodId: Long?, fileId: Long): Long? =
        if (callerMethodId != null) {
            // Method scope wins; when the method has none, the file scope is used.
            store.methodScopeIdByMethodId[callerMethodId] ?: store.fileScopeIdByFileId[fileId]
        } else {
            store.fileScopeIdByFileId[fileId]
        }

    /**
     * False for null, for ids missing from scopesById, and for HEURISTIC scopes.
     */
    fun isAuthoritative(scopeId: Long?): Boolean =
        scopeId != null && scopesById[scopeId]?.let { it.kind != BuildScopeKind.HEURISTIC } == true

    fun isExternalMethodVisible(scopeId: Long?, methodId: Long): Boolean {
        if (!isAuthoritative(scopeId)) return true
        val resolvedScopeId = scopeId ?: return true
        val methodArtifactIds = store.getPackedLong(store.extArtifactIdsByMethodId, methodId)
        // A method with no recorded artifacts is treated as visible.
        if (methodArtifactIds.isEmpty()) return true
        // Example: caller scope 1 with child 2, artifacts {10} and {20}, gives {10, 20}, so a
        // method on {20, 30} is visible.
        val visibleArtifactIds = visibleArtifactIdsByScopeId.getOrPut(resolvedScopeId) {
            buildSet {
                descendantScopeIds(resolvedScopeId).forEach { visibleScopeId ->
                    store.getPackedLong(store.extArtifactIdsByScopeId, visibleScopeId).forEach { add(it) }
                }
            }
        }
        // One shared artifact is enough.
        return methodArtifactIds.any(visibleArtifactIds::contains)
    }

    fun isInternalMethodVisible(scopeId: Long?, methodId: Long): Boolean {
        if (!isAuthoritative(scopeId)) return true
        val resolvedScopeId = scopeId ?: return true
        val methodScopeId = store.methodScopeIdByMethodId[methodId] ?: return true
        // Both sides must be authoritative before the check can reject anything.
        if (!isAuthoritative(methodScopeId)) return true
        val visibleScopeIds = visibleInternalScopeIdsByScopeId.getOrPut(resolvedScopeId) {
            computeVisibleInternalScopeIds(resolvedScopeId)
        }
        return methodScopeId in visibleScopeIds
    }

    // Scopes reachable from the caller's project scope via dependencies, together with all their descendants.
    private fun computeVisibleInternalScopeIds(callerScopeId: Long): Set<Long> {
        // Climbs to the nearest PROJECT ancestor, or uses the caller scope itself when none
        // exists.
        val rootProjectScopeId = ancestorScopeIdOfKind(callerScopeId, BuildScopeKind.PROJECT) ?: callerScopeId
        val visibleRootScopeIds = linkedSetOf<Long>()
        val queue = ArrayDeque<Long>()
        queue.add(rootProjectScopeId)
        while (queue.isNotEmpty()) {
            val scopeId = queue.removeFirst()
            // Skips already visited scopes, so dependency cycles end the loop.
            if (!visibleRootScopeIds.add(scopeId)) continue
            // Dependencies are followed transitively, breadth first.
            store.getPackedLong(store.scopeDependencyIdsByScopeId, scopeId).forEach(queue::addLast)
        }
        return buildSet {
            visibleRootScopeIds.forEach { rootScopeId ->
                addAll(descendantScopeIds(rootScopeId))
            }
        }
    }

    private fun ancestorScopeIdOfKind(scopeId: Long, kind: BuildScopeKind): Long? {
        var currentScopeId: Long? = scopeId
        while (currentScopeId != null) {
            // An id with no scope ends the walk with null.
            val scope = scopesById[currentScopeId] ?: return null
            if (scope.kind == kind) return scope.id
            currentScopeId = scope.parentScopeId
        }
        return null
    }

    private fun descendantScopeIds(scopeId: Long): Set<Long> {
        val out = linkedSetOf<Long>()
        val queue = ArrayDeque<Long>()
        queue.add(scopeId)
        while (queue.isNotEmpty()) {
            val currentScopeId = queue.removeFirst()
            // The start scope is included, and revisits are skipped if parent links loop.
            if (!out.add(currentScopeId)) continue
            childScopeIdsByParentId[currentScopeId].orEmpty().forEach(queue::addLast)
        }
        return out
    }
}
