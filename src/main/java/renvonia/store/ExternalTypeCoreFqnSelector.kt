/*
 * Extracts the fqn of an ExternalTypeCore, for use wherever a string key is needed.
 */
package renvonia.store

private object ExternalTypeCoreFqnSelector : (ExternalTypeCore) -> String {
    override fun invoke(value: ExternalTypeCore): String = value.fqn
}
