/*
 * Pairs a declared SQLite column type with JDBC bind and read conversions for one Kotlin type.
 * JDBC indexes start at 1.
 */
package renvonia.store

import java.sql.PreparedStatement
import java.sql.ResultSet

interface SqliteCodec<T> {
    val columnType: SqliteColumnType

    fun bind(statement: PreparedStatement, index: Int, value: T)

    fun read(resultSet: ResultSet, index: Int): T
}
