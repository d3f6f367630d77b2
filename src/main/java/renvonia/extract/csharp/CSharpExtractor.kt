/*
 * Extracts C# files by passing each call to one tree-sitter engine, built once per extractor from
 * the C# profile and grammar factory and reused across calls.
 */
package renvonia.extract.csharp

import renvonia.extract.LanguageExtractor
import renvonia.extract.common.TreeSitterExtractionEngine
import renvonia.extract.common.lang.CSharpProfile
import renvonia.index.FileExtraction
import renvonia.index.ScanFile
import org.treesitter.TreeSitterCSharp

class CSharpExtractor : LanguageExtractor {
    private val engine = TreeSitterExtractionEngine(CSharpProfile { TreeSitterCSharp() })

    override fun extract(scanFile: ScanFile, text: String): FileExtraction {
        return engine.extract(scanFile, text)
    }
}
