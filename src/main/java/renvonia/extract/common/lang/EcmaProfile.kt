/*
 * Supplies the JavaScript/TypeScript rules that a tree-sitter walk uses to turn syntax nodes into
 * supertypes, method names and unresolved METHOD_REFERENCE refs. Supertypes are read from the
 * header text of class and interface declarations. Method names are chosen from the node itself or
 * from the binding a function value is assigned to, then normalized, with `get_`/`set_` prefixes
 * for accessors. Binding visits record local names, local function names and require-imported
 * names in the WalkContext inside methods. shouldSkipCallRef and argument extraction read those
 * sets, so their results depend on which bindings the walk has already visited. Module specifiers
 * from `require` and import/export statements are normalized into paths and stored as ref
 * qualifiers.
 */
package renvonia.extract.common.lang

import renvonia.api.Lang
import renvonia.api.MatchKind
import renvonia.api.MethodDecl
import renvonia.api.MethodSig
import renvonia.api.PropertyAccessorDirection
import renvonia.api.Ref
import renvonia.api.RefKind
import renvonia.api.Resolution
import renvonia.api.SuperRef
import renvonia.extract.common.TopLevelClause
import renvonia.extract.common.TreeSitterLanguageProfile
import renvonia.extract.common.TypeContext
import renvonia.extract.common.WalkContext
import renvonia.extract.common.extractSuperHeader
import renvonia.extract.common.superRefAtOffset
import renvonia.extract.common.extractTopLevelClause
import renvonia.extract.common.splitTopLevel
import renvonia.extract.common.normalizePath
import renvonia.extract.common.qualifierFromCalleeText
import renvonia.extract.common.synthesizeImplicitConstructor
import renvonia.extract.common.fieldChildOrNull
import renvonia.extract.common.firstNamedChild
import renvonia.extract.common.findFirstIdentifier
import renvonia.extract.common.findRightMostIdentifier
import renvonia.extract.common.findNamedDescendant
import renvonia.extract.common.findArgumentContainer
import renvonia.extract.common.collectNamedDescendants
import renvonia.extract.common.forEachNamedChild
import renvonia.extract.common.isFunctionLikeInitializer
import renvonia.extract.common.isFunctionLikeNode
import renvonia.extract.common.isIdentifierNodeType
import renvonia.extract.common.startPointUtf16
import renvonia.extract.common.nodeText
import renvonia.extract.common.toRange
import renvonia.util.Ids
import renvonia.util.NameNormalizer
import renvonia.util.SourceText

import org.treesitter.TSNode

/**
 * Behaviour depends on lang, callNodeTypes, ctorCallNodeTypes and implicitConstructorNodeTypes,
 * which are read here but not defined in this class.
 */
abstract class EcmaProfile : TreeSitterLanguageProfile {
    /**
     * member_expression is the only node type treated as a property access.
     */
    override val propertyAccessNodeTypes: Set<String> = setOf("member_expression")
    /**
     * These parentheses and TypeScript cast/assertion forms leave the wrapped value as it is, so a
     * property access is looked for through them; inferNameFromEnclosingContext climbs through the
     * same five types.
     */
    override val propertyAccessTransparentWrapperNodeTypes: Set<String> = setOf(
        "parenthesized_expression",
        "as_expression",
        "satisfies_expression",
        "type_assertion",
        "non_null_expression"
    )

    /**
     * Always reports no module name for these languages.
     */
    override fun extractModuleName(root: TSNode, source: SourceText, relPath: String): String? = null

    /**
     * distinctBy keeps the first of each duplicate, and the extends clause is collected before
     * implements, so the extends entry survives when both clauses give the same name at the same
     * position.
     */
    override fun extractSupers(node: TSNode, fileId: Long, source: SourceText): List<SuperRef> {
        // Duplicates at the same name and position are collapsed. Results are ordered by position,
        // with the name and raw text as tie-breaker, so output is stable whatever order the clauses
        // were found in.
        return extractEcmaSupersFromHeader(node, fileId, source)
            .distinctBy { Triple(it.simpleName, it.nameRange.start.line0, it.nameRange.start.col0) }
            .sortedWith(
                compareBy<SuperRef>(
                    { it.nameRange.start.line0 },
                    { it.nameRange.start.col0 },
                    { "${it.simpleName}\u0000${it.rawText}" }
                )
            )
    }

    /**
     * Extracts the `extends` and `implements` supertypes from the declaration header text.
     */
    private fun extractEcmaSupersFromHeader(node: TSNode, fileId: Long, source: SourceText): List<SuperRef> {
        // Only these three declaration types are searched for heritage clauses; any other node
        // type yields no supertypes.
        if (node.type != "class_declaration" &&
            node.type != "abstract_class_declaration" &&
            node.type != "interface_declaration"
        ) {
            return emptyList()
        }
        // The predicate marks the child that begins the body, either a type ending in `_body` or
        // `object`; only the text before it is searched, and header.startOffset is later added to
        // offsets within that text.
        val header = extractSuperHeader(node, source) { child ->
            val t = child.type
            t.endsWith("_body") || t == "class_body" || t == "object"
        }
        val headerText = header.text
        val out = mutableListOf<SuperRef>()

        val clauses = mutableListOf<TopLevelClause>()
        // The extends clause stops at `implements`, so for `extends Base implements Api` it holds
        // `Base` only, while the implements clause runs to the end of the header.
        extractTopLevelClause(
            header = headerText,
            keyword = "extends",
            stopKeywords = setOf("implements")
        )?.let(clauses::add)
        extractTopLevelClause(
            header = headerText,
            keyword = "implements",
            stopKeywords = emptySet()
        )?.let(clauses::add)
        // A header with neither keyword yields no supertypes, without splitting any text.
        if (clauses.isEmpty()) return emptyList()

        // Clauses are handled extends first, then implements, and every offset below is measured
        // within headerText.
        for (clause in clauses) {
            // Worked example: if a clause starts at header offset 16 and its first entry `Base` is
            // found at 16, the cursor becomes 16 - 0 + 4 = 20, so the next entry is searched from
            // offset 20.
            var cursor = clause.startOffsetInHeader
            splitTopLevel(clause.text)
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .forEach { entry ->
                    val typePart = entry.substringBefore('(').trim()
                    // An entry whose normalized name is blank produces no SuperRef and leaves the
                    // cursor where it was.
                    val simpleName = NameNormalizer.simpleName(typePart).trim()
                    if (simpleName.isBlank()) return@forEach
                    // The bounds are inclusive, so a match starting exactly at the clause end is
                    // still accepted.
                    val clauseEnd = clause.startOffsetInHeader + clause.text.length
                    // Prefer the next occurrence after the previous match, then any occurrence within the clause.
                    val localIdx = sequenceOf(
                        headerText.indexOf(simpleName, startIndex = cursor, ignoreCase = false)
                            .takeIf { it >= clause.startOffsetInHeader && it <= clauseEnd },
                        headerText.indexOf(simpleName, startIndex = clause.startOffsetInHeader, ignoreCase = false)
                            .takeIf { it >= clause.startOffsetInHeader && it <= clauseEnd }
                    ).firstOrNull { it != null } ?: return@forEach
                    // Move the cursor past this entry's whole text, type arguments included, so the
                    // next entry is searched after it. The order of entries within a clause
                    // matches the order of the text.
                    cursor = localIdx - entry.indexOf(simpleName) + entry.length
                    // Adding header.startOffset turns the header-relative index into an offset in
                    // the source, from which superRefAtOffset builds the name range.
                    out += superRefAtOffset(
                        rawText = entry,
                        simpleName = simpleName,
                        startOffset = header.startOffset + localIdx,
                        fileId = fileId,
                        source = source
                    )
                }
        }
        return out
    }

    /**
     * For function values the binding they are assigned to is tried first, so `const load = () =>
     * {}` is named by `load`; a named function expression falls back to its own name field.
     */
    override fun findMethodNameNode(node: TSNode, nodeType: String, source: SourceText): TSNode? {
        if (nodeType == "function_expression" || nodeType == "arrow_function" || nodeType == "generator_function") {
            return inferNameFromEnclosingContext(node)
                ?: node.fieldChildOrNull("name")
                ?: node.fieldChildOrNull("property")
        }
        // Tries the name field, then property, then identifier, and as a last resort the first
        // identifier found within the node.
        return node.fieldChildOrNull("name")
            ?: node.fieldChildOrNull("property")
            ?: node.fieldChildOrNull("name")
            ?: node.fieldChildOrNull("identifier")
            ?: node.fieldChildOrNull("property")
            ?: node.findFirstIdentifier()
    }

    /**
     * Leaves callback labels, computed names such as `[Symbol.iterator]` and private `#names`
     * unchanged, strips one matching pair of quotes or backticks so `'load'` gives `load`, and
     * passes everything else to NameNormalizer.simpleName.
     */
    override fun normalizeMethodName(nodeType: String, rawName: String): String {
        val trimmed = rawName.trim()
        // Blank input comes back trimmed rather than normalized.
        if (trimmed.isBlank()) return trimmed
        if (trimmed.endsWith("() callback")) return trimmed
        if (trimmed.startsWith("[") && trimmed.endsWith("]")) return trimmed
        if (trimmed.startsWith("#")) return trimmed

        if ((trimmed.startsWith("'") && trimmed.endsWith("'")) ||
            (trimmed.startsWith("\"") && trimmed.endsWith("\"")) ||
            (trimmed.startsWith("`") && trimmed.endsWith("`"))
        ) {
            return trimmed.substring(1, trimmed.length - 1)
        }
        return NameNormalizer.simpleName(trimmed)
    }

    /**
     * Accessors get a prefix so that `get size()` and `set size(v)` become `get_size` and
     * `set_size` instead of sharing the name `size`.
     */
    override fun normalizeMethodName(node: TSNode, nodeType: String, rawName: String, source: SourceText): String {
        val normalized = normalizeMethodName(nodeType, rawName)
        // Only method nodes are prefixed; a blank normalized name is returned unprefixed.
        if (nodeType in setOf("method_definition", "method_signature", "abstract_method_signature") &&
            normalized.isNotBlank()
        ) {
            return when (propertyAccessorDirection(node, nodeType, rawName, source)) {
                PropertyAccessorDirection.GETTER -> "get_$normalized"
                PropertyAccessorDirection.SETTER -> "set_$normalized"
                null -> normalized
            }
        }
        return normalized
    }

    /**
     * Finds an accessor keyword in two ways: first from the syntax tokens before the name, then
     * from the source text in front of the name.
     */
    override fun propertyAccessorDirection(
        node: TSNode,
        nodeType: String,
        rawName: String,
        source: SourceText
    ): PropertyAccessorDirection? {
        // Non-method nodes and methods with no name field are never accessors.
        if (nodeType !in setOf("method_definition", "method_signature", "abstract_method_signature")) return null
        val nameNode = node.fieldChildOrNull("name") ?: return null
        // The scan stops at the first child that ends after the name starts, so a method literally
        // named `get`, whose name node is that child, is not mistaken for the keyword.
        for (index in 0 until node.childCount) {
            val child = node.getChild(index)
            if (child.endByte > nameNode.startByte) break
            when (child.type) {
                "get" -> return PropertyAccessorDirection.GETTER
                "set" -> return PropertyAccessorDirection.SETTER
            }
        }
        // Text fallback: for `static get value()` with rawName `value`, the text before `(` and
        // then before `value` is `static get `.
        val prefix = nodeText(source, node).substringBefore('(').substringBefore(rawName)
        val directivePrefix = prefix.replace(Regex("/\\*[\\s\\S]*?\\*/|//[^\\r\\n]*"), " ").trim()
        return when {
            // `get` or `set` must stand alone or follow whitespace: `static get` (index 6 is a
            // space) gives GETTER, while a prefix ending in `budget` (index 2 is `d`) gives null.
            directivePrefix.endsWith("get") && (directivePrefix.length == 3 || directivePrefix[directivePrefix.length - 4].isWhitespace())
            -> PropertyAccessorDirection.GETTER
            directivePrefix.endsWith("set") && (directivePrefix.length == 3 || directivePrefix[directivePrefix.length - 4].isWhitespace())
            -> PropertyAccessorDirection.SETTER
            else -> null
        }
    }

    /**
     * Top-level capitalized function declarations count as constructors, e.g. `function
     * Person(name) {}`, and inside a type a method named like its owner does too.
     */
    override fun isConstructorNode(nodeType: String, methodName: String, ownerSimpleName: String?): Boolean {
        // This is a substring match on the node type, so any type whose name contains
        // `constructor` qualifies.
        if (nodeType.contains("constructor")) return true
        if (methodName == "constructor") return true
        if (ownerSimpleName == null && nodeType == "function_declaration") {
            if (methodName.firstOrNull()?.isUpperCase() == true) return true
        }
        return ownerSimpleName != null && methodName == ownerSimpleName
    }

    /**
     * Climbs through parentheses and casts to the binding that receives a function value, e.g.
     * `obj.handler = function () {}` gives `handler` and `{ onClick: () => {} }` gives `onClick`.
     */
    internal fun inferNameFromEnclosingContext(node: TSNode): TSNode? {
        // A node with no parent, such as the root, has no enclosing binding and yields null.
        val parent = node.parent.takeIf { !it.isNull() } ?: return null
        return when (parent.type) {
            "parenthesized_expression",
            "as_expression",
            "satisfies_expression",
            "type_assertion",
            "non_null_expression" -> inferNameFromEnclosingContext(parent)
            "variable_declarator" -> parent.fieldChildOrNull("name")?.let { nameNodeFromExpression(it) }
            "field_definition", "public_field_definition" -> parent.fieldChildOrNull("name")?.let { nameNodeFromExpression(it) }
            "property_signature" -> parent.fieldChildOrNull("name")?.let { nameNodeFromExpression(it) }
            "assignment_expression" -> (parent.fieldChildOrNull("left") ?: parent.firstNamedChild())?.let { nameNodeFromExpression(it) }
            "property", "pair", "pair_pattern", "property_assignment" -> (
                parent.fieldChildOrNull("key")
                    ?: parent.fieldChildOrNull("name")
                    ?: parent.fieldChildOrNull("property")
                    ?: parent.firstNamedChild()
                )?.let { nameNodeFromExpression(it) }
            else -> null
        }
    }

    /**
     * Name-like nodes, including computed names and string keys, are returned whole so that
     * normalizeMethodName can later strip brackets or quotes; member and subscript expressions
     * give their property or rightmost identifier; anything else gives its name, property or first
     * identifier.
     */
    private fun nameNodeFromExpression(node: TSNode): TSNode? {
        if (node.isNull()) return null
        val type = node.type
        return when {
            type == "identifier" ||
                type == "type_identifier" ||
                type == "simple_identifier" ||
                type == "name" ||
                type == "property_identifier" ||
                type == "private_property_identifier" ||
                type == "computed_property_name" ||
                type == "string" ||
                type == "template_string" -> node
            type.contains("member_expression") ||
                type == "member_access_expression" ||
                type == "subscript_expression" -> {
                node.fieldChildOrNull("property")
                    ?: node.fieldChildOrNull("name")
                    ?: node.findRightMostIdentifier()
            }
            else -> {
                node.fieldChildOrNull("name")
                    ?: node.fieldChildOrNull("property")
                    ?: node.findFirstIdentifier()
            }
        }
    }

    /**
     * Two skip rules. In JavaScript, a qualified call whose root is a local variable not loaded by
     * `require` is dropped, e.g. `list.push(x)` after `const list = []`. In any language, an
     * unqualified call to a local name that is not a local function is dropped, e.g. `cb()` after
     * `const cb = getCb()`, while `f()` after `const f = () => 1` is kept.
     */
    override fun shouldSkipCallRef(
        calleeName: String,
        qualifierText: String?,
        isCtor: Boolean,
        isMethodRef: Boolean,
        ctx: WalkContext
    ): Boolean {
        if (lang == Lang.JAVASCRIPT &&
            !isMethodRef &&
            !isCtor &&
            !qualifierText.isNullOrBlank()
        ) {
            // The root is the text before the first `?.` or `.`, so `a?.b.c` and `a.b.c` both give
            // `a`.
            val localRoot = qualifierText.substringBefore("?.").substringBefore('.').trim()
            if (localRoot.isNotBlank() &&
                ctx.activeLocalNames().contains(localRoot) &&
                !ctx.activeLocalImportNames().contains(localRoot)
            ) {
                return true
            }
        }
        if (!isMethodRef &&
            !isCtor &&
            qualifierText.isNullOrBlank() &&
            ctx.activeLocalNames().contains(calleeName) &&
            !ctx.activeLocalFunctionNames().contains(calleeName)
        ) {
            return true
        }
        return false
    }

    /**
     * Only declarators and assignments are binding nodes; declarators record locals, assignments
     * only record `require` imports.
     */
    override fun shouldVisitBindingNode(nodeType: String): Boolean {
        return nodeType == "variable_declarator" || nodeType == "assignment_expression"
    }

    override fun onVisitBindingNode(node: TSNode, nodeType: String, ctx: WalkContext) {
        if (nodeType == "variable_declarator") {
            handleVariableDeclarator(node, ctx)
        }
        if (nodeType == "assignment_expression") {
            trackAssignmentImportName(node, ctx)
        }
    }

    /**
     * The `parameter` substring match also takes in types whose names merely contain it, such as
     * parameter lists, besides single parameters.
     */
    override fun shouldVisitRefNode(nodeType: String): Boolean {
        return nodeType in callNodeTypes ||
            nodeType == "variable_declarator" ||
            nodeType == "assignment_expression" ||
            nodeType == "import_statement" ||
            nodeType == "export_statement" ||
            nodeType == "import_declaration" ||
            nodeType == "export_declaration" ||
            nodeType == "import_clause" ||
            nodeType == "export_clause" ||
            nodeType == "pair" ||
            nodeType == "pair_pattern" ||
            nodeType.contains("parameter")
    }

    /**
     * Refs from each matching branch are appended in a fixed order: declarator, import/export,
     * object pair, assignment, call, parameter.
     */
    override fun onVisitRefNode(node: TSNode, nodeType: String, ctx: WalkContext): List<Ref> {
        val refs = mutableListOf<Ref>()
        if (nodeType == "variable_declarator") {
            refs += extractEcmaVariableDeclaratorRefs(node, ctx.fileId, ctx.source, ctx.callerMethodId, ctx.relPath)
        }
        if (nodeType in setOf("import_statement", "export_statement", "import_declaration", "export_declaration", "import_clause", "export_clause")) {
            refs += extractEcmaImportExportRefs(node, ctx.fileId, ctx.source, ctx.relPath)
        }
        if (nodeType == "pair" || nodeType == "pair_pattern") {
            extractObjectPairKeyRef(node, ctx.fileId, ctx.source, ctx.callerMethodId)?.let { refs += it }
        }
        if (nodeType == "assignment_expression") {
            refs += extractEcmaAssignmentRefs(node, ctx.fileId, ctx.source, ctx.callerMethodId, ctx.relPath)
        }
        // The local name sets are read once per call node and passed to argument extraction, which
        // drops arguments that are plain local variables.
        if (nodeType in callNodeTypes) {
            val activeNames = ctx.activeLocalNames()
            val activeFunctionNames = ctx.activeLocalFunctionNames()
            refs += extractArgumentIdentifierRefs(node, ctx.fileId, ctx.source, ctx.callerMethodId, activeNames, activeFunctionNames)
            refs += extractEcmaCallQualifierRefs(node, ctx.fileId, ctx.source, ctx.callerMethodId)
        }
        if (nodeType.contains("parameter")) {
            extractParameterDefaultRef(node, ctx.fileId, ctx.source, ctx.callerMethodId)?.let { refs += it }
        }
        return refs
    }

    override fun onLeaveTypeNode(node: TSNode, typeCtx: TypeContext, ctx: WalkContext): List<MethodDecl> {
        // An implicit constructor is synthesized only when the walk counted no constructor for
        // this type and the node type is listed in implicitConstructorNodeTypes.
        if ((ctx.constructorCountByTypeId[typeCtx.typeId] ?: 0) != 0) return emptyList()
        if (typeCtx.nodeType !in implicitConstructorNodeTypes) return emptyList()
        return synthesizeImplicitConstructor(node, typeCtx, ctx, lang, MethodSig(0, 0, false, emptyList()))
    }

    /**
     * Every identifier under the declarator's name node is recorded, all at the declarator's start
     * position, and also flagged as a function or `require` import according to the initializer.
     */
    private fun handleVariableDeclarator(node: TSNode, ctx: WalkContext) {
        // Bindings outside any method are not recorded, so they never cause a call ref to be
        // skipped.
        if (ctx.currentMethod == null) return
        val initializer = node.fieldChildOrNull("value") ?: node.fieldChildOrNull("initializer")
        val isFunctionLike = initializer != null && isFunctionLikeInitializer(initializer)
        // Both `require('m')` and `require('m').x` mark the names as imports.
        val isRequireImported = initializer != null && extractRequireModulePath(initializer, ctx.source, ctx.relPath) != null
        val nameNode = node.fieldChildOrNull("name") ?: node.firstNamedChild()
        val line0 = node.startPointUtf16(ctx.source).row
        val col0 = node.startPointUtf16(ctx.source).column
        nameNode?.collectNamedDescendants { nodeType ->
            nodeType == "identifier" ||
                nodeType == "property_identifier" ||
                nodeType == "shorthand_property_identifier"
        }?.forEach { id ->
            val name = nodeText(ctx.source, id).trim()
            if (name.isNotBlank()) {
                ctx.recordLocalName(name, line0, col0)
                if (isFunctionLike) {
                    ctx.recordLocalFunctionName(name, line0, col0)
                }
                if (isRequireImported) {
                    ctx.recordLocalImportName(name, line0, col0)
                }
            }
        }
    }

    /**
     * Only an assignment of a `require` result to a plain identifier, e.g. `fs = require('fs')`,
     * marks that identifier as an import; member targets are ignored.
     */
    private fun trackAssignmentImportName(node: TSNode, ctx: WalkContext) {
        if (ctx.currentMethod == null) return
        val left = node.fieldChildOrNull("left") ?: return
        if (left.type != "identifier") return
        val right = node.fieldChildOrNull("right") ?: return
        if (extractRequireModulePath(right, ctx.source, ctx.relPath) == null) return
        val name = nodeText(ctx.source, left).trim()
        if (name.isNotBlank()) {
            val start = node.startPointUtf16(ctx.source)
            ctx.recordLocalImportName(name, start.row, start.column)
        }
    }

    /**
     * Each identifier in an import or export becomes a ref with no caller and the normalized
     * module path as qualifier; for `import { a as b } from './m'` both `a` and `b` yield refs.
     * The result is deduplicated and sorted by position.
     */
    private fun extractEcmaImportExportRefs(
        node: TSNode,
        fileId: Long,
        source: SourceText,
        relPath: String
    ): List<Ref> {
        // `export class/function/const ...` names no imported or re-exported binding; the walk
        // extracts the declaration itself, so its body must not turn into export refs.
        if (node.fieldChildOrNull("declaration") != null) return emptyList()
        // For an import clause the module string lives on the enclosing statement, so `import { a
        // } from './a'` visited at its clause still gets `./a`.
        val parent = node.parent
        // With a parent present only its `source` field is consulted; otherwise the node's own string literal is used.
        val sourceNode = node.fieldChildOrNull("source")
            ?: if (!parent.isNull()) parent.fieldChildOrNull("source")
            else node.findNamedDescendant { it == "string" }
        // A missing source, as in `export { x }`, or a specifier that normalizes to blank leaves
        // the qualifier null.
        val moduleSpecifier = sourceNode?.let { nodeText(source, it) }
            ?.let { normalizeEcmaModuleSpecifier(it, relPath) }
            ?.takeIf { it.isNotBlank() }
        return node.collectNamedDescendants { nodeType ->
            nodeType == "identifier" ||
                nodeType == "property_identifier" ||
                nodeType == "shorthand_property_identifier"
        }.mapNotNull { identifier ->
            val name = nodeText(source, identifier)
                .trim()
                .trim('`', '\'', '"')
            // Names equal to `type` are dropped, as are names that are blank after trimming
            // quotes.
            if (name.isBlank() || name == "type") return@mapNotNull null
            Ref(
                id = Ids.refId(fileId, toRange(identifier, fileId, source), "METHOD_REFERENCE"),
                lang = lang,
                kind = RefKind.METHOD_REFERENCE,
                callerMethodId = null,
                fileId = fileId,
                exprRange = toRange(node, fileId, source),
                calleeName = name,
                calleeNameRange = toRange(identifier, fileId, source),
                qualifierText = moduleSpecifier,
                argCount = -1,
                namedArgNames = emptyList(),
                resolution = Resolution(MatchKind.UNRESOLVED, null, longArrayOf())
            )
        }
            .distinctBy { Triple(it.calleeNameRange.start.line0, it.calleeNameRange.start.col0, it.calleeName) }
            .sortedWith(
                compareBy<Ref>(
                    { it.calleeNameRange.start.line0 },
                    { it.calleeNameRange.start.col0 },
                    { it.calleeName }
                )
            )
    }

    /**
     * A `require` assignment yields a single ref qualified by the module path, with no caller.
     * Otherwise the rightmost identifier of the target's object part is referenced, e.g. `Config`
     * in `Config.defaults = x`, and the right side is referenced as a function value, e.g.
     * `handleClick` in `el.onclick = handleClick`.
     */
    private fun extractEcmaAssignmentRefs(
        node: TSNode,
        fileId: Long,
        source: SourceText,
        callerMethodId: Long?,
        relPath: String
    ): List<Ref> {
        val refs = mutableListOf<Ref>()
        val left = node.fieldChildOrNull("left") ?: return refs
        val right = node.fieldChildOrNull("right")
        // Only a plain identifier target can take the `require` path, so `module.exports =
        // require('./x')` goes through the general path below.
        if (right != null && left.type == "identifier") {
            extractRequireModulePath(right, source, relPath)?.let { modulePath ->
                buildMethodReferenceRef(
                    exprNode = node,
                    nameNode = left,
                    qualifierText = modulePath,
                    fileId = fileId,
                    callerMethodId = null,
                    source = source
                )?.let { ref -> return listOf(ref) }
            }
        }
        val qualifierNode = left.fieldChildOrNull("object")
            ?: (if (left.type == "member_expression" || left.type == "subscript_expression") left.firstNamedChild() else null)
        val rightMostIdentifier = qualifierNode?.findRightMostIdentifier()
        if (rightMostIdentifier != null) {
            buildMethodReferenceRef(
                exprNode = left,
                nameNode = rightMostIdentifier,
                qualifierText = null,
                fileId = fileId,
                callerMethodId = callerMethodId,
                source = source
            )?.let { refs += it }
        }
        if (right != null) {
            extractMethodRefFromExpressionNode(right, fileId, source, callerMethodId)?.let { refs += it }
        }
        // A name reached through both the target and the right side at one position is kept once.
        return refs.distinctBy { Triple(it.calleeNameRange.start.line0, it.calleeNameRange.start.col0, it.calleeName) }
    }

    /**
     * With a `require` initializer, every identifier in the name gets a ref qualified by the
     * module path. Otherwise only a capitalized name bound to a call, identifier or member
     * expression is referenced: `const Foo = makeFoo()` yields `Foo`, while `const foo =
     * makeFoo()` and `const Foo = 5` yield nothing.
     */
    private fun extractEcmaVariableDeclaratorRefs(
        node: TSNode,
        fileId: Long,
        source: SourceText,
        callerMethodId: Long?,
        relPath: String
    ): List<Ref> {
        val nameNode = node.fieldChildOrNull("name")
            ?: return emptyList()
        val valueNode = node.fieldChildOrNull("value")
            ?: node.fieldChildOrNull("initializer")
            ?: return emptyList()
        extractRequireModulePath(valueNode, source, relPath)?.let { modulePath ->
            return nameNode.collectNamedDescendants { nodeType ->
                nodeType == "identifier" ||
                    nodeType == "property_identifier" ||
                    nodeType == "shorthand_property_identifier"
            }.mapNotNull { identifierNode ->
                buildMethodReferenceRef(
                    exprNode = node,
                    nameNode = identifierNode,
                    qualifierText = modulePath,
                    fileId = fileId,
                    callerMethodId = null,
                    source = source
                )
            }
        }
        val rightMostIdentifier = nameNode.findRightMostIdentifier()
            ?: return emptyList()
        val localName = nodeText(source, rightMostIdentifier).trim()
        if (localName.isBlank() || !localName.first().isUpperCase() ||
            (!callNodeTypes.contains(valueNode.type) &&
                valueNode.type != "identifier" &&
                !(valueNode.type.contains("member_expression")))
        ) {
            return emptyList()
        }
        return listOfNotNull(
            buildMethodReferenceRef(
                exprNode = node,
                nameNode = rightMostIdentifier,
                qualifierText = null,
                fileId = fileId,
                callerMethodId = callerMethodId,
                source = source
            )
        )
    }

    /**
     * Accepts `require('m')` and a property read on it such as `require('m').parse`; the callee
     * text must be exactly `require`, and the first string under the arguments is the specifier.
     */
    private fun extractRequireModulePath(valueNode: TSNode, source: SourceText, relPath: String): String? {
        val callNode = when {
            callNodeTypes.contains(valueNode.type) -> valueNode
            valueNode.type.contains("member_expression") -> {
                val objectNode = valueNode.fieldChildOrNull("object")
                if (objectNode != null && callNodeTypes.contains(objectNode.type)) objectNode else null
            }
            else -> null
        } ?: return null
        val callee = callNode.fieldChildOrNull("function") ?: callNode.fieldChildOrNull("name") ?: callNode.firstNamedChild() ?: return null
        if (nodeText(source, callee).trim() != "require") return null
        val args = callNode.fieldChildOrNull("arguments") ?: return null
        val stringNode = args.findNamedDescendant { it == "string" } ?: return null
        val rawSpecifier = nodeText(source, stringNode).trim()
        if (rawSpecifier.isBlank()) return null
        return normalizeEcmaModuleSpecifier(rawSpecifier, relPath).takeIf { it.isNotBlank() }
    }

    /**
     * Only a capitalized receiver is referenced: `Math.max(a, b)` gives `Math`, `Foo.Bar.baz()`
     * gives the rightmost identifier of `Foo.Bar`, and `obj.m()` gives nothing.
     */
    private fun extractEcmaCallQualifierRefs(
        node: TSNode,
        fileId: Long,
        source: SourceText,
        callerMethodId: Long?
    ): List<Ref> {
        val callee = node.fieldChildOrNull("function")
            ?: node.fieldChildOrNull("expression")
            ?: node.fieldChildOrNull("name")
            ?: return emptyList()
        if (!callee.type.contains("member_expression") &&
            callee.type != "subscript_expression" &&
            callee.type != "member_access_expression") {
            return emptyList()
        }
        val objectNode = callee.fieldChildOrNull("object")
            ?: callee.firstNamedChild()
            ?: return emptyList()
        // A call result, e.g. `new Foo().bar()`, names no receiver; the call emits its own ref.
        if (objectNode.type in callNodeTypes || objectNode.type in ctorCallNodeTypes) return emptyList()
        val rightMostIdentifier = objectNode.findRightMostIdentifier()
            ?: return emptyList()
        val identifier = nodeText(source, rightMostIdentifier).trim()
        if (identifier.isBlank() || !identifier.first().isUpperCase()) return emptyList()
        return listOfNotNull(
            buildMethodReferenceRef(
                exprNode = node,
                nameNode = rightMostIdentifier,
                qualifierText = null,
                fileId = fileId,
                callerMethodId = callerMethodId,
                source = source
            )
        )
    }

    /**
     * A key is referenced only when its value is a function or an identifier, so `{ onLoad:
     * handler }` yields `onLoad`, while `{ size: 3 }` yields nothing.
     */
    private fun extractObjectPairKeyRef(
        node: TSNode,
        fileId: Long,
        source: SourceText,
        callerMethodId: Long?
    ): Ref? {
        val keyNode = node.fieldChildOrNull("key") ?: node.firstNamedChild() ?: return null
        // Without a value field, the second named child is taken as the value; a pair with fewer
        // than two named children yields nothing.
        val valueNode = node.fieldChildOrNull("value")
            ?: (if (node.namedChildCount >= 2) node.getNamedChild(1).takeIf { !it.isNull() } else null)
            ?: return null
        val isFunctionRef = isFunctionLikeNode(valueNode.type) || isIdentifierNodeType(valueNode.type)
        if (!isFunctionRef) return null

        val rightMostIdentifier = keyNode.findRightMostIdentifier() ?: return null
        return buildMethodReferenceRef(
            exprNode = node,
            nameNode = rightMostIdentifier,
            qualifierText = null,
            fileId = fileId,
            callerMethodId = callerMethodId,
            source = source
        )
    }

    /**
     * Each argument becomes a function-value ref unless it is blank, an inline function, or a
     * local variable that is not a local function. `arr.map(format)` yields `format`, while
     * `arr.map(x => x)` yields nothing. Nodes of type `argument` are unwrapped one level before
     * the same tests are applied.
     */
    private fun extractArgumentIdentifierRefs(
        callNode: TSNode,
        fileId: Long,
        source: SourceText,
        callerMethodId: Long?,
        activeLocalNames: Set<String>,
        activeLocalFunctionNames: Set<String>
    ): List<Ref> {
        val argsNode = callNode.fieldChildOrNull("arguments")
            ?: callNode.fieldChildOrNull("argument_list")
            ?: callNode.fieldChildOrNull("value_arguments")
            ?: callNode.findArgumentContainer()
            ?: return emptyList()

        val out = mutableListOf<Ref>()
        argsNode.forEachNamedChild { arg ->
            val value = nodeText(source, arg).trim()
            val callableRef = when {
                value.isBlank() -> null
                isFunctionLikeNode(arg.type) -> null
                isIdentifierNodeType(arg.type) && activeLocalNames.contains(value) && !activeLocalFunctionNames.contains(value) -> null
                arg.type == "argument" -> {
                    val inner = arg.firstNamedChild()
                    when {
                        inner == null -> null
                        isFunctionLikeNode(inner.type) -> null
                        isIdentifierNodeType(inner.type) && activeLocalNames.contains(nodeText(source, inner).trim()) &&
                            !activeLocalFunctionNames.contains(nodeText(source, inner).trim()) -> null
                        else -> extractMethodRefFromExpressionNode(inner, fileId, source, callerMethodId)
                    }
                }
                else -> extractMethodRefFromExpressionNode(arg, fileId, source, callerMethodId)
            }
            if (callableRef != null) out.add(callableRef)
        }
        // Deduplication is by position only, so one ref is kept per name position.
        return out.distinctBy { it.calleeNameRange.start.line0 to it.calleeNameRange.start.col0 }
    }

    /**
     * A default value such as `cb = noop` yields a ref for `noop`.
     */
    private fun extractParameterDefaultRef(
        parameterNode: TSNode,
        fileId: Long,
        source: SourceText,
        callerMethodId: Long?
    ): Ref? {
        val defaultNode = parameterNode.fieldChildOrNull("value")
            ?: parameterNode.fieldChildOrNull("initializer")
            ?: parameterNode.fieldChildOrNull("default")
            ?: parameterNode.fieldChildOrNull("right")
            ?: return null
        return extractMethodRefFromExpressionNode(defaultNode, fileId, source, callerMethodId)
    }

    /**
     * The rightmost identifier of the expression is the callee name, and the qualifier comes from
     * qualifierFromCalleeText applied to the whole expression text; expressions with no
     * identifier, such as numeric literals, yield nothing.
     */
    private fun extractMethodRefFromExpressionNode(
        exprNode: TSNode,
        fileId: Long,
        source: SourceText,
        callerMethodId: Long?
    ): Ref? {
        if (exprNode.isNull()) return null
        // Calls and constructor calls are not treated as function values, so `f(g())` gives no
        // argument ref for `g`.
        if (exprNode.type in callNodeTypes || exprNode.type in ctorCallNodeTypes) return null

        val calleeNameNode = exprNode.findRightMostIdentifier()
            ?: return null
        val calleeName = nodeText(source, calleeNameNode).trim()
        if (calleeName.isBlank()) return null

        val exprText = nodeText(source, exprNode).trim()
        val qualifierText = qualifierFromCalleeText(exprText, calleeName)

        return buildMethodReferenceRef(
            exprNode = exprNode,
            nameNode = calleeNameNode,
            qualifierText = qualifierText,
            fileId = fileId,
            callerMethodId = callerMethodId,
            source = source
        )
    }

    /**
     * The id comes from the file, the callee name range and the kind label, so two refs at the
     * same name range get the same id. argCount -1 and an empty named-argument list fill fields
     * that do not apply to a reference, and resolution begins as UNRESOLVED.
     */
    private fun buildMethodReferenceRef(
        exprNode: TSNode,
        nameNode: TSNode,
        qualifierText: String?,
        fileId: Long,
        callerMethodId: Long?,
        source: SourceText
    ): Ref? {
        // Quotes and backticks are trimmed, so a string key `'on-load'` gives the name `on-load`.
        val calleeName = nodeText(source, nameNode).trim().trim('`', '\'', '"')
        if (calleeName.isBlank()) return null

        val calleeNameRange = toRange(nameNode, fileId, source)
        return Ref(
            id = Ids.refId(fileId, calleeNameRange, "METHOD_REFERENCE"),
            lang = lang,
            kind = RefKind.METHOD_REFERENCE,
            callerMethodId = callerMethodId,
            fileId = fileId,
            exprRange = toRange(exprNode, fileId, source),
            calleeName = calleeName,
            calleeNameRange = calleeNameRange,
            qualifierText = qualifierText,
            argCount = -1,
            namedArgNames = emptyList(),
            resolution = Resolution(MatchKind.UNRESOLVED, null, longArrayOf())
        )
    }

    /**
     * For relPath `src/app/main.ts`, `'./util.js'` becomes `./util`, then `src/app/./util`, which
     * is passed to normalizePath; a file at the top level has no directory, so `./util` is passed
     * on as it is.
     */
    internal fun normalizeEcmaModuleSpecifier(rawSpecifier: String, relPath: String): String {
        val module = rawSpecifier.trim().trim('"', '\'', '`')
        if (module.isBlank()) return module
        // Only the suffixes are removed, in this order; `x.d.ts` loses `.d.ts` before the plain
        // `.ts` check is reached.
        val simplified = module
            .removeSuffix(".d.ts")
            .removeSuffix(".ts")
            .removeSuffix(".tsx")
            .removeSuffix(".js")
            .removeSuffix(".jsx")
        // Package names and any other specifier not starting with `.` are normalized without
        // reference to the importing file.
        if (!simplified.startsWith(".")) return normalizePath(simplified)
        // Relative specifiers are resolved against the importing file's directory.
        val parentDir = relPath.replace('\\', '/').substringBeforeLast('/', "")
        val joined = if (parentDir.isBlank()) simplified else "$parentDir/$simplified"
        return normalizePath(joined)
    }
}
