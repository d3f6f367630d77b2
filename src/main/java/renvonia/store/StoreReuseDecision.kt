package renvonia.store

/** Explainable store-reuse decision for cache/readiness gating. */
data class StoreReuseDecision(
    val reusable: Boolean,
    val reason: String,
)
