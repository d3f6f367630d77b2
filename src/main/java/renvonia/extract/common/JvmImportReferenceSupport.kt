/*
 * Turns a JVM import declaration into an unresolved method-reference Ref keyed by the imported
 * simple name. extractJvmImportReference takes the imported path from the parsed name node or the
 * raw import text. It rejects blank and wildcard imports, splits off the qualifier and picks the
 * narrowest range it can find for the name. It then passes these to unresolvedMethodReference,
 * which builds the Ref with no caller, an argument count of -1 and an UNRESOLVED resolution.
 */
package renvonia.extract.common

import renvonia.api.Lang
import renvonia.api.MatchKind
import renvonia.api.Range
import renvonia.api.Ref
import renvonia.api.RefKind
import renvonia.api.Resolution
import renvonia.util.Ids
import renvonia.util.NameNormalizer
import renvonia.util.SourceText
import org.treesitter.TSNode

internal fun extractJvmImportReference(
    node: TSNode,
    fileId: Long,
    source: SourceText,
    lang: Lang,
): Ref? {
    // If the node has no "name" field, the first identifier in the node is used instead.
    val nameNode = node.fieldChildOrNull("name") ?: node.findFirstIdentifier()
    val importedFromNode = nameNode
        ?.let { source.nodeText(it).trim() }
        ?.takeIf { it.isNotBlank() }
    // Raw fallback: text after "import" up to ';' or the line end (a Kotlin import node can run on
    // over a following comment), with a leading "static " dropped, so static imports yield the
    // member path.
    val importedFromRaw = source.nodeText(node)
        .substringAfter("import", "")
        .substringBefore(';')
        .substringBefore('\n')
        .trim()
        .removePrefix("static ")
        .trim()
        .takeIf { it.isNotBlank() }
    // Prefer the longer of the parsed name node and the raw import text.
    val importedPath = sequenceOf(importedFromNode, importedFromRaw)
        .filterNotNull()
        .maxByOrNull { it.length }
        ?: return null
    // A wildcard such as a.b.* names no single member, so it yields no reference.
    if (importedPath.isBlank() || importedPath.endsWith(".*")) {
        return null
    }
    val importedName = NameNormalizer.simpleName(importedPath).trim()
    if (importedName.isBlank()) {
        return null
    }

    val importedNameNode = nameNode
        ?.findRightMostIdentifier()
        ?.takeIf { source.nodeText(it).trim() == importedName }
    // For example, path a.b.foo with name foo gives qualifier a.b. For a bare path foo,
    // removeSuffix leaves foo, which equals the name and so becomes null.
    val qualifierText = importedPath
        .removeSuffix(".$importedName")
        .takeIf { it.isNotBlank() && it != importedName }
    // The range falls back in order: first the name node's right-most identifier (only when its
    // text matches the name), then a search for the simple name inside the import node, then the
    // whole node.
    val nodeRange = importedNameNode?.let { toRange(it, fileId, source) }
        ?: node.findSimpleNameRangeInNode(
            simpleName = importedName,
            fileId = fileId,
            source = source,
        )
        ?: toRange(node, fileId, source)

    return unresolvedMethodReference(node, fileId, source, lang, importedName, nodeRange, qualifierText)
}

internal fun unresolvedMethodReference(
    node: TSNode,
    fileId: Long,
    source: SourceText,
    lang: Lang,
    calleeName: String,
    nameRange: Range,
    qualifierText: String?,
): Ref {
    // The id is derived from the file, the name range and the METHOD_REFERENCE kind. exprRange
    // still spans the whole node passed in.
    return Ref(
        id = Ids.refId(fileId, nameRange, RefKind.METHOD_REFERENCE.name),
        lang = lang,
        kind = RefKind.METHOD_REFERENCE,
        callerMethodId = null,
        fileId = fileId,
        exprRange = toRange(node, fileId, source),
        calleeName = calleeName,
        calleeNameRange = nameRange,
        qualifierText = qualifierText,
        argCount = -1,
        namedArgNames = emptyList(),
        resolution = Resolution(kind = MatchKind.UNRESOLVED, chosenMethodId = null, candidateMethodIds = longArrayOf()),
    )
}
