/*
 * Lists the SQLite column types that codecs can declare, each with its DDL keyword.
 */
package renvonia.store

enum class SqliteColumnType(val ddl: String) {
    INTEGER("INTEGER"),
    TEXT("TEXT"),
    BLOB("BLOB"),
}
