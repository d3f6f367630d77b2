/*
 * Turns one file's text into a FileExtraction by parsing it with Tree-sitter and running the
 * profile-driven collaborators over the syntax tree. The declaration walk fills a shared
 * WalkContext, then methods are deduplicated and ordered, and the binding and reference passes run
 * against that same context. Methods, refs and type parts are sorted by name start line, then
 * column, then id, so equal positions still get a fixed order.
 */
package renvonia.extract.common

import renvonia.api.MethodDecl
import renvonia.api.Ref
import renvonia.api.SourceFile
import renvonia.api.TypePart
import renvonia.extract.LanguageExtractor
import renvonia.index.FileExtraction
import renvonia.index.ScanFile
import renvonia.store.MethodRangeEntry
import renvonia.util.Ids
import renvonia.util.SourceText
import org.treesitter.TSLanguage
import org.treesitter.TSParser

class TreeSitterExtractionEngine(private val profile: TreeSitterLanguageProfile) : LanguageExtractor {

    private val phasePlanner = ExtractionPhasePlanner(profile)
    private val methodContextFactory = MethodContextFactory()
    private val typeHints = TreeSitterTypeHintResolver(profile)
    private val signatureSupport = TreeSitterSignatureSupport(profile, typeHints)
    private val declarationCollector = TreeSitterDeclarationCollector(
        profile = profile,
        phasePlanner = phasePlanner,
        methodContextFactory = methodContextFactory,
        signatureSupport = signatureSupport
    )
    private val bindingCapture = TreeSitterBindingCapture(typeHints)
    private val refEmitter = TreeSitterRefEmitter(profile, phasePlanner, signatureSupport, typeHints)
    private val passRunner = ExtractionPassRunner(
        profile = profile,
        createMethodContext = methodContextFactory::createMethodContext,
        captureTypedBindings = bindingCapture::captureTypedBindings,
        emitRefs = refEmitter::emitRefs
    )

    /**
     * PUBLICATION mode lets concurrent first callers each run the factory, but only one resulting
     * language is stored and returned to all of them.
     */
    private val language: TSLanguage by lazy(LazyThreadSafetyMode.PUBLICATION) {
        profile.languageFactory()
    }

    /**
     * Each thread gets its own parser, configured once on its first get; if setLanguage returns
     * false, that get throws instead of handing out an unconfigured parser.
     */
    private val parserByThread: ThreadLocal<TSParser> = ThreadLocal.withInitial {
        TSParser().also { parser ->
            if (!parser.setLanguage(language)) {
                error("Failed to initialize Tree-sitter language for ${profile.lang}")
            }
        }
    }

    override fun extract(scanFile: ScanFile, text: String): FileExtraction {
        val source = SourceText(text)
        val fileId = Ids.fileId(scanFile.lang, scanFile.relPath)
        val fileRec = SourceFile(
            id = fileId,
            relPath = scanFile.relPath,
            lang = scanFile.lang,
            contentHash64 = scanFile.contentHash64,
            lineCount = source.lineCount
        )

        // Passing null as the old tree asks for a full parse with no incremental reuse; a null
        // result stops extraction with an error naming the file.
        val tree = parserByThread.get().parseString(null, text)
            ?: error("Tree-sitter parse returned null for ${scanFile.relPath}")

        val rootNode = tree.rootNode
        val module = declarationCollector.moduleName(scanFile.lang, scanFile.relPath, rootNode, source)
        val ctx = WalkContext(scanFile.lang, fileId, scanFile.relPath, module, source, profile)

        declarationCollector.walk(rootNode, ctx, scanFile)
        val methods = methodContextFactory
            .deduplicateMethods(ctx.methods)
            .sortedWith(compareBy<MethodDecl>({ it.nameRange.start.line0 }, { it.nameRange.start.col0 }, { it.id }))
        // The context's method list is swapped before either pass, so both passes see only the
        // deduplicated, position-ordered methods.
        ctx.replaceMethods(methods)

        // The binding pass must run first, so typed bindings it captures in ctx exist when the
        // reference pass emits refs.
        passRunner.runBindingPass(ctx)
        passRunner.runReferencePass(ctx)

        val refs = ctx.refs
            .sortedWith(compareBy<Ref>({ it.calleeNameRange.start.line0 }, { it.calleeNameRange.start.col0 }, { it.id }))
        val methodRanges = methods.map {
            MethodRangeEntry(
                startLine0 = methodRangeStartLine(source, it.declRange.start.line0),
                endLine0 = (it.bodyRange?.end?.line0 ?: it.declRange.end.line0).coerceAtLeast(it.declRange.start.line0),
                methodId = it.id
            )
        }

        return FileExtraction(
            sourceFile = fileRec,
            typeSymbols = ctx.typeSymbolsById.values.toList(),
            typeParts = ctx.typeParts.sortedWith(compareBy<TypePart>({ it.nameRange.start.line0 }, { it.nameRange.start.col0 }, { it.id })),
            methods = methods,
            refs = refs,
            methodRangeEntries = methodRanges
        )
    }

}
