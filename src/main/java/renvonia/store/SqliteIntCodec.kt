/*
 * Stores Kotlin Ints in SQLite INTEGER columns through JDBC setInt and getInt.
 */
package renvonia.store

import java.sql.PreparedStatement
import java.sql.ResultSet

object SqliteIntCodec : SqliteCodec<Int> {
    override val columnType: SqliteColumnType = SqliteColumnType.INTEGER

    override fun bind(statement: PreparedStatement, index: Int, value: Int) {
        statement.setInt(index, value)
    }

    /**
     * getInt returns 0 for SQL NULL, so a null column reads back as zero.
     */
    override fun read(resultSet: ResultSet, index: Int): Int = resultSet.getInt(index)
}
