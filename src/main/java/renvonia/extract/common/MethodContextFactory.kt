package renvonia.extract.common

import renvonia.api.EdgeType
import renvonia.api.MethodDecl
import renvonia.api.TypedBinding

/**
 * Builds the per-method context the walk and the deferred passes push for a method, and drops
 * methods emitted twice at the same name position.
 */
internal class MethodContextFactory {
    /**
     * Parameter names come from the signature; a parameter whose declared type gave a hint gets an
     * EXACT binding. Locals start empty and are filled by the walk and the lexical scope model.
     */
    fun createMethodContext(method: MethodDecl, scopeId: Long): MethodContext {
        // Null names become empty strings, but every position is kept, so idx still lines up with
        // paramTypes.
        val names = method.sig.paramNames.map { it.orEmpty().trim() }
        val bindings = linkedMapOf<String, TypedBinding>()
        // A parameter gets no binding when typeSig is null or has no type at its index.
        names.forEachIndexed { idx, name ->
            val type = method.typeSig?.paramTypes?.getOrNull(idx) ?: return@forEachIndexed
            // Blank names are skipped. If a name appears twice, the later type replaces the
            // earlier one but keeps the first insertion position.
            if (name.isNotBlank()) bindings[name] = TypedBinding(name, type, EdgeType.EXACT)
        }
        // Each context gets its own fresh local sets and maps, so the walk never shares them
        // between methods.
        return MethodContext(
            methodId = method.id,
            declRange = method.declRange,
            scopeId = scopeId,
            parameterNames = names.filter { it.isNotBlank() }.toSet(),
            parameterBindings = bindings,
            localNames = mutableSetOf(),
            localFunctionNames = mutableSetOf(),
            localImportNames = mutableSetOf(),
            localBindings = mutableMapOf(),
        )
    }

    /**
     * One method per [MethodDedupKey], in first-seen order; of several, the first with a body wins.
     */
    fun deduplicateMethods(methods: List<MethodDecl>): List<MethodDecl> =
        methods
            .groupBy { MethodDedupKey(it.fileId, it.ownerTypeId, it.name, it.nameRange.start.line0, it.nameRange.start.col0) }
            .values
            .map { group -> group.firstOrNull { it.bodyRange != null } ?: group.first() }
}
