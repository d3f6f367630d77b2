/*
 * Plans an incremental index refresh from a set of changed paths. classify first decides between a
 * full rebuild and an incremental refresh. On the incremental path, collectRefreshedRelPaths picks
 * the files to reprocess and captureFileGraphSnapshots records their types and methods.
 * buildStructuralPlan then compares those snapshots with a fresh capture of the store and reports
 * changed types and method names. buildCallImpactPlan widens that result to callers found by name,
 * and invalidateResolutionCacheSlices evicts the matching resolution cache slices.
 */
package renvonia.index

import renvonia.store.GraphStore
import renvonia.store.ResolutionCacheStore
import renvonia.store.codec.ExtendsEdgeCodec
import renvonia.store.codec.MethodRangeListCodec
import java.nio.file.Files
import java.nio.file.Path
import java.util.ArrayDeque

/**
 * Builds a conservative refresh plan from changed files. We materialize exact touched file paths,
 * then widen caller slices and structural invalidation based on name- and type-level diff rules.
 */
class RefreshPlanner {
    /**
     * Returns a full rebuild if there are more than 500 paths or if any file name matches a build
     * descriptor; otherwise it returns an incremental refresh.
     */
    fun classify(projectRoot: Path, changedPaths: Collection<Path>): RefreshClassification {
        if (changedPaths.size > 500) {
            return RefreshClassification(fullRebuild = true, reason = "full rebuild triggered by refresh threshold")
        }

        // Relative paths are resolved against projectRoot, but only the file name of each path is
        // checked below.
        val normalized = changedPaths.map { path ->
            if (path.isAbsolute) path.toAbsolutePath().normalize() else projectRoot.resolve(path).toAbsolutePath().normalize()
        }

        val buildDescriptors = setOf(
            "settings.gradle",
            "settings.gradle.kts",
            "build.gradle",
            "build.gradle.kts",
            "pom.xml",
            "package.json",
            "package-lock.json",
            "pnpm-lock.yaml",
            "yarn.lock",
            "global.json",
            "directory.build.props",
            "directory.build.targets",
            "nuget.config",
            ".sln",
            ".csproj",
            ".fsproj",
            ".props",
            ".targets",
        )

        val changed = normalized.any { path ->
            val name = path.fileName?.toString()?.lowercase() ?: ""
            // File names are lowercased and matched either exactly or by suffix, so "App.csproj"
            // matches ".csproj" and "Build.Gradle.kts" matches "build.gradle.kts".
            buildDescriptors.any { descriptor -> name == descriptor || name.endsWith(descriptor) }
        }
        return if (changed) {
            RefreshClassification(fullRebuild = true, reason = "full rebuild triggered by build or dependency change")
        } else {
            RefreshClassification(fullRebuild = false, reason = "incremental eager refresh")
        }
    }

    /**
     * Returns every scanned relPath, followed by changed paths the store already knows that are
     * missing from the scan, such as deleted files; distinct keeps the first occurrence in that
     * order.
     */
    fun collectRefreshedRelPaths(
        store: GraphStore,
        projectRoot: Path,
        changedPaths: Collection<Path>,
        scanFiles: List<ScanFile>,
    ): List<String> {
        // toRelPath returns null for paths outside projectRoot, so those paths are dropped before
        // the store lookup.
        val deletedOrOutOfScopeRelPaths = changedPaths.asSequence()
            .mapNotNull { changedPath -> toRelPath(projectRoot, changedPath) }
            .filter { relPath -> store.fileIdByRelPath[relPath] != null }
            .filter { relPath -> scanFiles.none { it.relPath == relPath } }
            .toSet()
        return (scanFiles.map { it.relPath } + deletedOrOutOfScopeRelPaths).distinct()
    }

    /**
     * Paths with no file id in the store produce no snapshot, so a newly added file has only an
     * after snapshot and a deleted file has only a before snapshot.
     */
    fun captureFileGraphSnapshots(store: GraphStore, relPaths: Collection<String>): Map<String, FileGraphSnapshot> {
        return relPaths.asSequence()
            .distinct()
            .mapNotNull { relPath ->
                val fileId = store.fileIdByRelPath[relPath] ?: return@mapNotNull null
                // Parts are grouped by typeId so that a type split over several parts gets one
                // signature; its supers are merged into a sorted, trimmed set, so the order of
                // parts does not affect equality.
                val typeSignatures = linkedMapOf<String, TypeRefreshSignature>()
                store.getPackedLong(store.typePartIdsByFileId, fileId)
                    .asSequence()
                    .mapNotNull { partId -> store.getTypePart(partId) }
                    .groupBy { it.typeId }
                    .forEach { (typeId, parts) ->
                        val typeSym = store.getTypeSymbol(typeId) ?: return@forEach
                        typeSignatures[typeSym.fqn] = TypeRefreshSignature(
                            id = typeId,
                            simpleName = typeSym.simpleName,
                            superSimpleNames = parts.asSequence().flatMap { it.supers.asSequence() }
                                .map { it.simpleName.trim() }
                                .filter { it.isNotBlank() }
                                .toSortedSet(),
                        )
                    }
                // A file with no stored method ranges gets an empty method set instead of failing.
                val methodIds = store.methodRangesByFileId[fileId]?.let(MethodRangeListCodec::decode)
                    ?.map { it.methodId }
                    ?.toSet()
                    ?: emptySet()
                val methodSignatures = methodIds.asSequence()
                    .mapNotNull { methodId ->
                        val core = store.getMethod(methodId) ?: return@mapNotNull null
                        // Keyed by fqn and id, since overloads of one arity share an fqn and each
                        // one's change must be seen.
                        "${core.fqn}|$methodId" to MethodRefreshSignature(
                            id = methodId,
                            name = core.name,
                            ownerTypeId = core.ownerTypeId,
                            requiredParams = core.sig.requiredParams,
                            totalParams = core.sig.totalParams,
                            hasVarargs = core.sig.hasVarargs,
                        )
                    }
                    .toMap()
                // typeIds is read from the parts directly, so it can include ids whose type symbol
                // is missing and which therefore have no signature.
                FileGraphSnapshot(
                    relPath = relPath,
                    fileId = fileId,
                    typeIds = store.getPackedLong(store.typePartIdsByFileId, fileId)
                        .asSequence()
                        .mapNotNull { partId -> store.getTypePart(partId)?.typeId }
                        .toSet(),
                    typeSimpleNames = typeSignatures.values.mapTo(mutableSetOf()) { it.simpleName },
                    typeSignatures = typeSignatures,
                    methodIds = methodIds,
                    methodNames = methodSignatures.values.map { it.name }.filter { it.isNotBlank() }.toSet(),
                    methodSignatures = methodSignatures,
                )
            }
            .associateBy { it.relPath }
    }

    /**
     * The after snapshots come from the store as it is now, so the diffs are empty unless the
     * store changed after beforeSnapshots were captured with captureFileGraphSnapshots.
     */
    fun buildStructuralPlan(
        store: GraphStore,
        refreshedRelPaths: List<String>,
        beforeSnapshots: Map<String, FileGraphSnapshot>,
    ): IncrementalStructuralPlan {
        val afterSnapshots = captureFileGraphSnapshots(store, refreshedRelPaths)
        // Affected ids are taken from both the before and after snapshots, so ids of removed
        // files, types and methods are kept as well as new ones.
        val affectedFileIds = (beforeSnapshots.values + afterSnapshots.values)
            .map { snapshot -> snapshot.fileId }
            .toCollection(linkedSetOf())
        val affectedTypeIds = (beforeSnapshots.values + afterSnapshots.values)
            .flatMap { snapshot -> snapshot.typeIds }
            .toCollection(linkedSetOf())
        val affectedMethodIds = (beforeSnapshots.values + afterSnapshots.values)
            .flatMap { snapshot -> snapshot.methodIds }
            .toCollection(linkedSetOf())
        // These maps merge all files by key, so a type that moved between files with the same
        // signature compares as unchanged; if two files have the same key, the later one wins.
        val beforeTypeSignatures = beforeSnapshots.values
            .flatMap { snapshot -> snapshot.typeSignatures.entries }
            .associate { entry -> entry.key to entry.value }
        val afterTypeSignatures = afterSnapshots.values
            .flatMap { snapshot -> snapshot.typeSignatures.entries }
            .associate { entry -> entry.key to entry.value }
        val beforeMethodSignatures = beforeSnapshots.values
            .flatMap { snapshot -> snapshot.methodSignatures.entries }
            .associate { entry -> entry.key to entry.value }
        val afterMethodSignatures = afterSnapshots.values
            .flatMap { snapshot -> snapshot.methodSignatures.entries }
            .associate { entry -> entry.key to entry.value }
        return IncrementalStructuralPlan(
            affectedFileIds = affectedFileIds,
            affectedTypeIds = affectedTypeIds,
            affectedMethodIds = affectedMethodIds,
            hierarchyDiff = diffTypeSignatures(beforeTypeSignatures, afterTypeSignatures),
            propagatedMethodNames = diffMethodSignatures(beforeMethodSignatures, afterMethodSignatures),
        )
    }

    /**
     * Expands the structural plan: the seed types and their extends family contribute the names of
     * the methods they own, and every caller of those names or of the changed names is added to
     * the plan's ids.
     */
    fun buildCallImpactPlan(
        store: GraphStore,
        structuralPlan: IncrementalStructuralPlan,
        inheritanceAffectedTypeIds: Set<Long>,
    ): CallImpactPlan {
        val hierarchyTypeIds = collectHierarchyFamilyTypeIds(
            store = store,
            seedTypeIds = inheritanceAffectedTypeIds + structuralPlan.hierarchyDiff.explicitTypeIds,
        )
        // This scans every method core in the store and keeps the names of methods owned by any
        // type in the family.
        val hierarchyMethodNames = store.allMethodCores()
            .filter { core -> core.ownerTypeId != null && core.ownerTypeId in hierarchyTypeIds }
            .map { core -> core.name }
            .toSet()
        val relevantCalleeNames = structuralPlan.hierarchyDiff.propagatedParentSimpleNames +
            structuralPlan.propagatedMethodNames +
            hierarchyMethodNames
        // Matching is by callee name only, so any caller of a method with that name is included,
        // whatever its owner type.
        val impactByName = collectCallImpactByName(store, relevantCalleeNames)
        val affectedMethodIds = (structuralPlan.affectedMethodIds + impactByName.callerMethodIds).toSet()
        val affectedFileIds = (structuralPlan.affectedFileIds + impactByName.topLevelFileIds).toSet()
        return CallImpactPlan(
            impactedCallerMethodIds = affectedMethodIds,
            impactedTopLevelFileIds = affectedFileIds,
        )
    }

    /**
     * Does nothing if there is no cache file; otherwise it opens the cache, evicts the given
     * slices and closes it through use.
     */
    fun invalidateResolutionCacheSlices(
        store: GraphStore,
        callerMethodIds: Collection<Long>,
        topLevelFileIds: Collection<Long>,
    ) {
        val cachePath = GraphStore.resolutionCachePathFor(store.storeFilePath)
        if (!Files.exists(cachePath)) {
            return
        }
        ResolutionCacheStore(cachePath).use { cache ->
            if (callerMethodIds.isNotEmpty()) {
                cache.evictCallers(callerMethodIds)
            }
            if (topLevelFileIds.isNotEmpty()) {
                // Top-level code of a file is keyed by
                // ResolutionCacheStore.topLevelSliceId(fileId), so it is evicted through the same
                // evictCallers call.
                cache.evictCallers(topLevelFileIds.map { fileId -> ResolutionCacheStore.topLevelSliceId(fileId) })
            }
        }
    }

    /**
     * Returns null for paths that are not under projectRoot after normalization; backslashes
     * become "/", so "src\\A.kt" becomes "src/A.kt".
     */
    fun toRelPath(projectRoot: Path, path: Path): String? {
        val normalized = if (path.isAbsolute) path.toAbsolutePath().normalize() else projectRoot.resolve(path).toAbsolutePath().normalize()
        if (!normalized.startsWith(projectRoot)) {
            return null
        }
        return projectRoot.relativize(normalized).toString().replace('\\', '/')
    }

    /**
     * A type that was added, removed or changed has its old and new ids added to explicitTypeIds;
     * its simple names are also propagated unless both versions exist with the same simple name.
     */
    private fun diffTypeSignatures(
        before: Map<String, TypeRefreshSignature>,
        after: Map<String, TypeRefreshSignature>,
    ): HierarchyDiff {
        val explicitTypeIds = linkedSetOf<Long>()
        val propagatedParentSimpleNames = linkedSetOf<String>()
        (before.keys + after.keys).forEach { typeFqn ->
            val previous = before[typeFqn]
            val current = after[typeFqn]
            // Uses == on the whole signature, so a change to the id or to the set of supers counts
            // as a change.
            if (previous == current) {
                return@forEach
            }
            if (previous != null) {
                explicitTypeIds += previous.id
            }
            if (current != null) {
                explicitTypeIds += current.id
            }
            // Only the supers or the id changed, so callers by type name are not widened; an added
            // type "a.B" would instead propagate "B".
            if (previous != null && current != null && previous.simpleName == current.simpleName) {
                return@forEach
            }
            previous?.simpleName?.takeIf { it.isNotBlank() }?.let { propagatedParentSimpleNames += it }
            current?.simpleName?.takeIf { it.isNotBlank() }?.let { propagatedParentSimpleNames += it }
        }
        return HierarchyDiff(
            explicitTypeIds = explicitTypeIds,
            propagatedParentSimpleNames = propagatedParentSimpleNames,
        )
    }

    /**
     * Returns the names of methods that were added, removed or changed. Because keys include the
     * method id, a method that gets a new id shows up as one removal and one addition under the
     * same name.
     */
    private fun diffMethodSignatures(
        before: Map<String, MethodRefreshSignature>,
        after: Map<String, MethodRefreshSignature>,
    ): Set<String> {
        return buildSet {
            (before.keys + after.keys).forEach { methodFqn ->
                val previous = before[methodFqn]
                val current = after[methodFqn]
                if (previous == current) {
                    return@forEach
                }
                previous?.name?.takeIf { it.isNotBlank() }?.let(::add)
                current?.name?.takeIf { it.isNotBlank() }?.let(::add)
            }
        }
    }

    /**
     * Runs a breadth-first walk from the seeds over extends edges in both directions. The visited
     * set absorbs duplicates and cycles, and any type id with no symbol is never enqueued.
     */
    private fun collectHierarchyFamilyTypeIds(
        store: GraphStore,
        seedTypeIds: Set<Long>,
    ): Set<Long> {
        if (seedTypeIds.isEmpty()) {
            return emptySet()
        }
        val visited = linkedSetOf<Long>()
        val queue = ArrayDeque<Long>()
        queue.addAll(seedTypeIds.filter { store.getTypeSymbol(it) != null })
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            // A type can be queued several times through different edges; only its first removal
            // from the queue is expanded.
            if (!visited.add(current)) {
                continue
            }
            store.extendsOutByTypeId[current]
                ?.let(ExtendsEdgeCodec::decode)
                .orEmpty()
                .asSequence()
                .map { edge -> edge.parentTypeId }
                .filter { parentId -> store.getTypeSymbol(parentId) != null }
                .forEach(queue::addLast)
            store.extendsInByTypeId[current]
                ?.let(ExtendsEdgeCodec::decode)
                .orEmpty()
                .asSequence()
                .map { edge -> edge.parentTypeId }
                .filter { parentId -> store.getTypeSymbol(parentId) != null }
                .forEach(queue::addLast)
        }
        return visited
    }

    /**
     * Collects, for each callee name, the methods that call it and the files where it is
     * referenced outside any method.
     */
    private fun collectCallImpactByName(
        store: GraphStore,
        calleeNames: Set<String>,
    ): NameCallImpact {
        val callerMethodIds = linkedSetOf<Long>()
        val topLevelFileIds = linkedSetOf<Long>()
        calleeNames.asSequence()
            .map { name -> name.trim() }
            .filter { name -> name.isNotBlank() }
            .distinct()
            .forEach { calleeName ->
                val nameId = store.nameId(calleeName) ?: return@forEach
                // An unknown name has no nameId and is skipped on the line above, so it adds
                // nothing here.
                store.getPackedLong(store.callerMethodIdsByCalleeNameId, nameId).forEach { callerMethodIds += it }
                store.getPackedLong(store.rawRefIdsByCalleeNameId, nameId)
                    .forEach { rawRefId ->
                        val rawRef = store.getRawRef(rawRefId) ?: return@forEach
                        // A raw reference with no caller method is file-level code, so its whole
                        // file is marked for refresh.
                        if (rawRef.callerMethodId == null) {
                            topLevelFileIds += rawRef.fileId
                        }
                    }
            }
        return NameCallImpact(
            callerMethodIds = callerMethodIds,
            topLevelFileIds = topLevelFileIds,
        )
    }
}
