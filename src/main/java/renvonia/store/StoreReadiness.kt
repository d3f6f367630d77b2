/*
 * Decides whether an existing store file can be reused by opening it read-only and checking its
 * metadata. evaluateStoreFile handles a missing file or any open failure, then hands the store's
 * meta to evaluateMeta. evaluateMeta checks layout first, then index state and readiness keys, and
 * returns a decision with a readable reason.
 */
package renvonia.store

import java.nio.file.Files
import java.nio.file.Path

/** Centralized store-file readiness checks used by cache decisions. */
object StoreReadiness {
    private const val KEY_INDEX_STATE = "index.state"
    private const val KEY_FINGERPRINT = "graphFingerprintSha256"
    private const val KEY_CALLS_FULL = "calls.full"
    private const val KEY_LAYOUT = "meta.layout"
    private const val STATE_READY = "ready"
    private const val STATE_BUILDING = "building"

    fun evaluateStoreFile(storeFile: Path): StoreReuseDecision {
        if (!Files.exists(storeFile)) {
            return StoreReuseDecision(reusable = false, reason = "store file does not exist")
        }
        return try {
            // use closes the store once meta is read; any Throwable becomes a non-reusable
            // decision naming only the exception class.
            GraphStore(storeFile, StoreProfile.ANALYSIS_READ_ONLY).use { store ->
                evaluateMeta(store.meta)
            }
        } catch (t: Throwable) {
            StoreReuseDecision(
                reusable = false,
                reason = "store open failed: ${t::class.simpleName ?: "error"}",
            )
        }
    }

    internal fun evaluateMeta(meta: Map<String, String>): StoreReuseDecision {
        // State is trimmed and lowercased, so " Ready " matches; layout is compared exactly.
        val state = meta[KEY_INDEX_STATE]?.trim()?.lowercase()
        val layout = meta[KEY_LAYOUT]
        if (layout != "sqlite-v6") {
            return StoreReuseDecision(
                reusable = false,
                reason = "incompatible layout=${layout ?: "<missing>"} (expected sqlite-v6)",
            )
        }
        // Both keys must be non-blank, otherwise a ready state is still rejected.
        val hasStrictReadiness = !meta[KEY_FINGERPRINT].isNullOrBlank() &&
            !meta[KEY_CALLS_FULL].isNullOrBlank()
        return when (state) {
            STATE_READY -> if (hasStrictReadiness) {
                StoreReuseDecision(reusable = true, reason = "index.state=ready")
            } else {
                StoreReuseDecision(
                    reusable = false,
                    reason = "index.state=ready but readiness keys are missing",
                )
            }
            // A missing index.state falls to else and reports "unknown index.state=null".
            STATE_BUILDING -> StoreReuseDecision(reusable = false, reason = "index.state=building")
            else -> StoreReuseDecision(reusable = false, reason = "unknown index.state=$state")
        }
    }
}
