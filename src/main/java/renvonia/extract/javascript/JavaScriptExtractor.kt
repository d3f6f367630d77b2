/*
 * Extracts JavaScript files by passing each call to one tree-sitter engine, built once per
 * extractor from the JavaScript profile and grammar factory and reused across calls.
 */
package renvonia.extract.javascript

import renvonia.extract.LanguageExtractor
import renvonia.extract.common.TreeSitterExtractionEngine
import renvonia.extract.common.lang.JavaScriptProfile
import renvonia.index.FileExtraction
import renvonia.index.ScanFile
import org.treesitter.TreeSitterJavascript

class JavaScriptExtractor : LanguageExtractor {
    private val engine = TreeSitterExtractionEngine(JavaScriptProfile { TreeSitterJavascript() })

    override fun extract(scanFile: ScanFile, text: String): FileExtraction {
        return engine.extract(scanFile, text)
    }
}
