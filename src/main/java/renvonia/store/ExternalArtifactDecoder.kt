/*
 * Binds a HotModelCodec receiver into a function from a byte array to an ExternalArtifact. A
 * receiver of any other type throws ClassCastException when the function is invoked.
 */
package renvonia.store

import renvonia.store.codec.HotModelCodec

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExternalArtifactDecoder(receiver: Any?) : FunctionReferenceImpl(1, receiver, HotModelCodec::class.java, "decodeExternalArtifact", "decodeExternalArtifact([B)Lrenvonia/store/ExternalArtifact;", 0), Function1<ByteArray, Any?> {
    override fun invoke(bytes: ByteArray): ExternalArtifact = (receiver as HotModelCodec).decodeExternalArtifact(bytes)
}
