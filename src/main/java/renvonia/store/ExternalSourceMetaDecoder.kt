/*
 * Binds a HotModelCodec receiver into a function that decodes a byte array into an
 * ExternalSourceMeta. A receiver of any other type throws ClassCastException when the function is
 * invoked.
 */
package renvonia.store

import renvonia.store.codec.HotModelCodec

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExternalSourceMetaDecoder(receiver: Any?) : FunctionReferenceImpl(1, receiver, HotModelCodec::class.java, "decodeExternalSourceMeta", "decodeExternalSourceMeta([B)Lrenvonia/store/ExternalSourceMeta;", 0), Function1<ByteArray, Any?> {
    override fun invoke(bytes: ByteArray): ExternalSourceMeta = (receiver as HotModelCodec).decodeExternalSourceMeta(bytes)
}
