package renvonia.extract.common.lang

import renvonia.api.Range
import renvonia.api.SuperRef
import renvonia.extract.common.findFirstIdentifier
import renvonia.extract.common.findNamedDescendant
import renvonia.extract.common.findSimpleNameRangeInNode
import renvonia.extract.common.fieldChildOrNull
import renvonia.extract.common.forEachNamedChild
import renvonia.extract.common.looksTypeNode
import renvonia.extract.common.nodeText
import renvonia.extract.common.normalizeQualifiedName
import renvonia.extract.common.toRange
import renvonia.util.NameNormalizer
import renvonia.util.SourceText
import org.treesitter.TSNode

fun extractGenericSupers(
    node: TSNode,
    fileId: Long,
    source: SourceText
): List<SuperRef> {
    // A linked set keeps the order in which containers are found, and a node reached both by field
    // name and by the type scan is kept once.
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

            // This catches heritage nodes that have no field name, such as a child whose type only
            // contains "extends" or "base".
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
        // The container itself can be the type, so it is checked as well as its named children.
        if (container.type.looksTypeNode()) candidates += container
        container.forEachNamedChild { child ->
            if (child.type.looksTypeNode()) candidates += child
        }
        // Deduplicating by byte span keeps a container that is also its own child from giving the
        // same super twice.
        for (candidate in candidates.distinctBy { it.startByte to it.endByte }) {
            val display = nodeText(source, candidate).trim()
            if (display.isBlank()) continue
            val simpleName = NameNormalizer.simpleName(display)
            if (simpleName.isBlank()) continue

            // The name range falls back from the exact simple name, to the first identifier, to
            // the whole node, so it is never null.
            val nameRange: Range =
                candidate.findSimpleNameRangeInNode(simpleName, fileId, source)
                    ?: candidate.findFirstIdentifier()?.toRange(fileId, source)
                    ?: candidate.toRange(fileId, source)
            results +=
                SuperRef(displayName = display, simpleName = simpleName, nameRange = nameRange)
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
    val declaration = root.findNamedDescendant { it in nodeTypes } ?: return null
    val explicitName =
        declaration.fieldChildOrNull("name")?.let { nodeText(source, it).normalizeQualifiedName() }
    // An empty or blank name field counts as missing, so the header text is used instead.
    if (!explicitName.isNullOrBlank()) return explicitName

    val headerText = nodeText(source, declaration)
    // With no keyword in the header, this gives the normalized form of an empty string.
    return headerText.substringAfter(keyword, "").normalizeQualifiedName()
}
