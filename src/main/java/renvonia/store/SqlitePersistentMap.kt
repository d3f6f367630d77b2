/*
 * Keeps a key-value map in one SQLite table and runs each map operation as SQL on a JDBC
 * connection that may be shared. All access to the connection is guarded by the caller-supplied
 * lock object. Keys and values are converted to and from columns by the two codecs. Reads of keys,
 * values and entries return copied snapshots. Only an entry's setValue writes back to the table.
 */
package renvonia.store

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet

@PublishedApi
internal class SqlitePersistentMap<K, V> @PublishedApi internal constructor(
    private val connection: Connection,
    private val lock: Any,
    name: String,
    private val keyCodec: SqliteCodec<K>,
    private val valueCodec: SqliteCodec<V>,
    createIfMissing: Boolean,
) : PersistentMap<K, V> {

    /**
     * The name gets the "map_" prefix, then is wrapped in double quotes with any inner quote
     * doubled. For example, a"b becomes "map_a""b", so the name cannot end the identifier early.
     * All SQL strings below are built once from this name.
     */
    private val tableName = quoteIdentifier("map_$name")
    private val selectSql = "SELECT v FROM $tableName WHERE k = ?"
    private val existsSql = "SELECT 1 FROM $tableName WHERE k = ?"
    /**
     * When a row already has the key, the new row's value (excluded.v) overwrites the old one.
     * This relies on k being the table's PRIMARY KEY.
     */
    private val upsertSql = "INSERT INTO $tableName (k, v) VALUES (?, ?) ON CONFLICT(k) DO UPDATE SET v = excluded.v"
    private val deleteSql = "DELETE FROM $tableName WHERE k = ?"
    private val clearSql = "DELETE FROM $tableName"
    private val countSql = "SELECT COUNT(*) FROM $tableName"
    /**
     * The keys, values and entries queries all sort by k. So the three snapshots list rows in the
     * same key order, and the values list lines up with the keys set.
     */
    private val keysSql = "SELECT k FROM $tableName ORDER BY k"
    private val valuesSql = "SELECT v FROM $tableName ORDER BY k"
    private val entriesSql = "SELECT k, v FROM $tableName ORDER BY k"

    init {
        // The table is created only on request. Otherwise the table is expected to exist already,
        // and the first query fails if it does not.
        if (createIfMissing) {
            synchronized(lock) {
                // k is the primary key of a WITHOUT ROWID table. v is NOT NULL, so a stored row
                // never holds a SQL null value. Column types come from each codec's
                // columnType.ddl.
                connection.createStatement().use { statement ->
                    statement.execute(
                        "CREATE TABLE IF NOT EXISTS $tableName (k ${keyCodec.columnType.ddl} PRIMARY KEY, v ${valueCodec.columnType.ddl} NOT NULL) WITHOUT ROWID"
                    )
                }
            }
        }
    }

    /**
     * The count is clamped to fit an Int. For example, 3,000,000,000 rows reports 2147483647, so
     * use sizeAsLong for the exact count.
     */
    override val size: Int
        get() = sizeAsLong().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    /**
     * COUNT(*) returns one row even for an empty table. The 0L branch only covers a result set
     * with no rows.
     */
    override fun sizeAsLong(): Long = synchronized(lock) {
        connection.prepareStatement(countSql).use { statement ->
            statement.executeQuery().use { resultSet ->
                if (resultSet.next()) resultSet.getLong(1) else 0L
            }
        }
    }

    override fun isEmpty(): Boolean = sizeAsLong() == 0L

    /**
     * This only checks that a row exists, so the value is never decoded.
     */
    override fun containsKey(key: K): Boolean = synchronized(lock) {
        connection.prepareStatement(existsSql).use { statement ->
            keyCodec.bind(statement, 1, key)
            statement.executeQuery().use { resultSet ->
                resultSet.next()
            }
        }
    }

    /**
     * This loads and decodes every value, then compares each one with ==, so the cost grows with
     * the table's size.
     */
    override fun containsValue(value: V): Boolean = values.any { it == value }

    /**
     * It returns null when no row matches the key.
     */
    override fun get(key: K): V? = synchronized(lock) {
        connection.prepareStatement(selectSql).use { statement ->
            keyCodec.bind(statement, 1, key)
            statement.executeQuery().use { resultSet ->
                if (resultSet.next()) valueCodec.read(resultSet, 1) else null
            }
        }
    }

    /**
     * The old value is read through get before the upsert, so the caller gets the previous value,
     * or null if the key was new.
     */
    override fun put(key: K, value: V): V? {
        val previous = get(key)
        synchronized(lock) {
            connection.prepareStatement(upsertSql).use { statement ->
                keyCodec.bind(statement, 1, key)
                valueCodec.bind(statement, 2, value)
                statement.executeUpdate()
            }
        }
        return previous
    }

    /**
     * Deleting an absent key changes no rows. Because the earlier get found nothing, it returns
     * null.
     */
    override fun remove(key: K): V? {
        val previous = get(key)
        synchronized(lock) {
            connection.prepareStatement(deleteSql).use { statement ->
                keyCodec.bind(statement, 1, key)
                statement.executeUpdate()
            }
        }
        return previous
    }

    /**
     * Each entry is a separate put. If a later entry throws, the rows already written stay.
     */
    override fun putAll(from: Map<out K, V>) {
        from.forEach { (key, value) -> put(key, value) }
    }

    /**
     * This removes every row but leaves the table in place.
     */
    override fun clear() {
        synchronized(lock) {
            connection.prepareStatement(clearSql).use { statement ->
                statement.executeUpdate()
            }
        }
    }

    override val keys: MutableSet<K>
        get() = synchronized(lock) {
            connection.prepareStatement(keysSql).use { statement ->
                statement.executeQuery().use { resultSet ->
                    LinkedHashSet<K>().also { out ->
                        while (resultSet.next()) {
                            out.add(keyCodec.read(resultSet, 1))
                        }
                    }
                }
            }
        }

    override val values: MutableCollection<V>
        get() = synchronized(lock) {
            connection.prepareStatement(valuesSql).use { statement ->
                statement.executeQuery().use { resultSet ->
                    ArrayList<V>().also { out ->
                        while (resultSet.next()) {
                            out.add(valueCodec.read(resultSet, 1))
                        }
                    }
                }
            }
        }

    override val entries: MutableSet<MutableMap.MutableEntry<K, V>>
        get() = synchronized(lock) {
            connection.prepareStatement(entriesSql).use { statement ->
                statement.executeQuery().use { resultSet ->
                    LinkedHashSet<MutableMap.MutableEntry<K, V>>().also { out ->
                        while (resultSet.next()) {
                            val key = keyCodec.read(resultSet, 1)
                            val value = valueCodec.read(resultSet, 2)
                            out.add(SnapshotEntry(key, value))
                        }
                    }
                }
            }
        }

    // Entry read at snapshot time; setValue writes through to the table.
    private inner class SnapshotEntry(
        override val key: K,
        private var backingValue: V,
    ) : MutableMap.MutableEntry<K, V> {
        override val value: V
            get() = backingValue

        /**
         * previous is the value from when the snapshot was taken, which may differ from what the
         * table holds now. put runs first, so if it throws, backingValue keeps its old value.
         */
        override fun setValue(newValue: V): V {
            val previous = backingValue
            this@SqlitePersistentMap.put(key, newValue)
            backingValue = newValue
            return previous
        }
    }

    private fun quoteIdentifier(raw: String): String = "\"${raw.replace("\"", "\"\"")}\""
}
