/*
 * Binds a HotModelCodec receiver into a function that decodes a byte array into an
 * ExternalMethodCore. A receiver of any other type throws ClassCastException when the function is
 * invoked.
 */
package renvonia.store

import renvonia.store.codec.HotModelCodec

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExternalMethodCoreDecoder(receiver: Any?) : FunctionReferenceImpl(1, receiver, HotModelCodec::class.java, "decodeExternalMethodCore", "decodeExternalMethodCore([B)Lrenvonia/store/ExternalMethodCore;", 0), Function1<ByteArray, Any?> {
    override fun invoke(bytes: ByteArray): ExternalMethodCore = (receiver as HotModelCodec).decodeExternalMethodCore(bytes)
}
