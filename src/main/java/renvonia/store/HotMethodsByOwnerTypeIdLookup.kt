/*
 * Same lookup as HotMethodsByNameLookup: a method id goes to GraphStore.getMethod, and a null
 * result comes back unchanged.
 */
package renvonia.store

import renvonia.api.MethodDecl

private class HotMethodsByOwnerTypeIdLookup(
    private val store: GraphStore,
) : (Long) -> MethodDecl? {
    override fun invoke(id: Long): MethodDecl? = store.getMethod(id)
}
