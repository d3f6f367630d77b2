/*
 * Pairs inheritance stats with the set of affected type ids; having no internal modifier, it is
 * visible outside the module.
 */
package renvonia.resolve

data class InheritanceRefreshResult(
    val stats: InheritanceStats,
    val affectedTypeIds: Set<Long>,
)
