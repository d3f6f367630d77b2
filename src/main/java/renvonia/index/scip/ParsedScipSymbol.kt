package renvonia.index.scip

/**
 * A SCIP global symbol string parsed into its components: the [scheme], the [packageIdentity]
 * ([manager] [packageName] [packageVersion]) and the full [descriptors] sequence, so a nested method
 * inside a class is distinguishable from a top-level method of the same name. Descriptor names are
 * held unescaped.
 *
 * [terminalStart] is the offset in the original symbol string where the *terminal* descriptor begins.
 */
data class ParsedScipSymbol(
    val scheme: String,
    val manager: String,
    val packageName: String,
    val packageVersion: String,
    val descriptors: List<ScipDescriptor>,
    val rawDescriptorTail: String,
    val terminalStart: Int,
) {
    /**
     * Enforced at construction, so terminal and ownerDescriptors can call last() and dropLast(1)
     * without an empty check: an empty list throws IllegalArgumentException here instead.
     */
    init {
        require(descriptors.isNotEmpty()) {
            "a parsed SCIP symbol must have at least one descriptor (grammar: descriptor+)"
        }
    }

    /** The owner chain — every descriptor except the terminal (empty for a top-level symbol). */
    val ownerDescriptors: List<ScipDescriptor> get() = descriptors.dropLast(1)

    /** The final descriptor — the symbol itself. */
    val terminal: ScipDescriptor get() = descriptors.last()

    /**
     * Built anew on each read from the three package fields, so it always matches them but is not
     * the same instance twice.
     */
    val packageIdentity: ScipPackageIdentity
        get() = ScipPackageIdentity(manager, packageName, packageVersion)
}
