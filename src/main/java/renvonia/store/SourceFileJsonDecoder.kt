/*
 * Parses a JSON byte array into a SourceFile through the shared Jackson mapper, using a new type
 * reference on each call.
 */
package renvonia.store

import renvonia.api.SourceFile
import renvonia.util.JsonCodec

import kotlin.jvm.internal.Lambda

internal object SourceFileJsonDecoder : Lambda<SourceFile>(1), Function1<ByteArray, SourceFile> {
    override fun invoke(bytes: ByteArray): SourceFile {
        return JsonCodec.mapper.readValue<SourceFile>(bytes, SourceFileJsonTypeReference())
    }
}
