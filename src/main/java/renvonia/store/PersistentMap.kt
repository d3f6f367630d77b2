package renvonia.store

/**
 * Adds a Long-sized count for maps whose size may exceed Int.
 */
internal interface PersistentMap<K, V> : MutableMap<K, V> {
    fun sizeAsLong(): Long
}
