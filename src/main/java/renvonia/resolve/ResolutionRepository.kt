/*
 * Reads per-file import hints and caller indexes from a GraphStore. Namespace hints are kept under
 * a reserved key. Caller lookup matches by callee name, widens through arity buckets, then adds
 * compiler-recorded callers and returns deduplicated ids in ascending order.
 */
package renvonia.resolve

import renvonia.api.MethodDecl
import renvonia.store.GraphStore

internal class ResolutionRepository(
    private val store: GraphStore,
) {
    fun importHintsForFile(fileId: Long): Map<String, Set<String>> = store.loadImportHintsForFile(fileId)

    fun namespaceImportHintsForFile(fileId: Long): Set<String> =
        store.loadImportHintsForFile(fileId, NAMESPACE_IMPORT_HINT_KEY)

    fun candidateCallerIdsForTarget(targetMethod: MethodDecl): List<Long> {
        val names = if (targetMethod.name == "<init>") {
            // Keeps the text after the last ':' and then after the last '.', so pkg:Outer.Inner
            // becomes Inner.
            val simple = targetMethod.ownerTypeFqn.substringAfterLast(':').substringAfterLast('.')
            linkedSetOf(simple, "this", "super", "base")
        } else {
            linkedSetOf(targetMethod.name)
        }
        val callers = LinkedHashSet<Long>()
        for (name in names) {
            val nameId = store.nameId(name) ?: continue
            val nameBucket = store.getPackedLong(store.getCallerMethodIdsByCalleeNameId(), nameId)
            // Varargs and constructors take the whole name bucket, with no arity filter.
            if (targetMethod.sig.hasVarargs || targetMethod.name == "<init>") {
                nameBucket.forEach { callers += it }
                continue
            }
            // Negative counts clamp to zero, and max never falls below min. For example, required
            // 2 and total 3 scan arities 2 and 3.
            val minArity = targetMethod.sig.requiredParams.coerceAtLeast(0)
            val maxArity = targetMethod.sig.totalParams.coerceAtLeast(minArity)
            for (arity in minArity..maxArity) {
                store.getPackedLong(
                    store.getCallerMethodIdsByCalleeNameIdArityBucket(),
                    store.arityBucketKey(nameId, arity),
                ).forEach { callers += it }
            }
            // Arity buckets shifted one below the declared range
            val priorMin = (minArity - 1).coerceAtLeast(0)
            // For a 2..3 range this also scans 1..2. For a 0..0 range it rescans 0.
            val priorMax = (maxArity - 1).coerceAtLeast(0)
            for (arity in priorMin..priorMax) {
                store.getPackedLong(
                    store.getCallerMethodIdsByCalleeNameIdArityBucket(),
                    store.arityBucketKey(nameId, arity),
                ).forEach { callers += it }
            }
            // The arity key -1 is read for every target that is neither varargs nor a constructor.
            store.getPackedLong(
                store.getCallerMethodIdsByCalleeNameIdArityBucket(),
                store.arityBucketKey(nameId, -1),
            ).forEach { callers += it }
            // Fall back to the name-only bucket when no arity bucket yielded callers
            if (callers.isEmpty()) nameBucket.forEach { callers += it }
        }
        // Runs for every target, after the name-based search. Sorting then gives ascending ids.
        store.compilerCallerMethodIdsForTarget(targetMethod.id).forEach { callers += it }
        return callers.sorted()
    }

    companion object {
        const val NAMESPACE_IMPORT_HINT_KEY = "__namespace__"
    }
}
