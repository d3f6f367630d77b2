/*
 * Builds the graph store either from scratch or incrementally for a set of changed paths. A full
 * build writes into a uniquely named temporary SQLite file and runs scan, extraction, source
 * writes, external symbol indexing, SCIP indexing and derived-state recompute in that order. It
 * commits and records timing after each phase, and moves the temporary file over the live store
 * only if every phase succeeds. A refresh either falls back to that full build when the planner
 * asks for one, or edits the live store in place: it drops each refreshed file's graph,
 * re-extracts and rewrites those files, and recomputes derived state from snapshots taken before
 * the drop.
 */
package renvonia.index

import renvonia.api.IndexConfig
import renvonia.api.Lang
import renvonia.api.RefreshResult
import renvonia.extract.LanguageExtractor
import renvonia.index.external.ExternalSymbolIndexer
import renvonia.index.scip.ScipIndexer
import renvonia.store.GraphStore
import renvonia.store.StoreProfile
import renvonia.util.Ids
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * Owns the heavy full-build and eager-refresh workflows.
 */
class BuildPipelineCoordinator(
    private val scanner: Scanner,
    private val extractors: Map<Lang, LanguageExtractor>,
    private val metricsWriter: IndexerMetricsWriter,
    private val refreshPlanner: RefreshPlanner,
    private val derivedStateCoordinator: DerivedStateCoordinator
) {
    fun rebuildStore(projectRoot: Path, storeFile: Path, config: IndexConfig) {
        Files.createDirectories(storeFile.parent)
        val stagedIndexId = UUID.randomUUID().toString()
        // The random id keeps staged files from colliding and is also recorded as the build state,
        // e.g. store "index.sqlite" stages as "index.sqlite.building.<uuid>.sqlite".
        val tempStoreFile = storeFile.resolveSibling("${storeFile.fileName}.building.$stagedIndexId.sqlite")
        val totalStart = System.nanoTime()
        var error: Throwable? = null
        var store: GraphStore? = null
        try {
            store = GraphStore(tempStoreFile, StoreProfile.ANALYSIS_BUILD)
            metricsWriter.initializeBuildState(store, config, stagedIndexId)
            // Committing here persists the initial build state before the slow scan starts.
            store.commit()

            val scanStart = System.nanoTime()
            val scanFiles = scanner.scan(projectRoot, config)
            metricsWriter.recordScanFileCount(store, scanFiles.size)
            metricsWriter.recordPhaseMs(store, "phase.scanExtract.scanMs", elapsedMs(scanStart))
            store.commit()

            val extractStart = System.nanoTime()
            // A file that fails to parse does not abort the build; its message lands in the store
            // and it is left out of the result.
            val extracted = extractFiles(scanFiles, store, config)
            metricsWriter.recordPhaseMs(store, "phase.scanExtract.extractMs", elapsedMs(extractStart))

            val sourceWriteStart = System.nanoTime()
            val writer = StoreWriter(store, config)
            extracted.forEach { writer.write(it) }
            metricsWriter.recordPhaseMs(store, "phase.sourceWriteMs", elapsedMs(sourceWriteStart))
            store.commit()

            val externalStart = System.nanoTime()
            val externalStats = ExternalSymbolIndexer(store).index(projectRoot, config.externalSymbols)
            metricsWriter.recordPhaseMs(store, "phase.external.totalMs", elapsedMs(externalStart))
            metricsWriter.recordExternalStats(store, externalStats)
            store.commit()

            val scipStart = System.nanoTime()
            val scipStats = ScipIndexer(store).index(projectRoot, config.scipIndexPaths, config.scipIndexInputs)
            metricsWriter.recordPhaseMs(store, "phase.scip.totalMs", elapsedMs(scipStart))
            metricsWriter.recordScipStats(store, scipStats)
            store.commit()

            // Derived state is recomputed only after source, external and SCIP data have all been
            // committed.
            derivedStateCoordinator.recomputeForFullBuild(store, projectRoot)
            metricsWriter.recordTotalMs(store, elapsedMs(totalStart))
            store.commit()
        } catch (t: Throwable) {
            error = t
            // The error is kept only so the finally block knows to delete the staged files; the
            // original exception still propagates.
            throw t
        } finally {
            // The store is closed before any delete or move so its file handles are released.
            store?.close()
            if (error != null) {
                cleanupStoreFiles(tempStoreFile)
            }
        }
        // Reached only when no phase threw, so a failed build leaves the existing store untouched.
        replaceStoreAtomically(from = tempStoreFile, to = storeFile)
    }

    fun refreshStore(projectRoot: Path, storeFile: Path, config: IndexConfig, changedPaths: Collection<Path>): RefreshResult {
        if (changedPaths.isEmpty()) {
            return RefreshResult(
                rebuilt = false,
                refreshedFiles = 0,
                reason = "no changed paths supplied"
            )
        }

        val initialImpact = refreshPlanner.classify(projectRoot, changedPaths)
        if (initialImpact.fullRebuild) {
            rebuildStore(projectRoot, storeFile, config)
            return RefreshResult(
                rebuilt = true,
                refreshedFiles = changedPaths.size,
                reason = initialImpact.reason
            )
        }

        // use closes the store on every return path, including the early "no in-scope" return.
        GraphStore(storeFile, StoreProfile.MUTABLE).use { store ->
            store.requireCompatibleLayout()
            if (store.meta["graph.epoch"].isNullOrBlank()) {
                // Backfills a missing or blank epoch from index.runId, or from a fresh UUID when
                // that is absent as well.
                store.meta["graph.epoch"] = store.meta["index.runId"] ?: UUID.randomUUID().toString()
            }
            metricsWriter.markRefreshing(store)
            // This commit persists the refreshing mark before any file graph is removed.
            store.commit()

            val scanFiles = scanner.scanExplicit(projectRoot, changedPaths, config)
            val refreshedRelPaths = refreshPlanner.collectRefreshedRelPaths(store, projectRoot, changedPaths, scanFiles)
            if (refreshedRelPaths.isEmpty()) {
                // Sets index.state back to ready and leaves both the graph epoch and every file
                // graph unchanged.
                store.meta["index.state"] = "ready"
                store.commit()
                return RefreshResult(
                    rebuilt = false,
                    refreshedFiles = 0,
                    reason = "no in-scope source changes"
                )
            }

            // Snapshots must be taken before removeFileGraph deletes the old data, so the
            // incremental recompute can compare before and after.
            val beforeSnapshots = refreshPlanner.captureFileGraphSnapshots(store, refreshedRelPaths)
            store.clearCompilerResolutionOverlay()
            store.meta["graph.epoch"] = UUID.randomUUID().toString()
            // A refreshed path that yields no extraction (deleted, out of scope or failed to
            // parse) stays removed, because only the extracted files are written back.
            refreshedRelPaths.forEach(store::removeFileGraph)
            store.commit()

            val extracted = extractFiles(scanFiles, store, config)
            val writer = StoreWriter(store, config)
            extracted.forEach { writer.write(it) }
            // This records the store's total file count, not the number refreshed: one changed
            // file in a 500-file store records 500.
            metricsWriter.recordScanFileCount(store, store.fileById.sizeAsLong().toInt())
            derivedStateCoordinator.recomputeIncremental(
                store = store,
                projectRoot = projectRoot,
                refreshedRelPaths = refreshedRelPaths,
                beforeSnapshots = beforeSnapshots
            )
            metricsWriter.recordLastRefreshAt(store)
            store.commit()
            return RefreshResult(
                rebuilt = false,
                refreshedFiles = refreshedRelPaths.size,
                reason = "incremental eager refresh with file-scoped canonical updates and targeted inheritance/call recompute"
            )
        }
    }

    private fun extractFiles(scanFiles: List<ScanFile>, store: GraphStore, config: IndexConfig): List<FileExtraction> {
        // Parallelism below 1 becomes 1, so 0 or -3 run on one thread, while 8 uses a
        // work-stealing pool of 8.
        val executor = if (config.parallelism.coerceAtLeast(1) == 1) {
            Executors.newSingleThreadExecutor()
        } else {
            Executors.newWorkStealingPool(config.parallelism.coerceAtLeast(1))
        }
        val futures = scanFiles.map { scanFile ->
            executor.submit<FileExtraction?> {
                // A file whose language has no extractor is skipped and no failure is recorded for
                // it.
                val extractor = extractors[scanFile.lang] ?: return@submit null
                try {
                    val text = Files.readString(scanFile.absPath)
                    extractor.extract(scanFile, text)
                } catch (t: Throwable) {
                    store.parseFailuresByFileId[Ids.fileId(scanFile.lang, scanFile.relPath)] =
                        t.message ?: t::class.simpleName.orEmpty()
                    null
                }
            }
        }
        executor.shutdown()
        executor.awaitTermination(1, TimeUnit.HOURS)
        // Nulls from skipped or failed files are dropped, and sorting by relPath gives a stable
        // write order whatever order the threads finished in.
        return futures.mapNotNull(Future<FileExtraction?>::get)
            .sortedBy { it.sourceFile.relPath }
    }

    private fun replaceStoreAtomically(from: Path, to: Path) {
        // The target's -wal, -shm and resolution cache files are deleted first, so files left by
        // the old store are not paired with the new database.
        cleanupSqliteArtifacts(to)
        try {
            Files.move(
                from,
                to,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
        } catch (e: AtomicMoveNotSupportedException) {
            // If the file system cannot move atomically, the file is still replaced, but without
            // the atomic guarantee.
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING)
        }
        // The staged file has already moved away; this only removes any side files still left
        // under its name.
        cleanupSqliteArtifacts(from)
    }

    private fun cleanupStoreFiles(path: Path) {
        cleanupSqliteArtifacts(path)
        Files.deleteIfExists(path)
    }

    private fun cleanupSqliteArtifacts(path: Path) {
        Files.deleteIfExists(path.resolveSibling("${path.fileName}-wal"))
        Files.deleteIfExists(path.resolveSibling("${path.fileName}-shm"))
        cleanupResolutionCache(path)
    }

    private fun cleanupResolutionCache(mainStorePath: Path) {
        // The cache path comes from GraphStore, and its own -wal and -shm files are deleted along
        // with it.
        val cachePath = GraphStore.resolutionCachePathFor(mainStorePath)
        Files.deleteIfExists(cachePath)
        Files.deleteIfExists(cachePath.resolveSibling("${cachePath.fileName}-wal"))
        Files.deleteIfExists(cachePath.resolveSibling("${cachePath.fileName}-shm"))
    }

    /**
     * Integer division truncates, e.g. 1_999_999 ns gives 1 ms.
     */
    private fun elapsedMs(startNanos: Long): Long = (System.nanoTime() - startNanos) / 1_000_000L
}
