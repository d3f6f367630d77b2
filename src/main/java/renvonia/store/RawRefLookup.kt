/*
 * Binds a GraphStore receiver into a function that looks up a RawRef by Long id through getRawRef.
 * The result can be null.
 */
package renvonia.store

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RawRefLookup(receiver: Any?) : FunctionReferenceImpl(1, receiver, GraphStore::class.java, "getRawRef", "getRawRef(J)Lrenvonia/store/RawRef;", 0), Function1<Long, Any?> {
    override fun invoke(id: Long): RawRef? = (receiver as GraphStore).getRawRef(id)
}
