/*
 * Serves read queries over a GraphStore and lets a coding-mode db refresh its index in place.
 * Every store access runs under one lock, so a refresh cannot swap the store while a query is
 * reading it. Queries are handed to helpers that all wrap the same store instance: MethodLocator,
 * GraphQueries and SuperCallees, plus AsciiRenderer, which is built from the other three. When
 * refresh reopens the store, all four helpers are rebuilt together so that none keeps the closed
 * instance.
 */
package renvonia.store

import renvonia.api.CallEdgeView
import renvonia.api.GraphRequest
import renvonia.api.GraphRuntimeMode
import renvonia.api.IndexConfig
import renvonia.api.MethodDecl
import renvonia.api.MutableRenvoNiaDb
import renvonia.api.Ref
import renvonia.api.RefreshResult
import renvonia.api.ResolutionDiagnostics
import renvonia.api.TypePart
import renvonia.api.TypeSymbol
import renvonia.api.UnresolvedCallView
import renvonia.index.DefaultRenvoNiaIndexer
import renvonia.query.AsciiRenderer
import renvonia.query.GraphQueries
import renvonia.query.MethodLocator
import renvonia.query.SuperCallees
import java.nio.file.Path

/**
 * projectRoot, storeFile and config are only read by refresh; if any of them is null, refresh
 * fails with an error, while queries still work.
 */
class MvRenvoNiaDb(
    private var store: GraphStore,
    private val projectRoot: Path? = null,
    private val storeFile: Path? = null,
    private val config: IndexConfig? = null
) : MutableRenvoNiaDb {
    private val lock = Any()
    /**
     * Property initializers run in declaration order, so the layout check on the passed store
     * happens before any helper is built on it.
     */
    private var methodLocator = MethodLocator(store.also { it.requireCompatibleLayout() })
    private var graphQueries = GraphQueries(store)
    private var superCallees = SuperCallees(store)
    private var asciiRenderer = AsciiRenderer(store, methodLocator, graphQueries, superCallees)

    override fun methodAt(relPath: String, line1: Int): MethodDecl? =
        synchronized(lock) { methodLocator.methodAt(relPath, line1) }

    /**
     * A boolean compares as 1 for true and 0 for false, and maxByOrNull keeps the first maximum.
     * So with two bodied declarations, the first one returned by methodsByFqn wins, and no match
     * gives null.
     */
    override fun methodByFqn(fqn: String): MethodDecl? {
        // Prefer a declaration that has a body over one that does not.
        return methodsByFqn(fqn).maxByOrNull { (it.bodyRange != null).compareTo(false) }
    }

    override fun methodsByFqn(fqn: String): List<MethodDecl> = synchronized(lock) { store.hotMethodsByFqn(fqn) }

    override fun callersOf(methodId: Long, preferInferred: Boolean): List<CallEdgeView> = synchronized(lock) {
        graphQueries.callersOf(methodId, preferInferred)
    }

    /**
     * These overloads are outside the interface and default to preferInferred = false.
     */
    fun callersOf(methodId: Long): List<CallEdgeView> = callersOf(methodId, preferInferred = false)

    override fun calleesOf(methodId: Long, preferInferred: Boolean): List<CallEdgeView> = synchronized(lock) {
        graphQueries.calleesOf(methodId, preferInferred)
    }

    fun calleesOf(methodId: Long): List<CallEdgeView> = calleesOf(methodId, preferInferred = false)

    override fun unresolvedCalleesOf(methodId: Long): List<UnresolvedCallView> =
        synchronized(lock) { graphQueries.unresolvedCalleesOf(methodId) }

    override fun renderAscii(request: GraphRequest): String = synchronized(lock) { asciiRenderer.render(request) }

    /**
     * Sorting and toList run inside the lock, so the returned sequence is a finished list that
     * later iteration reads without touching the store.
     */
    override fun allMethods(): Sequence<MethodDecl> = synchronized(lock) { store.allMethods().sortedBy { it.id }.toList().asSequence() }

    /**
     * Refs are gathered file by file, then re-sorted by id so callers get one global order. As in
     * allMethods, the result is materialized inside the lock.
     */
    override fun allRefs(): Sequence<Ref> = synchronized(lock) {
        store.allSourceFiles()
            .sortedBy { it.relPath }
            .flatMap { file -> graphQueries.refsInFile(file.relPath) }
            .sortedBy { it.id }
            .toList()
            .asSequence()
    }

    override fun refsInFile(relPath: String): Sequence<Ref> =
        synchronized(lock) { graphQueries.refsInFile(relPath).asSequence() }

    override fun typeByFqn(fqn: String): TypeSymbol? =
        synchronized(lock) { store.hotTypeByFqn(fqn) }

    override fun typePartsByFqn(fqn: String): List<TypePart> =
        synchronized(lock) { store.hotTypePartsByFqn(fqn) }

    override fun resolutionDiagnostics(): ResolutionDiagnostics =
        synchronized(lock) { graphQueries.diagnosticsSnapshot() }

    override fun refresh(changedPaths: Collection<Path>): RefreshResult {
        // These three checks and the mode check run outside the lock, so a db opened without them
        // fails before the store is closed.
        val root = projectRoot ?: error("refresh requires a mutable db opened by the indexer")
        val file = storeFile ?: error("refresh requires a mutable db opened by the indexer")
        val indexConfig = config ?: error("refresh requires a mutable db opened by the indexer")
        check(indexConfig.runtimeMode == GraphRuntimeMode.CODING_MUTABLE) {
            "refresh is only available in coding runtime mode"
        }
        // An empty change set returns a result of false and 0 without closing or reopening the
        // store.
        if (changedPaths.isEmpty()) {
            return RefreshResult(false, 0, "no changed paths supplied")
        }
        synchronized(lock) {
            // Queries and store are closed before reindexing so the indexer can rewrite the store
            // file; the store is then reopened and every helper rebuilt against the new instance,
            // also when reindexing throws, so the db stays usable on the store file as it is.
            graphQueries.close()
            store.close()
            val result = try {
                DefaultRenvoNiaIndexer().refreshStore(
                    root,
                    file,
                    indexConfig,
                    changedPaths
                )
            } finally {
                // The store is always reopened with the MUTABLE profile. If refreshStore threw,
                // its exception still propagates once this block finishes.
                store = GraphStore(file, StoreProfile.MUTABLE).also { it.requireCompatibleLayout() }
                methodLocator = MethodLocator(store)
                graphQueries = GraphQueries(store)
                superCallees = SuperCallees(store)
                asciiRenderer = AsciiRenderer(store, methodLocator, graphQueries, superCallees)
            }
            return result
        }
    }

    /**
     * Closes queries before the store, the same order refresh uses; the helpers keep references to
     * the closed store afterwards.
     */
    override fun close() {
        synchronized(lock) {
            graphQueries.close()
            store.close()
        }
    }
}
