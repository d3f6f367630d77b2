/*
 * Records typed bindings for declarations met while walking a tree-sitter syntax tree, storing
 * field bindings per owning type and local bindings per position in the WalkContext.
 * captureTypedBindings sorts each node into a field-like declarator, a local declarator, a local
 * property_declaration, or a field declaration node, then finds its name node and written type
 * node. Type nodes are turned into hints by the injected resolver. Locals go through
 * captureLocalTypedBinding, which prefers the declared type and falls back to a type inferred from
 * the initializer.
 */
package renvonia.extract.common

import renvonia.api.EdgeType
import renvonia.api.TypedBinding
import org.treesitter.TSNode

internal class TreeSitterBindingCapture(
    private val typeHints: TreeSitterTypeHintResolver,
) {
    fun captureTypedBindings(node: TSNode, nodeType: String, ctx: WalkContext) {
        // Nodes outside both a method and a type have no owner to record a binding under.
        if (ctx.currentMethod == null && ctx.currentType == null) return

        // Declarators nested in a field-like declaration outside any method are recorded as fields
        if (ctx.currentMethod == null && nodeType == "variable_declarator") {
            val parent = node.parent
            val grandParent = if (!parent.isNull) parent.parent else null
            val parentType = if (!parent.isNull) parent.type else ""
            val grandParentType = if (grandParent != null && !grandParent.isNull) grandParent.type else ""
            // A declarator counts as field-like when its parent or grandparent node type contains
            // "field", such as a declarator inside a field_declaration.
            val isFieldLike = parentType.contains("field") || grandParentType.contains("field")
            if (isFieldLike) {
                val ownerTypeId = ctx.currentType?.typeId ?: return
                val nameNode = fieldChildOrNull(node, "name")
                    ?: fieldChildOrNull(node, "declarator")
                    ?: findFirstIdentifier(node)
                    ?: return
                // The rightmost identifier is taken so that a nested name node yields its last
                // identifier; if none is found, the whole name node's text is used.
                val fieldName = nodeText(ctx.source, findRightMostIdentifier(nameNode) ?: nameNode).trim()
                if (fieldName.isBlank()) return
                // The type is searched on the declarator, then its parent, then its grandparent,
                // because grammars attach it at different levels.
                val declaredTypeNode = fieldChildOrNull(node, "type")
                    ?: fieldChildOrNull(node, "type_annotation")
                    ?: fieldChildOrNull(parent, "type")
                    ?: fieldChildOrNull(parent, "type_annotation")
                    ?: (grandParent?.let { fieldChildOrNull(it, "type") })
                    ?: (grandParent?.let { fieldChildOrNull(it, "type_annotation") })

                // Without a resolvable type hint, no field binding is stored.
                val fieldHint = declaredTypeNode?.let { typeHints.typeHintFromTypeNode(it, ctx) } ?: return
                // A later declaration with the same name in the same type overwrites the earlier
                // binding.
                ctx.fieldBindingsByTypeId.getOrPut(ownerTypeId) { mutableMapOf() }[fieldName] =
                    TypedBinding(fieldName, fieldHint, EdgeType.EXACT)
                return
            }
        }

        // Local variable declaration capture
        if (nodeType == "variable_declarator") {
            // Declarators outside a method that were not field-like end here unrecorded.
            if (ctx.currentMethod == null) return
            val nameNode = fieldChildOrNull(node, "name") ?: firstNamedChild(node) ?: return
            // Unlike the field paths, a name node with no identifier produces no binding at all.
            val rightMost = findRightMostIdentifier(nameNode) ?: return
            val localName = nodeText(ctx.source, rightMost).trim()
            if (localName.isBlank()) return

            val declaredTypeNode = fieldChildOrNull(node, "type")
                ?: fieldChildOrNull(node.parent, "type")
                ?: fieldChildOrNull(node.parent, "type_annotation")

            captureLocalTypedBinding(node, localName, declaredTypeNode, ctx)
            return
        }

        // A property_declaration is treated as a local only inside a method; outside one it falls
        // through to the field branch below.
        if (nodeType == "property_declaration" && ctx.currentMethod != null) {
            val nameNode = fieldChildOrNull(node, "name")
                ?: fieldChildOrNull(node, "declarator")
                ?: findFirstIdentifier(node)
                ?: return
            val localName = nodeText(ctx.source, findRightMostIdentifier(nameNode) ?: nameNode).trim()
            if (localName.isBlank()) return
            val declaredTypeNode = fieldChildOrNull(node, "type")
                ?: fieldChildOrNull(node, "type_annotation")
                ?: kotlinPropertyTypeNode(node)
            captureLocalTypedBinding(node, localName, declaredTypeNode, ctx)
            return
        }

        // Field declarations
        if (ctx.currentMethod == null && (nodeType.contains("field") || nodeType == "property_declaration")) {
            val ownerTypeId = ctx.currentType?.typeId ?: return
            // A declarator also holds its initializer, so only its own name node is searched.
            val nameNode = fieldChildOrNull(node, "name")
                ?: fieldChildOrNull(node, "declarator")?.let { fieldChildOrNull(it, "name") ?: it }
                ?: findFirstIdentifier(node)
                ?: return
            val fieldName = nodeText(ctx.source, findRightMostIdentifier(nameNode) ?: nameNode).trim()
            if (fieldName.isBlank()) return

            val typeNode = fieldChildOrNull(node, "type") ?: fieldChildOrNull(node, "type_annotation")
                ?: kotlinPropertyTypeNode(node) ?: return
            val fieldHint = typeHints.typeHintFromTypeNode(typeNode, ctx) ?: return
            ctx.fieldBindingsByTypeId.getOrPut(ownerTypeId) { mutableMapOf() }[fieldName] =
                TypedBinding(fieldName, fieldHint, EdgeType.EXACT)
        }
    }

    // Kotlin's property_declaration has no fields: the written type sits beside the name in its
    // variable_declaration child.
    private fun kotlinPropertyTypeNode(node: TSNode): TSNode? =
        findDirectNamedChild(node) { it.type == "variable_declaration" }
            ?.let { decl -> findDirectNamedChild(decl) { it.type.endsWith("_type") } }

    private fun captureLocalTypedBinding(
        node: TSNode,
        name: String,
        declaredTypeNode: TSNode?,
        ctx: WalkContext,
    ) {
        val declaredTyped = declaredTypeNode?.let { typeHints.typeHintFromTypeNode(it, ctx) }
        val valueNode = fieldChildOrNull(node, "value") ?: fieldChildOrNull(node, "initializer")
        val inferredTyped = valueNode?.let { typeHints.inferInitializerTypeHint(it, ctx) }

        // The declared type wins even when the initializer also infers one, and a binding is
        // recorded only if one of the two resolved.
        val chosen = declaredTyped
            ?: inferredTyped
            ?: return
        // EXACT marks a written type; INFERRED marks a type taken from the initializer alone.
        val edge = if (declaredTyped != null) EdgeType.EXACT else EdgeType.INFERRED
        val pos = startPointUtf16(node, ctx.source)
        // The binding and the name are both recorded at the node's start row and column.
        ctx.recordLocalBinding(name, TypedBinding(name, chosen, edge), pos.row, pos.column)
        ctx.recordLocalName(name, pos.row, pos.column)
    }
}
