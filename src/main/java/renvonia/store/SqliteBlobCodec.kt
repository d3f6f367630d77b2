/*
 * Maps byte arrays to SQLite BLOB columns, binding and reading them through the JDBC byte-array
 * accessors at a parameter or column index.
 */
package renvonia.store

import java.sql.PreparedStatement
import java.sql.ResultSet

object SqliteBlobCodec : SqliteCodec<ByteArray> {
    override val columnType: SqliteColumnType = SqliteColumnType.BLOB

    override fun bind(statement: PreparedStatement, index: Int, value: ByteArray) {
        statement.setBytes(index, value)
    }

    override fun read(resultSet: ResultSet, index: Int): ByteArray = resultSet.getBytes(index)
}
