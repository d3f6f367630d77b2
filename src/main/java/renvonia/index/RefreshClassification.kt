package renvonia.index

/**
 * Reason accompanies either outcome, not only full rebuilds.
 */
data class RefreshClassification(
    /** True → fall back to full rebuild. */
    val fullRebuild: Boolean,
    val reason: String,
)
