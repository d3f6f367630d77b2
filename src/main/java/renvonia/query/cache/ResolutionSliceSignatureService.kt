/*
 * Builds order-independent SHA-256 hashes over the raw refs behind a caller or a file's top-level
 * code, and checks cached slice status against them. A slice also counts as current only when its
 * stored graph epoch matches the one in store metadata.
 */
package renvonia.query.cache

import renvonia.store.GraphStore
import renvonia.store.ResolutionCacheStore
import java.security.MessageDigest

class ResolutionSliceSignatureService(
    private val store: GraphStore,
) {
    fun callerRefSignatureHash(callerMethodId: Long): String {
        val refIds = store.getPackedLong(store.rawRefIdsByCallerMethodId, callerMethodId).sortedArray()
        // With no refs the digest is skipped and a fixed marker is returned.
        if (refIds.isEmpty()) return EMPTY_SIGNATURE
        return payloadSignatureHash(refIds.asIterable())
    }

    fun topLevelFileSignatureHash(fileId: Long): String {
        // Only refs with a null caller method id are kept, and ids are sorted so storage order
        // does not change the hash.
        val refIds = store.getPackedLong(store.refIdsByFileId, fileId).asSequence()
            .mapNotNull(store::getRawRef)
            .filter { it.callerMethodId == null }
            .map { it.id }
            .sorted()
            .toList()
        if (refIds.isEmpty()) return EMPTY_SIGNATURE
        return payloadSignatureHash(refIds)
    }

    fun isSliceCurrent(
        cacheStore: ResolutionCacheStore,
        callerMethodId: Long,
        signatureHash: String,
        resolverVersion: String,
    ): Boolean {
        val graphEpoch = graphEpoch()
        // The status rows for preferInferred false and true must both exist and match; a missing
        // row makes the whole method return false.
        return listOf(false, true).all { preferInferred ->
            val status = cacheStore.getCallerStatus(callerMethodId, preferInferred) ?: return false
            status.graphEpoch == graphEpoch &&
                status.resolverVersion == resolverVersion &&
                status.refSignatureHash == signatureHash
        }
    }

    fun graphEpoch(): String {
        return store.meta["graph.epoch"] ?: ""
    }

    private fun payloadSignatureHash(refIds: Iterable<Long>): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Each ref adds its decimal id, a bar, its raw bytes and a newline; a ref with no raw
        // bytes still adds its id.
        for (refId in refIds) {
            digest.update(refId.toString().toByteArray(Charsets.UTF_8))
            digest.update('|'.code.toByte())
            digest.update(store.rawRefById[refId] ?: ByteArray(0))
            digest.update('\n'.code.toByte())
        }
        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }

    companion object {
        private const val EMPTY_SIGNATURE: String = "empty"
    }
}
