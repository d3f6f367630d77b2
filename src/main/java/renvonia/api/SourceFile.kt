/*
 * Data class grouping a file's id, relPath, Lang, 64-bit content hash and line count.
 */
package renvonia.api

data class SourceFile(
    val id: Long,
    val relPath: String,
    val lang: Lang,
    val contentHash64: Long,
    val lineCount: Int,
)
