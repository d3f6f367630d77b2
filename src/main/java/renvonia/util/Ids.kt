/*
 * Each id is Hash64.hash64 of a kind tag (F, T, TP, M or R) followed by the naming fields joined
 * by '|', so equal inputs give equal ids.
 */
package renvonia.util

import renvonia.api.Lang
import renvonia.api.Range

/** Stable ids of files, types, type parts, methods and refs, derived from what names them. */
object Ids {
    fun fileId(lang: Lang, relPath: String): Long = Hash64.hash64("F|$lang|$relPath")

    fun typeSymbolId(typeFqn: String): Long = Hash64.hash64("T|$typeFqn")

    fun typePartId(typeId: Long, fileId: Long, nameRange: Range): Long =
        Hash64.hash64("TP|$typeId|$fileId|${nameRange.start.line0}|${nameRange.start.col0}")

    /**
     * Only the start of the name is hashed, so two methods with one fqn in one file get different
     * ids.
     */
    fun methodId(methodFqn: String, fileId: Long, nameRange: Range): Long =
        Hash64.hash64("M|$methodFqn|$fileId|${nameRange.start.line0}|${nameRange.start.col0}")

    fun refId(fileId: Long, nameRange: Range, kind: String): Long =
        Hash64.hash64("R|$fileId|${nameRange.start.line0}|${nameRange.start.col0}|$kind")
}
