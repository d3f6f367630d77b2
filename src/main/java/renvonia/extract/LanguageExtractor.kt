/*
 * Turns a scanned file plus its source text into one FileExtraction.
 */
package renvonia.extract

import renvonia.index.FileExtraction
import renvonia.index.ScanFile

interface LanguageExtractor {
    fun extract(scanFile: ScanFile, text: String): FileExtraction
}
