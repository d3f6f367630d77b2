/*
 * Value-compared record holding a file id, a callee name and qualifier text.
 */
package renvonia.store

data class SqlImportHintRow(
    val fileId: Long,
    val calleeName: String,
    val qualifierText: String,
)
