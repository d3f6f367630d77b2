package renvonia.store

/**
 * Result of a compiler-authoritative resolution.
 * Exactly one of [targetDeclId] or [externalIdentity] is non-null.
 */
data class CompilerResolution(
    val targetDeclId: Long? = null,
    val externalIdentity: String? = null,
    val sourceRefId: Long? = null,
) {
    /**
     * Both set or both null is rejected at construction, so readers can branch on targetDeclId
     * being null alone.
     */
    init {
        require((targetDeclId != null) xor (externalIdentity != null)) {
            "CompilerResolution requires exactly one of targetDeclId or externalIdentity, " +
                "got targetDeclId=$targetDeclId externalIdentity=$externalIdentity"
        }
    }
}
