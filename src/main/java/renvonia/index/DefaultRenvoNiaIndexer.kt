/*
 * Builds or incrementally refreshes a graph store on disk and opens it as a database. index
 * normalizes the config and store path, has the build pipeline rebuild the store, then opens the
 * result in the runtime mode the config selects. refreshStore hands changed paths to the same
 * pipeline for an incremental update. The scanner, extractors, metrics writer and refresh planner
 * are created once per indexer instance and reused across calls. The metrics writer and refresh
 * planner are shared by both the pipeline and its derived-state coordinator.
 */
package renvonia.index

import renvonia.api.RenvoNiaDb
import renvonia.api.RenvoNiaIndexer
import renvonia.api.IndexConfig
import renvonia.api.Lang
import renvonia.api.ResolveMode
import renvonia.extract.LanguageExtractor
import renvonia.extract.csharp.CSharpExtractor
import renvonia.extract.java.JavaExtractor
import renvonia.extract.javascript.JavaScriptExtractor
import renvonia.extract.kotlin.KotlinExtractor
import renvonia.extract.typescript.TypeScriptExtractor
import renvonia.store.GraphStore
import renvonia.store.MvRenvoNiaDb
import renvonia.store.StoreProfile
import java.nio.file.Path

class DefaultRenvoNiaIndexer : RenvoNiaIndexer {
    private val scanner = Scanner()

    /**
     * Maps each of the five languages to its extractor; the pipeline receives this same map.
     */
    internal val extractors: Map<Lang, LanguageExtractor> = mapOf(
        Lang.JAVA to JavaExtractor(),
        Lang.KOTLIN to KotlinExtractor(),
        Lang.JAVASCRIPT to JavaScriptExtractor(),
        Lang.TYPESCRIPT to TypeScriptExtractor(),
        Lang.CSHARP to CSharpExtractor(),
    )
    private val metricsWriter = IndexerMetricsWriter()
    private val refreshPlanner = RefreshPlanner()
    /**
     * The metrics writer and refresh planner passed here are the same instances given to the
     * coordinator, so both record and plan with one object each.
     */
    private val buildPipeline = BuildPipelineCoordinator(
        scanner = scanner,
        extractors = extractors,
        metricsWriter = metricsWriter,
        refreshPlanner = refreshPlanner,
        derivedStateCoordinator = DerivedStateCoordinator(metricsWriter, refreshPlanner),
    )

    override fun index(projectRoot: Path, storeFile: Path, config: IndexConfig): RenvoNiaDb {
        val normalizedConfig = normalizeConfig(config)
        val normalizedStoreFile = normalizeStoreFile(storeFile)
        // The rebuild uses the normalized config, so system-property overrides apply to it; the
        // store is opened only after the rebuild returns.
        buildPipeline.rebuildStore(projectRoot, normalizedStoreFile, normalizedConfig)
        return openDb(projectRoot, normalizedStoreFile, normalizedConfig)
    }

    internal fun openDb(projectRoot: Path, storeFile: Path, config: IndexConfig): RenvoNiaDb {
        val normalizedStoreFile = normalizeStoreFile(storeFile)
        // Immutable analysis mode opens the store read-only with no project context; only mutable
        // coding mode also receives the absolute project root, store file and config.
        return when (config.runtimeMode) {
            renvonia.api.GraphRuntimeMode.ANALYSIS_IMMUTABLE ->
                MvRenvoNiaDb(GraphStore(normalizedStoreFile, StoreProfile.ANALYSIS_READ_ONLY))
            renvonia.api.GraphRuntimeMode.CODING_MUTABLE ->
                MvRenvoNiaDb(
                    GraphStore(normalizedStoreFile, StoreProfile.MUTABLE),
                    projectRoot = projectRoot.toAbsolutePath(),
                    storeFile = normalizedStoreFile,
                    config = config,
                )
        }
    }

    internal fun refreshStore(
        projectRoot: Path,
        storeFile: Path,
        config: IndexConfig,
        changedPaths: Collection<Path>,
    ): renvonia.api.RefreshResult {
        // The config is passed through unchanged, so the system-property overrides applied by
        // normalizeConfig do not affect refreshes.
        val normalizedProjectRoot = projectRoot.toAbsolutePath().normalize()
        val normalizedStoreFile = normalizeStoreFile(storeFile)
        return buildPipeline.refreshStore(normalizedProjectRoot, normalizedStoreFile, config, changedPaths)
    }

    private fun normalizeConfig(config: IndexConfig): IndexConfig {
        // System properties take precedence over the config and are tried in this order; the first
        // one fromString turns into a non-null mode wins, and the config value is used when none
        // does.
        val resolveMode = ResolveMode.fromString(System.getProperty("renvonia.resolveMode"))
            ?: ResolveMode.fromString(System.getProperty("resolve.mode"))
            ?: ResolveMode.fromString(System.getProperty("resolveMode"))
            ?: config.resolveMode

        // A numeric renvonia.parallelism property is only floored at 1 with no upper bound, while
        // the config value is clamped to 1..8; property "16" gives 16, config 16 gives 8, config 0
        // gives 1, and a non-numeric property is ignored.
        val parallelismProp = System.getProperty("renvonia.parallelism")?.toIntOrNull()
        val parallelism = parallelismProp?.coerceAtLeast(1)
            ?: config.parallelism.coerceIn(1, 8)

        return config.copy(
            parallelism = parallelism,
            resolveMode = resolveMode,
        )
    }

    /**
     * Making the path absolute and normalized means a relative path or one with dot segments
     * addresses the same store file.
     */
    private fun normalizeStoreFile(storeFile: Path): Path = storeFile.toAbsolutePath().normalize()
}
