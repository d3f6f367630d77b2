/*
 * Extracts a RawRef's callerMethodId, which can be null.
 */
package renvonia.store

import kotlin.jvm.internal.Lambda

internal object RawRefCallerMethodIdSelector : Lambda<Long?>(1), Function1<RawRef, Long?> {
  override fun invoke(rawRef: RawRef): Long? = rawRef.callerMethodId
}
