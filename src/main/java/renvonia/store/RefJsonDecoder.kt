/*
 * Parses JSON bytes into a Ref with the shared Jackson mapper. Malformed input makes readValue
 * throw.
 */
package renvonia.store

import renvonia.api.Ref
import renvonia.util.JsonCodec

import kotlin.jvm.internal.Lambda

internal object RefJsonDecoder : Lambda<Ref>(1), Function1<ByteArray, Ref> {
    override fun invoke(bytes: ByteArray): Ref = JsonCodec.mapper.readValue<Ref>(bytes, RefJsonTypeReference())
}
