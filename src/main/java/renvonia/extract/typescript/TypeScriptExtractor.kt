/*
 * Adapts TypeScript sources to the LanguageExtractor contract by forwarding each extract call to
 * one shared tree-sitter engine, built from a TypeScript profile that receives the grammar as a
 * factory lambda.
 */
package renvonia.extract.typescript

import renvonia.extract.LanguageExtractor
import renvonia.extract.common.TreeSitterExtractionEngine
import renvonia.extract.common.lang.TypeScriptProfile
import renvonia.index.FileExtraction
import renvonia.index.ScanFile
import org.treesitter.TreeSitterTypescript

class TypeScriptExtractor : LanguageExtractor {
    private val engine = TreeSitterExtractionEngine(TypeScriptProfile { TreeSitterTypescript() })

    override fun extract(scanFile: ScanFile, text: String): FileExtraction =
        engine.extract(scanFile, text)
}
