/*
 * Turns JavaScript and TypeScript method signatures that have no body into unresolved
 * method-reference Refs charged to the enclosing method. It also recognizes `super(...)`
 * constructor calls. Both public methods answer null or false for other languages, and nothing is
 * stored between calls.
 */
package renvonia.extract.common

import renvonia.api.Lang
import renvonia.api.MatchKind
import renvonia.api.MethodDecl
import renvonia.api.Ref
import renvonia.api.RefKind
import renvonia.api.Resolution
import renvonia.util.Ids
import org.treesitter.TSNode

class EcmaRefSupport(
    private val profile: TreeSitterLanguageProfile,
) {
    /**
     * Emits only for a known, non-<init> method with no body whose node type contains "signature".
     * The Ref stays UNRESOLVED with argCount -1 and no qualifier, and its id comes from file, name
     * range and kind.
     */
    fun emitSignatureMethodRef(node: TSNode, nodeType: String, signatureMethodId: Long, ctx: WalkContext): Ref? {
        if (!isEcma()) return null
        val method = ctx.methodById[signatureMethodId] ?: return null
        if (method.name == "<init>") return null
        if (method.bodyRange != null) return null
        if (!nodeType.contains("signature")) return null

        val methodNameNode = profile.findMethodNameNode(node, nodeType, ctx.source)
            ?: findMethodNameNodeFallback(node)
        // The signature itself sits on top of the stack; the reference belongs to the enclosing method
        val callerMethodId = ctx.methodStack.getOrNull(ctx.methodStack.size - 2)?.methodId ?: return null
        return methodNameNode
            ?.let { nameNode ->
                val calleeName = nodeText(ctx.source, nameNode).trim().trim('`', '\'', '"')
                if (calleeName.isBlank()) {
                    null
                } else {
                    val nameRange = toRange(nameNode, ctx.fileId, ctx.source)
                    Ref(
                        id = Ids.refId(ctx.fileId, nameRange, RefKind.METHOD_REFERENCE.name),
                        lang = profile.lang,
                        kind = RefKind.METHOD_REFERENCE,
                        callerMethodId = callerMethodId,
                        fileId = ctx.fileId,
                        exprRange = toRange(node, ctx.fileId, ctx.source),
                        calleeName = calleeName,
                        calleeNameRange = nameRange,
                        qualifierText = null,
                        argCount = -1,
                        namedArgNames = emptyList(),
                        resolution = Resolution(MatchKind.UNRESOLVED, null, longArrayOf()),
                    )
                }
            }
    }

    /**
     * `super.method()` has a member expression as its function child, so only a direct
     * `super(...)` call that has an arguments field returns true.
     */
    fun isSuperConstructorCall(node: TSNode, nodeType: String): Boolean {
        if (!isEcma()) return false
        if (nodeType != "call_expression") return false
        val functionNode = fieldChildOrNull(node, "function") ?: return false
        if (functionNode.type != "super") return false
        return fieldChildOrNull(node, "arguments") != null
    }

    /**
     * Used only when the profile finds no name node; the named fields are tried in order before
     * the first identifier found anywhere under the node.
     */
    private fun findMethodNameNodeFallback(node: TSNode): TSNode? {
        return fieldChildOrNull(node, "name")
            ?: fieldChildOrNull(node, "identifier")
            ?: fieldChildOrNull(node, "property")
            ?: findFirstIdentifier(node)
    }

    private fun isEcma(): Boolean = profile.lang == Lang.JAVASCRIPT || profile.lang == Lang.TYPESCRIPT
}
