/*
 * Extends MutableMap with a size reported as Long instead of Int.
 */
package renvonia.store

interface PersistentMap<K, V> : MutableMap<K, V> {
    fun sizeAsLong(): Long
}
