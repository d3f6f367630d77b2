/*
 * Adapts the C# tree-sitter grammar to the shared extraction walker. The node type sets tell the
 * walker which nodes are types, methods, calls, constructor calls, method groups and member
 * accesses. For each using directive, the walker checks shouldVisitRefNode and then calls
 * onVisitRefNode, which parses the directive's text into an unresolved method reference. Base
 * types come from extractGenericSupers, which is then deduplicated and sorted by position. The
 * namespace comes from extractDeclaredModule, which takes node types and a keyword as arguments so
 * other profiles can reuse it.
 */
package renvonia.extract.common.lang

import renvonia.api.Lang
import renvonia.api.Range
import renvonia.api.Ref
import renvonia.api.SuperRef
import renvonia.extract.common.TreeSitterLanguageProfile
import renvonia.extract.common.WalkContext
import renvonia.extract.common.fieldChildOrNull
import renvonia.extract.common.findFirstIdentifier
import renvonia.extract.common.findNamedDescendant
import renvonia.extract.common.findSimpleNameRangeInNode
import renvonia.extract.common.forEachNamedChild
import renvonia.extract.common.looksTypeNode
import renvonia.extract.common.nodeText
import renvonia.extract.common.normalizeQualifiedName
import renvonia.extract.common.toRange
import renvonia.extract.common.unresolvedMethodReference
import renvonia.util.NameNormalizer
import renvonia.util.SourceText
import org.treesitter.TSLanguage
import org.treesitter.TSNode

/**
 * C# 语言适配配置。
 *
 * 负责映射 tree-sitter 节点到通用抽取语义，并将 using 指令转换为引用。
 */
class CSharpProfile(
    override val languageFactory: () -> TSLanguage,
) : TreeSitterLanguageProfile {
    override val lang = Lang.CSHARP

    override val typeNodeTypes = setOf(
        "class_declaration",
        "interface_declaration",
        "enum_declaration",
        "struct_declaration",
        "record_declaration",
    )

    override val methodNodeTypes = setOf(
        "method_declaration",
        "constructor_declaration",
        "destructor_declaration",
        "local_function_statement",
    )

    override val callNodeTypes = setOf("invocation_expression")

    /**
     * constructor_initializer covers the `: base(...)` and `: this(...)` chains on a constructor,
     * so they are recorded as constructor calls alongside `new` expressions.
     */
    override val ctorCallNodeTypes =
        setOf("object_creation_expression", "implicit_object_creation_expression", "constructor_initializer")

    override val methodReferenceNodeTypes: Set<String> = setOf("method_group")

    override val propertyAccessNodeTypes: Set<String> = setOf("member_access_expression")

    /**
     * Matches the C# named argument form, as in `f(count: 3)`.
     */
    override val namedArgSeparator: Char? = ':'

    override fun extractModuleName(root: TSNode, source: SourceText, relPath: String): String? =
        extractDeclaredModule(root, source, setOf("namespace_declaration", "file_scoped_namespace_declaration"), "namespace")

    /**
     * The generic helper can return the same base type through more than one container. Entries
     * are therefore keyed by simple name and start position, then ordered by line, column and
     * name, so the result does not depend on the order in which containers were found.
     */
    override fun extractSupers(node: TSNode, fileId: Long, source: SourceText): List<SuperRef> =
        extractGenericSupers(node, fileId, source)
            .distinctBy { Triple(it.simpleName, it.nameRange.start.line0, it.nameRange.start.col0) }
            .sortedWith(
                compareBy<SuperRef>(
                    { it.nameRange.start.line0 },
                    { it.nameRange.start.col0 },
                    { it.simpleName },
                )
            )

    /**
     * Tries the name field first, then the identifier and property fields, and finally the first
     * identifier anywhere in the node.
     */
    override fun findMethodNameNode(node: TSNode, nodeType: String, source: SourceText): TSNode? =
        fieldChildOrNull(node, "name")
            ?: fieldChildOrNull(node, "identifier")
            ?: fieldChildOrNull(node, "property")
            ?: findFirstIdentifier(node)

    /**
     * Blank input is returned trimmed instead of being normalized, so an empty name stays empty.
     */
    override fun normalizeMethodName(nodeType: String, rawName: String): String {
        val trimmed = rawName.trim()
        if (trimmed.isBlank()) return trimmed
        return NameNormalizer.simpleName(trimmed)
    }

    /**
     * A method counts as a constructor if its node type contains "constructor", or if its name
     * equals the owning type's simple name.
     */
    override fun isConstructorNode(nodeType: String, methodName: String, ownerSimpleName: String?): Boolean =
        nodeType.contains("constructor") || (ownerSimpleName != null && methodName == ownerSimpleName)

    override fun shouldVisitRefNode(nodeType: String): Boolean = nodeType == "using_directive"

    override fun onVisitRefNode(node: TSNode, nodeType: String, ctx: WalkContext): List<Ref> {
        // Repeats the shouldVisitRefNode check, so a call with any other node type yields no
        // references.
        if (nodeType != "using_directive") return emptyList()
        val usingRef = extractUsingRef(node, ctx.fileId, ctx.source) ?: return emptyList()
        return listOf(usingRef)
    }

    private fun extractUsingRef(node: TSNode, fileId: Long, source: SourceText): Ref? {
        val rawNode = nodeText(source, node).trim()
        if (rawNode.isBlank()) return null
        // Strips an optional global prefix, the using keyword and the trailing semicolon; for
        // example "global using static System.Math;" becomes "static System.Math".
        var clause = rawNode
            .removePrefix("global")
            .trim()
            .removePrefix("using")
            .trim()
            .removeSuffix(";")
            .trim()
        if (clause.isBlank()) return null

        val calleeName: String
        val qualifierText: String?
        val aliasSplit = clause.split("=", limit = 2)
        if (aliasSplit.size == 2) {
            val alias = aliasSplit[0].trim()
            val target = aliasSplit[1].trim()
            if (alias.isBlank() || target.isBlank()) return null
            calleeName = alias
            qualifierText = target
        } else {
            // The static marker is read before it is stripped, because it decides the branch
            // below.
            val isStatic = clause.startsWith("static ")
            clause = clause.removePrefix("static ").trim()
            if (clause.isBlank()) return null
            val importedPath = normalizeQualifiedName(clause).orEmpty()
            if (importedPath.isBlank()) return null
            if (!isStatic) {
                // A plain namespace import records the sentinel key as the callee and the
                // normalized path as the qualifier.
                calleeName = NAMESPACE_IMPORT_HINT_KEY
                qualifierText = importedPath
            } else {
                // A static import uses the simple name as the callee and the path minus ".callee"
                // as the qualifier. If that leaves nothing, or only the callee itself, the
                // qualifier is null. If the simple name is blank, the sentinel and the full path
                // are used instead.
                val simple = NameNormalizer.simpleName(importedPath)
                calleeName = simple.ifBlank { NAMESPACE_IMPORT_HINT_KEY }
                qualifierText = if (calleeName == NAMESPACE_IMPORT_HINT_KEY) {
                    importedPath
                } else {
                    importedPath.removeSuffix(".$calleeName").ifBlank { null }?.takeIf { it != calleeName }
                }
            }
        }

        // Points at the callee's text inside the directive when it can be found; otherwise the
        // range covers the whole directive.
        val nameRange = findSimpleNameRangeInNode(node, calleeName, fileId, source) ?: toRange(node, fileId, source)
        return unresolvedMethodReference(
            node,
            fileId,
            source,
            lang,
            calleeName,
            nameRange,
            qualifierText,
        )
    }

    companion object {
        /**
         * Sentinel callee name that marks an import of a whole namespace rather than of a single
         * member.
         */
        private const val NAMESPACE_IMPORT_HINT_KEY = "__namespace__"
    }
}

fun extractGenericSupers(
    node: TSNode,
    fileId: Long,
    source: SourceText
): List<SuperRef> {
    // Containers come first from fixed field names, then from named children whose type contains a
    // heritage keyword. The linked set drops repeats and keeps first-seen order.
    val containers =
        linkedSetOf<TSNode>().apply {
            listOf(
                    "superclass",
                    "super_interfaces",
                    "interfaces",
                    "base",
                    "base_list",
                    "extends",
                    "implements",
                    "heritage"
                )
                .forEach { fieldName -> node.fieldChildOrNull(fieldName)?.let { add(it) } }

            node.forEachNamedChild { child ->
                val type = child.type
                if (
                    type.contains("extends") ||
                        type.contains("implements") ||
                        type.contains("super") ||
                        type.contains("base") ||
                        type.contains("delegation") ||
                        type.contains("heritage")
                ) {
                    add(child)
                }
            }
        }

    val results = mutableListOf<SuperRef>()
    for (container in containers) {
        val candidates = mutableListOf<TSNode>()
        // The container itself is a candidate if it looks like a type node, and so is each direct
        // named child that does.
        if (container.type.looksTypeNode()) candidates += container
        container.forEachNamedChild { child ->
            if (child.type.looksTypeNode()) candidates += child
        }
        // Deduplicating by byte span stops a container and a child with the same span from
        // producing two entries.
        for (candidate in candidates.distinctBy { it.startByte to it.endByte }) {
            val display = nodeText(source, candidate).trim()
            if (display.isBlank()) continue
            val simpleName = NameNormalizer.simpleName(display)
            if (simpleName.isBlank()) continue

            // Falls back from the simple name's position, to the first identifier, to the whole
            // candidate node.
            val nameRange: Range =
                candidate.findSimpleNameRangeInNode(simpleName, fileId, source)
                    ?: candidate.findFirstIdentifier()?.toRange(fileId, source)
                    ?: candidate.toRange(fileId, source)
            results +=
                SuperRef(rawText = display, simpleName = simpleName, nameRange = nameRange)
        }
    }
    return results
}

fun extractDeclaredModule(
    root: TSNode,
    source: SourceText,
    nodeTypes: Set<String>,
    keyword: String
): String? {
    // Takes the first matching descendant, whether block-scoped or file-scoped, and returns null
    // if there is none.
    val declaration = root.findNamedDescendant { it in nodeTypes } ?: return null
    val explicitName =
        declaration.fieldChildOrNull("name")?.let { nodeText(source, it).normalizeQualifiedName() }
    if (!explicitName.isNullOrBlank()) return explicitName

    val headerText = nodeText(source, declaration)
    // Without a name field, the text after the first occurrence of the keyword is normalized. If
    // the keyword is absent, substringAfter yields the empty string.
    return headerText.substringAfter(keyword, "").normalizeQualifiedName()
}
