/*
 * Adds a refresh over changed paths to the read-only database view.
 */
package renvonia.api

import java.nio.file.Path

/**
 * Read+write view.
 */
public interface MutableRenvoNiaDb : RenvoNiaDb {
    /**
     * Takes the paths that changed and returns a RefreshResult.
     */
    public fun refresh(changedPaths: Collection<Path>): RefreshResult
}
