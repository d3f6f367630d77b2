/*
 * Wraps a HotModelCodec receiver as a one-argument function that decodes a byte array into a
 * BuildScope through decodeBuildScope.
 */
package renvonia.store

import renvonia.store.codec.HotModelCodec

import kotlin.jvm.internal.FunctionReferenceImpl

internal class BuildScopeDecoder(receiver: Any?) : FunctionReferenceImpl(1, receiver, HotModelCodec::class.java, "decodeBuildScope", "decodeBuildScope([B)Lrenvonia/store/BuildScope;", 0), Function1<ByteArray, Any?> {
    override fun invoke(bytes: ByteArray): BuildScope = (receiver as HotModelCodec).decodeBuildScope(bytes)
}
