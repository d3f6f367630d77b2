/*
 * Keeps a per-caller cache of call-resolution results in a SQLite file: a status row, encoded
 * refs, the unresolved subset of those refs, and call edges. Readers match a caller's status row
 * against their own epoch and resolver version before reusing its refs and edges. Writers replace
 * a caller's whole slice in one transaction. Every public method takes the same lock around the
 * one shared connection. That connection runs with auto-commit off, so each write path ends in an
 * explicit commit.
 */
package renvonia.store

import renvonia.api.MatchKind
import renvonia.api.Ref
import renvonia.store.codec.HotModelCodec
import java.io.Closeable
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement

/**
 * The constructor opens the connection, creates any missing tables and commits, so a new instance
 * can be used at once; close() must be called to release the file.
 */
class ResolutionCacheStore(cacheFile: Path) : Closeable {
    /**
     * The path is made absolute and normalized before use, so the parent-directory creation and
     * the JDBC URL both see one canonical form.
     */
    private val resolvedCacheFile: Path = cacheFile.toAbsolutePath().normalize()
    /**
     * Opened during construction; openConnection has already turned auto-commit off, so every
     * statement on it stays pending until commit() runs.
     */
    private val connection: Connection = openConnection(resolvedCacheFile)
    /**
     * A single monitor serializes all access to the connection, including transactions that span
     * several statements.
     */
    private val sqliteLock = Any()

    /**
     * This block must stay below the sqliteLock declaration: createSchema synchronizes on that
     * field, which is still null until its initializer has run.
     */
    init {
        createSchema()
        commit()
    }

    /**
     * Returns null when this caller has no status row for the given flag; otherwise it returns the
     * stored epoch, version and hash for the caller to compare with its own.
     */
    fun getCallerStatus(callerMethodId: Long, preferInferred: Boolean): CachedCallerResolutionStatus? =
        synchronized(sqliteLock) {
            connection.prepareStatement(
                """
                |SELECT graph_epoch, resolver_version, ref_signature_hash, computed_at
                |FROM caller_resolution_status
                |WHERE caller_method_id = ? AND prefer_inferred = ?
                """.trimMargin(),
            ).use { statement ->
                statement.setLong(1, callerMethodId)
                // Booleans are stored as 0 and 1, matching the INTEGER prefer_inferred column
                // written by replaceCallerSlice.
                statement.setInt(2, if (preferInferred) 1 else 0)
                statement.executeQuery().use { resultSet ->
                    if (!resultSet.next()) {
                        null
                    } else {
                        CachedCallerResolutionStatus(
                            callerMethodId = callerMethodId,
                            preferInferred = preferInferred,
                            graphEpoch = resultSet.getString(1),
                            resolverVersion = resultSet.getString(2),
                            refSignatureHash = resultSet.getString(3),
                            computedAtEpochMs = resultSet.getLong(4),
                        )
                    }
                }
            }
        }

    /**
     * Refs are stored once per caller, not once per prefer_inferred flag, so no flag is taken;
     * results come back in ascending ref id order.
     */
    fun loadResolvedRefsForCaller(callerMethodId: Long): List<Ref> =
        synchronized(sqliteLock) {
            connection.prepareStatement(
                """
                |SELECT payload
                |FROM resolved_refs
                |WHERE caller_method_id = ?
                |ORDER BY ref_id
                """.trimMargin(),
            ).use { statement ->
                statement.setLong(1, callerMethodId)
                statement.executeQuery().use { resultSet ->
                    buildList {
                        while (resultSet.next()) {
                            // Each payload is the BLOB written by HotModelCodec.encodeRef in
                            // replaceCallerSlice, so both sides must use the same encoding.
                            add(HotModelCodec.decodeRef(resultSet.getBytes(1)))
                        }
                    }
                }
            }
        }

    /**
     * Passes no epoch or version, so loadCallEdges binds only the two leading parameters this SQL
     * declares.
     */
    fun loadOutgoingCallEdges(callerMethodId: Long, preferInferred: Boolean): List<SqlCallEdgeRefRow> =
        loadCallEdges(
            """
            |SELECT caller_method_id, callee_method_id, match_kind, edge_type, ref_id
            |FROM resolved_call_edges
            |WHERE caller_method_id = ? AND prefer_inferred = ?
            |ORDER BY callee_method_id, match_kind, edge_type, ref_id
            """.trimMargin(),
            callerMethodId,
            preferInferred,
        )

    /**
     * An edge is returned only if its caller's status row for the same flag has the same
     * graph_epoch and the given resolver_version. Edges left by callers resolved under another
     * version are skipped, though they stay in the table.
     */
    fun loadIncomingCallEdges(
        calleeMethodId: Long,
        preferInferred: Boolean,
        graphEpoch: String,
        resolverVersion: String,
    ): List<SqlCallEdgeRefRow> =
        loadCallEdges(
            """
            |SELECT caller_method_id, callee_method_id, match_kind, edge_type, ref_id
            |FROM resolved_call_edges
            |WHERE callee_method_id = ? AND prefer_inferred = ? AND graph_epoch = ?
            |  AND EXISTS (
            |    SELECT 1 FROM caller_resolution_status
            |    WHERE caller_method_id = resolved_call_edges.caller_method_id
            |      AND prefer_inferred = resolved_call_edges.prefer_inferred
            |      AND graph_epoch = resolved_call_edges.graph_epoch
            |      AND resolver_version = ?
            |  )
            |ORDER BY caller_method_id, match_kind, edge_type, ref_id
            """.trimMargin(),
            calleeMethodId,
            preferInferred,
            graphEpoch,
            resolverVersion,
        )

    /**
     * kindOrdinal is the raw ordinal of the ref's kind enum as written, so reordering that enum
     * changes how existing rows are read.
     */
    fun loadUnresolvedRefs(callerMethodId: Long): List<UnresolvedCacheRow> =
        synchronized(sqliteLock) {
            connection.prepareStatement(
                """
                |SELECT ref_id, callee_name, qualifier_text, kind
                |FROM resolved_unresolved_refs
                |WHERE caller_method_id = ?
                |ORDER BY ref_id
                """.trimMargin(),
            ).use { statement ->
                statement.setLong(1, callerMethodId)
                statement.executeQuery().use { resultSet ->
                    buildList {
                        while (resultSet.next()) {
                            add(
                                UnresolvedCacheRow(
                                    refId = resultSet.getLong(1),
                                    calleeName = resultSet.getString(2),
                                    qualifierText = resultSet.getString(3),
                                    kindOrdinal = resultSet.getInt(4),
                                ),
                            )
                        }
                    }
                }
            }
        }

    /**
     * Both status rows, for prefer_inferred 0 and 1, get the same epoch, version and hash.
     * outgoing is stored under flag 0 and outgoingPreferred under flag 1.
     */
    fun replaceCallerSlice(
        callerMethodId: Long,
        graphEpoch: String,
        resolverVersion: String,
        refSignatureHash: String,
        resolvedRefs: List<Ref>,
        outgoing: List<SqlCallEdgeRefRow>,
        outgoingPreferred: List<SqlCallEdgeRefRow>,
    ) {
        synchronized(sqliteLock) {
            try {
                // Clears every row this caller owns in all four tables first, so a new slice with
                // fewer refs or edges leaves no stale rows behind.
                deleteCallerSliceLocked(callerMethodId)

                // One prepared statement is reused for both flag values through batching; it is
                // executed once both rows are added.
                connection.prepareStatement(
                    """
                    |INSERT INTO caller_resolution_status (
                    |  caller_method_id, prefer_inferred, graph_epoch, resolver_version, ref_signature_hash, computed_at
                    |)
                    |VALUES (?, ?, ?, ?, ?, ?)
                    """.trimMargin(),
                ).use { statement ->
                    listOf(false, true).forEach { preferInferred ->
                        statement.setLong(1, callerMethodId)
                        statement.setInt(2, if (preferInferred) 1 else 0)
                        statement.setString(3, graphEpoch)
                        statement.setString(4, resolverVersion)
                        statement.setString(5, refSignatureHash)
                        // Each row reads the clock on its own, so the two computed_at values may
                        // differ by a few milliseconds.
                        statement.setLong(6, System.currentTimeMillis())
                        statement.addBatch()
                    }
                    statement.executeBatch()
                }

                // ref_id is the table's sole primary key. The same ref id under another caller
                // makes this insert fail, and the catch block below rolls back the whole slice.
                connection.prepareStatement(
                    """
                    |INSERT INTO resolved_refs (caller_method_id, ref_id, payload)
                    |VALUES (?, ?, ?)
                    """.trimMargin(),
                ).use { statement ->
                    resolvedRefs.sortedBy(Ref::id).forEach { ref ->
                        statement.setLong(1, callerMethodId)
                        statement.setLong(2, ref.id)
                        // Rows come out of loadResolvedRefsForCaller in this same ascending id
                        // order, because of its ORDER BY.
                        statement.setBytes(3, HotModelCodec.encodeRef(ref))
                        statement.addBatch()
                    }
                    statement.executeBatch()
                }

                // Only refs whose resolution kind is UNRESOLVED are copied here. Each such ref is
                // stored both in resolved_refs and in this table.
                connection.prepareStatement(
                    """
                    |INSERT INTO resolved_unresolved_refs (caller_method_id, ref_id, callee_name, qualifier_text, kind, graph_epoch)
                    |VALUES (?, ?, ?, ?, ?, ?)
                    """.trimMargin(),
                ).use { statement ->
                    resolvedRefs
                        .filter { it.resolution.kind == MatchKind.UNRESOLVED }
                        .sortedBy(Ref::id)
                        .forEach { ref ->
                            statement.setLong(1, callerMethodId)
                            statement.setLong(2, ref.id)
                            statement.setString(3, ref.calleeName)
                            statement.setString(4, ref.qualifierText)
                            // The ordinal is stored, not the name, which is why UnresolvedCacheRow
                            // carries kindOrdinal.
                            statement.setInt(5, ref.kind.ordinal)
                            statement.setString(6, graphEpoch)
                            statement.addBatch()
                        }
                    statement.executeBatch()
                }

                // Edges are sorted by callee, match kind, edge type and ref id, the same key order
                // loadOutgoingCallEdges uses in its ORDER BY.
                connection.prepareStatement(
                    """
                    |INSERT INTO resolved_call_edges (
                    |  caller_method_id, callee_method_id, ref_id, prefer_inferred, match_kind, edge_type, graph_epoch
                    |)
                    |VALUES (?, ?, ?, ?, ?, ?, ?)
                    """.trimMargin(),
                ).use { statement ->
                    val compare = compareBy<SqlCallEdgeRefRow>({ it.calleeMethodId }, { it.matchKindOrdinal }, {
                        it.edgeTypeOrdinal
                    }, { it.refId })
                    // The caller id bound for each edge comes from the row itself, not from the
                    // callerMethodId parameter.
                    insertCallEdges(statement, graphEpoch, outgoing.sortedWith(compare), preferInferred = false)
                    // Both lists go into one batch, with the flag set per row, so a single
                    // executeBatch call inserts all edges.
                    insertCallEdges(statement, graphEpoch, outgoingPreferred.sortedWith(compare), preferInferred = true)
                    statement.executeBatch()
                }

                // The whole slice is committed as one transaction (auto-commit is off). A failure
                // mid-way rolls the delete and inserts back, so readers never see a caller with
                // status rows but only some of its refs or edges.
                commit()
            } catch (t: Throwable) {
                // The delete and any inserts already run are undone, so the caller keeps its old
                // slice and no later commit on this connection persists the partial one.
                connection.rollback()
                // The original exception is rethrown after rollback, so callers see the real
                // failure.
                throw t
            }
        }
    }

    /**
     * Removes the cached slices of all given callers in one transaction; an id with no rows
     * deletes nothing.
     */
    fun evictCallers(callerMethodIds: Collection<Long>) {
        // Duplicates are dropped, so each id is deleted only once.
        val ids = callerMethodIds.asSequence().distinct().toList()
        // An empty input returns without taking the lock or committing.
        if (ids.isEmpty()) {
            return
        }
        synchronized(sqliteLock) {
            // The deletes run under the lock and stay pending until the single commit below.
            ids.forEach(::deleteCallerSliceLocked)
            commit()
        }
    }

    /**
     * Safe to call twice: the second call sees a closed connection and does nothing.
     */
    override fun close() {
        synchronized(sqliteLock) {
            if (!connection.isClosed) {
                connection.close()
            }
        }
    }

    /**
     * topLevelSliceId maps fileId 0 to -1 and fileId 41 to -42. The mapping is one-to-one, so each
     * file gets its own slice id in the caller_method_id columns.
     */
    companion object {
        // Top-level slices of a file use negative ids so they never collide with method ids.
        fun topLevelSliceId(fileId: Long): Long = -(fileId + 1L)
    }

    /**
     * The SQL's first two placeholders must be the id and the flag. Epoch and version, when
     * passed, fill the next placeholders in that order.
     */
    private fun loadCallEdges(
        sql: String,
        bindValue: Long,
        preferInferred: Boolean,
        graphEpoch: String? = null,
        resolverVersion: String? = null,
    ): List<SqlCallEdgeRefRow> =
        synchronized(sqliteLock) {
            connection.prepareStatement(sql).use { statement ->
                statement.setLong(1, bindValue)
                statement.setInt(2, if (preferInferred) 1 else 0)
                // Optional parameters are bound in order after the two fixed ones.
                if (graphEpoch != null) {
                    statement.setString(3, graphEpoch)
                }
                if (resolverVersion != null) {
                    // Example: loadIncomingCallEdges passes both, so the epoch binds at 3 and the
                    // version at 4. With no epoch, the version alone would bind at 3.
                    statement.setString(if (graphEpoch == null) 3 else 4, resolverVersion)
                }
                statement.executeQuery().use { resultSet ->
                    buildList {
                        while (resultSet.next()) {
                            add(
                                SqlCallEdgeRefRow(
                                    callerMethodId = resultSet.getLong(1),
                                    calleeMethodId = resultSet.getLong(2),
                                    matchKindOrdinal = resultSet.getInt(3),
                                    edgeTypeOrdinal = resultSet.getInt(4),
                                    refId = resultSet.getLong(5),
                                ),
                            )
                        }
                    }
                }
            }
        }

    /**
     * Has no lock or commit of its own. Callers must hold sqliteLock and commit or roll back
     * afterward, as replaceCallerSlice and evictCallers do.
     */
    private fun deleteCallerSliceLocked(callerMethodId: Long) {
        connection.prepareStatement("DELETE FROM caller_resolution_status WHERE caller_method_id = ?").use { statement ->
            statement.setLong(1, callerMethodId)
            statement.executeUpdate()
        }
        connection.prepareStatement("DELETE FROM resolved_refs WHERE caller_method_id = ?").use { statement ->
            statement.setLong(1, callerMethodId)
            statement.executeUpdate()
        }
        connection.prepareStatement("DELETE FROM resolved_call_edges WHERE caller_method_id = ?").use { statement ->
            statement.setLong(1, callerMethodId)
            statement.executeUpdate()
        }
        connection.prepareStatement("DELETE FROM resolved_unresolved_refs WHERE caller_method_id = ?").use { statement ->
            statement.setLong(1, callerMethodId)
            statement.executeUpdate()
        }
    }

    /**
     * Every statement uses IF NOT EXISTS, so running this against an existing cache file leaves
     * its tables and data as they are.
     */
    private fun createSchema() {
        synchronized(sqliteLock) {
            connection.createStatement().use { statement ->
                statement.execute(
                    """
                    |CREATE TABLE IF NOT EXISTS cache_meta (
                    |  key TEXT PRIMARY KEY,
                    |  value TEXT NOT NULL
                    |)
                    """.trimMargin(),
                )
                // One row per caller and flag; the composite primary key means a second insert for
                // the same pair fails unless the slice was deleted first.
                statement.execute(
                    """
                    |CREATE TABLE IF NOT EXISTS caller_resolution_status (
                    |  caller_method_id INTEGER NOT NULL,
                    |  prefer_inferred INTEGER NOT NULL,
                    |  graph_epoch TEXT NOT NULL,
                    |  resolver_version TEXT NOT NULL,
                    |  ref_signature_hash TEXT NOT NULL,
                    |  computed_at INTEGER NOT NULL,
                    |  PRIMARY KEY (caller_method_id, prefer_inferred)
                    |) WITHOUT ROWID
                    """.trimMargin(),
                )
                // Keyed by ref_id alone; lookups by caller go through idx_resolution_refs_caller.
                statement.execute(
                    """
                    |CREATE TABLE IF NOT EXISTS resolved_refs (
                    |  caller_method_id INTEGER NOT NULL,
                    |  ref_id INTEGER NOT NULL PRIMARY KEY,
                    |  payload BLOB NOT NULL
                    |)
                    """.trimMargin(),
                )
                // This table has no primary key, so duplicate edges are kept as they are; only the
                // caller and callee indexes below speed up the two load queries.
                statement.execute(
                    """
                    |CREATE TABLE IF NOT EXISTS resolved_call_edges (
                    |  caller_method_id INTEGER NOT NULL,
                    |  callee_method_id INTEGER NOT NULL,
                    |  ref_id INTEGER NOT NULL,
                    |  prefer_inferred INTEGER NOT NULL,
                    |  match_kind INTEGER NOT NULL,
                    |  edge_type INTEGER NOT NULL,
                    |  graph_epoch TEXT NOT NULL
                    |)
                    """.trimMargin(),
                )
                // qualifier_text is the only nullable column, so a ref with no qualifier is stored
                // as NULL.
                statement.execute(
                    """
                    |CREATE TABLE IF NOT EXISTS resolved_unresolved_refs (
                    |  caller_method_id INTEGER NOT NULL,
                    |  ref_id INTEGER NOT NULL PRIMARY KEY,
                    |  callee_name TEXT NOT NULL,
                    |  qualifier_text TEXT,
                    |  kind INTEGER NOT NULL,
                    |  graph_epoch TEXT NOT NULL
                    |)
                    """.trimMargin(),
                )
                // Serves loadOutgoingCallEdges and deleteCallerSliceLocked, which filter by caller
                // id.
                statement.execute(
                    "CREATE INDEX IF NOT EXISTS idx_resolution_edges_caller ON resolved_call_edges(caller_method_id, prefer_inferred)",
                )
                // Serves loadIncomingCallEdges, which filters by callee id and flag.
                statement.execute(
                    "CREATE INDEX IF NOT EXISTS idx_resolution_edges_callee ON resolved_call_edges(callee_method_id, prefer_inferred)",
                )
                statement.execute(
                    "CREATE INDEX IF NOT EXISTS idx_resolution_refs_caller ON resolved_refs(caller_method_id)",
                )
                statement.execute(
                    "CREATE INDEX IF NOT EXISTS idx_unresolved_refs_caller ON resolved_unresolved_refs(caller_method_id)",
                )
            }
        }
    }

    /**
     * With auto-commit off, commit is needed to persist anything; the closed check lets this run
     * without throwing after close().
     */
    private fun commit() {
        if (!connection.autoCommit && !connection.isClosed) {
            connection.commit()
        }
    }

    private fun openConnection(cacheFile: Path): Connection {
        // A path with no parent, such as a bare root, skips directory creation.
        cacheFile.parent?.let(Files::createDirectories)
        // The file is created by the SQLite driver if it does not yet exist.
        val connection = DriverManager.getConnection("jdbc:sqlite:$cacheFile")
        connection.createStatement().use { statement ->
            statement.execute("PRAGMA foreign_keys=ON")
            statement.execute("PRAGMA temp_store=MEMORY")
            // Waits up to 5000 ms for a lock held by another connection before failing with a busy
            // error.
            statement.execute("PRAGMA busy_timeout=5000")
            // Allows up to 1 GiB of the database file to be memory-mapped.
            statement.execute("PRAGMA mmap_size=1073741824")
            statement.execute("PRAGMA journal_mode=WAL")
            statement.execute("PRAGMA synchronous=NORMAL")
            // A negative cache_size is in KiB, so -131072 asks for a 128 MiB page cache.
            statement.execute("PRAGMA cache_size=-131072")
        }
        // With this off, each write path must end in commit() or rollback().
        connection.autoCommit = false
        return connection
    }

    /**
     * Only adds rows to the batch; the caller runs executeBatch once all lists have been added.
     */
    private fun insertCallEdges(
        statement: PreparedStatement,
        graphEpoch: String,
        rows: List<SqlCallEdgeRefRow>,
        preferInferred: Boolean,
    ) {
        rows.forEach { row ->
            statement.setLong(1, row.callerMethodId)
            statement.setLong(2, row.calleeMethodId)
            statement.setLong(3, row.refId)
            // Booleans are stored as 0 and 1, the values the load queries bind for
            // prefer_inferred.
            statement.setInt(4, if (preferInferred) 1 else 0)
            statement.setInt(5, row.matchKindOrdinal)
            statement.setInt(6, row.edgeTypeOrdinal)
            statement.setString(7, graphEpoch)
            statement.addBatch()
        }
    }
}
