package renvonia.index.scip

import renvonia.api.PropertyAccessorDirection

/**
 * A SCIP position mapped to a declaration, with three outcomes:
 *  - [Internal] — symbol resolved to a repo-internal Decl. `declId` is the winning row;
 *    `accessorDeclIds` carries resolved getter/setter companions, and `ordinaryDeclId`
 *    defaults to [declId].
 *  - [External] — symbol belongs to an external package; carries the symbol string.
 *  - [LocalUndeclared] — symbol is local or otherwise has no matching declaration.
 */
sealed class ScipJoinCandidate {
    /**
     * ordinaryDeclId starts as declId but can be set to null explicitly. accessorDeclIds is empty
     * unless getter or setter companions were resolved.
     */
    data class Internal(
        val declId: Long,
        val accessorDeclIds: Map<PropertyAccessorDirection, Long> = emptyMap(),
        val ordinaryDeclId: Long? = declId,
    ) : ScipJoinCandidate()

    /**
     * The symbol string is kept because there is no internal declId to point to.
     */
    data class External(val symbol: String) : ScipJoinCandidate()

    data class LocalUndeclared(val symbol: String) : ScipJoinCandidate()
}
