/*
 * Recovers a type hint for C# `params` parameters by stripping the keyword and the trailing
 * parameter name, then handing the remaining type text to a parser the caller supplies.
 */
package renvonia.extract.common

import renvonia.api.Lang
import renvonia.api.TypeHint
import org.treesitter.TSNode

class CSharpTypeHintSupport {
    fun fallbackTypeHintFromParameterNode(
        param: TSNode,
        ctx: WalkContext,
        typeHintFromRawTypeText: (String, WalkContext) -> TypeHint?,
    ): TypeHint? {
        if (ctx.lang != Lang.CSHARP) return null
        val raw = nodeText(ctx.source, param).trim()
        if (!raw.startsWith("params ")) return null
        val withoutKeyword = raw.removePrefix("params ").trim()
        // For "int[] values" this keeps "int[]"; if there is no space, the whole text is kept.
        val typeExpr = withoutKeyword.substringBeforeLast(' ', missingDelimiterValue = withoutKeyword).trim()
        return typeHintFromRawTypeText(typeExpr, ctx)
    }
}
