/*
 * Binds a HotModelCodec receiver into a function that decodes a byte array into an
 * ExternalFieldCore. A receiver of any other type throws ClassCastException when the function is
 * invoked.
 */
package renvonia.store

import renvonia.store.codec.HotModelCodec

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExternalFieldCoreDecoder(receiver: Any?) : FunctionReferenceImpl(1, receiver, HotModelCodec::class.java, "decodeExternalFieldCore", "decodeExternalFieldCore([B)Lrenvonia/store/ExternalFieldCore;", 0), Function1<ByteArray, Any?> {
    override fun invoke(bytes: ByteArray): ExternalFieldCore = (receiver as HotModelCodec).decodeExternalFieldCore(bytes)
}
