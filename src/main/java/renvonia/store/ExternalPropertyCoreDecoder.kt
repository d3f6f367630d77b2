/*
 * Binds a HotModelCodec receiver into a function that decodes a byte array into an
 * ExternalPropertyCore by delegation. A receiver of any other type throws ClassCastException when
 * the function is invoked.
 */
package renvonia.store

import renvonia.store.codec.HotModelCodec

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExternalPropertyCoreDecoder(receiver: Any?) : FunctionReferenceImpl(1, receiver, HotModelCodec::class.java, "decodeExternalPropertyCore", "decodeExternalPropertyCore([B)Lrenvonia/store/ExternalPropertyCore;", 0), Function1<ByteArray, Any?> {
    override fun invoke(bytes: ByteArray): ExternalPropertyCore = (receiver as HotModelCodec).decodeExternalPropertyCore(bytes)
}
