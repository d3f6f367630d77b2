/*
 * Yields the owner type id either directly for an existing type or from a stub spec's id.
 */
package renvonia.index.scip

sealed class ScipOwnerResolution {
    abstract val ownerTypeId: Long

    data class Existing(
        override val ownerTypeId: Long,
    ) : ScipOwnerResolution()

    data class StubType(
        val spec: ScipTypeStubSpec,
    ) : ScipOwnerResolution() {
        override val ownerTypeId: Long
            get() = spec.id
    }
}
