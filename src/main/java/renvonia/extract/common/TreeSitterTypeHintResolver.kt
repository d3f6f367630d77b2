/*
 * Gives one entry point for type hints and reference hints, and hands every question to one of
 * four helper objects. The methods pass their own function references into the helpers, so nested
 * lookups come back through this class. A type node becomes a hint through typeHintFromTypeNode,
 * which turns raw type text into a hint through typeHintFromRawTypeText. That call resolves
 * qualified names with the receiver hint builder. The argument, parameter and initializer
 * inference methods all reuse this same chain.
 */
package renvonia.extract.common

import renvonia.api.ArgTypeHint
import renvonia.api.RefHint
import renvonia.api.TypeHint
import org.treesitter.TSNode

internal class TreeSitterTypeHintResolver(
    profile: TreeSitterLanguageProfile,
) {
    /**
     * Each resolver creates its own helper instances, and none of them is shared with another
     * resolver.
     */
    private val commonSupport = TreeSitterCommonTypeHintSupport()
    private val csharpSupport = CSharpTypeHintSupport()
    private val ecmaSupport = EcmaTypeHintSupport()
    private val receiverHintBuilder = TreeSitterReceiverHintBuilder()

    fun inferArgTypeHint(node: TSNode, ctx: WalkContext): ArgTypeHint {
        // Passing typeHintFromTypeNode lets the common helper resolve declared types it meets
        // through the same chain as everything else.
        return commonSupport.inferArgTypeHint(node, ctx, ::typeHintFromTypeNode)
    }

    fun buildRefHint(
        node: TSNode,
        explicitQualifierNode: TSNode?,
        qualifierText: String?,
        argsCount: Int?,
        isCtor: Boolean,
        isMethodRef: Boolean,
        isDynamicDispatch: Boolean,
        calleeName: String,
        ctx: WalkContext,
    ): RefHint {
        return receiverHintBuilder.buildRefHint(
            node = node,
            explicitQualifierNode = explicitQualifierNode,
            qualifierText = qualifierText,
            argsCount = argsCount,
            isCtor = isCtor,
            isMethodRef = isMethodRef,
            isDynamicDispatch = isDynamicDispatch,
            calleeName = calleeName,
            ctx = ctx,
        )
    }

    /**
     * Both dynamic-dispatch queries go to the ECMAScript helper, whatever language the profile
     * describes.
     */
    fun findSubscriptDispatchNameNode(calleeExpr: TSNode): TSNode? {
        return ecmaSupport.findSubscriptDispatchNameNode(calleeExpr)
    }

    fun isDynamicDispatchExpression(calleeExpr: TSNode, calleeExprText: String): Boolean {
        return ecmaSupport.isDynamicDispatchExpression(calleeExpr, calleeExprText)
    }

    fun typeHintFromTypeNode(node: TSNode, ctx: WalkContext): TypeHint? {
        // The raw-text callback is the step that turns a type node's text into a hint once the
        // node itself has been examined.
        return commonSupport.typeHintFromTypeNode(node, ctx, ::typeHintFromRawTypeText)
    }

    fun typeHintFromRawTypeText(rawTypeText: String, ctx: WalkContext): TypeHint? {
        // Fully qualified name resolution comes from the receiver hint builder, so type hints and
        // receiver hints resolve names the same way.
        return commonSupport.typeHintFromRawTypeText(
            rawTypeText = rawTypeText,
            ctx = ctx,
            resolveTypeFqnHint = receiverHintBuilder::resolveTypeFqnHint,
        )
    }

    fun fallbackTypeHintFromParameterNode(param: TSNode, ctx: WalkContext): TypeHint? {
        // The C# lambda is handed over as a fallback, and it resolves raw type text through this
        // class's typeHintFromRawTypeText.
        return commonSupport.fallbackTypeHintFromParameterNode(
            param = param,
            ctx = ctx,
            typeHintFromTypeNode = ::typeHintFromTypeNode,
            csharpParamsFallback = { node, walkContext ->
                csharpSupport.fallbackTypeHintFromParameterNode(
                    param = node,
                    ctx = walkContext,
                    typeHintFromRawTypeText = ::typeHintFromRawTypeText,
                )
            },
        )
    }

    fun inferInitializerTypeHint(node: TSNode, ctx: WalkContext): TypeHint? {
        return commonSupport.inferInitializerTypeHint(node, ctx, ::typeHintFromTypeNode)
    }
}
