/*
 * Collects affected file, type and method ids, a hierarchy diff and propagated method names.
 */
package renvonia.index

data class IncrementalStructuralPlan(
  val affectedFileIds: Set<Long>,
  val affectedTypeIds: Set<Long>,
  val affectedMethodIds: Set<Long>,
  val hierarchyDiff: HierarchyDiff,
  val propagatedMethodNames: Set<String>,
)
