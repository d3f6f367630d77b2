/*
 * Each entity row pairs the columns that lookups filter on with an encoded payload, so queries can
 * use SQL indexes and decode only the rows that match. Most writes go through update, which binds
 * and runs one statement under the shared lock. Entity reads go through query, which copies all
 * rows under the lock, or returns nothing when the tables were not found at open. Types, methods
 * and refs gain extra payload columns later, through updates keyed by the same id.
 */
package renvonia.store

import renvonia.api.MethodDecl
import renvonia.api.Ref
import renvonia.api.SourceFile
import renvonia.api.TypePart
import renvonia.api.TypeSymbol
import renvonia.store.codec.HotModelCodec
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet

/**
 * The "hot" tables: one row per source file, type, type part, method and ref, with the columns the
 * queries look up by and the entity itself as a HotModelCodec payload. They share GraphStore's
 * connection and lock, and like the persistent maps they never commit: GraphStore.commit() does.
 */
internal class HotTableStore(
    private val connection: Connection,
    private val lock: Any,
    private val readOnly: Boolean,
    private val bulkImport: Boolean,
) {
    /**
     * Read once at open. A writable store creates the tables, so this is false only for a
     * read-only store written without them; every read then finds nothing and GraphStore falls
     * back to its entity maps.
     */
    private val available: Boolean

    /**
     * Order matters: indexes need their tables, and detection comes last so a writable store finds
     * the tables it has just created.
     */
    init {
        if (!readOnly) {
            createTables()
            // A bulk build adds the secondary indexes once at the end, through ensureIndexes.
            if (!bulkImport) ensureIndexes()
        }
        // Set only here. query tests it before each read, so a store without the tables answers
        // every lookup with nothing instead of an SQL error.
        available = detectTables()
    }

    fun isAvailable(): Boolean = available

    /**
     * Every index statement uses IF NOT EXISTS, so running this after a bulk build, or again, only
     * adds the indexes still missing; a read-only store returns at once.
     */
    fun ensureIndexes() {
        if (readOnly) return
        synchronized(lock) {
            connection.createStatement().use { statement ->
                INDEX_DDL.forEach(statement::execute)
            }
        }
    }

    // --- Writes ---

    fun upsertSourceFile(file: SourceFile, payload: ByteArray) {
        // On an existing id, ON CONFLICT rewrites the path and payload in place, so indexing the
        // same file again replaces its row rather than failing on the primary key.
        update(
            """
            INSERT INTO hot_files (id, rel_path, payload) VALUES (?, ?, ?)
            ON CONFLICT(id) DO UPDATE SET rel_path = excluded.rel_path, payload = excluded.payload
            """.trimIndent(),
        ) { statement ->
            statement.setLong(1, file.id)
            statement.setString(2, file.relPath)
            statement.setBytes(3, payload)
        }
    }

    fun upsertTypeSymbol(type: TypeSymbol, payload: ByteArray) {
        // core_payload is outside the SET list, so upserting a type again keeps the core payload
        // that updateTypeCore stored earlier.
        update(
            """
            INSERT INTO hot_types (id, fqn, simple_name, payload) VALUES (?, ?, ?, ?)
            ON CONFLICT(id) DO UPDATE SET fqn = excluded.fqn, simple_name = excluded.simple_name, payload = excluded.payload
            """.trimIndent(),
        ) { statement ->
            statement.setLong(1, type.id)
            statement.setString(2, type.fqn)
            statement.setString(3, type.simpleName)
            statement.setBytes(4, payload)
        }
    }

    /** Sets the core payload on the type's row; a type not written yet is left alone. */
    fun updateTypeCore(type: TypeCore, payload: ByteArray) {
        updatePayloadColumn("hot_types", "core_payload", type.id, payload)
    }

    fun upsertTypePart(part: TypePart, payload: ByteArray) {
        update(
            """
            INSERT INTO hot_type_parts (id, type_id, file_id, payload) VALUES (?, ?, ?, ?)
            ON CONFLICT(id) DO UPDATE SET type_id = excluded.type_id, file_id = excluded.file_id, payload = excluded.payload
            """.trimIndent(),
        ) { statement ->
            statement.setLong(1, part.id)
            statement.setLong(2, part.typeId)
            statement.setLong(3, part.fileId)
            statement.setBytes(4, payload)
        }
    }

    fun upsertMethodDecl(method: MethodDecl, payload: ByteArray) {
        // As with types, core_payload and sig_payload are not in the SET list, so they survive a
        // fresh upsert of the declaration.
        update(
            """
            INSERT INTO hot_methods (id, fqn, name, owner_type_id, file_id, start_line0, end_line0, payload)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT(id) DO UPDATE SET fqn = excluded.fqn, name = excluded.name,
              owner_type_id = excluded.owner_type_id, file_id = excluded.file_id,
              start_line0 = excluded.start_line0, end_line0 = excluded.end_line0, payload = excluded.payload
            """.trimIndent(),
        ) { statement ->
            statement.setLong(1, method.id)
            statement.setString(2, method.fqn)
            statement.setString(3, method.name)
            // A null owner is bound as SQL NULL, and NULL never equals a bound value, so
            // findMethodsByOwnerTypeId cannot return such a method.
            statement.setNullableLong(4, method.ownerTypeId)
            statement.setLong(5, method.fileId)
            // Only the start and end lines are kept as columns; findMethodAt narrows by them and
            // checks full containment after decoding.
            statement.setInt(6, method.declRange.start.line0)
            statement.setInt(7, method.declRange.end.line0)
            statement.setBytes(8, payload)
        }
    }

    fun updateMethodCore(core: MethodCore, payload: ByteArray) {
        // An UPDATE on a missing row writes nothing, so the core is kept only if upsertMethodDecl
        // created the method's row first.
        updatePayloadColumn("hot_methods", "core_payload", core.id, payload)
    }

    fun updateMethodSig(sig: MethodSigRecord, payload: ByteArray) {
        // Keyed by sig.methodId, so the signature lands on the row of the method it describes.
        updatePayloadColumn("hot_methods", "sig_payload", sig.methodId, payload)
    }

    fun upsertRef(ref: Ref, payload: ByteArray) {
        update(
            """
            INSERT INTO hot_refs (id, file_id, caller_method_id, payload) VALUES (?, ?, ?, ?)
            ON CONFLICT(id) DO UPDATE SET file_id = excluded.file_id, caller_method_id = excluded.caller_method_id,
              payload = excluded.payload
            """.trimIndent(),
        ) { statement ->
            statement.setLong(1, ref.id)
            statement.setLong(2, ref.fileId)
            statement.setNullableLong(3, ref.callerMethodId)
            statement.setBytes(4, payload)
        }
    }

    fun updateRawRef(rawRef: RawRef, payload: ByteArray) {
        // The raw form shares the ref's row by id; with no row for rawRef.id, nothing is written
        // and no error is raised.
        updatePayloadColumn("hot_refs", "raw_payload", rawRef.id, payload)
    }

    /** Rows already present are kept, so writing the same hint twice stores it once. */
    fun upsertImportHints(rows: List<SqlImportHintRow>) {
        // All rows go through one prepared statement and a single batch under one hold of the
        // lock.
        synchronized(lock) {
            connection.prepareStatement(
                "INSERT OR IGNORE INTO hot_import_hints (file_id, callee_name, qualifier_text) VALUES (?, ?, ?)",
            ).use { statement ->
                rows.forEach { row ->
                    statement.setLong(1, row.fileId)
                    statement.setString(2, row.calleeName)
                    statement.setString(3, row.qualifierText)
                    // The primary key covers all three columns, so a repeat, whether within the
                    // batch or already in the table, is ignored rather than failing the batch.
                    statement.addBatch()
                }
                statement.executeBatch()
            }
        }
    }

    fun deleteImportHint(fileId: Long, calleeName: String, qualifierText: String) {
        // The three columns form the primary key, so this removes at most one row.
        update("DELETE FROM hot_import_hints WHERE file_id = ? AND callee_name = ? AND qualifier_text = ?") { statement ->
            statement.setLong(1, fileId)
            statement.setString(2, calleeName)
            statement.setString(3, qualifierText)
        }
    }

    /** Import hints of a file go with it. */
    fun deleteSourceFile(id: Long) {
        // Only the file row and its hints are removed; types, parts, methods and refs that name
        // this file keep their rows until their own delete calls.
        deleteById("hot_files", id)
        update("DELETE FROM hot_import_hints WHERE file_id = ?") { statement -> statement.setLong(1, id) }
    }

    /**
     * Removes the hot_types row together with its core payload; parts and methods that point at
     * the type are left in place.
     */
    fun deleteType(id: Long) = deleteById("hot_types", id)

    fun deleteTypePart(id: Long) = deleteById("hot_type_parts", id)

    fun deleteMethod(id: Long) = deleteById("hot_methods", id)

    fun deleteRef(id: Long) = deleteById("hot_refs", id)

    // --- Reads by id ---

    fun loadSourceFile(id: Long): SourceFile? = loadPayload("hot_files", id)?.let(HotModelCodec::decodeSourceFile)

    /**
     * These loaders decode only the main payload column; the core, sig and raw payloads are never
     * read here.
     */
    fun loadTypeSymbol(id: Long): TypeSymbol? = loadTypePayload(id)?.let(HotModelCodec::decodeTypeSymbol)

    fun loadTypePart(id: Long): TypePart? = loadTypePartPayload(id)?.let(HotModelCodec::decodeTypePart)

    fun loadMethodDecl(id: Long): MethodDecl? = loadMethodPayload(id)?.let(HotModelCodec::decodeMethodDecl)

    fun loadRef(id: Long): Ref? = loadRefPayload(id)?.let(HotModelCodec::decodeRef)

    /**
     * These return the stored bytes undecoded, and null means either no row for the id or no hot
     * tables. Their ByteArray? shape fits the existingPayload lookup that
     * CollisionHandling.resolveId takes.
     */
    fun loadTypePayload(id: Long): ByteArray? = loadPayload("hot_types", id)

    fun loadTypePartPayload(id: Long): ByteArray? = loadPayload("hot_type_parts", id)

    fun loadMethodPayload(id: Long): ByteArray? = loadPayload("hot_methods", id)

    fun loadRefPayload(id: Long): ByteArray? = loadPayload("hot_refs", id)

    // --- Scans, in id order ---

    fun loadAllSourceFiles(): List<SourceFile> =
        queryPayloads("SELECT payload FROM hot_files ORDER BY id").map(HotModelCodec::decodeSourceFile)

    /**
     * Each scan decodes every row into one list in memory; an unavailable store gives an empty
     * list.
     */
    fun loadAllTypeSymbols(): List<TypeSymbol> =
        queryPayloads("SELECT payload FROM hot_types ORDER BY id").map(HotModelCodec::decodeTypeSymbol)

    fun loadAllTypeParts(): List<TypePart> =
        queryPayloads("SELECT payload FROM hot_type_parts ORDER BY id").map(HotModelCodec::decodeTypePart)

    fun loadAllMethodDecls(): List<MethodDecl> =
        queryPayloads("SELECT payload FROM hot_methods ORDER BY id").map(HotModelCodec::decodeMethodDecl)

    fun loadAllRefs(): List<Ref> =
        queryPayloads("SELECT payload FROM hot_refs ORDER BY id").map(HotModelCodec::decodeRef)

    /**
     * Refs stored with a null caller never match the equality test, so they are absent from every
     * result.
     */
    fun loadRefsByCallerMethodId(callerMethodId: Long): List<Ref> =
        queryPayloads("SELECT payload FROM hot_refs WHERE caller_method_id = ? ORDER BY id") { statement ->
            statement.setLong(1, callerMethodId)
        }.map(HotModelCodec::decodeRef)

    /**
     * SQL orders by callee, then qualifier, and the linked map and sets keep that order, so the
     * keys and each set come out sorted. A file with no hints gives an empty map.
     */
    fun loadImportHints(fileId: Long): Map<String, Set<String>> {
        val out = LinkedHashMap<String, MutableSet<String>>()
        // The list that query returns is ignored; rows reach the map through the read lambda,
        // which groups each qualifier under its callee name.
        query(
            "SELECT callee_name, qualifier_text FROM hot_import_hints WHERE file_id = ? ORDER BY callee_name, qualifier_text",
            { statement -> statement.setLong(1, fileId) },
        ) { resultSet -> out.getOrPut(resultSet.getString(1)) { LinkedHashSet() }.add(resultSet.getString(2)) }
        return out
    }

    /**
     * Qualifiers for one callee, in sorted order; an unknown callee or file gives an empty set.
     */
    fun loadImportHints(fileId: Long, calleeName: String): Set<String> =
        query(
            "SELECT qualifier_text FROM hot_import_hints WHERE file_id = ? AND callee_name = ? ORDER BY qualifier_text",
            { statement ->
                statement.setLong(1, fileId)
                statement.setString(2, calleeName)
            },
        ) { resultSet -> resultSet.getString(1) }.toCollection(LinkedHashSet())

    // --- Lookups for the queries ---

    /**
     * The innermost method whose declaration covers the 1-based line, preferring one with a body,
     * then the lower id. Rows are narrowed by line in SQL and checked with Range.containsLine.
     */
    fun findMethodAt(relPath: String, line1: Int): MethodDecl? {
        val line0 = line1 - 1
        return queryPayloads(
            """
            SELECT m.payload FROM hot_methods m JOIN hot_files f ON f.id = m.file_id
            WHERE f.rel_path = ? AND m.start_line0 <= ? AND m.end_line0 >= ?
            """.trimIndent(),
        ) { statement ->
            statement.setString(1, relPath)
            statement.setInt(2, line0)
            statement.setInt(3, line0)
        }.map(HotModelCodec::decodeMethodDecl)
            .filter { it.declRange.containsLine(line0) }
            .minWithOrNull(
                compareBy<MethodDecl>(
                    { it.declRange.end.line0 - it.declRange.start.line0 },
                    { it.bodyRange == null },
                    { it.id },
                ),
            )
    }

    /**
     * Every method with this exact fqn is returned, lowest id first; choosing among several is
     * left to the caller.
     */
    fun findMethodsByFqn(fqn: String): List<MethodDecl> =
        queryPayloads("SELECT payload FROM hot_methods WHERE fqn = ? ORDER BY id") { statement ->
            statement.setString(1, fqn)
        }.map(HotModelCodec::decodeMethodDecl)

    /** Sorted by fqn, as GraphStore's map fallback sorts. */
    fun findMethodsByOwnerTypeId(ownerTypeId: Long): List<MethodDecl> =
        queryPayloads("SELECT payload FROM hot_methods WHERE owner_type_id = ? ORDER BY fqn, id") { statement ->
            statement.setLong(1, ownerTypeId)
        }.map(HotModelCodec::decodeMethodDecl)

    /**
     * SQLite's default binary collation makes this name match exact and case-sensitive.
     */
    fun findMethodsByName(name: String): List<MethodDecl> =
        queryPayloads("SELECT payload FROM hot_methods WHERE name = ? ORDER BY fqn, id") { statement ->
            statement.setString(1, name)
        }.map(HotModelCodec::decodeMethodDecl)

    /** The lowest id wins if several rows share the fqn. */
    fun findTypeByFqn(fqn: String): TypeSymbol? =
        queryPayloads("SELECT payload FROM hot_types WHERE fqn = ? ORDER BY id LIMIT 1") { statement ->
            statement.setString(1, fqn)
        }.firstOrNull()?.let(HotModelCodec::decodeTypeSymbol)

    /**
     * Unlike findTypeByFqn, this joins on every type row with the fqn, so the parts of all of them
     * come back, ordered by file and then by part id.
     */
    fun findTypePartsByFqn(fqn: String): List<TypePart> =
        queryPayloads(
            """
            SELECT p.payload FROM hot_type_parts p JOIN hot_types t ON t.id = p.type_id
            WHERE t.fqn = ? ORDER BY p.file_id, p.id
            """.trimIndent(),
        ) { statement -> statement.setString(1, fqn) }.map(HotModelCodec::decodeTypePart)

    /**
     * The path must equal the stored rel_path exactly; another spelling of the same file matches
     * nothing.
     */
    fun findRefsInFile(relPath: String): List<Ref> =
        queryPayloads(
            """
            SELECT r.payload FROM hot_refs r JOIN hot_files f ON f.id = r.file_id
            WHERE f.rel_path = ? ORDER BY r.id
            """.trimIndent(),
        ) { statement -> statement.setString(1, relPath) }.map(HotModelCodec::decodeRef)

    // --- Helpers ---

    private fun createTables() {
        synchronized(lock) {
            connection.createStatement().use { statement ->
                TABLE_DDL.forEach(statement::execute)
            }
        }
    }

    /**
     * Counts how many hot table names appear in sqlite_master and accepts only a full set, so a
     * database missing even one table counts as having none. The IN list has one placeholder per
     * HOT_TABLES entry, so the two must grow together.
     */
    private fun detectTables(): Boolean {
        synchronized(lock) {
            connection.prepareStatement(
                "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name IN (?, ?, ?, ?, ?, ?)",
            ).use { statement ->
                HOT_TABLES.forEachIndexed { index, name -> statement.setString(index + 1, name) }
                statement.executeQuery().use { resultSet ->
                    return resultSet.next() && resultSet.getInt(1) == HOT_TABLES.size
                }
            }
        }
    }

    // Table and column names come from this class only; values are bound as parameters.
    private fun updatePayloadColumn(table: String, column: String, id: Long, payload: ByteArray) {
        update("UPDATE $table SET $column = ? WHERE id = ?") { statement ->
            statement.setBytes(1, payload)
            statement.setLong(2, id)
        }
    }

    private fun deleteById(table: String, id: Long) {
        update("DELETE FROM $table WHERE id = ?") { statement -> statement.setLong(1, id) }
    }

    /**
     * The id is the primary key, so at most one row comes back, and firstOrNull turns no row into
     * null.
     */
    private fun loadPayload(table: String, id: Long): ByteArray? =
        queryPayloads("SELECT payload FROM $table WHERE id = ?") { statement -> statement.setLong(1, id) }.firstOrNull()

    /**
     * Prepares, binds, executes and closes the statement under the lock. It does not commit, and
     * unlike query it does not test available.
     */
    private fun update(sql: String, bind: (PreparedStatement) -> Unit) {
        synchronized(lock) {
            connection.prepareStatement(sql).use { statement ->
                bind(statement)
                statement.executeUpdate()
            }
        }
    }

    private fun queryPayloads(sql: String, bind: (PreparedStatement) -> Unit = {}): List<ByteArray> =
        query(sql, bind) { resultSet -> resultSet.getBytes(1) }

    /**
     * All rows are copied into a list before the result set and statement close, so callers never
     * hold a live cursor.
     */
    private fun <T> query(sql: String, bind: (PreparedStatement) -> Unit, read: (ResultSet) -> T): List<T> {
        if (!available) return emptyList()
        return synchronized(lock) {
            connection.prepareStatement(sql).use { statement ->
                bind(statement)
                statement.executeQuery().use { resultSet ->
                    ArrayList<T>().also { out ->
                        while (resultSet.next()) out.add(read(resultSet))
                    }
                }
            }
        }
    }

    /**
     * setLong takes a primitive, so a null value is bound explicitly as an INTEGER NULL.
     */
    private fun PreparedStatement.setNullableLong(index: Int, value: Long?) {
        if (value == null) setNull(index, java.sql.Types.INTEGER) else setLong(index, value)
    }

    private companion object {
        /**
         * These are the names detectTables counts; every table that TABLE_DDL creates must be
         * listed here for the store to count as available.
         */
        val HOT_TABLES = listOf("hot_files", "hot_types", "hot_type_parts", "hot_methods", "hot_refs", "hot_import_hints")

        /**
         * No table declares foreign keys, so deletes never cascade. The core, sig and raw payload
         * columns are nullable because updates fill them after the row exists. Import hints use
         * WITHOUT ROWID and are keyed by all three of their columns.
         */
        val TABLE_DDL = listOf(
            "CREATE TABLE IF NOT EXISTS hot_files (id INTEGER PRIMARY KEY, rel_path TEXT NOT NULL, payload BLOB NOT NULL)",
            """
            CREATE TABLE IF NOT EXISTS hot_types (
              id INTEGER PRIMARY KEY, fqn TEXT NOT NULL, simple_name TEXT NOT NULL,
              payload BLOB NOT NULL, core_payload BLOB
            )
            """.trimIndent(),
            """
            CREATE TABLE IF NOT EXISTS hot_type_parts (
              id INTEGER PRIMARY KEY, type_id INTEGER NOT NULL, file_id INTEGER NOT NULL, payload BLOB NOT NULL
            )
            """.trimIndent(),
            """
            CREATE TABLE IF NOT EXISTS hot_methods (
              id INTEGER PRIMARY KEY, fqn TEXT NOT NULL, name TEXT NOT NULL, owner_type_id INTEGER,
              file_id INTEGER NOT NULL, start_line0 INTEGER NOT NULL, end_line0 INTEGER NOT NULL,
              payload BLOB NOT NULL, core_payload BLOB, sig_payload BLOB
            )
            """.trimIndent(),
            """
            CREATE TABLE IF NOT EXISTS hot_refs (
              id INTEGER PRIMARY KEY, file_id INTEGER NOT NULL, caller_method_id INTEGER,
              payload BLOB NOT NULL, raw_payload BLOB
            )
            """.trimIndent(),
            """
            CREATE TABLE IF NOT EXISTS hot_import_hints (
              file_id INTEGER NOT NULL, callee_name TEXT NOT NULL, qualifier_text TEXT NOT NULL,
              PRIMARY KEY (file_id, callee_name, qualifier_text)
            ) WITHOUT ROWID
            """.trimIndent(),
        )

        /**
         * Each index backs a lookup above: rel_path for the path joins, fqn and name for the
         * finders, owner and caller for their filters, and file with start line for findMethodAt.
         */
        val INDEX_DDL = listOf(
            "CREATE INDEX IF NOT EXISTS idx_hot_files_rel_path ON hot_files(rel_path)",
            "CREATE INDEX IF NOT EXISTS idx_hot_types_fqn ON hot_types(fqn)",
            "CREATE INDEX IF NOT EXISTS idx_hot_type_parts_type ON hot_type_parts(type_id)",
            "CREATE INDEX IF NOT EXISTS idx_hot_type_parts_file ON hot_type_parts(file_id)",
            "CREATE INDEX IF NOT EXISTS idx_hot_methods_fqn ON hot_methods(fqn)",
            "CREATE INDEX IF NOT EXISTS idx_hot_methods_name ON hot_methods(name)",
            "CREATE INDEX IF NOT EXISTS idx_hot_methods_owner ON hot_methods(owner_type_id)",
            "CREATE INDEX IF NOT EXISTS idx_hot_methods_file_line ON hot_methods(file_id, start_line0)",
            "CREATE INDEX IF NOT EXISTS idx_hot_refs_file ON hot_refs(file_id)",
            "CREATE INDEX IF NOT EXISTS idx_hot_refs_caller ON hot_refs(caller_method_id)",
        )
    }
}
