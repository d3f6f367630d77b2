/*
 * Builds an index database from a project root into a store file. indexMutable calls index with
 * the runtime mode forced to mutable, then casts the result.
 */
package renvonia.api

import java.nio.file.Path

interface RenvoNiaIndexer {
    fun index(
        projectRoot: Path,
        storeFile: Path,
        config: IndexConfig = IndexConfig()
    ): RenvoNiaDb

    fun indexMutable(
        projectRoot: Path,
        storeFile: Path,
        config: IndexConfig = IndexConfig(runtimeMode = GraphRuntimeMode.CODING_MUTABLE)
    ): MutableRenvoNiaDb {
        val db = index(
            projectRoot = projectRoot,
            storeFile = storeFile,
            config = config.copy(
                runtimeMode = GraphRuntimeMode.CODING_MUTABLE
            )
        )
        // Throws IllegalStateException if index returned a database that is not mutable despite
        // the mutable mode.
        return db as? MutableRenvoNiaDb
            ?: error("mutable runtime mode returned non-mutable db")
    }
}
