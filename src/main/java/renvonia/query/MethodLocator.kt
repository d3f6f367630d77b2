package renvonia.query

import renvonia.api.MethodDecl
import renvonia.store.GraphStore

/** Resolves a (file, 1-based line) position to the method declaration found there. */
class MethodLocator(private val store: GraphStore) {
    /**
     * Delegates to the store's lookup; the line is 1-based as received, so callers holding 0-based
     * positions add one first.
     */
    fun methodAt(relPath: String, line1: Int): MethodDecl? = store.hotMethodAt(relPath, line1)
}
