/*
 * Holds the settings for an indexing run, each with a default, so callers override only what they
 * need.
 */
package renvonia.api

import renvonia.external.ExternalSymbolsConfig
import java.nio.file.Path

/**
 * Parallelism is the core count but never below two, even on a one-core machine; 2_097_152 bytes
 * is 2 MiB (2 × 1024 × 1024), and 5_000 ms is five seconds.
 */
data class IndexConfig(
    val parallelism: Int = Runtime.getRuntime().availableProcessors().coerceAtLeast(2),
    val includes: List<String> = defaultIncludes(),
    val excludes: List<String> = defaultExcludes(),
    val maxFiles: Int? = null,
    val maxFileSizeBytes: Long = 2_097_152L,
    val parserTimeoutMs: Long = 5_000L,
    val commitEveryNFiles: Int = 200,
    val indexEncoding: IndexEncoding = IndexEncoding.UTF16_COLUMNS,
    val resolveMode: ResolveMode = ResolveMode.EAGER,
    val runtimeMode: GraphRuntimeMode = GraphRuntimeMode.ANALYSIS_IMMUTABLE,
    val externalSymbols: ExternalSymbolsConfig = ExternalSymbolsConfig(),
    val scipIndexPaths: List<Path> = emptyList(),
    val scipIndexInputs: List<ScipIndexInput> = emptyList()
)
