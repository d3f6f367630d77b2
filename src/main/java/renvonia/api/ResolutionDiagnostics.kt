/*
 * Holds a fixed set of Long counts, each defaulting to zero, so a caller can build an instance
 * naming only the counts it has and derive changed snapshots through the generated copy.
 */
package renvonia.api

/**
 * The values are read-only, and as a data class its equality and toString cover every count listed
 * here.
 */
data class ResolutionDiagnostics(
  val resolvedMethodCount: Long = 0,
  val resolvedCallsiteCount: Long = 0,
  val candidateCountBeforePrune: Long = 0,
  val candidateCountAfterPrune: Long = 0,
  val receiverOwnerPruneHits: Long = 0,
  val importCanonicalizationHits: Long = 0,
  val receiverChainInferenceHits: Long = 0,
  val receiverChainInferenceMisses: Long = 0,
  val receiverLowConfidenceSkipCount: Long = 0,
  val ownerImportMismatchPruneHits: Long = 0,
  val inferredResolutionCount: Long = 0,
  val storeReadCount: Long = 0,
  val storeWriteCount: Long = 0,
  val externalTypeCount: Long = 0,
  val externalMethodCount: Long = 0,
  val externalAssignabilityHits: Long = 0,
  val externalMethodPresenceChecks: Long = 0,
  val externalDominatedUnresolvedCount: Long = 0,
  val externalOwnerDominatedUnresolvedCount: Long = 0,
  val missingExternalSourceCount: Long = 0,
  val compilerResolvedCount: Long = 0,
  val externalCompilerMappedCount: Long = 0,
  val externalCompilerStubbedCount: Long = 0,
)
