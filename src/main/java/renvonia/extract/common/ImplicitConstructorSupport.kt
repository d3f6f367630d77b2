/*
 * Builds exactly one constructor declaration named <init> for a type node. Its fqn comes from the
 * type fqn and the signature's total parameter count. The type's name range serves as both the id
 * input and the name range. It also records in the walk context that the type has one constructor.
 */
package renvonia.extract.common

import renvonia.api.Lang
import renvonia.api.MethodDecl
import renvonia.api.MethodSig
import renvonia.util.Fqns
import renvonia.util.Ids
import org.treesitter.TSNode

internal fun synthesizeImplicitConstructor(
    node: TSNode,
    typeCtx: TypeContext,
    ctx: WalkContext,
    lang: Lang,
    sig: MethodSig,
): List<MethodDecl> {
    val ctorName = "<init>"
    val methodFqn = Fqns.methodFqn(typeCtx.typeFqn, ctorName, sig.totalParams)
    val method = MethodDecl(
        id = Ids.methodId(methodFqn, ctx.fileId, typeCtx.nameRange),
        lang = lang,
        fqn = methodFqn,
        name = ctorName,
        ownerTypeId = typeCtx.typeId,
        ownerTypeFqn = typeCtx.typeFqn,
        module = ctx.module,
        fileId = ctx.fileId,
        declRange = toRange(node, ctx.fileId, ctx.source).expandDeclarationRange(ctx.source),
        nameRange = typeCtx.nameRange,
        bodyRange = extractBodyRange(node, ctx.fileId, ctx.source),
        sig = sig,
    )
    // This assignment overwrites any earlier value instead of incrementing it, so the type ends
    // with a count of exactly 1 after this call.
    ctx.constructorCountByTypeId[typeCtx.typeId] = 1
    return listOf(method)
}
