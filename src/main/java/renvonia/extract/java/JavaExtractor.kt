/*
 * Extracts Java files by passing each call to one tree-sitter engine, built once per extractor
 * from the Java profile and grammar factory and reused across calls.
 */
package renvonia.extract.java

import renvonia.extract.LanguageExtractor
import renvonia.extract.common.TreeSitterExtractionEngine
import renvonia.extract.common.lang.JavaProfile
import renvonia.index.FileExtraction
import renvonia.index.ScanFile
import org.treesitter.TreeSitterJava

class JavaExtractor : LanguageExtractor {
    private val engine = TreeSitterExtractionEngine(JavaProfile { TreeSitterJava() })

    override fun extract(scanFile: ScanFile, text: String): FileExtraction {
        return engine.extract(scanFile, text)
    }
}
