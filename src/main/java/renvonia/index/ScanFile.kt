package renvonia.index

import renvonia.api.Lang
import java.nio.file.Path

/** One scanned source file. */
data class ScanFile(
    val relPath: String,
    val absPath: Path,
    val lang: Lang,
    val contentHash64: Long,
)
