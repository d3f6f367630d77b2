/*
 * Records facts about one source file as a walker moves through it: nested scopes, declared types
 * and methods, name bindings and reference seeds. It also answers which local names are visible at
 * a given position. A stack of open scope ids tracks the current scope. openScope takes the scope
 * on top as the parent and pushes the new id, and closeScope pops only a matching top, so scopes
 * must be closed in reverse order of opening. Facts pile up in mutable lists that snapshot copies
 * out. visibleBindingsAt climbs parent links and lets inner or later bindings shadow outer or
 * earlier ones.
 */
package renvonia.extract.common

import renvonia.api.Loc
import renvonia.api.Range
import renvonia.api.TypedBinding
import renvonia.util.SourceText

class LexicalScopeModel(
    private val fileId: Long,
    source: SourceText
) {
    /**
     * Declared above fileScopeId so it is set before allocateScopeId first runs, which gives the
     * file scope id 1.
     */
    private var nextScopeId: Long = 1
    private val scopeStack = ArrayDeque<Long>()
    private val scopeFactsMutable = mutableListOf<ScopeFact>()
    /**
     * Holds the same ScopeFact objects as scopeFactsMutable, keyed by id, so ancestorScopeIds can
     * follow parent links without a linear search.
     */
    private val scopeFactsById = linkedMapOf<Long, ScopeFact>()
    private val declaredTypesMutable = mutableListOf<DeclaredTypeFact>()
    private val declaredMethodsMutable = mutableListOf<DeclaredMethodFact>()
    private val bindingFactsMutable = mutableListOf<BindingFact>()
    private val refSeedsMutable = mutableListOf<RefSeed>()
    private val importHintFactsMutable = mutableListOf<ImportHintFact>()

    val fileScopeId: Long = allocateScopeId()

    init {
        scopeFactsMutable += ScopeFact(
            scopeId = fileScopeId,
            parentScopeId = null,
            kind = ScopeKind.FILE,
            range = fileRange(fileId, source),
            ownerTypeId = null,
            ownerMethodId = null,
            nodeType = "file"
        )
        // Registering the file scope here is what lets ancestor walks end at the root. Seeding the
        // stack makes later openScope calls take it as their parent.
        scopeFactsById[fileScopeId] = scopeFactsMutable.last()
        scopeStack.addLast(fileScopeId)
    }

    /**
     * Falls back to the file scope if closeScope has popped everything, including the file scope
     * itself.
     */
    fun currentScopeId(): Long = scopeStack.lastOrNull() ?: fileScopeId

    /**
     * The parent is whatever scope is on top of the stack at call time. The returned id is the one
     * to pass to closeScope.
     */
    fun openScope(kind: ScopeKind, range: Range, ownerTypeId: Long?, ownerMethodId: Long?, nodeType: String): Long {
        val scopeId = allocateScopeId()
        scopeFactsMutable += ScopeFact(
            scopeId = scopeId,
            parentScopeId = currentScopeId(),
            kind = kind,
            range = range,
            ownerTypeId = ownerTypeId,
            ownerMethodId = ownerMethodId,
            nodeType = nodeType
        )
        scopeFactsById[scopeId] = scopeFactsMutable.last()
        scopeStack.addLast(scopeId)
        return scopeId
    }

    /**
     * A mismatched id is ignored. After opening 2 then 3, closeScope(2) leaves both on the stack.
     */
    fun closeScope(scopeId: Long) {
        if (scopeStack.isNotEmpty() && scopeStack.last() == scopeId) {
            scopeStack.removeLast()
        }
    }

    fun recordDeclaredType(typeId: Long, scopeId: Long, declRange: Range, nameRange: Range, nodeType: String) {
        declaredTypesMutable += DeclaredTypeFact(typeId, scopeId, fileId, declRange, nameRange, nodeType)
    }

    fun recordDeclaredMethod(
        methodId: Long,
        scopeId: Long,
        ownerTypeId: Long?,
        parentMethodId: Long?,
        declRange: Range,
        nameRange: Range,
        nodeType: String
    ) {
        declaredMethodsMutable += DeclaredMethodFact(
            methodId = methodId,
            scopeId = scopeId,
            fileId = fileId,
            ownerTypeId = ownerTypeId,
            parentMethodId = parentMethodId,
            declRange = declRange,
            nameRange = nameRange,
            nodeType = nodeType
        )
    }

    fun recordBinding(
        scopeId: Long,
        name: String,
        kind: BindingKind,
        line0: Int,
        col0: Int,
        binding: TypedBinding? = null
    ) {
        // Blank names are dropped and never appear in visibility queries.
        if (name.isBlank()) return
        bindingFactsMutable += BindingFact(scopeId, name, kind, Loc(fileId, line0, col0), binding)
    }

    fun recordRefSeed(
        scopeId: Long,
        ownerTypeId: Long?,
        ownerMethodId: Long?,
        nodeType: String,
        exprRange: Range,
        signatureMethodId: Long?
    ) {
        refSeedsMutable += RefSeed(scopeId, fileId, ownerTypeId, ownerMethodId, nodeType, exprRange, signatureMethodId)
    }

    /**
     * Copies each list, so later recording does not change an IR already handed out.
     */
    internal fun snapshot(): ExtractionIr = ExtractionIr(
        scopeFacts = scopeFactsMutable.toList(),
        declaredTypes = declaredTypesMutable.toList(),
        declaredMethods = declaredMethodsMutable.toList(),
        bindingFacts = bindingFactsMutable.toList(),
        refSeeds = refSeedsMutable.toList(),
        importHintFacts = importHintFactsMutable.toList()
    )

    fun visibleBindingsAt(scopeId: Long, line0: Int, col0: Int): VisibleBindingSnapshot {
        // Ordered from the file scope inward. It is empty only when scopeId was never registered.
        val scopeChain = ancestorScopeIds(scopeId)
        if (scopeChain.isEmpty()) {
            return VisibleBindingSnapshot(
                localNames = emptySet(),
                localFunctionNames = emptySet(),
                localImportNames = emptySet(),
                localBindings = emptyMap()
            )
        }

        // Maps each scope to its depth, with the file scope at 0. This depth is the primary sort
        // key, so facts from deeper scopes are processed later.
        val chainOrder = scopeChain.withIndex().associate { it.value to it.index }
        val visibleStates = linkedMapOf<String, VisibleBindingState>()
        val orderedEvents = bindingFactsMutable.asSequence()
            .filter { chainOrder.containsKey(it.scopeId) && declaredAtOrBefore(it.declaredAt, line0, col0) }
            .sortedWith(
                compareBy<BindingFact>(
                    { chainOrder.getValue(it.scopeId) },
                    { it.declaredAt.line0 },
                    { it.declaredAt.col0 },
                    { it.name },
                    { it.kind.ordinal }
                )
            )

        // Facts declared for the same name at the same position in the same scope are merged;
        // later groups (inner scopes, later positions) shadow earlier ones.
        orderedEvents
            .groupBy { BindingStamp(it.scopeId, it.name, it.declaredAt.line0, it.declaredAt.col0) }
            .forEach { (_, group) ->
                val ordered = group.sortedBy { it.kind.ordinal }
                // Groups come out in sorted order, and assigning to an existing key replaces the
                // whole state. The last group for a name therefore wins. For example, a file-scope
                // LOCAL x at (1,0) loses to a PARAMETER x at (0,5) in a method scope of depth 1.
                // The key keeps its first insertion position in the map.
                val name = ordered.first().name
                visibleStates[name] = groupToVisibleState(ordered)
            }

        return VisibleBindingSnapshot(
            localNames = visibleStates.filterValues { it.present }.keys.toCollection(linkedSetOf()),
            localFunctionNames = visibleStates.filterValues { it.function }.keys.toCollection(linkedSetOf()),
            localImportNames = visibleStates.filterValues { it.imported }.keys.toCollection(linkedSetOf()),
            localBindings = visibleStates.mapNotNull { (name, state) ->
                state.binding?.let { name to it }
            }.toMap(linkedMapOf())
        )
    }

    /**
     * Facts arrive sorted by kind ordinal, so a later kind's flags override an earlier one's. The
     * binding is taken only from PARAMETER or TYPED_LOCAL. LOCAL and LOCAL_FUNCTION keep any
     * binding set earlier in the same group.
     */
    private fun groupToVisibleState(facts: List<BindingFact>): VisibleBindingState {
        var present = false
        var function = false
        var imported = false
        var binding: TypedBinding? = null

        facts.forEach { fact ->
            when (fact.kind) {
                BindingKind.PARAMETER -> {
                    present = true
                    function = false
                    imported = false
                    binding = fact.binding
                }
                BindingKind.LOCAL -> {
                    present = true
                    function = false
                    imported = false
                }
                BindingKind.LOCAL_FUNCTION -> {
                    present = true
                    function = true
                    imported = false
                }
                // LOCAL_IMPORT only sets the imported flag; a name recorded only this way is
                // reported as imported but not in localNames.
                BindingKind.LOCAL_IMPORT -> imported = true
                BindingKind.TYPED_LOCAL -> {
                    present = true
                    function = false
                    imported = false
                    binding = fact.binding
                }
                else -> Unit
            }
        }

        return VisibleBindingState(present = present, function = function, imported = imported, binding = binding)
    }

    private fun allocateScopeId(): Long {
        val id = nextScopeId
        nextScopeId += 1
        return id
    }

    /**
     * Follows parentScopeId until it reaches null or an id with no recorded scope, then reverses
     * the result into outermost-first order.
     */
    private fun ancestorScopeIds(scopeId: Long): List<Long> {
        val lineage = mutableListOf<Long>()
        var current: Long? = scopeId
        while (current != null) {
            val scope = scopeFactsById[current] ?: break
            lineage += current
            current = scope.parentScopeId
        }
        lineage.reverse()
        return lineage
    }

    /**
     * Inclusive at the same position, so a binding declared exactly at the query column counts as
     * visible.
     */
    private fun declaredAtOrBefore(loc: Loc, line0: Int, col0: Int): Boolean =
        loc.line0 < line0 || (loc.line0 == line0 && loc.col0 <= col0)

    /**
     * Leaves out the kind, so facts of different kinds for one name at one spot in one scope merge
     * into a single state.
     */
    private data class BindingStamp(
        val scopeId: Long,
        val name: String,
        val line0: Int,
        val col0: Int
    )

    /**
     * The end column is the last line's length in UTF-16 units. When lineCount is 0, endLine is
     * clamped to 0.
     */
    private fun fileRange(fileId: Long, source: SourceText): Range {
        val endLine = (source.lineCount - 1).coerceAtLeast(0)
        return Range(
            start = Loc(fileId = fileId, line0 = 0, col0 = 0),
            end = Loc(fileId = fileId, line0 = endLine, col0 = source.lineLengthUtf16(endLine))
        )
    }
}
