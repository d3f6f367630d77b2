package renvonia

import renvonia.api.IndexConfig
import renvonia.api.MutableRenvoNiaDb
import renvonia.api.RenvoNiaDb
import renvonia.api.defaultRenvoNiaIndexer
import java.nio.file.Files
import java.nio.file.Path

/** Writes [files] (relative path to text) under [root] and returns [root]. */
fun writeProject(root: Path, files: Map<String, String>): Path {
    files.forEach { (relPath, text) ->
        val file = root.resolve(relPath)
        // Creates parent directories for nested relative paths such as "a/b/C.kt".
        Files.createDirectories(file.parent)
        // Sources are written indented inside triple quotes; trimIndent removes that, and every
        // file ends with one newline.
        Files.writeString(file, text.trimIndent() + "\n")
    }
    return root
}

/** Indexes [files] written into `src` under [tmp] into `graph.db` through the library's entry point. */
fun indexProject(tmp: Path, files: Map<String, String>, config: IndexConfig = IndexConfig()): RenvoNiaDb =
    defaultRenvoNiaIndexer().index(writeProject(tmp.resolve("src"), files), tmp.resolve("graph.db"), config)

/** As [indexProject], in the mutable runtime mode. */
fun indexMutableProject(tmp: Path, files: Map<String, String>, config: IndexConfig = IndexConfig()): MutableRenvoNiaDb =
    defaultRenvoNiaIndexer().indexMutable(writeProject(tmp.resolve("src"), files), tmp.resolve("graph.db"), config)
