/*
 * Binds a HotModelCodec receiver into a function that decodes a byte array into a MethodCore. Any
 * other receiver type fails on invoke.
 */
package renvonia.store

import renvonia.store.codec.HotModelCodec

import kotlin.jvm.internal.FunctionReferenceImpl

internal class MethodCoreDecoder(receiver: Any?) : FunctionReferenceImpl(1, receiver, HotModelCodec::class.java, "decodeMethodCore", "decodeMethodCore([B)Lrenvonia/store/MethodCore;", 0), Function1<ByteArray, Any?> {
    override fun invoke(bytes: ByteArray): MethodCore = (receiver as HotModelCodec).decodeMethodCore(bytes)
}
