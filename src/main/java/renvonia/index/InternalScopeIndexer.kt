package renvonia.index

import renvonia.api.Lang
import renvonia.store.BuildScope
import renvonia.store.BuildScopeKind
import renvonia.store.ExternalLangFamily
import renvonia.store.GraphStore
import renvonia.util.Hash64
import java.nio.file.Path

/**
 * Assigns the project's own files, types and methods to build scopes. A file joins the root build
 * scope of its language family that the external phase wrote, else a root scope without a family,
 * else one HEURISTIC scope for the whole project, which restricts no lookup. Every root scope
 * depends on the other roots, so no call between project files is hidden.
 */
internal class InternalScopeIndexer(private val store: GraphStore) {
    /**
     * Computed once on first use, so scopes added later do not change the choice. Sorting by id
     * picks the lowest-id root per family on every run. The project scope is excluded so it stays
     * the last fallback.
     */
    private val rootScopes: List<BuildScope> by lazy {
        store.allBuildScopes().filter { it.parentScopeId == null && it.id != PROJECT_SCOPE_ID }.sortedBy { it.id }.toList()
    }

    fun index(projectRoot: Path) {
        // Files go first because types and methods take their scope from fileScopeIdByFileId.
        store.allSourceFiles().forEach { file -> store.fileScopeIdByFileId[file.id] = scopeIdFor(projectRoot, file.lang) }
        store.allTypeSymbols().forEach { type -> assignType(type.id) }
        store.allMethodCores().forEach { core -> assignMethod(core.id) }
        // Links are made last, so a project scope created while assigning files is linked too.
        linkRootScopes()
    }

    /**
     * Ids of files, types and methods that no longer exist lose their entry; the others are
     * assigned again.
     */
    fun refresh(
        projectRoot: Path,
        changedFileIds: Collection<Long>,
        changedTypeIds: Collection<Long>,
        changedMethodIds: Collection<Long>,
    ) {
        // Files are handled before the types and methods that read their entries.
        changedFileIds.forEach { fileId ->
            val file = store.getSourceFile(fileId)
            if (file == null) store.fileScopeIdByFileId.remove(fileId)
            else store.fileScopeIdByFileId[fileId] = scopeIdFor(projectRoot, file.lang)
        }
        changedTypeIds.forEach { typeId ->
            if (store.getTypeSymbol(typeId) == null) store.typeScopeIdByTypeId.remove(typeId) else assignType(typeId)
        }
        changedMethodIds.forEach { methodId ->
            if (store.getMethodCore(methodId) == null) store.methodScopeIdByMethodId.remove(methodId) else assignMethod(methodId)
        }
        linkRootScopes()
    }

    private fun scopeIdFor(projectRoot: Path, lang: Lang): Long {
        // The when is exhaustive over Lang, so a new language will not compile until it is mapped
        // to a family here.
        val family = when (lang) {
            Lang.JAVA, Lang.KOTLIN -> ExternalLangFamily.JVM
            Lang.CSHARP -> ExternalLangFamily.DOTNET
            Lang.JAVASCRIPT, Lang.TYPESCRIPT -> ExternalLangFamily.NPM
        }
        rootScopes.firstOrNull { it.langFamily == family }?.let { return it.id }
        rootScopes.firstOrNull { it.langFamily == null }?.let { return it.id }
        // The scope is written at most once, and later calls reuse it. A filesystem root has no
        // fileName, so its full path names the scope instead.
        if (store.getBuildScope(PROJECT_SCOPE_ID) == null) {
            store.putBuildScope(
                BuildScope(
                    id = PROJECT_SCOPE_ID,
                    kind = BuildScopeKind.HEURISTIC,
                    langFamily = null,
                    name = projectRoot.fileName?.toString() ?: projectRoot.toString(),
                    parentScopeId = null,
                )
            )
        }
        return PROJECT_SCOPE_ID
    }

    // A type split across files takes the scope of the first of its parts that has one.
    private fun assignType(typeId: Long) {
        val scopeId = store.getPackedLong(store.typePartIdsByTypeId, typeId).asSequence().firstNotNullOfOrNull { partId ->
            store.getTypePart(partId)?.let { store.fileScopeIdByFileId[it.fileId] }
        }
        // If no part lies in an assigned file, the old entry is removed rather than left stale.
        if (scopeId == null) store.typeScopeIdByTypeId.remove(typeId) else store.typeScopeIdByTypeId[typeId] = scopeId
    }

    private fun assignMethod(methodId: Long) {
        val scopeId = store.getMethodCore(methodId)?.let { store.fileScopeIdByFileId[it.fileId] }
        if (scopeId == null) store.methodScopeIdByMethodId.remove(methodId) else store.methodScopeIdByMethodId[methodId] = scopeId
    }

    private fun linkRootScopes() {
        // This includes the project scope. Roots 1, 2 and 3 give 1 -> [2, 3]. A lone root gets an
        // empty list.
        val rootIds = store.allBuildScopes().filter { it.parentScopeId == null }.map { it.id }.sorted().toList()
        rootIds.forEach { rootId ->
            store.putPackedLong(store.scopeDependencyIdsByScopeId, rootId, rootIds.filter { it != rootId }.toLongArray())
        }
    }

    private companion object {
        val PROJECT_SCOPE_ID = Hash64.hash64("BS|internal|project")
    }
}
