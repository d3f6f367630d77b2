/*
 * Keeps lookup state for one resolution pass: methods and file paths fetched lazily by id through
 * the given loaders, plus caches of inferred bindings and candidate lists. Seed methods enter the
 * method map at construction, so the loader is never asked for them.
 */
package renvonia.resolve

import renvonia.api.MethodDecl
import renvonia.api.TypeHint

internal class ResolutionSession(
    private val methodLoader: (Long) -> MethodDecl?,
    private val relPathLoader: (Long) -> String?,
    seedMethods: Collection<MethodDecl> = emptyList(),
) {
    // Misses fall back to the loader; non-null results are cached.
    val methodsById: LinkedHashMap<Long, MethodDecl> =
        object : LinkedHashMap<Long, MethodDecl>() {
            // A loader miss is not stored, so an unknown id reaches the loader again on every get.
            override fun get(key: Long): MethodDecl? = super.get(key) ?: methodLoader(key)?.also { super.put(key, it) }
        }

    // Misses fall back to the loader; non-null results are cached.
    val relPathByFileId: LinkedHashMap<Long, String> =
        object : LinkedHashMap<Long, String>() {
            override fun get(key: Long): String? = super.get(key) ?: relPathLoader(key)?.also { super.put(key, it) }
        }

    val inferredBindingsByCaller = HashMap<Long, MutableMap<String, TypeHint>>()
    val namedMethodCandidatesCache = HashMap<CandidateLookupKey, List<MethodDecl>>()
    val constructorCandidatesBySimpleNameCache = HashMap<ConstructorCandidateLookupKey, List<MethodDecl>>()

    init {
        seedMethods.forEach { method ->
            methodsById[method.id] = method
        }
    }

    /**
     * A null id returns null without calling the loader.
     */
    fun method(methodId: Long?): MethodDecl? =
        methodId?.let { methodsById[it] }
}
