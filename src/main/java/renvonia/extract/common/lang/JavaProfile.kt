/*
 * Describes Java for a tree-sitter extractor. Sets of grammar node types tell the shared walker
 * which nodes are types, methods, calls, constructor calls and method references. The hooks below
 * add behaviour: an implicit constructor when a class is left with none, the package name as the
 * module, super references read from the declaration header text, and references from import
 * declarations. Super references are found in the header by text search, then turned into source
 * positions.
 */
package renvonia.extract.common.lang

import renvonia.api.Lang
import renvonia.api.MethodDecl
import renvonia.api.MethodSig
import renvonia.api.Ref
import renvonia.api.SuperRef
import renvonia.extract.common.TreeSitterLanguageProfile
import renvonia.extract.common.TypeContext
import renvonia.extract.common.WalkContext
import renvonia.extract.common.extractJvmImportReference
import renvonia.extract.common.extractSuperHeader
import renvonia.extract.common.extractTopLevelClause
import renvonia.extract.common.extractTrailingIdentifier
import renvonia.extract.common.fieldChildOrNull
import renvonia.extract.common.findFirstIdentifier
import renvonia.extract.common.looksSimpleIdentifier
import renvonia.extract.common.splitTopLevel
import renvonia.extract.common.superRefAtOffset
import renvonia.extract.common.synthesizeImplicitConstructor
import renvonia.extract.common.TopLevelClause
import renvonia.util.NameNormalizer
import renvonia.util.SourceText
import org.treesitter.TSLanguage
import org.treesitter.TSNode

/**
 * The grammar comes from languageFactory, so it is only built when the profile asks for it.
 */
class JavaProfile(
    override val languageFactory: () -> TSLanguage,
) : TreeSitterLanguageProfile {
    override val lang: Lang
        get() = Lang.JAVA

    override val typeNodeTypes: Set<String> = setOf(
        "class_declaration",
        "interface_declaration",
        "enum_declaration",
        "record_declaration",
        "annotation_type_declaration",
    )

    override val methodNodeTypes: Set<String> = setOf(
        "method_declaration",
        "constructor_declaration",
        "compact_constructor_declaration",
    )

    override val callNodeTypes: Set<String> = setOf("method_invocation")

    override val ctorCallNodeTypes: Set<String> = setOf(
        "object_creation_expression",
        "explicit_constructor_invocation",
    )

    override val methodReferenceNodeTypes: Set<String> = setOf("method_reference")

    /**
     * A class that declares no constructor gets Java's implicit no-argument one (see [onLeaveTypeNode]).
     */
    override val implicitConstructorNodeTypes: Set<String> = setOf("class_declaration")

    /**
     * Relies on the walker having counted this type's constructors before the node is left; any
     * recorded constructor means nothing is added.
     */
    override fun onLeaveTypeNode(node: TSNode, typeCtx: TypeContext, ctx: WalkContext): List<MethodDecl> {
        if ((ctx.constructorCountByTypeId[typeCtx.typeId] ?: 0) != 0) return emptyList()
        // Only class_declaration qualifies, so enums, records and interfaces never get a
        // synthesized constructor here.
        if (typeCtx.nodeType !in implicitConstructorNodeTypes) return emptyList()
        return synthesizeImplicitConstructor(node, typeCtx, ctx, lang, MethodSig(0, 0, false, emptyList()))
    }

    override fun extractModuleName(root: TSNode, source: SourceText, relPath: String): String? {
        // The module name is whatever extractDeclaredModule reads from the package declaration;
        // relPath plays no part in it.
        return extractDeclaredModule(root, source, setOf("package_declaration"), "package")
    }

    override fun extractSupers(node: TSNode, fileId: Long, source: SourceText): List<SuperRef> {
        // The same name at the same start line and column is kept once. The result is ordered by
        // line, then column, then name, so output follows source order.
        return extractJavaSupersFromHeader(node, fileId, source)
            .distinctBy { Triple(it.simpleName, it.nameRange.start.line0, it.nameRange.start.col0) }
            .sortedWith(compareBy({ it.nameRange.start.line0 }, { it.nameRange.start.col0 }, { it.simpleName }))
    }

    private fun extractJavaSupersFromHeader(node: TSNode, fileId: Long, source: SourceText): List<SuperRef> {
        // Only declarations that can carry extends/implements clauses are scanned.
        val allowed =
            node.type == "class_declaration" ||
                node.type == "interface_declaration" ||
                node.type == "enum_declaration" ||
                node.type == "record_declaration"
        // Annotation type declarations are in typeNodeTypes but are skipped here, so they yield no
        // supers.
        if (!allowed) return emptyList()

        // The header is the declaration text up to its body.
        val superHeader =
            extractSuperHeader(node, source) { ch ->
                ch.type.endsWith("_body") || ch.type == "class_body" || ch.type == "interface_body" || ch.type == "enum_body"
            }
        // Offsets found in this text are relative to the header; superHeader.startOffset turns
        // them into source offsets.
        val header = superHeader.text

        // - extends: stops at implements/permits
        // - interface: only extends, stopping at permits
        // - permits clauses are not collected
        val clauses = ArrayList<TopLevelClause>()
        fun addClause(keyword: String, stopWords: Set<String>) {
            val c = extractTopLevelClause(header, keyword, stopWords) ?: return
            clauses += c
        }

        // An interface's extends list names its supertypes. Other allowed types read extends
        // first, then implements, so clauses stay in header order.
        when (node.type) {
            "interface_declaration" -> {
                addClause("extends", setOf("permits"))
            }
            else -> {
                addClause("extends", setOf("implements", "permits"))
                addClause("implements", setOf("permits"))
            }
        }

        if (clauses.isEmpty()) return emptyList()

        val out = ArrayList<SuperRef>()
        for (clause in clauses) {
            var searchFrom = clause.startOffsetInHeader
            // Specs that are blank after trimming, such as from a trailing separator, are dropped.
            val specs = splitTopLevel(clause.text).map { it.trim() }.filter { it.isNotBlank() }
            for (spec in specs) {
                // Reduce the spec (e.g. "Base<T>" / "Map.Entry") to a simple name, falling back to its trailing identifier.
                val typeExpr = spec.substringBefore('(').trim()
                val simpleCandidate = NameNormalizer.simpleName(typeExpr).trim()
                // A spec that yields no usable identifier is skipped rather than failing the whole
                // clause.
                val simple = simpleCandidate.takeIf(::looksSimpleIdentifier) ?: extractTrailingIdentifier(typeExpr) ?: continue

                // Find the identifier occurrence INSIDE the keyword clause.
                // We search from `searchFrom` to preserve order and avoid duplicates.
                val clauseBeginIdx = clause.startOffsetInHeader
                val clauseEndIdx = clauseBeginIdx + clause.text.length
                // The first search starts after the previous spec. If that misses the clause, a
                // second search from the clause start is tried. A hit outside the clause bounds,
                // end included, drops the spec.
                val hit =
                    header.indexOf(simple, searchFrom).takeIf { it in clauseBeginIdx..clauseEndIdx }
                        ?: header.indexOf(simple, clause.startOffsetInHeader).takeIf { it in clauseBeginIdx..clauseEndIdx }
                        ?: continue

                // Moving past this spec's whole text, type arguments included, lets a repeated
                // name, as in "implements A<B>, B", match its own later occurrence and keeps
                // references in source order.
                searchFrom = hit - spec.indexOf(simple) + spec.length

                // For example, a header starting at offset 100 with a hit at 25 puts the name at
                // source offset 125.
                val nameStartOffset = superHeader.startOffset + hit
                out += superRefAtOffset(spec, simple, nameStartOffset, fileId, source)
            }
        }
        return out
    }

    override fun findMethodNameNode(node: TSNode, nodeType: String, source: SourceText): TSNode? {
        // Looks at the name field first, then identifier and property, and last the first
        // identifier anywhere under the node.
        return fieldChildOrNull(node, "name")
            ?: fieldChildOrNull(node, "identifier")
            ?: fieldChildOrNull(node, "property")
            ?: findFirstIdentifier(node)
    }

    override fun normalizeMethodName(nodeType: String, rawName: String): String {
        val trimmed = rawName.trim()
        // Blank input comes back as the trimmed, empty text, without normalizing.
        if (trimmed.isBlank()) return trimmed
        return NameNormalizer.simpleName(trimmed)
    }

    override fun isConstructorNode(nodeType: String, methodName: String, ownerSimpleName: String?): Boolean {
        // Any node type containing "constructor" counts, which covers compact constructors. So
        // does a method whose name equals the owner's simple name.
        return nodeType.contains("constructor") || (ownerSimpleName != null && methodName == ownerSimpleName)
    }

    override fun shouldVisitRefNode(nodeType: String): Boolean {
        // Only import declarations are sent to onVisitRefNode.
        return nodeType == "import_declaration"
    }

    override fun onVisitRefNode(node: TSNode, nodeType: String, ctx: WalkContext): List<renvonia.api.Ref> {
        if (nodeType != "import_declaration") return emptyList()
        val ref = extractJvmImportReference(node, ctx.fileId, ctx.source, lang)
        // A declaration from which no reference can be built gives an empty list instead of a null
        // entry.
        return ref?.let(::listOf) ?: emptyList()
    }

}
