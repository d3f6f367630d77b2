/*
 * Keeps only id-to-CompilerResolution entries whose resolution targets the declaration id given at
 * construction. A null target never matches.
 */
package renvonia.store

import kotlin.jvm.internal.Lambda

internal class CompilerResolutionTargetFilter(
      private val targetDeclId: Long
    ) : Lambda<Boolean>(1), Function1<Map.Entry<Long, CompilerResolution>, Boolean> {
  override fun invoke(entry: Map.Entry<Long, CompilerResolution>): Boolean {
          val resolvedTargetId = entry.value.targetDeclId
          return resolvedTargetId != null && resolvedTargetId == targetDeclId
        }
}
