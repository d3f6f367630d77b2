/*
 * Bundles an index path with an optional document root and a position-encoding choice that
 * defaults to CONSERVATIVE.
 */
package renvonia.api

import java.nio.file.Path

data class ScipIndexInput(
    val path: Path,
    val documentRoot: Path? = null,
    val unspecifiedPositionEncoding: ScipUnspecifiedPositionEncoding = ScipUnspecifiedPositionEncoding.CONSERVATIVE,
)
