/*
 * Parses a JSON byte array into a TypePart through the shared Jackson mapper, using a new type
 * reference on each call.
 */
package renvonia.store

import renvonia.api.TypePart
import renvonia.util.JsonCodec

import kotlin.jvm.internal.Lambda

internal object TypePartJsonDecoder : Lambda<TypePart>(1), Function1<ByteArray, TypePart> {
    override fun invoke(bytes: ByteArray): TypePart {
        return JsonCodec.mapper.readValue<TypePart>(bytes, TypePartJsonTypeReference())
    }
}
