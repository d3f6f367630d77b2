/*
 * Holds explicit type ids and propagated parent simple names as two sets.
 */
package renvonia.index

data class HierarchyDiff(
  val explicitTypeIds: Set<Long>,
  val propagatedParentSimpleNames: Set<String>,
)
