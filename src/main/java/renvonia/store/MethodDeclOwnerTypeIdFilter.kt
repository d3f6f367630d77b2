/*
 * Predicate that accepts only MethodDecl values whose ownerTypeId equals the given id exactly.
 */
package renvonia.store

import renvonia.api.MethodDecl

private class MethodDeclOwnerTypeIdFilter(
    private val ownerTypeId: Long,
) : (MethodDecl) -> Boolean {
    override fun invoke(value: MethodDecl): Boolean = value.ownerTypeId == ownerTypeId
}
