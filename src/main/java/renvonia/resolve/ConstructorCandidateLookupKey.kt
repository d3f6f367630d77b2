/*
 * Keys constructor-candidate lookups by simple name, caller module, import hints and argument
 * count; hints compare as a set, so their order never matters.
 */
package renvonia.resolve

internal data class ConstructorCandidateLookupKey(
    val simpleName: String,
    val callerModule: String,
    val importHints: Set<String>,
    val argCount: Int,
)
