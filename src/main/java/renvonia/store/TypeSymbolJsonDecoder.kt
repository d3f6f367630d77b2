/*
 * Parses a JSON byte array into a TypeSymbol through the shared Jackson mapper, using a new type
 * reference on each call.
 */
package renvonia.store

import renvonia.api.TypeSymbol
import renvonia.util.JsonCodec

import kotlin.jvm.internal.Lambda

internal object TypeSymbolJsonDecoder : Lambda<TypeSymbol>(1), Function1<ByteArray, TypeSymbol> {
    override fun invoke(bytes: ByteArray): TypeSymbol {
        return JsonCodec.mapper.readValue<TypeSymbol>(bytes, TypeSymbolJsonTypeReference())
    }
}
