/*
 * Stores Kotlin Longs in INTEGER columns, the same column type SqliteIntCodec declares, through
 * JDBC setLong and getLong.
 */
package renvonia.store

import java.sql.PreparedStatement
import java.sql.ResultSet

object SqliteLongCodec : SqliteCodec<Long> {
    override val columnType: SqliteColumnType = SqliteColumnType.INTEGER

    override fun bind(statement: PreparedStatement, index: Int, value: Long) {
        statement.setLong(index, value)
    }

    /**
     * A SQL NULL reads back as 0L, following the JDBC getLong convention.
     */
    override fun read(resultSet: ResultSet, index: Int): Long = resultSet.getLong(index)
}
