/*
 * Stores String keys or values in a TEXT column, binding them with setString and reading them back
 * with getString.
 */
package renvonia.store

import java.sql.PreparedStatement
import java.sql.ResultSet

internal object SqliteStringCodec : SqliteCodec<String> {
    override val columnType: SqliteColumnType = SqliteColumnType.TEXT

    override fun bind(statement: PreparedStatement, index: Int, value: String) {
        statement.setString(index, value)
    }

    override fun read(resultSet: ResultSet, index: Int): String = resultSet.getString(index)
}
