/*
 * Resolves type names against a GraphStore, turning raw or prefixed names into canonical FQNs,
 * simple names into ranked candidate lists, and FQNs into type ids. Canonical names and
 * per-simple-name candidate lists are memoized in concurrent maps, so repeated queries skip the
 * store. canonicalTypeFqn tries an exact hot match, then an exact external match, and only then
 * falls back on simple-name candidates. The id lookup and the external check both build on that
 * canonical name.
 */
package renvonia.resolve

import renvonia.store.GraphStore
import renvonia.store.TypeCore
import java.util.concurrent.ConcurrentHashMap

/** Owner of type-by-FQN and type-by-simple-name lookups. */
internal class TypeLookupIndex(private val store: GraphStore) {
  /**
   * Maps a normalized name to its resolved FQN; only successful resolutions are stored, so misses
   * are looked up again on every call.
   */
  private val canonicalTypeFqnByNormalized = ConcurrentHashMap<String, String>()
  /**
   * Lists are cached per simple name only; module and imports are applied afresh on each call.
   */
  private val typeCandidatesBySimpleName = ConcurrentHashMap<String, List<String>>()

  fun hasTypeFqn(fqn: String): Boolean = canonicalTypeFqn(fqn) != null

  fun canonicalTypeFqn(fqn: String): String? {
    val normalized = normalizeTypeFqn(fqn)
    if (normalized.isBlank()) return null
    canonicalTypeFqnByNormalized[normalized]?.let { return it }
    resolveCanonicalTypeFqn(fqn, normalized)?.let { resolved ->
      val previous = canonicalTypeFqnByNormalized.putIfAbsent(normalized, resolved)
      return previous ?: resolved
    }
    return null
  }

  fun typeCandidates(simpleName: String, module: String, imports: Set<String> = emptySet()): List<String> {
    val candidates = typeCandidatesBySimpleName.computeIfAbsent(simpleName) {
      (
        store.getPackedLong(store.typeIdsBySimpleName, simpleName)
          .asSequence()
          .mapNotNull(store::getTypeCore)
          .map(TypeCore::fqn) +
          store.externalTypeFqnsBySimpleName(simpleName).asSequence()
      ).distinct().sorted().toList()
    }
    // Zero or one candidate needs no ranking.
    if (candidates.size <= 1) return candidates

    val normalizedModule = module.trim('.')
    val normalizedImports = imports.map { it.trim('.') }.filter(String::isNotBlank)
    // Import matching works by dotted prefix or suffix in either direction; for example, import
    // "b.c" matches candidate module "a.b.c".
    val importMatched = candidates.filter { candidate ->
      val candidateModule = moduleOfTypeFqn(candidate)
      normalizedImports.any { imported ->
        candidateModule == imported ||
          candidateModule.endsWith(".$imported") ||
          candidateModule.startsWith("$imported.") ||
          imported.endsWith(".$candidateModule") ||
          imported.startsWith("$candidateModule.")
      }
    }
    if (importMatched.isNotEmpty()) return importMatched.sorted()

    val moduleMatched = candidates.filter { candidate ->
      val candidateModule = moduleOfTypeFqn(candidate)
      candidateModule == normalizedModule ||
        candidateModule.startsWith("$normalizedModule.") ||
        normalizedModule.startsWith("$candidateModule.")
    }
    // If no candidate shares the module tree, every candidate is returned.
    return moduleMatched.ifEmpty { candidates }.sorted()
  }

  fun typeIdForCanonicalFqn(typeFqn: String): Long? {
    val canonical = canonicalTypeFqn(typeFqn) ?: return null
    store.typeIdByFqn[canonical]?.let { return it }

    val externalIds = store.externalTypeIdsForFqn(canonical)
    if (externalIds.isEmpty()) return null
    // When several external ids share the FQN, a lone non-generic one wins; otherwise the lowest
    // arity wins, then the lowest id.
    if (externalIds.size == 1) return externalIds.first()

    val externalTypes = externalIds.asSequence().mapNotNull(store::getExternalTypeCore).toList()
    val unique = externalTypes.asSequence()
      .filter { it.genericArity == 0 }
      .map { it.id }
      .toList()
    if (unique.size == 1) return unique.single()

    return externalTypes
      .sortedWith(compareBy({ it.genericArity }, { it.id }))
      .firstOrNull()
      ?.id
  }

  fun typeFqnById(typeId: Long): String? {
    store.getTypeCore(typeId)?.fqn?.let { return it }
    return store.getExternalTypeCore(typeId)?.fqn
  }

  fun isExternalType(typeFqn: String): Boolean {
    val canonical = canonicalTypeFqn(typeFqn) ?: return false
    return store.externalTypeIdsForFqn(canonical).isNotEmpty()
  }

  fun normalizeTypeFqn(fqn: String): String {
    // A prefix is stripped only when there are at least two colons. For example, "m:a:B" becomes
    // "a:B", while "a:B" stays unchanged.
    val firstColon = fqn.indexOf(':')
    val secondColon = if (firstColon >= 0) fqn.indexOf(':', startIndex = firstColon + 1) else -1
    return if (firstColon >= 0 && secondColon >= 0) fqn.substring(firstColon + 1).trim() else fqn.trim()
  }

  private fun resolveCanonicalTypeFqn(rawFqn: String, normalized: String): String? {
    val trimmed = rawFqn.trim()
    if (trimmed.isBlank()) return null

    val exactHot = store.hotTypeByFqn(trimmed)
    if (exactHot != null) return exactHot.fqn

    store.externalTypeIdsForFqn(trimmed).firstOrNull()
      ?.let(store::getExternalTypeCore)
      ?.fqn
      ?.let { return it }

    // For example, "a.b:C" gives the simple name "C".
    val simpleName = trimmed.substringAfterLast(':').substringAfterLast('.').trim()
    if (simpleName.isBlank()) return null

    // A candidate is accepted only if its normalized form equals the normalized input; no imports
    // are passed here.
    return typeCandidates(simpleName, moduleOfTypeFqn(trimmed))
      .firstOrNull { normalizeTypeFqn(it) == normalized }
  }
}
