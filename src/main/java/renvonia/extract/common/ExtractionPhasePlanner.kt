/*
 * Decides, node by node during the tree walk, whether to record a deferred visit for the binding
 * pass, the reference pass or both. Each visit keeps the current scope, the owning type and method
 * ids and the node's UTF-16 start point. A reference visit also records a ref seed with the node's
 * range in the lexical scopes. The choices come from the language profile's node-type sets, plus a
 * few node type names and substrings written into the code.
 */
package renvonia.extract.common

import renvonia.api.Lang
import org.treesitter.TSNode

internal class ExtractionPhasePlanner(
    private val profile: TreeSitterLanguageProfile,
) {
    /**
     * True for call, constructor call, method reference and property access node types, and for
     * JavaScript or TypeScript member expressions.
     */
    fun shouldCollectGenericRef(nodeType: String): Boolean =
        profile.callNodeTypes.contains(nodeType) ||
            profile.ctorCallNodeTypes.contains(nodeType) ||
            profile.methodReferenceNodeTypes.contains(nodeType) ||
            profile.propertyAccessNodeTypes.contains(nodeType) ||
            isJsTsMemberRef(nodeType)

    fun collectPhaseVisits(node: TSNode, nodeType: String, signatureMethodId: Long?, ctx: WalkContext) {
        // The row and column are later used to look up the bindings visible at this point.
        val start = startPointUtf16(node, ctx.source)
        val scopeId = ctx.currentScopeId()
        val ownerTypeId = ctx.currentType?.typeId
        val ownerMethodId = ctx.currentMethod?.methodId
        if (shouldCollectBindingVisit(nodeType, ctx)) {
            ctx.bindingVisits.add(
                ExtractionVisit(
                    node = node,
                    nodeType = nodeType,
                    scopeId = scopeId,
                    ownerTypeId = ownerTypeId,
                    ownerMethodId = ownerMethodId,
                    signatureMethodId = null,
                    line0 = start.row,
                    col0 = start.column,
                ),
            )
        }
        // A non-null signatureMethodId marks a method node, which only gets a reference visit when
        // the rules in shouldCollectMethodNodeRef match.
        val methodNodeNeedsRef = signatureMethodId != null && shouldCollectMethodNodeRef(node, nodeType, ctx)
        val shouldRef = profile.shouldVisitRefNode(nodeType) || shouldCollectGenericRef(nodeType) || methodNodeNeedsRef
        if (shouldRef) {
            ctx.refVisits.add(
                ExtractionVisit(
                    node = node,
                    nodeType = nodeType,
                    scopeId = scopeId,
                    ownerTypeId = ownerTypeId,
                    ownerMethodId = ownerMethodId,
                    signatureMethodId = if (methodNodeNeedsRef) signatureMethodId else null,
                    line0 = start.row,
                    col0 = start.column,
                ),
            )
            ctx.lexicalScopes.recordRefSeed(
                scopeId = scopeId,
                ownerTypeId = ownerTypeId,
                ownerMethodId = ownerMethodId,
                nodeType = nodeType,
                exprRange = toRange(node, ctx.fileId, ctx.source),
                signatureMethodId = if (methodNodeNeedsRef) signatureMethodId else null,
            )
        }
    }

    private fun shouldCollectMethodNodeRef(node: TSNode, nodeType: String, ctx: WalkContext): Boolean {
        val nameNode = profile.findMethodNameNode(node, nodeType, ctx.source)
        // A method node with no name node is always collected.
        if (nameNode == null) return true
        // A named method node is collected only in JavaScript or TypeScript, and only when its
        // type contains "signature".
        return (profile.lang == Lang.JAVASCRIPT || profile.lang == Lang.TYPESCRIPT) && nodeType.contains("signature")
    }

    private fun shouldCollectBindingVisit(nodeType: String, ctx: WalkContext): Boolean {
        if (profile.shouldVisitBindingNode(nodeType)) return true
        // Outside any type or method, only node types the profile accepts are collected.
        if (ctx.currentMethod == null && ctx.currentType == null) return false
        // At type level any node type containing "field" also counts, for example
        // "field_declaration"; inside a method only the two declaration types below do.
        return if (ctx.currentMethod == null) {
            nodeType == "variable_declarator" || nodeType.contains("field") || nodeType == "property_declaration"
        } else {
            nodeType == "variable_declarator" || nodeType == "property_declaration"
        }
    }

    private fun isJsTsMemberRef(nodeType: String): Boolean =
        (profile.lang == Lang.JAVASCRIPT || profile.lang == Lang.TYPESCRIPT) &&
            (nodeType.contains("member_expression") || nodeType.contains("member_access_expression"))
}
