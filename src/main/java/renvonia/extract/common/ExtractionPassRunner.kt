/*
 * Replays recorded visits in two passes, bindings then references, over one shared WalkContext.
 * For each visit it clears the type and method stacks, pins the active scope to the visit's scope
 * and rebuilds the owning type and method contexts from ids before calling the injected callback.
 * The binding pass keeps one method context per method id for the whole pass. The reference pass
 * builds fresh contexts for the full chain of enclosing methods on every visit. Both passes clear
 * the stacks and the scope override when they finish.
 */
package renvonia.extract.common

import renvonia.api.MethodDecl
import org.treesitter.TSNode

internal class ExtractionPassRunner(
    private val profile: TreeSitterLanguageProfile,
    private val createMethodContext: (MethodDecl, Long) -> MethodContext,
    private val captureTypedBindings: (TSNode, String, WalkContext) -> Unit,
    private val emitRefs: (TSNode, String, Long?, WalkContext) -> Unit,
) {
    fun runBindingPass(ctx: WalkContext) {
        // With no visits this returns before the final reset, so the stacks and scope override
        // stay as they were.
        if (ctx.bindingVisits.isEmpty()) return
        // One context per method id, shared by every visit of that method, so state that one visit
        // adds to it is still there for later visits.
        val methodContexts = mutableMapOf<Long, MethodContext>()
        for (visit in ctx.bindingVisits) {
            ctx.typeStack.clear()
            ctx.methodStack.clear()
            ctx.activeScopeIdOverride = visit.scopeId
            if (visit.ownerTypeId != null) {
                (ctx.typeContextById[visit.ownerTypeId])?.let { ctx.typeStack.addLast(it) }
            }
            if (visit.ownerMethodId != null) {
                // A visit whose method id has no declaration is skipped, including its typed
                // binding capture.
                val method = ctx.methodById[visit.ownerMethodId] ?: continue
                val methodCtx = methodContexts.getOrPut(visit.ownerMethodId) {
                    // The context is built with the scope of the first visit seen for this method,
                    // and later visits of the same method reuse it.
                    createMethodContext(method, visit.scopeId)
                }
                ctx.methodStack.addLast(methodCtx)
            }
            captureTypedBindings(visit.node, visit.nodeType, ctx)
            // The profile hook runs after typed capture and only for node types the profile
            // accepts.
            if (profile.shouldVisitBindingNode(visit.nodeType)) {
                profile.onVisitBindingNode(visit.node, visit.nodeType, ctx)
            }
        }
        ctx.typeStack.clear()
        ctx.methodStack.clear()
        ctx.activeScopeIdOverride = null
    }

    fun runReferencePass(ctx: WalkContext) {
        if (ctx.refVisits.isEmpty()) return
        for (visit in ctx.refVisits) {
            ctx.typeStack.clear()
            ctx.methodStack.clear()
            ctx.activeScopeIdOverride = visit.scopeId
            if (visit.ownerTypeId != null) {
                (ctx.typeContextById[visit.ownerTypeId])?.let { ctx.typeStack.addLast(it) }
            }
            // Only the reference pass rebuilds the enclosing methods as well, outermost first, so
            // the innermost method ends up on top of the stack.
            buildMethodStackForVisit(visit, ctx).forEach { ctx.methodStack.addLast(it) }
            emitRefs(visit.node, visit.nodeType, visit.signatureMethodId, ctx)
        }
        ctx.typeStack.clear()
        ctx.methodStack.clear()
        ctx.activeScopeIdOverride = null
    }

    private fun buildMethodStackForVisit(visit: ExtractionVisit, ctx: WalkContext): List<MethodContext> {
        if (visit.ownerMethodId == null) return emptyList()
        val methodLineage = ownerMethodLineage(visit.ownerMethodId, ctx)
        if (methodLineage.isEmpty()) return emptyList()
        val methodStack = methodLineage.mapNotNull { methodId ->
            val method = ctx.methodById[methodId] ?: return@mapNotNull null
            // Ids with no declaration are dropped from the chain rather than ending it.
            createMethodContext(method, visit.scopeId)
        }.toMutableList()
        val leaf = methodStack.lastOrNull() ?: return emptyList()
        // Bindings visible at the visit position are merged into the innermost method context.
        val visibleBindings = ctx.lexicalScopes.visibleBindingsAt(visit.scopeId, visit.line0, visit.col0)
        leaf.localNames.addAll(visibleBindings.localNames)
        leaf.localFunctionNames.addAll(visibleBindings.localFunctionNames)
        leaf.localImportNames.addAll(visibleBindings.localImportNames)
        // putAll lets a visible binding replace an existing entry with the same key.
        leaf.localBindings.putAll(visibleBindings.localBindings)
        return methodStack
    }

    // Outermost enclosing method first, the given method last.
    private fun ownerMethodLineage(methodId: Long, ctx: WalkContext): List<Long> {
        val lineage = mutableListOf<Long>()
        var current: Long? = methodId
        while (current != null) {
            lineage.add(current)
            // Follows parent links until a method has none; for example, method 7 with parent 3
            // gives [7, 3], which the reverse turns into [3, 7].
            current = ctx.parentMethodIdByMethodId[current]
        }
        lineage.reverse()
        return lineage
    }
}
