package renvonia.index.scip

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Reads and decodes a SCIP index file through the internal, [ScipIndex]-returning parse layer,
 * wrapping file access and parse failures in [ScipIndexingException], and summarizes the result.
 */
internal object ScipIndexProbe {
    fun probe(path: Path): ScipProbeResult {
        val bytes = try {
            // The whole file is held in memory because the parser works on one byte array.
            Files.readAllBytes(path)
        } catch (exception: IOException) {
            throw ScipIndexingException("Failed to read SCIP index file '$path': ${exception.message}", exception)
        }

        val index = try {
            ScipIndexParser.parse(bytes)
        } catch (exception: ScipParseException) {
            throw ScipIndexingException("Failed to parse SCIP index file '$path': ${exception.message}", exception)
        }

        return ScipProbeResult(
            documentCount = index.documents.size,
            relativePaths = index.documents.map { it.relativePath },
            textDocumentEncoding = index.textDocumentEncoding.name,
            occurrenceCount = index.documents.sumOf { it.occurrences.size }
        )
    }
}
