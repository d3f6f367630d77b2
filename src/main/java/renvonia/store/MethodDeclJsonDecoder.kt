/*
 * Parses a JSON byte array into a MethodDecl through the shared Jackson mapper, using a new type
 * reference on each call.
 */
package renvonia.store

import renvonia.api.MethodDecl
import renvonia.util.JsonCodec

import kotlin.jvm.internal.Lambda

internal object MethodDeclJsonDecoder : Lambda<MethodDecl>(1), Function1<ByteArray, MethodDecl> {
    override fun invoke(bytes: ByteArray): MethodDecl {
        return JsonCodec.mapper.readValue<MethodDecl>(bytes, MethodDeclJsonTypeReference())
    }
}
