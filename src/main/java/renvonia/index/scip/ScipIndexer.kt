/*
 * Overlays compiler facts from one or more SCIP index files onto the graph held by a GraphStore.
 * Each index is read, parsed, path-aligned to the graph root, column-normalized against source
 * text and joined onto graph declarations, and the entries are merged into one position-keyed map.
 * External candidates are then mapped in a single batch, and the store is written only after every
 * index has been processed. Source texts used for normalization are cached on the instance, so
 * they persist across calls to index. The run ends with a result that counts coverage, collisions
 * and skips, and lists every reason the run is degraded.
 */
package renvonia.index.scip

import renvonia.api.Loc
import renvonia.api.MethodDecl
import renvonia.api.Range
import renvonia.api.Ref
import renvonia.api.RefKind
import renvonia.api.ScipIndexInput
import renvonia.api.ScipUnspecifiedPositionEncoding
import renvonia.store.CompilerResolution
import renvonia.store.GraphStore
import renvonia.util.SourceText
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Reads SCIP indexes and **overlays compiler resolutions** onto an existing
 * graph.
 *
 * For each SCIP index:
 *
 * 1. parse → [ScipIndex], align document paths to the graph root and
 *    normalize columns to UTF-16
 * 2. join occurrences onto graph declarations ([ScipJoiner]) and store
 *    resolutions for internal targets on the matching [renvonia.api.Ref]s
 * 3. for external occurrences, store the resolutions derived by
 *    [ScipExternalMapper]
 *
 * This stores sparse compiler facts into [GraphStore]; the resolved call graph
 * itself remains
 * derived by joining Refs with resolutions at query time.
 *
 * With no configured index, [index] is a no-op and returns a disabled result.
 */
class ScipIndexer(private val store: GraphStore) {

    // Source files read for column normalization, by relative path; null marks an unreadable file.
    private val sourceTextCache = HashMap<String, SourceText?>()

    /**
     * Overlay every SCIP index in [scipIndexInputs] (or, when that is empty,
     * every path in [scipIndexPaths] with default settings) onto the graph.
     *
     * Documents are matched by graph-relative path. All indexes are parsed and
     * joined before any resolution is written. The run is degraded when the
     * indexes contain no documents, a manifest file lacks a SCIP document, a
     * source file cannot be read for column normalization, or documents have
     * a conservatively handled unspecified or an unsupported position encoding.
     */
    fun index(
        projectRoot: Path,
        scipIndexPaths: List<Path>,
        scipIndexInputs: List<ScipIndexInput> = emptyList(),
    ): ScipIndexingResult {
        // A non-empty scipIndexInputs wins, and scipIndexPaths is then ignored even if given.
        // Otherwise each path becomes an input built by the ScipIndexInput constructor with its
        // default settings.
        val inputs = scipIndexInputs.ifEmpty { scipIndexPaths.map(::ScipIndexInput) }
        // Returns before the store is read or written.
        if (inputs.isEmpty()) return ScipIndexingResult.disabled()

        // -- graph-relative path by fileId, from the store's manifest --
        val relPathByFileId = store.fileIdByRelPath.entries.associate { (path, fileId) -> fileId to path }
        val manifestRelPaths = store.fileIdByRelPath.keys.toSet()
        // Materialized once and shared by the join of every index.
        val internalDecls = store.allMethods().toList()
        // Maps declaration id to accessor direction, only for declarations that have a direction.
        val internalAccessorRoles = internalDecls.mapNotNull { decl ->
            decl.propertyAccessorDirection?.let { decl.id to it }
        }.toMap()

        // Insertion order is kept, so writes follow the order in which indexes and their entries
        // were joined. The first index to claim a position keeps it.
        val combinedEntries = LinkedHashMap<ScipPositionKey, ScipJoinCandidate>()
        var positionCollisions = 0
        var documentsInIndex = 0
        var documentsWithUnspecifiedEncoding = 0
        var documentsWithConservativeUnspecifiedEncoding = 0
        var documentsWithUnknownPositionEncoding = 0
        var sourceReadFailures = 0

        // Collects every aligned document path, including documents whose ranges are later
        // dropped. A file therefore counts as covered even if none of its occurrences match.
        val coveredRelPaths = HashSet<String>()
        var internalDeclMatched = 0
        var internalDefNoGraphDecl = 0
        var external = 0
        var positionMiss = 0
        var localOnly = 0
        var multiSymbol = 0
        var multiLineSkipped = 0

        for (input in inputs) {
            // A read, parse or path-alignment failure throws ScipIndexingException and aborts the
            // whole run. Because writes happen after this loop, nothing is written to the store.
            val bytes = readIndexBytes(input.path)
            val index = alignDocumentPaths(
                projectRoot = projectRoot,
                input = input,
                index = parseIndexBytes(input.path, bytes),
            )
            // Counted before normalization, so documents whose ranges are all dropped still count.
            documentsInIndex += index.documents.size
            val unspecifiedDocuments =
                index.documents.count { it.positionEncoding == ScipPositionEncoding.UNSPECIFIED }
            documentsWithUnspecifiedEncoding += unspecifiedDocuments
            // Unspecified documents in UTF16 mode are counted above but do not degrade the run.
            // Only those in CONSERVATIVE mode degrade it.
            if (input.unspecifiedPositionEncoding == ScipUnspecifiedPositionEncoding.CONSERVATIVE)
                documentsWithConservativeUnspecifiedEncoding += unspecifiedDocuments
            documentsWithUnknownPositionEncoding +=
                index.documents.count { it.positionEncoding == ScipPositionEncoding.UNKNOWN }
            for (document in index.documents) coveredRelPaths += document.relativePath

            // A failure is counted per document, so the same unreadable path in two indexes counts
            // twice.
            val (normalizedIndex, readFailuresForThisIndex) =
                normalizeColumns(projectRoot, index, input.unspecifiedPositionEncoding)
            sourceReadFailures += readFailuresForThisIndex
            val joinResult = ScipJoiner.join(
                index = normalizedIndex,
                internalDecls = internalDecls,
                relPathByFileId = relPathByFileId,
                internalAccessorRoles = internalAccessorRoles,
            )
            // If a later index yields an already seen position, it is dropped and counted, even
            // when it carries the same candidate. For example, two indexes that both cover a call
            // at the same key leave the first entry and one collision.
            for ((key, candidate) in joinResult.entries) {
                if (combinedEntries.containsKey(key)) {
                    positionCollisions++
                } else {
                    combinedEntries[key] = candidate
                }
            }

            // Join statistics are summed over all indexes, including entries later discarded as
            // collisions.
            internalDeclMatched += joinResult.stats.internalDeclMatched
            internalDefNoGraphDecl += joinResult.stats.internalDefNoGraphDecl
            external += joinResult.stats.external
            positionMiss += joinResult.stats.positionMiss
            localOnly += joinResult.stats.localOnly
            multiSymbol += joinResult.stats.multiSymbol
            multiLineSkipped += joinResult.stats.multiLineSkipped
        }

        // Keeps only External candidates, reduced to their symbol and still keyed by position, for
        // one batch call to the mapper.
        val externalCandidates = combinedEntries
            .filterValues { it is ScipJoinCandidate.External }
            .mapValues { (_, candidate) -> (candidate as ScipJoinCandidate.External).symbol }
        // Skips the mapper when there is nothing external and reports zero stats.
        val externalMapResult = if (externalCandidates.isEmpty()) {
            ScipExternalMapResult(emptyMap(), emptyMap(), ScipExternalMapStats.ZERO)
        } else {
            ScipExternalMapper.map(store, externalCandidates)
        }

        // -- write one manifest/name-range resolution per accepted occurrence --
        val refsByPathAndRange = HashMap<String, Map<Range, List<Ref>>>()
        var entriesWritten = 0
        var entriesSkippedNoManifestFile = 0
        for ((key, candidate) in combinedEntries) {
            val fileId = store.fileIdByRelPath[key.relativePath]
            // A position whose path aligned inside the graph root but is absent from the manifest
            // is skipped and not counted as written.
            if (fileId == null) {
                entriesSkippedNoManifestFile++
                continue
            }
            // A single-line name range in the UTF-16 columns produced by normalization.
            val nameRange = Range(
                Loc(fileId, key.line0, key.startCol0),
                Loc(fileId, key.line0, key.endCol0),
            )
            when (candidate) {
                is ScipJoinCandidate.External -> {
                    store.putCompilerResolution(
                        fileId = fileId,
                        nameRange = nameRange,
                        resolution = externalMapResult.resolutions.getValue(key),
                    )
                    // Besides the position-level resolution, each ref the mapper placed at this
                    // position gets its own per-ref resolution.
                    val occupyingRefs = externalMapResult.resolutionsByPosition[key].orEmpty()
                    for ((refId, resolution) in occupyingRefs) {
                        store.putCompilerResolution(
                            sourceRefId = refId,
                            fileId = fileId,
                            nameRange = nameRange,
                            resolution = resolution,
                        )
                    }
                }
                is ScipJoinCandidate.Internal -> {
                    // Records the position-level resolution first. Per-ref resolutions follow only
                    // for refs that fit a target uniquely.
                    store.putCompilerResolution(
                        fileId = fileId,
                        nameRange = nameRange,
                        resolution = CompilerResolution(candidate.declId),
                    )

                    val refs = refsAt(refsByPathAndRange, key.relativePath, nameRange)
                    // Gathers the ordinary target plus all accessor targets, deduplicated so one
                    // target id is not written twice for this position.
                    val selectableTargetIds = buildList {
                        candidate.ordinaryDeclId?.let(::add)
                        addAll(candidate.accessorDeclIds.values)
                    }.distinct()
                    for (targetId in selectableTargetIds) {
                        // Targets missing from the store, and targets with no uniquely fitting
                        // ref, get no per-ref write.
                        val target = store.getMethod(targetId) ?: continue
                        val ref = selectRefForTarget(refs, target) ?: continue
                        store.putCompilerResolution(
                            sourceRefId = ref.id,
                            fileId = fileId,
                            nameRange = nameRange,
                            resolution = CompilerResolution(targetId),
                        )
                    }
                }
                is ScipJoinCandidate.LocalUndeclared ->
                    store.putCompilerResolution(
                        fileId = fileId,
                        nameRange = nameRange,
                        resolution = CompilerResolution(externalIdentity = candidate.symbol),
                    )
            }
            // Counts accepted positions, not the number of per-ref writes under them.
            entriesWritten++
        }

        // Sorted so the reported list and its examples are stable between runs.
        val manifestFilesMissingFromIndex =
            manifestRelPaths.filterNot { it in coveredRelPaths }.sorted()
        val degradationReasons = buildList {
            if (documentsInIndex == 0)
                add("the configured SCIP index(es) parsed successfully but contain zero documents")
            if (manifestRelPaths.isNotEmpty() && manifestFilesMissingFromIndex.isNotEmpty())
                // The message shows at most three example paths.
                add(
                    "SCIP coverage is partial: ${manifestFilesMissingFromIndex.size} of " +
                        "${manifestRelPaths.size} manifest file(s) have no corresponding SCIP document " +
                        "(e.g. ${manifestFilesMissingFromIndex.take(3)})"
                )
            if (sourceReadFailures > 0)
                add(
                    "$sourceReadFailures source file(s) referenced by a non-UTF-16-positioned SCIP " +
                        "document could not be read for column normalization"
                )
            if (documentsWithConservativeUnspecifiedEncoding > 0)
                add(
                    "$documentsWithConservativeUnspecifiedEncoding SCIP document(s) have unspecified " +
                        "position_encoding; only ranges with an unambiguous UTF-8/UTF-16/UTF-32 " +
                        "interpretation were retained"
                )
            if (documentsWithUnknownPositionEncoding > 0)
                add(
                    "$documentsWithUnknownPositionEncoding SCIP document(s) have an unsupported " +
                        "position_encoding; their ranges were excluded from positional matching"
                )
        }
        // degraded is true exactly when at least one reason exists, and the reasons are joined
        // with "; ". Covered count is the manifest size minus the missing files.
        return ScipIndexingResult(
            enabled = true,
            degraded = degradationReasons.isNotEmpty(),
            degradationReason = degradationReasons.takeIf { it.isNotEmpty() }?.joinToString("; "),
            documentsInIndex = documentsInIndex,
            manifestFileCount = manifestRelPaths.size,
            manifestFilesCoveredCount = manifestRelPaths.size - manifestFilesMissingFromIndex.size,
            manifestFilesMissingFromIndex = manifestFilesMissingFromIndex,
            entriesWritten = entriesWritten,
            positionCollisions = positionCollisions,
            documentsWithUnspecifiedEncoding = documentsWithUnspecifiedEncoding,
            sourceReadFailures = sourceReadFailures,
            entriesSkippedNoManifestFile = entriesSkippedNoManifestFile,
            stats = ScipJoinStats(
                internalDeclMatched = internalDeclMatched,
                internalDefNoGraphDecl = internalDefNoGraphDecl,
                external = external,
                positionMiss = positionMiss,
                localOnly = localOnly,
                multiSymbol = multiSymbol,
                multiLineSkipped = multiLineSkipped,
            ),
            externalMapStats = externalMapResult.stats,
        )
    }

    /**
     * Picks the single ref at a name range that fits [target]: first by kind
     * and accessor direction, then by callee name, counting refs with the same
     * kind, callee name and argument count as one.
     */
    private fun selectRefForTarget(refs: List<Ref>, target: MethodDecl): Ref? {
        // Constructors accept constructor calls, calls and method references. Ordinary methods
        // accept calls, method references and callbacks. In both cases only refs without an
        // accessor direction qualify. Accessors need a CALL with the same direction and the same
        // callee name.
        val compatible = refs.filter { ref ->
            when {
                target.name == "<init>" ->
                    ref.kind in listOf(RefKind.CTOR_CALL, RefKind.CALL, RefKind.METHOD_REFERENCE) &&
                        ref.propertyAccessorDirection == null
                target.propertyAccessorDirection == null ->
                    ref.kind in listOf(RefKind.CALL, RefKind.METHOD_REFERENCE, RefKind.CALLBACK) &&
                        ref.propertyAccessorDirection == null
                else ->
                    ref.kind == RefKind.CALL &&
                        ref.propertyAccessorDirection == target.propertyAccessorDirection &&
                        ref.calleeName == target.name
            }
        }
        // A single compatible ref is returned without checking its callee name.
        if (compatible.size == 1) return compatible.single()
        val named = compatible.filter { it.calleeName == target.name }
        // Refs alike in kind, callee name and argument count collapse to the first one. For
        // example, two CALL refs to the target name with argCount 1 yield the first. With
        // argCounts 1 and 2 they stay distinct and the result is null. No named ref also gives
        // null.
        return named.distinctBy { Triple(it.kind, it.calleeName, it.argCount) }.singleOrNull()
    }

    private fun alignDocumentPaths(
        projectRoot: Path,
        input: ScipIndexInput,
        index: ScipIndex,
    ): ScipIndex {
        // Both roots are absolute and normalized, so the startsWith checks below compare like with
        // like.
        val graphRoot = projectRoot.toAbsolutePath().normalize()
        // A relative documentRoot is resolved under the graph root. An absolute one replaces it
        // under Path.resolve, but the graph-root check below still confines documents.
        val documentRoot =
            input.documentRoot?.let { graphRoot.resolve(it).normalize() } ?: graphRoot
        val documents = index.documents.map { document ->
            val relative = Path.of(document.relativePath)
            if (relative.isAbsolute)
                throw ScipIndexingException(
                    "SCIP document path must be relative: ${document.relativePath}"
                )
            // For example, with documentRoot "sub" a document "../a.kt" resolves to
            // graphRoot/a.kt. That is not under graphRoot/sub, so the whole index is rejected.
            val source = documentRoot.resolve(relative).normalize()
            if (!source.startsWith(documentRoot) || !source.startsWith(graphRoot))
                throw ScipIndexingException(
                    "SCIP document path '${document.relativePath}' from ${input.path} " +
                        "escapes its document or graph root"
                )
            // Re-expressed relative to the graph root, with backslashes turned into '/'.
            document.copy(
                relativePath = graphRoot.relativize(source).toString().replace('\\', '/')
            )
        }
        return index.copy(documents = documents)
    }

    /**
     * Wraps I/O failures so the caller sees one exception type that names the index file.
     */
    private fun readIndexBytes(path: Path): ByteArray =
        try {
            Files.readAllBytes(path)
        } catch (exception: IOException) {
            throw ScipIndexingException(
                "Failed to read SCIP index file '$path': ${exception.message}",
                exception,
            )
        }

    /**
     * Only ScipParseException is wrapped. Other exceptions from the parser propagate unchanged.
     */
    private fun parseIndexBytes(path: Path, bytes: ByteArray): ScipIndex =
        try {
            ScipIndexParser.parse(bytes)
        } catch (exception: ScipParseException) {
            throw ScipIndexingException(
                "Failed to parse SCIP index file '$path': ${exception.message}",
                exception,
            )
        }

    /**
     * Converts single-line occurrence ranges to UTF-16 columns. Documents with
     * unspecified encoding are taken as UTF-16 when so configured; otherwise
     * only columns that mean the same under UTF-8, UTF-16 and UTF-32 are kept.
     * Ranges that cannot be converted are dropped. Also returns the number of
     * source files that could not be read.
     */
    private fun normalizeColumns(
        projectRoot: Path,
        index: ScipIndex,
        unspecifiedEncoding: ScipUnspecifiedPositionEncoding,
    ): Pair<ScipIndex, Int> {
        var readFailures = 0
        val normalizedDocuments = index.documents.map { document ->
            if (
                document.positionEncoding == ScipPositionEncoding.UNSPECIFIED &&
                unspecifiedEncoding == ScipUnspecifiedPositionEncoding.UTF16
            ) {
                // In UTF16 mode, unspecified documents are taken as already UTF-16 and their
                // source is never read.
                return@map document
            }
            when (document.positionEncoding) {
                ScipPositionEncoding.UTF16 -> document
                // Unsupported encodings lose every range without reading the source, and this is
                // not counted as a read failure.
                ScipPositionEncoding.UNKNOWN ->
                    document.copy(occurrences = document.occurrences.map { it.copy(range = null) })
                else -> {
                    // UTF8, UTF32 and conservative UNSPECIFIED documents reach this branch and
                    // need the source text.
                    val sourceText = loadSourceText(projectRoot, document.relativePath)
                    // An unreadable source drops every range of this document and counts one
                    // failure.
                    if (sourceText == null) {
                        readFailures++
                        document.copy(
                            occurrences = document.occurrences.map { it.copy(range = null) }
                        )
                    } else {
                        val normalizedOccurrences = document.occurrences.map { occurrence ->
                            val range = occurrence.range ?: return@map occurrence
                            // Multi-line ranges are passed on in their original columns,
                            // unconverted.
                            if (range.startLine0 != range.endLine0) return@map occurrence
                            // An IllegalArgumentException from a conversion drops just that
                            // occurrence's range. The rest of the document is kept.
                            val normalizedRange = try {
                                when (document.positionEncoding) {
                                    ScipPositionEncoding.UTF8,
                                    ScipPositionEncoding.UTF32 -> {
                                        // Chooses the converter from the document's encoding, so
                                        // the start and end columns use the same conversion.
                                        val columnToUtf16:
                                            (Int, Int) -> Int =
                                            when (document.positionEncoding) {
                                                ScipPositionEncoding.UTF8 ->
                                                    sourceText::utf16ColumnFromUtf8
                                                ScipPositionEncoding.UTF32 ->
                                                    sourceText::utf16ColumnFromUtf32
                                                else -> error("position encoding was filtered above")
                                            }
                                        ScipRange(
                                            startLine0 = range.startLine0,
                                            startCol0 =
                                                columnToUtf16(
                                                    range.startLine0,
                                                    range.startCol0,
                                                ),
                                            endLine0 = range.endLine0,
                                            endCol0 =
                                                columnToUtf16(range.endLine0, range.endCol0),
                                        )
                                    }
                                    // In conservative mode a range survives only if both ends are
                                    // unambiguous.
                                    ScipPositionEncoding.UNSPECIFIED ->
                                        normalizeUnambiguousLegacyRange(sourceText, range)
                                    else -> error("position encoding was filtered above")
                                }
                            } catch (_: IllegalArgumentException) {
                                null
                            }
                            occurrence.copy(range = normalizedRange)
                        }
                        document.copy(occurrences = normalizedOccurrences)
                    }
                }
            }
        }
        return index.copy(documents = normalizedDocuments) to readFailures
    }

    private fun normalizeUnambiguousLegacyRange(sourceText: SourceText, range: ScipRange): ScipRange? {
        // One ambiguous end drops the whole range.
        val start = unambiguousLegacyColumn(sourceText, range.startLine0, range.startCol0) ?: return null
        val end = unambiguousLegacyColumn(sourceText, range.endLine0, range.endCol0) ?: return null
        return ScipRange(range.startLine0, start, range.endLine0, end)
    }

    private fun unambiguousLegacyColumn(sourceText: SourceText, line0: Int, column: Int): Int? {
        // Lines outside the file and negative columns are rejected rather than converted.
        if (line0 !in 0 until sourceText.lineCount || column < 0) return null
        val line = sourceText.lineAt(line0)
        // A column past the line end, or one that splits a surrogate pair, cannot mean the same
        // thing under all three encodings.
        if (column > line.length || isInsideSurrogatePair(line, column)) return null
        return try {
            val utf8 = sourceText.utf16ColumnFromUtf8(line0, column)
            val utf32 = sourceText.utf16ColumnFromUtf32(line0, column)
            // The raw column is kept only when both the UTF-8 and the UTF-32 conversion return it
            // unchanged, so it equals its UTF-16 reading. Any disagreement yields null.
            column.takeIf { utf8 == column && utf32 == column }
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /**
     * True when the column sits between a high surrogate and the following low surrogate. Columns
     * 0 and line.length are never inside a pair.
     */
    private fun isInsideSurrogatePair(line: String, column: Int): Boolean =
        column in 1 until line.length &&
            line[column - 1].isHighSurrogate() &&
            line[column].isLowSurrogate()

    /**
     * Keyed by relative path only, so one instance assumes a single project root. Kotlin's
     * getOrPut treats a stored null as absent, so unreadable files are retried on each request.
     */
    private fun loadSourceText(projectRoot: Path, relativePath: String): SourceText? =
        sourceTextCache.getOrPut(relativePath) {
            try {
                SourceText(Files.readString(projectRoot.resolve(relativePath)))
            } catch (_: IOException) {
                null
            }
        }

    /**
     * A ref is found only when its calleeNameRange equals the name range exactly, with the same
     * fileId, line and both columns.
     */
    private fun refsAt(
        refsByPathAndRange: HashMap<String, Map<Range, List<Ref>>>,
        path: String,
        range: Range,
    ): List<Ref> = refsByPathAndRange
        .getOrPut(path) { store.hotRefsInFile(path).groupBy(Ref::calleeNameRange) }[range]
        .orEmpty()
}
