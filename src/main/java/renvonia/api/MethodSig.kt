package renvonia.api

/**
 * Parameter fingerprint of a method declaration: parameter counts, varargs
 * flag and parameter names.
 */
data class MethodSig(
    val totalParams: Int,
    val requiredParams: Int,
    val hasVarargs: Boolean,
    val paramNames: List<String?>,
)
