/*
 * Resolves a method id to its MethodDecl through GraphStore.getMethod, keeping the nullable
 * result.
 */
package renvonia.store

import renvonia.api.MethodDecl

private class HotMethodsByNameLookup(
    private val store: GraphStore,
) : (Long) -> MethodDecl? {
    override fun invoke(id: Long): MethodDecl? = store.getMethod(id)
}
