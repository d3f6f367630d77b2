/*
 * Persists one file's extraction into the GraphStore in a fixed order: the source file, then type
 * symbols and their parts, then methods, then refs. Each new record gets the id returned by
 * CollisionHandling.resolveId before it is stored. Secondary indices are built per call by
 * collecting id lists per key in local maps, then merging each list, sorted and deduplicated, into
 * the packed long array already stored under that key. Methods are written before refs because
 * writeMethods returns the extracted-to-stored ids of moved methods, and writeRefs uses them to
 * repoint caller ids.
 */
package renvonia.index

import renvonia.api.IndexConfig
import renvonia.api.MethodDecl
import renvonia.api.Ref
import renvonia.api.RefKind
import renvonia.api.TypePart
import renvonia.api.TypeSymbol
import renvonia.store.GraphStore
import renvonia.store.ImportHintRecord
import renvonia.store.MethodRangeEntry
import renvonia.store.PersistentMap
import renvonia.store.codec.HotModelCodec
import renvonia.store.codec.MethodRangeListCodec
import renvonia.store.toMethodCore
import renvonia.store.toMethodSigRecord
import renvonia.store.toRawRef
import renvonia.store.toTypeCore
import renvonia.util.CollisionHandling

/**
 * Writes per-file extraction results into the store and builds all batch indices.
 */
class StoreWriter(private val store: GraphStore, private val config: IndexConfig) {
    /**
     * Counts files written by this instance; it is read only to pace commits.
     */
    private var writtenFiles = 0

    /**
     * Commits after every commitEveryNFiles-th file, e.g. with 50 after the 50th and 100th; files
     * after the last multiple are left for a later commit. The setting must be nonzero, since % by
     * zero throws ArithmeticException.
     */
    fun write(extraction: FileExtraction) {
        store.putSourceFile(extraction.sourceFile)
        writeTypes(extraction.typeSymbols, extraction.typeParts)
        val methodIdMap = writeMethods(extraction.methods, extraction.sourceFile.id, extraction.methodRangeEntries)
        writeRefs(extraction.refs, methodIdMap)
        writtenFiles += 1
        if (writtenFiles % config.commitEveryNFiles == 0) {
            store.commit()
        }
    }

    /**
     * typeIdMap holds, for every type in this extraction, the id it really has in the store, so
     * parts and the simple-name index can point there.
     */
    private fun writeTypes(types: List<TypeSymbol>, parts: List<TypePart>) {
        val typeIdMap = HashMap<Long, Long>() // old type id -> new type id
        val typePartIdsByTypeIdUpdates = HashMap<Long, MutableList<Long>>()
        val typePartIdsByFileIdUpdates = HashMap<Long, MutableList<Long>>()
        val typeIdsBySimpleNameUpdates = HashMap<String, MutableList<Long>>()
        // Sorting by fqn fixes the order in which new types are resolved against the store,
        // independent of extraction order.
        for (type in types.sortedBy { it.fqn }) {
            // A type whose fqn is already stored is not written again; its parts and simple-name
            // entry are redirected to the stored id.
            val existingId = store.typeIdByFqn[type.fqn]
            if (existingId != null) {
                // Merge: use existing type id for parts
                typeIdMap[type.id] = existingId
                continue
            }
            // The key is the TS prefix plus the fqn and the payload is the encoded symbol; when
            // the returned id differs, the symbol is copied with it before both the symbol and its
            // core are stored.
            val adjustedId = resolveCollisionFreeId(
                baseId = type.id,
                key = "TS|${type.fqn}",
                existingPayload = store::typePayloadForCollision,
                payload = HotModelCodec.encodeTypeSymbol(type),
            )
            val t = if (adjustedId == type.id) type else type.copy(id = adjustedId)
            store.putTypeSymbol(t)
            store.putTypeCore(t.toTypeCore())
            typeIdMap[type.id] = t.id
        }

        // Parts are processed in file, name line, name column, id order so resolution order is
        // stable.
        for (part in parts.sortedWith(compareBy({ it.fileId }, { it.nameRange.start.line0 }, { it.nameRange.start.col0 }, { it.id }))) {
            // A part whose typeId is not among this extraction's types keeps its own typeId.
            val actualTypeId = typeIdMap[part.typeId] ?: part.typeId
            val remapped = if (actualTypeId != part.typeId) part.copy(typeId = actualTypeId) else part
            val adjustedId = resolveCollisionFreeId(
                baseId = remapped.id,
                key = "TP|${remapped.typeId}|${remapped.fileId}|${remapped.nameRange.start.line0}|${remapped.nameRange.start.col0}",
                existingPayload = store::typePartPayloadForCollision,
                payload = HotModelCodec.encodeTypePart(remapped),
            )
            val p = if (adjustedId == remapped.id) remapped else remapped.copy(id = adjustedId)
            store.putTypePart(p)
            // Each stored part is indexed both under its type and under its file.
            appendUpdate(typePartIdsByTypeIdUpdates, p.typeId, p.id)
            appendUpdate(typePartIdsByFileIdUpdates, p.fileId, p.id)
        }
        // This pass runs over all types, merged ones included, using the stored id; a repeated id
        // for a name is removed when flushed.
        for (type in types) {
            val actualTypeId = typeIdMap[type.id] ?: type.id
            appendUpdate(typeIdsBySimpleNameUpdates, type.simpleName, actualTypeId)
        }

        // Indices are flushed only after all parts are stored.
        flushPackedLongUpdates(store.typePartIdsByTypeId, typePartIdsByTypeIdUpdates)
        flushPackedLongUpdates(store.typePartIdsByFileId, typePartIdsByFileIdUpdates)
        flushPackedLongUpdates(store.typeIdsBySimpleName, typeIdsBySimpleNameUpdates)
    }

    /** Returns the adjusted id of each method whose id collided, keyed by its extracted id. */
    private fun writeMethods(methods: List<MethodDecl>, fileId: Long, ranges: List<MethodRangeEntry>): Map<Long, Long> {
        // Only ids that actually changed are recorded here, so callers fall back to the extracted
        // id when a method is absent from the map.
        val methodIdMap = HashMap<Long, Long>() // old method id -> new method id
        val methodIdsByFqnUpdates = HashMap<String, MutableList<Long>>()
        val methodIdsByNameUpdates = HashMap<String, MutableList<Long>>()
        val methodIdsByNameIdUpdates = HashMap<Long, MutableList<Long>>()
        val methodIdsByNameIdArityBucketUpdates = HashMap<String, MutableList<Long>>()
        // Methods are resolved in id order; the key combines fqn, file and name position.
        for (method in methods.sortedBy { it.id }) {
            val adjustedId = resolveCollisionFreeId(
                baseId = method.id,
                key = "M|${method.fqn}|${method.fileId}|${method.nameRange.start.line0}|${method.nameRange.start.col0}",
                existingPayload = store::methodPayloadForCollision,
                payload = HotModelCodec.encodeMethodDecl(method),
            )
            val m = if (adjustedId == method.id) method else method.copy(id = adjustedId)
            if (adjustedId != method.id) methodIdMap[method.id] = adjustedId
            // Each method is stored as the full declaration, a core record and a signature record,
            // and indexed by fqn, name and interned name id.
            store.putMethod(m)
            store.putMethodCore(m.toMethodCore())
            store.putMethodSig(m.toMethodSigRecord())
            appendUpdate(methodIdsByFqnUpdates, m.fqn, m.id)
            appendUpdate(methodIdsByNameUpdates, m.name, m.id)
            val methodNameId = store.internName(m.name)
            appendUpdate(methodIdsByNameIdUpdates, methodNameId, m.id)
            // The method is listed in one arity bucket for each count it accepts: requiredParams
            // 1, totalParams 3 gives buckets 1, 2 and 3. The clamps keep the range nonempty, e.g.
            // required -2 and total -5 become 0..0, a single bucket.
            val requiredArity = m.sig.requiredParams.coerceAtLeast(0)
            val totalArity = m.sig.totalParams.coerceAtLeast(requiredArity)
            for (arity in requiredArity..totalArity) {
                appendUpdate(methodIdsByNameIdArityBucketUpdates, store.arityBucketKey(methodNameId, arity), m.id)
            }
            // Varargs methods are also placed in bucket -1, independent of their counted arities.
            if (m.sig.hasVarargs) {
                appendUpdate(methodIdsByNameIdArityBucketUpdates, store.arityBucketKey(methodNameId, -1), m.id)
            }
        }
        flushPackedLongUpdates(store.methodIdsByFqn, methodIdsByFqnUpdates)
        flushPackedLongUpdates(store.methodIdsByName, methodIdsByNameUpdates)
        flushPackedLongUpdates(store.methodIdsByNameId, methodIdsByNameIdUpdates)
        flushPackedLongUpdates(store.methodIdsByNameIdArityBucket, methodIdsByNameIdArityBucketUpdates)
        // Store the encoded method ranges of this file, under the ids the methods were stored with
        store.methodRangesByFileId[fileId] =
            MethodRangeListCodec.encode(ranges.map { it.copy(methodId = methodIdMap[it.methodId] ?: it.methodId) })
        // Refs from this file use the returned map to follow their callers to the stored ids.
        return methodIdMap
    }

    private fun writeRefs(refs: List<Ref>, methodIdMap: Map<Long, Long>) {
        val refIdsByFileIdUpdates = HashMap<Long, MutableList<Long>>()
        val rawRefIdsByCalleeNameIdUpdates = HashMap<Long, MutableList<Long>>()
        val callerMethodIdsByCalleeNameIdUpdates = HashMap<Long, MutableList<Long>>()
        val callerMethodIdsByCalleeNameIdArityBucketUpdates = HashMap<String, MutableList<Long>>()
        val refIdsByCallerMethodIdUpdates = HashMap<Long, MutableList<Long>>()
        val rawRefIdsByCallerMethodIdUpdates = HashMap<Long, MutableList<Long>>()
        val importHintsByFileAndNameIdUpdates = HashMap<String, MutableList<Long>>()
        val importHintRecords = ArrayList<ImportHintRecord>()
        // Refs are resolved in id order after any caller id has been remapped, so the encoded
        // payload carries the stored caller id.
        for (extractedRef in refs.sortedBy { it.id }) {
            // A ref follows its caller to the id that caller was stored with.
            val ref = methodIdMap[extractedRef.callerMethodId]?.let { extractedRef.copy(callerMethodId = it) } ?: extractedRef
            // The key includes the ref kind, so two refs at the same callee position with
            // different kinds get distinct keys.
            val adjustedId = resolveCollisionFreeId(
                baseId = ref.id,
                key = "R|${ref.fileId}|${ref.calleeNameRange.start.line0}|${ref.calleeNameRange.start.col0}|${ref.kind}",
                existingPayload = store::refPayloadForCollision,
                payload = HotModelCodec.encodeRef(ref),
            )
            val r = if (adjustedId == ref.id) ref else ref.copy(id = adjustedId)
            store.putRef(r)
            store.putRawRef(r.toRawRef())
            appendUpdate(refIdsByFileIdUpdates, r.fileId, r.id)
            // Every ref is indexed by file and by interned callee name, whatever its caller.
            val calleeNameId = store.internName(r.calleeName)
            appendUpdate(rawRefIdsByCalleeNameIdUpdates, calleeNameId, r.id)

            // With a caller, the ref is indexed under that caller, and the caller is indexed under
            // the callee name and under the callee name with the ref's argCount as arity bucket.
            if (r.callerMethodId != null) {
                appendUpdate(refIdsByCallerMethodIdUpdates, r.callerMethodId, r.id)
                appendUpdate(rawRefIdsByCallerMethodIdUpdates, r.callerMethodId, r.id)
                appendUpdate(callerMethodIdsByCalleeNameIdUpdates, calleeNameId, r.callerMethodId)
                appendUpdate(callerMethodIdsByCalleeNameIdArityBucketUpdates, store.arityBucketKey(calleeNameId, r.argCount), r.callerMethodId)
            } else if (r.kind == RefKind.METHOD_REFERENCE) {
                val qualifierText = r.qualifierText?.trim().orEmpty()
                if (qualifierText.isNotBlank()) {
                    val qualifierNameId = store.internName(qualifierText)
                    importHintRecords += ImportHintRecord(r.fileId, r.calleeName, qualifierText)
                    appendUpdate(importHintsByFileAndNameIdUpdates, store.importHintKey(r.fileId, calleeNameId), qualifierNameId)
                }
            }
        }

        flushPackedLongUpdates(store.refIdsByFileId, refIdsByFileIdUpdates)
        flushPackedLongUpdates(store.rawRefIdsByCalleeNameId, rawRefIdsByCalleeNameIdUpdates)
        flushPackedLongUpdates(store.callerMethodIdsByCalleeNameId, callerMethodIdsByCalleeNameIdUpdates)
        flushPackedLongUpdates(store.callerMethodIdsByCalleeNameIdArityBucket, callerMethodIdsByCalleeNameIdArityBucketUpdates)
        flushPackedLongUpdates(store.refIdsByCallerMethodId, refIdsByCallerMethodIdUpdates)
        flushPackedLongUpdates(store.rawRefIdsByCallerMethodId, rawRefIdsByCallerMethodIdUpdates)
        flushPackedLongUpdates(store.importHintsByFileAndNameId, importHintsByFileAndNameIdUpdates)
        // Hint records are stored after all ref indices are flushed.
        store.putImportHints(importHintRecords)
    }

    private fun resolveCollisionFreeId(
        baseId: Long,
        key: String,
        existingPayload: (Long) -> ByteArray?,
        payload: ByteArray,
    ): Long {
        // Returns whatever id CollisionHandling.resolveId chooses for the key and payload, checked
        // against payloads read back through existingPayload.
        return CollisionHandling.resolveId(baseId, key, payload, existingPayload)
    }

    /**
     * Lists start with capacity 4, since most keys collect only a few ids per file.
     */
    private fun appendUpdate(updates: MutableMap<Long, MutableList<Long>>, key: Long, value: Long) {
        updates.getOrPut(key) { ArrayList(4) }.add(value)
    }

    private fun appendUpdate(updates: MutableMap<String, MutableList<Long>>, key: String, value: Long) {
        updates.getOrPut(key) { ArrayList(4) }.add(value)
    }

    /**
     * For each key, reads the stored packed array, merges in the new ids and writes the result
     * back, so stored lists stay sorted and free of duplicates across files; empty lists are
     * skipped without a store read.
     */
    private fun <K> flushPackedLongUpdates(
        map: PersistentMap<K, ByteArray>,
        updates: Map<K, MutableList<Long>>,
    ) {
        updates.forEach { (key, values) ->
            if (values.isEmpty()) return@forEach
            val current = store.getPackedLong(map, key)
            store.putPackedLong(map, key, mergeSortedUnique(current, sortedUnique(values)))
        }
    }

    /**
     * Sorts a copy of the ids and compacts it in place, keeping each value once: [5, 3, 5, 1]
     * sorts to [1, 3, 5, 5], write ends at 3, and [1, 3, 5] is returned.
     */
    private fun sortedUnique(values: List<Long>): LongArray {
        if (values.isEmpty()) return LongArray(0)
        val sorted = values.toLongArray().sortedArray()
        if (sorted.size == 1) return sorted
        var write = 1
        var previous = sorted[0]
        for (idx in 1 until sorted.size) {
            val value = sorted[idx]
            if (value != previous) {
                sorted[write++] = value
                previous = value
            }
        }
        // The array is trimmed only when duplicates were dropped.
        return if (write == sorted.size) sorted else sorted.copyOf(write)
    }

    /**
     * Merges two ascending arrays into one ascending array; emit drops any value equal to the last
     * emitted, which removes duplicates both across and within the inputs. With one side empty the
     * other array itself is returned.
     */
    private fun mergeSortedUnique(current: LongArray, additions: LongArray): LongArray {
        if (current.isEmpty()) return additions
        if (additions.isEmpty()) return current
        val merged = LongArray(current.size + additions.size)
        var i = 0
        var j = 0
        var k = 0
        var hasLast = false
        var last = 0L
        fun emit(value: Long) {
            if (!hasLast || value != last) {
                merged[k++] = value
                last = value
                hasLast = true
            }
        }
        // Example: current [2, 4, 6] with additions [4, 5] emits 2, 4 once, 5 and 6, so k is 4 of
        // 5 slots and copyOf(4) gives [2, 4, 5, 6].
        while (i < current.size && j < additions.size) {
            val left = current[i]
            val right = additions[j]
            when {
                left < right -> {
                    emit(left)
                    i++
                }
                left > right -> {
                    emit(right)
                    j++
                }
                else -> {
                    emit(left)
                    i++
                    j++
                }
            }
        }
        // Tails are still passed through emit, so a tail value equal to the last emitted one is
        // dropped.
        while (i < current.size) emit(current[i++])
        while (j < additions.size) emit(additions[j++])
        return if (k == merged.size) merged else merged.copyOf(k)
    }
}
