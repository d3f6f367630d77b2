/*
 * Supports calls made through bracket access such as obj[key](). One method finds the node that
 * names the dispatched member, and the other flags the callee as dynamic dispatch. The class holds
 * no state.
 */
package renvonia.extract.common

import org.treesitter.TSNode

class EcmaTypeHintSupport {
    fun findSubscriptDispatchNameNode(calleeExpr: TSNode): TSNode? {
        if (!calleeExpr.type.contains("subscript_expression")) return null
        // Looks for an "index" field, then a "property" field, then the last named child when
        // there are at least two, so the object part is never taken as the index.
        val indexNode = fieldChildOrNull(calleeExpr, "index")
            ?: fieldChildOrNull(calleeExpr, "property")
            ?: calleeExpr.namedChildCount
                .takeIf { it >= 2 }
                ?.let { calleeExpr.getNamedChild(it - 1) }
                ?.takeUnless { it.isNull }
            ?: return null
        // For obj["run"] the string_fragment run is found, and for handlers[key] the identifier
        // key; the rightmost identifier is the fallback.
        return findNamedDescendant(indexNode) { type ->
            type == "identifier" ||
                type == "property_identifier" ||
                type == "private_property_identifier" ||
                type == "string_fragment"
        } ?: findRightMostIdentifier(indexNode)
    }

    /**
     * The text test also catches brackets elsewhere in the callee, so `list[0].run` counts as
     * dynamic even when the node is a member expression.
     */
    fun isDynamicDispatchExpression(calleeExpr: TSNode, calleeExprText: String): Boolean {
        return calleeExpr.type.contains("subscript_expression") ||
            (calleeExprText.contains('[') && calleeExprText.contains(']'))
    }
}
