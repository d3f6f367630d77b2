/*
 * Maps an id-to-CompilerResolution map entry to its Long key and ignores the value.
 */
package renvonia.store

import kotlin.jvm.internal.Lambda

internal object CompilerResolutionRefIdSelector : Lambda<Long>(1), Function1<Map.Entry<Long, CompilerResolution>, Long> {
  override fun invoke(entry: Map.Entry<Long, CompilerResolution>): Long = entry.key
}
