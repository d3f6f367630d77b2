/*
 * Pairs two boolean flags, likely and ownerAware, in one immutable value with generated equality
 * and copy.
 */
package renvonia.resolve

internal data class ExternalPresenceSignal(val likely: Boolean, val ownerAware: Boolean)
