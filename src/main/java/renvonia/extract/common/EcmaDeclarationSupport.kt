/*
 * Gives the JavaScript and TypeScript walk its declaration-side helpers over tree-sitter nodes. It
 * spots constructor signatures and names anonymous callbacks after the call that receives them. It
 * picks an owner name for methods assigned onto an identifier or written inside an object literal
 * bound to a variable, and registers a synthetic class type for a function treated as a
 * constructor. Every public method returns null at once unless the profile's language is
 * JavaScript or TypeScript. Only attachSyntheticConstructorOwner changes state, by adding to
 * ctx.typeSymbolsById and ctx.typeParts.
 */
package renvonia.extract.common

import renvonia.api.Lang
import renvonia.api.Range
import renvonia.api.TypeKind
import renvonia.api.TypePart
import renvonia.api.TypeSymbol
import renvonia.index.ScanFile
import renvonia.util.Fqns
import renvonia.util.Ids
import renvonia.util.SourceText
import org.treesitter.TSNode

class EcmaDeclarationSupport(
    private val profile: TreeSitterLanguageProfile,
) {
    /**
     * Both values come from the same synthetic name, so the id always matches the fqn it was
     * hashed from.
     */
    data class SyntheticOwner(
        val ownerTypeFqn: String,
        val ownerTypeId: Long,
    )

    /**
     * Matches by text prefix after leading whitespace, so an interface member such as "
     * constructor(x: number);" on a signature node yields "constructor".
     */
    fun constructorKeywordName(node: TSNode, nodeType: String, source: SourceText): String? {
        if (!isEcma()) return null
        /**
         * A substring test, so any node type containing "signature" passes this gate.
         */
        if (!nodeType.contains("signature")) return null
        val signatureText = nodeText(source, node).trimStart()
        if (!signatureText.startsWith("constructor")) return null
        return "constructor"
    }

    /**
     * Works only when the function sits directly in an argument list of a call_expression; for
     * `items.forEach(function (x) {})` the result is "items.forEach() callback".
     */
    fun inferAnonymousCallbackName(node: TSNode, ctx: WalkContext): String? {
        if (!isEcma()) return null
        val parent = node.parent
        if (parent.isNull || !isArgumentContainerType(parent.type)) return null
        val callNode = parent.parent
        if (callNode.isNull || callNode.type != "call_expression") return null
        // Field names are tried in order, and the first named child that is not the argument list
        // is the last resort.
        val calleeExpr = fieldChildOrNull(callNode, "function")
            ?: fieldChildOrNull(callNode, "name")
            ?: fieldChildOrNull(callNode, "expression")
            ?: firstNamedChildExcluding(callNode, setOf("arguments", "argument_list"))
            ?: return null
        // Collapses whitespace runs to single spaces, so a callee split over lines like "promise\n
        // .then" becomes "promise .then".
        val calleeText = nodeText(ctx.source, calleeExpr)
            .trim()
            .replace(Regex("\\s+"), " ")
        if (calleeText.isBlank()) return null
        return "$calleeText() callback"
    }

    fun ownerOverride(methodNode: TSNode, source: SourceText): String? {
        if (!isEcma()) return null
        val parent = methodNode.parent
        if (parent.isNull) return null

        // `Owner.method = function () {}` assigns the method to the identifier on the left
        if (parent.type == "assignment_expression") {
            val left = fieldChildOrNull(parent, "left") ?: return null
            if (left.type.contains("member_expression")) {
                val assignedObject = fieldChildOrNull(left, "object") ?: return null
                if (assignedObject.type == "identifier") {
                    val assignName = nodeText(source, assignedObject).trim()
                    // The name must start with a letter, and module/exports are rejected so that
                    // CommonJS export assignments do not create an owner called module or exports.
                    if (
                        assignName.isNotBlank() &&
                        assignName.first().isLetter() &&
                        assignName != "module" &&
                        assignName != "exports"
                    ) {
                        return assignName
                    }
                }
            }
            // Any other left side, such as a computed target or a nested member chain, gives no
            // owner.
            return null
        }

        // `const Owner = { method() {} }` takes the owner from the declared variable
        if (parent.type != "pair" && parent.type != "pair_pattern" && parent.type != "property_assignment") {
            return null
        }

        val objectNode = parent.parent
        // The literal must sit directly under a variable_declarator, so `register({ run() {} })`
        // yields null.
        if (objectNode.isNull || !objectNode.type.contains("object")) return null
        val declarator = objectNode.parent
        if (declarator.isNull || declarator.type != "variable_declarator") return null
        val nameNode = fieldChildOrNull(declarator, "name") ?: return null
        val declaredName = nodeText(source, nameNode).trim()
        if (
            declaredName.isNotBlank() &&
            declaredName.first().isLetter() &&
            declaredName != "module" &&
            declaredName != "exports"
        ) {
            return declaredName
        }
        return null
    }

    /**
     * The type name falls back from the normalized name to the raw name, then to "Anonymous", and
     * is scoped by language and ctx.module.
     */
    fun attachSyntheticConstructorOwner(
        node: TSNode,
        normalizedMethodName: String,
        rawMethodName: String,
        fallbackNameRange: Range,
        ctx: WalkContext,
        scanFile: ScanFile,
    ): SyntheticOwner? {
        if (!isEcma()) return null
        val syntheticTypeName = normalizedMethodName.ifBlank { rawMethodName.ifBlank { "Anonymous" } }
        val syntheticTypeFqn = Fqns.typeFqn(scanFile.lang, ctx.module, syntheticTypeName)
        val syntheticTypeId = Ids.typeSymbolId(syntheticTypeFqn)
        // Only the first call for a given id creates the symbol and its part; later calls for the
        // same name in the same module reuse it and add no second part.
        if (ctx.typeSymbolsById[syntheticTypeId] == null) {
            ctx.typeSymbolsById[syntheticTypeId] = TypeSymbol(syntheticTypeId, scanFile.lang, syntheticTypeFqn, syntheticTypeName, ctx.module, TypeKind.CLASS)
            ctx.typeParts += TypePart(
                id = Ids.typePartId(syntheticTypeId, ctx.fileId, fallbackNameRange),
                typeId = syntheticTypeId,
                fileId = ctx.fileId,
                declRange = toRange(node, ctx.fileId, ctx.source),
                nameRange = fallbackNameRange,
                supers = emptyList(),
                isPartial = false,
            )
        }
        return SyntheticOwner(syntheticTypeFqn, syntheticTypeId)
    }

    private fun isEcma(): Boolean = profile.lang == Lang.JAVASCRIPT || profile.lang == Lang.TYPESCRIPT
}
