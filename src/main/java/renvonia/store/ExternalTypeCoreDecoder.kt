/*
 * Binds a HotModelCodec receiver into a function that decodes a byte array into an
 * ExternalTypeCore. A receiver of any other type throws ClassCastException when the function is
 * invoked.
 */
package renvonia.store

import renvonia.store.codec.HotModelCodec

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExternalTypeCoreDecoder(receiver: Any?) : FunctionReferenceImpl(1, receiver, HotModelCodec::class.java, "decodeExternalTypeCore", "decodeExternalTypeCore([B)Lrenvonia/store/ExternalTypeCore;", 0), Function1<ByteArray, Any?> {
    override fun invoke(bytes: ByteArray): ExternalTypeCore = (receiver as HotModelCodec).decodeExternalTypeCore(bytes)
}
