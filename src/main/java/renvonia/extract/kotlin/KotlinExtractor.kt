/*
 * Adapts Kotlin sources to the LanguageExtractor contract by forwarding each extract call to one
 * shared tree-sitter engine, built from a Kotlin profile that receives the grammar as a factory
 * lambda.
 */
package renvonia.extract.kotlin

import renvonia.extract.LanguageExtractor
import renvonia.extract.common.TreeSitterExtractionEngine
import renvonia.extract.common.lang.KotlinProfile
import renvonia.index.FileExtraction
import renvonia.index.ScanFile
import org.treesitter.TreeSitterKotlin

class KotlinExtractor : LanguageExtractor {
    private val engine = TreeSitterExtractionEngine(KotlinProfile { TreeSitterKotlin() })

    override fun extract(scanFile: ScanFile, text: String): FileExtraction =
        engine.extract(scanFile, text)
}
