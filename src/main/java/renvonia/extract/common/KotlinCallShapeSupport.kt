/*
 * Counts trailing lambda arguments attached to a Kotlin call and returns zero for any other
 * language. The public method first counts lambda call_suffix children on the call itself. It then
 * climbs through enclosing call_expression parents for as long as the current node is a direct
 * named child, adding each parent's lambda suffixes. The already visited subtree is excluded at
 * each step. If the tree yields none, a text check on the call is the fallback.
 */
package renvonia.extract.common

import renvonia.api.Lang
import org.treesitter.TSNode

internal class KotlinCallShapeSupport(
    private val profile: TreeSitterLanguageProfile,
) {
    fun countAttachedTrailingLambdaSuffixes(
        node: TSNode,
        argsNode: TSNode?,
        callText: String,
    ): Int {
        if (profile.lang != Lang.KOTLIN) return 0

        var count = countDirectTrailingLambdaSuffixes(node, argsNode)
        var current = node
        while (true) {
            val parent = current.parent
            // The climb stops at the first ancestor that is not a call_expression or that holds
            // the current node only deeper than a direct child.
            if (parent.isNull || parent.type != "call_expression" || !parent.isDirectNamedChild(current)) {
                break
            }
            count += countDirectTrailingLambdaSuffixes(parent, current)
            current = parent
        }
        // For example, the text foo(a) { it } has a '{' after its last ')', so this returns 1 even
        // when the parse found no lambda suffix.
        if (count == 0 && callText.looksLikeTrailingLambdaOutsideArgs()) {
            return 1
        }
        return count
    }

    private fun String.looksLikeTrailingLambdaOutsideArgs(): Boolean {
        val normalizedCall = trim()
        if (normalizedCall.isBlank()) return false
        val closingParen = normalizedCall.lastIndexOf(')')
        if (closingParen < 0) return false
        return normalizedCall.indexOf('{', startIndex = closingParen + 1) >= 0
    }

    private fun countDirectTrailingLambdaSuffixes(
        callNode: TSNode,
        excludedSubtree: TSNode?,
    ): Int {
        if (callNode.isNull || callNode.type != "call_expression") return 0
        var count = 0
        callNode.forEachNamedChild { child ->
            if (child.type != "call_suffix") return@forEachNamedChild
            // This skips suffixes inside the child already counted, so the inner call's suffix is
            // not counted again at the parent.
            if (excludedSubtree != null && excludedSubtree.containsNode(child)) return@forEachNamedChild
            val hasLambdaSuffix = child.findDirectNamedChild { suffix ->
                suffix.type == "annotated_lambda" || suffix.type == "lambda_literal"
            } != null
            if (hasLambdaSuffix) {
                count++
            }
        }
        return count
    }

    private fun TSNode.isDirectNamedChild(child: TSNode): Boolean =
        (0 until namedChildCount).any { index ->
            getNamedChild(index).sameNode(child)
        }

    /**
     * Nodes are matched by type and byte span, not by object identity, and a null node never
     * matches.
     */
    private fun TSNode.sameNode(other: TSNode): Boolean =
        !isNull && !other.isNull &&
            type == other.type &&
            startByte == other.startByte &&
            endByte == other.endByte
}
