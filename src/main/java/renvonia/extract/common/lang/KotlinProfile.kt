package renvonia.extract.common.lang

import renvonia.api.Lang
import renvonia.api.MethodDecl
import renvonia.api.MethodSig
import renvonia.api.Ref
import renvonia.api.SuperRef
import renvonia.extract.common.collectNamedDescendants
import renvonia.extract.common.extractJvmImportReference
import renvonia.extract.common.extractKotlinFunctionSignatureFromText
import renvonia.extract.common.extractSignatureFromParametersContainer
import renvonia.extract.common.fieldChildOrNull
import renvonia.extract.common.findDirectNamedChild
import renvonia.extract.common.findFirstIdentifier
import renvonia.extract.common.findParametersNode
import renvonia.extract.common.findTopLevelColon
import renvonia.extract.common.nodeText
import renvonia.extract.common.parseKotlinClassHeaderSignature
import renvonia.extract.common.splitTopLevel
import renvonia.extract.common.startPointUtf16
import renvonia.extract.common.superRefAtOffset
import renvonia.extract.common.synthesizeImplicitConstructor
import renvonia.extract.common.TreeSitterLanguageProfile
import renvonia.extract.common.TypeContext
import renvonia.extract.common.WalkContext
import renvonia.util.NameNormalizer
import renvonia.util.SourceText
import org.treesitter.TSLanguage
import org.treesitter.TSNode

/**
 * Kotlin profile — Kotlin AST node names + normalization rules + constructor/import
 * synthesis.
 *
 *   - Call expression: `call_expression`
 *   - Constructor calls: `constructor_invocation`, `delegation_call`,
 *     `constructor_delegation_call`
 *   - Method declaration covers six AST node types: `function_declaration`,
 *     `function_signature`, `primary_constructor`, `secondary_constructor`,
 *     `getter` / `setter` (property accessors — name resolves to literal `get` / `set`).
 *   - Types: `class_declaration`, `object_declaration`, `type_alias`.
 *   - Inheritance: supertypes are read from the header text between the top-level `:`
 *     and the body, one `SuperRef` per entry (after stripping ` by expr` if any).
 *   - Imports: `import_header`.
 *   - Method-ref: `callable_reference` (`Foo::bar` / `this::bar`).
 *   - Package: `package_header`.
 */
internal class KotlinProfile(
    override val languageFactory: () -> TSLanguage
) : TreeSitterLanguageProfile {
    override val lang: Lang = Lang.KOTLIN

    override val typeNodeTypes: Set<String> = setOf(
        "class_declaration", "object_declaration", "type_alias"
    )

    override val methodNodeTypes: Set<String> = setOf(
        "function_declaration",
        "function_signature",
        "primary_constructor",
        "secondary_constructor",
        "getter",
        "setter"
    )

    override val callNodeTypes: Set<String> = setOf("call_expression")
    override val ctorCallNodeTypes: Set<String> = setOf(
        "constructor_invocation",
        "delegation_call",
        "constructor_delegation_call"
    )
    override val methodReferenceNodeTypes: Set<String> = setOf("callable_reference")
    /**
     * Named arguments are split on `=`, as in `f(x = 1)`.
     */
    override val namedArgSeparator: Char = '='
    /**
     * Class declarations without any constructor get a synthesized one (see
     * [onLeaveTypeNode]).
     */
    override val implicitConstructorNodeTypes: Set<String> = setOf("class_declaration")

    /**
     * Import headers are the only nodes that produce references through this hook.
     */
    override fun shouldVisitRefNode(nodeType: String): Boolean = nodeType == "import_header"

    override fun onVisitRefNode(
        node: TSNode,
        nodeType: String,
        ctx: WalkContext
    ): List<Ref> {
        if (nodeType == "import_header") {
            val ref = extractJvmImportReference(node, ctx.fileId, ctx.source, lang)
            // An import that cannot be extracted contributes no Ref rather than failing the walk.
            return if (ref != null) listOf(ref) else emptyList()
        }
        return emptyList()
    }

    override fun findMethodNameNode(node: TSNode, nodeType: String, source: SourceText): TSNode? {
        // Property accessors use the accessor node itself; normalizeMethodName maps them
        // to `get` / `set`.
        if (nodeType == "getter" || nodeType == "setter") return node

        // Constructors have no explicit name node.
        if (nodeType.contains("constructor")) return null

        // function_declaration: 4 fallbacks in priority order —
        if (nodeType == "function_declaration") {
            // 1) `name` field.
            fieldChildOrNull(node, "name")?.let { return it }
            // 2) `identifier` field.
            fieldChildOrNull(node, "identifier")?.let { return it }
            // 3) Right-most simple_identifier / identifier / name descendant that sits before
            //    the parameter list (picks the function name, not return-type / receiver-type
            //    identifiers). Without a parameter list every such identifier qualifies.
            val paramsNode = findParametersNode(node)
            // With no parameter list, both limits are MAX_VALUE, so every identifier in the node
            // counts as "before" the parameters.
            val paramsStartLine = paramsNode?.startPoint?.row ?: Int.MAX_VALUE
            val paramsStartCol = paramsNode?.startPoint?.column ?: Int.MAX_VALUE
            collectNamedDescendants(node) { c ->
                val t = c.type
                val pt = c.startPoint
                (t == "simple_identifier" || t == "identifier" || t == "name") &&
                    (pt.row < paramsStartLine ||
                        (pt.row == paramsStartLine && pt.column < paramsStartCol))
            }
                .maxWithOrNull(compareBy({ it.startPoint.row }, { it.startPoint.column }))
                ?.let { return it }
            // 4) Fall through to the generic identifier search below.
        }

        // Generic fallback chain for the remaining node types.
        return fieldChildOrNull(node, "name")
            ?: fieldChildOrNull(node, "identifier")
            ?: fieldChildOrNull(node, "property")
            ?: findFirstIdentifier(node)
    }

    override fun normalizeMethodName(nodeType: String, rawName: String): String {
        if (nodeType == "getter") return "get"
        if (nodeType == "setter") return "set"
        val trimmed = rawName.trim()
        // A blank name is returned trimmed but is not passed to the normalizer.
        if (trimmed.isBlank()) return trimmed
        return NameNormalizer.simpleName(trimmed)
    }

    override fun isConstructorNode(
        nodeType: String,
        methodName: String,
        ownerSimpleName: String?
    ): Boolean =
        // `primary_constructor` + `secondary_constructor` are constructors; otherwise a
        // method whose name equals the owning type's simple name counts as one.
        nodeType.contains("constructor") ||
            (ownerSimpleName != null && methodName == ownerSimpleName)

    override fun refineSignature(
        sig: MethodSig,
        node: TSNode,
        nodeType: String,
        source: SourceText
    ): MethodSig {
        // An empty `primary_constructor` signature is re-derived from the owning
        // `class_declaration`.
        if (nodeType == "primary_constructor" && sig.totalParams == 0) {
            // The re-derivation only happens when the direct parent is a class_declaration.
            // Otherwise the empty signature is kept.
            val parent = node.parent
            if (!parent.isNull && parent.type == "class_declaration") {
                return extractKotlinPrimaryConstructorSignature(parent, source)
            }
        }
        // For `function_declaration` / `function_signature` with no parameters found,
        // re-extract from the declaration text via [extractKotlinFunctionSignatureFromText].
        if (sig.totalParams == 0 &&
            (nodeType == "function_declaration" || nodeType == "function_signature")
        ) {
            // The text parser needs the normalized method name. When no name node is found, it
            // receives the result for an empty string.
            val rawMethodName = findMethodNameNode(node, nodeType, source)
                ?.let { nodeText(source, it).trim() }
                .orEmpty()
            val normalizedName = normalizeMethodName(nodeType, rawMethodName)
            val textSig = extractKotlinFunctionSignatureFromText(
                nodeText(source, node), normalizedName
            )
            // If text parsing also fails, the original zero-parameter signature is returned.
            if (textSig != null) return textSig
        }
        return sig
    }

    override fun adjustMethodRange(
        node: TSNode,
        nodeType: String,
        isConstructor: Boolean,
        ownerType: TypeContext?
    ): TSNode {
        // Kotlin's `primary_constructor` lives inside the class_declaration in the AST;
        // re-anchor its range on the class instead.
        if (isConstructor && nodeType == "primary_constructor") {
            val parent = node.parent
            // When the parent is missing or is not a class, the constructor node keeps its own
            // range.
            if (!parent.isNull && parent.type == "class_declaration") {
                return parent
            }
        }
        // Default: use the method node itself (no ownerType-based shift for Kotlin).
        return node
    }

    override fun extractModuleName(root: TSNode, source: SourceText, relPath: String): String? =
        extractDeclaredModule(root, source, setOf("package_header"), "package")

    override fun onLeaveTypeNode(
        node: TSNode,
        typeCtx: TypeContext,
        ctx: WalkContext
    ): List<MethodDecl> {
        // Types that already have a constructor get nothing synthesized.
        val ctorCount = ctx.constructorCountByTypeId[typeCtx.typeId] ?: 0
        // Any constructor already recorded for this type, whether primary or secondary, prevents
        // synthesis.
        if (ctorCount != 0) return emptyList()
        // Only a `class_declaration` gets a synthetic constructor, with the signature of
        // its primary constructor / header.
        if (typeCtx.nodeType != "class_declaration") return emptyList()
        val sig = extractKotlinPrimaryConstructorSignature(node, ctx.source)
        return synthesizeImplicitConstructor(node, typeCtx, ctx, lang, sig)
    }

    /**
     * Signature for a Kotlin primary constructor (`class Foo(@Anno a: String,
     * private val b: String = "")`). Tries in order —
     *
     *   1. the `primary_constructor` child's parameter list
     *   2. a class-level parameter list (`class_parameters` / `value_parameters` /
     *      `constructor_parameters`)
     *
     * and falls back to the signature parsed from the class header text when neither
     * yields any parameters.
     */
    internal fun extractKotlinPrimaryConstructorSignature(node: TSNode, source: SourceText): MethodSig {
        if (node.type != "class_declaration") {
            // A non-class node yields an empty signature: zero parameters, no varargs, no names.
            return MethodSig(0, 0, false, emptyList())
        }

        // The header signature is parsed up front, because both strategies merge with it and it is
        // also the final fallback.
        val headerSig = parseKotlinClassHeaderSignature(nodeText(source, node))

        // Strategy 1: `primary_constructor` child's parameter list.
        val primaryCtor = fieldChildOrNull(node, "primary_constructor")
            ?: findDirectNamedChild(node) { c -> c.type == "primary_constructor" }
        // This returns as soon as the primary_constructor parameter list yields at least one
        // parameter. Otherwise the code moves on to strategy 2.
        primaryCtor
            ?.let { findParametersNode(it) }
            ?.let { params ->
                refineKotlinPrimaryConstructorSignature(params, headerSig, source)
                    ?.let { return it }
            }

        // Strategy 2: class-level parameter list.
        val paramsContainer = findKotlinClassParametersContainer(node)
        if (paramsContainer != null) {
            refineKotlinPrimaryConstructorSignature(paramsContainer, headerSig, source)
                ?.let { return it }
        }

        return headerSig
    }

    /**
     * Common tail logic for [extractKotlinPrimaryConstructorSignature].
     * Returns the final sig given the discovered parameter list and the header sig,
     * or `null` if the parameter list parsed zero entries (caller should
     * advance to the next strategy / fall back to the header).
     */
    private fun refineKotlinPrimaryConstructorSignature(
        paramsContainer: TSNode,
        headerSig: MethodSig,
        source: SourceText
    ): MethodSig? {
        val sig = extractSignatureFromParametersContainer(paramsContainer, source).first
        // Returning null signals the caller to try the next strategy instead of accepting an empty
        // list.
        if (sig.totalParams == 0) return null

        // If the counts differ, trust the parameter list over the header.
        if (headerSig.totalParams != sig.totalParams) return sig

        // Per-index name preference: walker's name first, header's fallback.
        val mergedNames = sig.paramNames.mapIndexed { i, walkerName ->
            walkerName.orEmpty().ifBlank { headerSig.paramNames.getOrNull(i).orEmpty() }
        }
        // When the counts match, requiredParams always comes from the header. Varargs is set if
        // either source reports it.
        return sig.copy(
            requiredParams = headerSig.requiredParams,
            hasVarargs = sig.hasVarargs || headerSig.hasVarargs,
            paramNames = mergedNames
        )
    }

    /**
     * Class-level parameter-list finder for [extractKotlinPrimaryConstructorSignature].
     * Tries two field names, then scans direct children for a class-parameter-shaped
     * node type.
     */
    private fun findKotlinClassParametersContainer(node: TSNode): TSNode? {
        // Field lookups are tried before the child scan. Only the scan also accepts
        // `constructor_parameters`.
        return fieldChildOrNull(node, "class_parameters")
            ?: fieldChildOrNull(node, "value_parameters")
            ?: findDirectNamedChild(node) { c ->
                c.type == "class_parameters" ||
                    c.type == "value_parameters" ||
                    c.type == "constructor_parameters"
            }
    }

    override fun extractSupers(
        node: TSNode,
        fileId: Long,
        source: SourceText
    ): List<SuperRef> {
        val out = mutableListOf<SuperRef>()
        out += extractGenericSupers(node, fileId, source)
        out += extractKotlinSupersFromHeader(node, fileId, source)
        // The generic pass and the header pass can report the same supertype. Entries are
        // deduplicated by name plus start position, then sorted by position and then name, so the
        // output order is deterministic.
        return out
            .distinctBy { Triple(it.simpleName, it.nameRange.start.line0, it.nameRange.start.col0) }
            .sortedWith(
                compareBy<SuperRef>(
                    { it.nameRange.start.line0 },
                    { it.nameRange.start.col0 },
                    { it.simpleName }
                )
            )
    }

    /**
     * Supertypes of a class / object declaration, read from raw header text: everything
     * between the start of the declaration and its body is split after the top-level `:`,
     * then ` by expr(...)` (delegation) and constructor arguments are stripped.
     * Each emitted simpleName is position-anchored at its literal site in the header.
     */
    private fun extractKotlinSupersFromHeader(
        node: TSNode,
        fileId: Long,
        source: SourceText
    ): List<SuperRef> {
        // A null node or any other node type yields no header-based supertypes.
        if (node.isNull) return emptyList()
        if (node.type != "class_declaration" && node.type != "object_declaration") return emptyList()

        val nodeStart = startPointUtf16(node, source)
        val bodyNode = fieldChildOrNull(node, "body")
            ?: findDirectNamedChild(node) { c ->
                c.type == "class_body" || c.type == "object_body" || c.type == "enum_class_body"
            }
        val headerRaw = if (bodyNode != null) {
            val bodyStart = startPointUtf16(bodyNode, source)
            // Only the text from the declaration start up to the body is kept, so colons inside
            // the body never count.
            source.slice(nodeStart.row, nodeStart.column, bodyStart.row, bodyStart.column)
        } else {
            // Without a body node, the whole declaration text serves as the header.
            nodeText(source, node)
        }
        // Drop trailing constraint clauses; supertypes live before ` where `.
        val header = headerRaw.substringBefore(" where ")
        val colonIdx = findTopLevelColon(header)
        // A missing top-level colon, or a colon that ends the header, means there are no
        // supertypes to read.
        if (colonIdx < 0 || colonIdx + 1 >= header.length) return emptyList()

        val specsRaw = header.substring(colonIdx + 1)
        val specs = splitTopLevel(specsRaw).map { it.trim() }.filter { it.isNotBlank() }
        if (specs.isEmpty()) return emptyList()

        // `header` begins exactly at the declaration start, so a local index plus this offset
        // gives an absolute UTF-16 offset in the file.
        val nodeStartOffset = source.offsetUtf16(nodeStart.row, nodeStart.column)
        var searchFrom = colonIdx + 1
        val out = mutableListOf<SuperRef>()
        for (spec in specs) {
            // Drop ` by expr(...)` delegation and trailing constructor arguments; keep the
            // simple name of the leading type expr.
            val typeExpr = spec.substringBefore(" by ").trim()
            // Constructor arguments are cut at the first `(`, so `Base(x)` yields `Base`.
            val primary = typeExpr.substringBefore('(').trim()
            val simple = NameNormalizer.simpleName(primary).trim()
            // A spec that reduces to an empty name is skipped and emits no SuperRef.
            if (simple.isBlank()) continue
            // Search from the end of the previous match so that repeated names bind to successive
            // occurrences in the header. If nothing is found past that point, the search restarts
            // at index 0 rather than dropping the name.
            val localIdx = header.indexOf(simple, startIndex = searchFrom).let {
                if (it >= 0) it else header.indexOf(simple, startIndex = 0)
            }
            if (localIdx < 0) continue
            // Advancing past this spec's whole text, type arguments included, keeps the next spec
            // from anchoring on the same text, which keeps the emitted positions in left-to-right
            // order.
            searchFrom = localIdx - spec.indexOf(simple) + spec.length
            out += superRefAtOffset(spec, simple, nodeStartOffset + localIdx, fileId, source)
        }

        return out
    }
}
