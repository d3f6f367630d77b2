/*
 * Holds one import hint: a file id, a callee name, and the qualifier text paired with it.
 */
package renvonia.store

data class ImportHintRecord(
    val fileId: Long,
    val calleeName: String,
    val qualifierText: String,
)
