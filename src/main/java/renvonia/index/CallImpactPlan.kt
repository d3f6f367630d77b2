/*
 * Bundles two id sets, the impacted caller method ids and the impacted top-level file ids, into
 * one value.
 */
package renvonia.index

data class CallImpactPlan(
    val impactedCallerMethodIds: Set<Long>,
    val impactedTopLevelFileIds: Set<Long>
)
