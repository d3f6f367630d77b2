package renvonia.index.scip

/**
 * Observable outcome of the SCIP indexing stage, including coverage counts and whether
 * the stage ran degraded.
 */
data class ScipIndexingResult(
    val enabled: Boolean,
    val degraded: Boolean,
    val degradationReason: String?,
    val documentsInIndex: Int,
    val manifestFileCount: Int,
    /** Manifest files matched by a SCIP document. */
    val manifestFilesCoveredCount: Int,
    /** Manifest files missing from the SCIP index. */
    val manifestFilesMissingFromIndex: List<String>,
    val entriesWritten: Int,
    val positionCollisions: Int,
    val documentsWithUnspecifiedEncoding: Int,
    val sourceReadFailures: Int,
    val entriesSkippedNoManifestFile: Int,
    val stats: ScipJoinStats,
    val externalMapStats: ScipExternalMapStats = ScipExternalMapStats.ZERO,
) {
    companion object {
        /**
         * Result for a run where SCIP indexing is off. It is not degraded and has no reason, so
         * callers tell "off" from "failed" by checking enabled. Every count is zero, the missing
         * list is empty, and externalMapStats keeps its ZERO default.
         */
        fun disabled(): ScipIndexingResult = ScipIndexingResult(
            enabled = false,
            degraded = false,
            degradationReason = null,
            documentsInIndex = 0,
            manifestFileCount = 0,
            manifestFilesCoveredCount = 0,
            manifestFilesMissingFromIndex = emptyList(),
            entriesWritten = 0,
            positionCollisions = 0,
            documentsWithUnspecifiedEncoding = 0,
            sourceReadFailures = 0,
            entriesSkippedNoManifestFile = 0,
            stats = ScipJoinStats.ZERO,
        )
    }
}
