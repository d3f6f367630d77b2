package renvonia.util

import renvonia.store.GraphStore
import java.security.MessageDigest

/** A SHA-256 fingerprint of a store's graph: its files (path and content hash), types, methods and refs. */
object Fingerprint {
    fun compute(store: GraphStore): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // The newline ends each entry, so two adjacent entries cannot run together into the same
        // bytes as a different pair.
        fun add(line: String) = digest.update((line + "\n").toByteArray(Charsets.UTF_8))
        // Each section is sorted, so the digest does not depend on the store's iteration order.
        store.allSourceFiles().map { "F|${it.relPath}|${it.contentHash64}" }.sorted().forEach(::add)
        store.allTypeSymbols().map { "T|${it.id}|${it.fqn}" }.sorted().forEach(::add)
        store.allMethodCores().map { "M|${it.id}|${it.fqn}" }.sorted().forEach(::add)
        store.allRefs().map { "R|${it.id}" }.sorted().forEach(::add)
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
