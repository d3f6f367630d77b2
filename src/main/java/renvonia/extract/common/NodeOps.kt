/*
 * Converts tree-sitter node positions to UTF-16 line and column ranges, searches named descendants
 * breadth-first, sorts node type names into rough kinds by substring tests, and widens declaration
 * ranges upward over comment and annotation lines. Most helpers come in pairs: a top-level
 * function taking the node, and a receiver extension that delegates to it. The extensions carry
 * @JvmName because both forms would otherwise compile to the same static JVM signature. Every
 * position helper goes through toUtf16. The searches treat a null node as absent and skip null
 * children.
 */
package renvonia.extract.common

import renvonia.api.Loc
import renvonia.api.Range
import renvonia.util.SourceText
import org.treesitter.TSNode
import org.treesitter.TSPoint

/**
 * Only the column is converted; the row passes through unchanged.
 */
fun TSNode.startPointUtf16(source: SourceText) = startPoint.toUtf16(source)

/**
 * Without this name, the extension above and this function would both compile to
 * startPointUtf16(TSNode, SourceText) on the JVM and clash.
 */
@JvmName("startPointUtf16Of")
fun startPointUtf16(node: TSNode, source: SourceText): TSPoint = node.startPointUtf16(source)

fun TSNode.endPointUtf16(source: SourceText) = endPoint.toUtf16(source)

private fun TSPoint.toUtf16(source: SourceText): TSPoint {
    // The parser is handed the text without any U+FEFF (a leading BOM or one inside a line), so
    // tree-sitter columns skip 3 UTF-8 bytes for each one, while the text keeps each as one char;
    // those bytes are added back before converting to a UTF-16 column.
    val line = source.lineAt(row)
    // bytes counts UTF-8 bytes of non-BOM characters, which is what the parser's column measures;
    // bomBytes counts the 3 bytes per U+FEFF that the parser never saw.
    var bytes = 0
    var bomBytes = 0
    var i = 0
    while (i < line.length && (bytes < column || line[i] == '\uFEFF')) {
        val cp = line.codePointAt(i)
        // Each code point adds its real UTF-8 length of 1 to 4 bytes; charCount advances two chars
        // past a surrogate pair.
        if (cp == 0xFEFF) bomBytes += 3 else bytes += String(Character.toChars(cp)).toByteArray(Charsets.UTF_8).size
        i += Character.charCount(cp)
    }
    return TSPoint(row, source.utf16ColumnFromUtf8(row, column + bomBytes))
}

/**
 * Both ends are converted separately and stamped with the same fileId.
 */
fun TSNode.toRange(fileId: Long, source: SourceText): Range {
    val s = startPointUtf16(source)
    val e = endPointUtf16(source)
    return Range(Loc(fileId, s.row, s.column), Loc(fileId, e.row, e.column))
}

@JvmName("toRangeOf")
fun toRange(node: TSNode, fileId: Long, source: SourceText): Range = node.toRange(fileId, source)

/**
 * A missing field comes back as a node whose isNull is true, not as Kotlin null; takeIf turns that
 * into null.
 */
fun TSNode.fieldChildOrNull(field: String): TSNode? = getChildByFieldName(field).takeIf { !it.isNull }

/**
 * Two-argument form; a null [node] (such as the parent of the root) has no fields.
 */
@JvmName("fieldChildOrNullOf")
fun fieldChildOrNull(node: TSNode, field: String): TSNode? = if (node.isNull) null else node.fieldChildOrNull(field)

/**
 * Returns the source text covered by [node], using UTF-16 positions.
 */
fun nodeText(source: SourceText, node: TSNode): String {
    val start = node.startPointUtf16(source)
    val end = node.endPointUtf16(source)
    // Negative rows and columns are clamped to 0, and the end row is never allowed before the
    // start row, so slice always gets a forward row span.
    val sl = start.row.coerceAtLeast(0)
    val el = end.row.coerceAtLeast(sl)
    val sc = start.column.coerceAtLeast(0)
    val ec = end.column.coerceAtLeast(0)
    return source.slice(sl, sc, el, ec)
}

@JvmName("nodeTextOf")
fun SourceText.nodeText(node: TSNode): String = nodeText(this, node)

/**
 * Search is breadth-first over named children, starting with node itself. The shallowest
 * identifier wins, and at equal depth the leftmost wins. This type list is narrower than
 * isIdentifierNodeType because it has no shorthand kinds.
 */
fun findFirstIdentifier(node: TSNode): TSNode? {
    if (node.isNull) return null

    val queue = ArrayDeque<TSNode>()
    queue.add(node)
    while (queue.isNotEmpty()) {
        val cur = queue.removeFirst()
        if (cur.isNull) continue
        when (cur.type) {
            "identifier", "type_identifier", "property_identifier",
            "name", "private_property_identifier", "simple_identifier" -> return cur
        }
        forEachNamedChild(cur) { queue.add(it) }
    }
    return null
}

@JvmName("findFirstIdentifierOf")
fun TSNode.findFirstIdentifier(): TSNode? = findFirstIdentifier(this)

/**
 * Finds the right-most identifier under [node], ignoring identifiers inside type arguments.
 */
fun findRightMostIdentifier(node: TSNode): TSNode? {
    val identifiers = ArrayList<TSNode>()
    // Gathers every identifier-typed named descendant, including node itself, except those under a
    // type-argument ancestor inside node.
    for (candidate in collectNamedDescendants(node) { candidate ->
        val type = candidate.type
        (type == "identifier" || type == "type_identifier" || type == "simple_identifier" ||
            type == "name" || type == "property_identifier" || type == "private_property_identifier") &&
            !isInsideTypeArgumentNode(candidate, node)
    }) {
        identifiers += candidate
    }

    // The latest start position wins. On a tie, maxWithOrNull keeps the earlier candidate in
    // breadth-first order, which is the shallower one.
    return identifiers.maxWithOrNull(compareBy<TSNode> { it.startPoint.row }.thenBy { it.startPoint.column })
}

@JvmName("findRightMostIdentifierOf")
fun TSNode.findRightMostIdentifier(): TSNode? = findRightMostIdentifier(this)

/**
 * Walks ancestors from the candidate's parent upward and stops at the root or at the first
 * ancestor whose byte span is not inside boundary. Any ancestor whose lowercased type contains
 * "type_argument" (so "type_arguments" too) gives true.
 */
fun isInsideTypeArgumentNode(candidate: TSNode, boundary: TSNode): Boolean {
    var cur = candidate.parent
    while (!cur.isNull && containsNode(boundary, cur)) {
        if (cur.type.lowercase().contains("type_argument")) return true
        cur = cur.parent
    }
    return false
}

/**
 * Finds the first named descendant whose [TSNode.getType] satisfies [predicate].
 */
fun findNamedDescendant(node: TSNode, predicate: (String) -> Boolean): TSNode? {
    // Same breadth-first order as findFirstIdentifier, so the shallowest, then leftmost, match is
    // returned, and node itself is tested first.
    if (node.isNull) return null

    val queue = ArrayDeque<TSNode>()
    queue.add(node)
    while (queue.isNotEmpty()) {
        val cur = queue.removeFirst()
        if (cur.isNull) continue
        if (predicate(cur.type)) return cur
        forEachNamedChild(cur) { queue.add(it) }
    }
    return null
}

@JvmName("findNamedDescendantOf")
fun TSNode.findNamedDescendant(predicate: (String) -> Boolean): TSNode? = findNamedDescendant(this, predicate)

/**
 * Returns every match in breadth-first order, with node itself first if it matches.
 */
fun collectNamedDescendants(node: TSNode, predicate: (TSNode) -> Boolean): List<TSNode> {
    if (node.isNull) return emptyList()
    val out = ArrayList<TSNode>()
    val queue = ArrayDeque<TSNode>()
    queue.add(node)
    while (queue.isNotEmpty()) {
        val cur = queue.removeFirst()
        if (cur.isNull) continue
        if (predicate(cur)) out += cur
        forEachNamedChild(cur) { queue.add(it) }
    }
    return out
}

/**
 * Receiver form; unlike the two-argument form, [predicate] tests the node type.
 */
@JvmName("collectNamedDescendantsOfType")
fun TSNode.collectNamedDescendants(predicate: (String) -> Boolean): List<TSNode> =
    collectNamedDescendants(this) { predicate(it.type) }

fun firstNamedChild(node: TSNode): TSNode? {
    if (node.namedChildCount == 0) return null
    return node.getNamedChild(0).takeIf { !it.isNull }
}

@JvmName("firstNamedChildOf")
fun TSNode.firstNamedChild(): TSNode? = firstNamedChild(this)

/**
 * Returns null when there are no named children or every one has an excluded type.
 */
fun firstNamedChildExcluding(node: TSNode, excludedTypes: Set<String>): TSNode? {
    for (i in 0 until node.namedChildCount) {
        val child = node.getNamedChild(i)
        if (child.isNull) continue
        if (child.type !in excludedTypes) return child
    }
    return null
}

/**
 * Every breadth-first search in this file enqueues children through this function, so null
 * children are never visited.
 */
fun forEachNamedChild(node: TSNode, block: (TSNode) -> Unit) {
    for (i in 0 until node.namedChildCount) {
        val child = node.getNamedChild(i)
        if (!child.isNull) block(child)
    }
}

@JvmName("forEachNamedChildOf")
fun TSNode.forEachNamedChild(block: (TSNode) -> Unit) = forEachNamedChild(this, block)

/**
 * Unlike the other child helpers, this one scans all children, anonymous tokens included, so it
 * can find punctuation or keyword nodes by type.
 */
fun findChildByType(node: TSNode, type: String): TSNode? {
    for (i in 0 until node.childCount) {
        val c = node.getChild(i)
        if (!c.isNull && c.type == type) return c
    }
    return null
}

/** True when the byte span of [node] lies within the byte span of [container]. */
fun containsNode(container: TSNode, node: TSNode): Boolean =
    !container.isNull && !node.isNull &&
        node.startByte >= container.startByte &&
        node.endByte <= container.endByte

@JvmName("containsNodeOf")
fun TSNode.containsNode(node: TSNode): Boolean = containsNode(this, node)

/**
 * Looks only one level down; grandchildren are never tested.
 */
fun findDirectNamedChild(node: TSNode, predicate: (TSNode) -> Boolean): TSNode? {
    for (i in 0 until node.namedChildCount) {
        val child = node.getNamedChild(i)
        if (child.isNull) continue
        if (predicate(child)) return child
    }
    return null
}

@JvmName("findDirectNamedChildOf")
fun TSNode.findDirectNamedChild(predicate: (TSNode) -> Boolean): TSNode? = findDirectNamedChild(this, predicate)

/**
 * Finds the formal parameter list node under [node].
 */
fun findParametersNode(node: TSNode): TSNode? =
    findNamedDescendant(node) { t ->
        val lower = t.lowercase()
        // Any type containing "type_parameter" is rejected first, so "type_parameters" never
        // matches even though it ends in "parameters". The later catch-alls accept other names
        // with "parameter" plus "list", or ending in "parameters".
        !lower.contains("type_parameter") && (
            lower == "parameters" ||
                lower == "parameter_list" ||
                lower == "formal_parameters" ||
                lower == "value_parameters" ||
                lower == "function_value_parameters" ||
                lower == "class_parameters" ||
                lower == "constructor_parameters" ||
                (lower.contains("parameter") && lower.contains("list")) ||
                lower.endsWith("parameters")
            )
    }

/**
 * Finds an argument container under [node].
 */
fun findArgumentContainer(node: TSNode): TSNode? {
    // Checks direct named children in order. For a call_suffix child it also checks that child's
    // own named children before moving on. There is no deeper recursion.
    for (i in 0 until node.namedChildCount) {
        val child = node.getNamedChild(i)
        if (child.isNull) continue
        if (isArgumentContainerType(child.type)) return child

        // Some grammars nest the actual argument list under `call_suffix`.
        if (child.type == "call_suffix") {
            for (j in 0 until child.namedChildCount) {
                val nested = child.getNamedChild(j)
                if (nested.isNull) continue
                if (isArgumentContainerType(nested.type)) return nested
            }
        }
    }
    return null
}

@JvmName("findArgumentContainerOf")
fun TSNode.findArgumentContainer(): TSNode? = findArgumentContainer(this)

fun isArgumentContainerType(type: String): Boolean {
    return type == "value_arguments" ||
        type == "argument_list" ||
        type == "arguments"
}

fun isIdentifierNodeType(type: String): Boolean {
    return type == "identifier" ||
        type == "type_identifier" ||
        type == "simple_identifier" ||
        type == "name" ||
        type == "property_identifier" ||
        type == "private_property_identifier" ||
        type == "shorthand_property_identifier" ||
        type == "shorthand_property_identifier_pattern"
}

@JvmName("isIdentifierNodeTypeOf")
fun String.isIdentifierNodeType(): Boolean = isIdentifierNodeType(this)

/**
 * Finds the range of [simpleName] inside [node] text (best-effort).
 */
fun findSimpleNameRangeInNode(node: TSNode, simpleName: String, fileId: Long, source: SourceText): Range? {
    // A blank name returns null at once instead of matching at offset 0.
    if (simpleName.isBlank()) return null

    val raw = nodeText(source, node)
    // This is a plain case-sensitive substring search, not a word match. The first occurrence
    // wins, so "get" in "target get" is found at index 3.
    val localStart = raw.indexOf(simpleName)
    if (localStart < 0) return null

    val nodeStart = node.startPointUtf16(source)
    // The node-relative index is turned into an absolute UTF-16 offset and back, so a match after
    // a line break inside the node gets its own line and column.
    val nodeStartOffset = source.offsetUtf16(nodeStart.row, nodeStart.column)
    val absStart = nodeStartOffset + localStart
    val (line0, col0) = source.lineColOfOffset(absStart)

    // The end column is the start column plus the name's char length, which assumes the name does
    // not span lines.
    return Range(
        start = Loc(fileId, line0, col0),
        end = Loc(fileId, line0, col0 + simpleName.length)
    )
}

@JvmName("findSimpleNameRangeInNodeOf")
fun TSNode.findSimpleNameRangeInNode(simpleName: String, fileId: Long, source: SourceText): Range? =
    findSimpleNameRangeInNode(this, simpleName, fileId, source)

/**
 * These are loose substring tests, so a type like "namespace_declaration" counts because it
 * contains "name".
 */
fun looksTypeNode(type: String): Boolean {
    return type.contains("type") ||
        type.contains("identifier") ||
        type.contains("name") ||
        type.contains("qualified") ||
        type.contains("scoped")
}

@JvmName("looksTypeNodeOf")
fun String.looksTypeNode(): Boolean = looksTypeNode(this)

/**
 * The test is case-insensitive. "formal_parameter" gives true, while "formal_parameters",
 * "type_parameter" and "parameter_modifier" all give false.
 */
fun looksParameterNode(type: String): Boolean {
    val t = type.lowercase()
    if (t.contains("type_parameter")) return false
    if (!t.contains("parameter")) return false
    if (t.contains("parameters")) return false
    if (t.contains("modifier")) return false
    return true
}

/**
 * This is a case-sensitive substring test, so any type containing "function" or "method"
 * qualifies.
 */
fun isFunctionLikeNode(type: String): Boolean {
    return type.contains("function") ||
        type.contains("method") ||
        type == "arrow_function" ||
        type == "generator_function"
}

fun isFunctionLikeInitializer(node: TSNode): Boolean {
    if (node.isNull) return false
    val type = node.type
    if (isFunctionLikeNode(type)) return true

    // Unwraps parenthesized_expression at any depth, so an initializer like ((function(){})) still
    // counts.
    if (node.type == "parenthesized_expression") {
        for (i in 0 until node.namedChildCount) {
            val child = node.getNamedChild(i)
            if (child.isNull) continue
            if (isFunctionLikeInitializer(child)) return true
        }
    }
    return false
}

/**
 * Adjusts the method declaration start to include immediate comments/annotations above the definition.
 */
fun methodRangeStartLine(source: SourceText, declarationStartLine0: Int): Int {
    var startLine = declarationStartLine0

    var i = declarationStartLine0 - 1
    while (i >= 0) {
        val trimmed = source.lineAt(i).trim()
        if (trimmed.isBlank()) break

        if (isLikelyCommentLine(trimmed) || isLikelyAnnotationLine(trimmed)) {
            startLine = i
            i--
            continue
        }

        break
    }

    return startLine
}

/**
 * Expands a declaration [range] upward to include immediate comment/annotation lines above it.
 *
 * Example:
 * - `@Override` / `// comment` / `function foo() {}`
 */
fun expandDeclarationRange(range: Range, source: SourceText): Range {
    // The start moves to column 0 even when no lines were added, so a declaration starting at (5,
    // 4) with nothing above it becomes (5, 0). A range already at column 0 with nothing above is
    // returned as is.
    val startLine = methodRangeStartLine(source, range.start.line0)
    val targetCol = 0
    return if (startLine == range.start.line0 && range.start.col0 == 0) {
        range
    } else {
        range.copy(start = Loc(range.start.fileId, startLine, targetCol))
    }
}

@JvmName("expandDeclarationRangeOf")
fun Range.expandDeclarationRange(source: SourceText): Range = expandDeclarationRange(this, source)

fun isLikelyCommentLine(trimmedLine: String): Boolean {
    // These prefixes also catch block-comment continuation lines that start with "*".
    if (trimmedLine.isEmpty()) return false
    return trimmedLine.startsWith("//") ||
        trimmedLine.startsWith("/*") ||
        trimmedLine.startsWith("/**") ||
        trimmedLine.startsWith("*") ||
        trimmedLine.startsWith("*/")
}

fun isLikelyAnnotationLine(trimmedLine: String): Boolean {
    return trimmedLine.startsWith("@")
}

fun extractBodyRange(node: TSNode, fileId: Long, source: SourceText): Range? {
    // Container bodies for classes, interfaces, enums, objects and namespaces are excluded even
    // though they end in "_body". This keeps a type's member list from being taken as a method
    // body.
    fun isMethodBodyNode(type: String): Boolean =
        type != "class_body" &&
            type != "interface_body" &&
            type != "enum_body" &&
            type != "object_body" &&
            type != "namespace_body" &&
            (
                type == "block" ||
                    type == "function_body" ||
                    type == "constructor_body" ||
                    type == "statement_block" ||
                    type.endsWith("_body")
                )

    // This is worked out eagerly, but it is used only when neither the "body" nor the "block"
    // field exists.
    val directBody =
        (0 until node.namedChildCount)
            .mapNotNull { idx ->
                node.getNamedChild(idx).takeIf { !it.isNull }
            }
            .firstOrNull { child ->
                isMethodBodyNode(child.type)
            }
    // The field lookups skip isMethodBodyNode, so whatever node sits in the "body" field is
    // returned whatever its type.
    val body = node.fieldChildOrNull("body")
        ?: node.fieldChildOrNull("block")
        ?: directBody
    return body?.toRange(fileId, source)
}

@JvmName("extractBodyRangeOf")
fun TSNode.extractBodyRange(fileId: Long, source: SourceText): Range? = extractBodyRange(this, fileId, source)
