package renvonia.extract.common

import renvonia.api.Lang
import renvonia.api.MethodDecl
import renvonia.api.Ref
import renvonia.api.TypePart
import renvonia.api.TypeSymbol
import renvonia.api.TypedBinding
import renvonia.util.SourceText
import kotlin.collections.ArrayDeque

/**
 * Mutable state threaded through a single file's extraction walk: accumulators for all extracted
 * entities, plus type-declaration and method-declaration stacks that track the current type and
 * method context.
 */
class WalkContext(
    val lang: Lang,
    val fileId: Long,
    val relPath: String,
    val module: String,
    val source: SourceText,
    val profile: TreeSitterLanguageProfile,
) {
    /**
     * Linked maps keep insertion order, so iterating them follows declaration order in the walk.
     */
    val typeSymbolsById: LinkedHashMap<Long, TypeSymbol> = linkedMapOf()
    val typeContextById: LinkedHashMap<Long, TypeContext> = linkedMapOf()
    val typeParts: MutableList<TypePart> = mutableListOf()
    val methods: MutableList<MethodDecl> = mutableListOf()
    val methodById: LinkedHashMap<Long, MethodDecl> = linkedMapOf()
    val parentMethodIdByMethodId: MutableMap<Long, Long?> = mutableMapOf()
    val refs: MutableList<Ref> = mutableListOf()
    val bindingVisits: MutableList<ExtractionVisit> = mutableListOf()
    val refVisits: MutableList<ExtractionVisit> = mutableListOf()
    val typeStack: ArrayDeque<TypeContext> = ArrayDeque()
    /**
     * The innermost method is always the last element, which currentMethod and callerMethodId
     * read.
     */
    val methodStack: ArrayDeque<MethodContext> = ArrayDeque()
    val constructorCountByTypeId: MutableMap<Long, Int> = mutableMapOf()
    val fieldBindingsByTypeId: MutableMap<Long, MutableMap<String, TypedBinding>> = mutableMapOf()
    val lexicalScopes: LexicalScopeModel = LexicalScopeModel(fileId, source)
    /**
     * When set, this takes priority over the scope model's own current scope for every binding
     * recorded through this context.
     */
    var activeScopeIdOverride: Long? = null

    val currentType: TypeContext?
        get() = typeStack.lastOrNull()

    val currentMethod: MethodContext?
        get() = methodStack.lastOrNull()

    val callerMethodId: Long?
        get() = methodStack.lastOrNull()?.methodId

    /**
     * Unions the names of every frame on the stack, so an inner method or lambda also sees its
     * outer methods' locals; duplicates across frames collapse into one entry.
     */
    fun activeLocalNames(): Set<String> =
        methodStack.asSequence().flatMap { it.localNames.asSequence() }.toSet()

    fun activeLocalFunctionNames(): Set<String> =
        methodStack.asSequence().flatMap { it.localFunctionNames.asSequence() }.toSet()

    fun activeLocalImportNames(): Set<String> =
        methodStack.asSequence().flatMap { it.localImportNames.asSequence() }.toSet()

    /**
     * Id of the lexical scope currently in effect: the active walk-time override when one is set,
     * else the scope model's current scope.
     * @return lexical scope id
     */
    fun currentScopeId(): Long = activeScopeIdOverride ?: lexicalScopes.currentScopeId()

    /**
     * The list may hold duplicates before replaceMethods runs, but methodById keeps only the last
     * method seen per id.
     */
    fun registerMethod(method: MethodDecl) {
        methods += method
        methodById[method.id] = method
    }

    fun registerTypeContext(typeCtx: TypeContext) {
        typeContextById[typeCtx.typeId] = typeCtx
    }

    /**
     * Rebuilds both the list and the id index together so they stay consistent; if the input holds
     * two methods with the same id, the later one wins in methodById while both remain in methods.
     */
    fun replaceMethods(deduplicated: List<MethodDecl>) {
        methods.clear()
        methods += deduplicated
        methodById.clear()
        deduplicated.forEach { methodById[it.id] = it }
    }

    /**
     * Registers [name] as a local-name binding in the innermost active method. Writes the per-method scope and
     * also records the name as a [BindingKind.LOCAL] binding in the current lexical scope.
     * @param name local symbol name
     * @param line0 zero-based declaration line
     * @param col0 zero-based declaration column
     */
    fun recordLocalName(name: String, line0: Int, col0: Int) {
        // With no enclosing method the name is dropped entirely, including the lexical-scope
        // binding, so top-level and type-body declarations never reach the scope model through
        // this path.
        val method = currentMethod ?: return
        method.recordLocalName(name, line0, col0)
        // The scope binding is written even when the frame rejects a blank name, because only the
        // MethodContext extensions check for blanks.
        lexicalScopes.recordBinding(currentScopeId(), name, BindingKind.LOCAL, line0, col0)
    }

    /**
     * Registers [name] as a local function under the current method and lexical scope.
     * @param name function name
     * @param line0 zero-based declaration line
     * @param col0 zero-based declaration column
     */
    fun recordLocalFunctionName(name: String, line0: Int, col0: Int) {
        val method = currentMethod ?: return
        method.recordLocalFunctionName(name, line0, col0)
        lexicalScopes.recordBinding(currentScopeId(), name, BindingKind.LOCAL_FUNCTION, line0, col0)
    }

    /**
     * Registers [name] as a local import alias under the current method and lexical scope.
     * @param name imported alias
     * @param line0 zero-based declaration line
     * @param col0 zero-based declaration column
     */
    fun recordLocalImportName(name: String, line0: Int, col0: Int) {
        val method = currentMethod ?: return
        method.recordLocalImportName(name, line0, col0)
        lexicalScopes.recordBinding(currentScopeId(), name, BindingKind.LOCAL_IMPORT, line0, col0)
    }

    /**
     * Registers a declared local variable binding with its static type in the innermost active method and lexical scope.
     * @param name variable name
     * @param binding declared type
     * @param line0 zero-based declaration line
     * @param col0 zero-based declaration column
     */
    fun recordLocalBinding(name: String, binding: TypedBinding, line0: Int, col0: Int) {
        val method = currentMethod ?: return
        method.recordLocalBinding(name, binding, line0, col0)
        lexicalScopes.recordBinding(currentScopeId(), name, BindingKind.TYPED_LOCAL, line0, col0, binding)
    }
}
