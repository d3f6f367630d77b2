/*
 * Resolves an id to an ExternalTypeCore through GraphStore, returning its nullable result
 * unchanged.
 */
package renvonia.store

private class ExternalTypeCoreLookup(
    private val store: GraphStore,
) : (Long) -> ExternalTypeCore? {
    override fun invoke(id: Long): ExternalTypeCore? = store.getExternalTypeCore(id)
}
