/*
 * Adapts HotModelCodec into a plain function that turns a byte array into an
 * ExternalPublicExportAlias, with no other processing.
 */
package renvonia.store

import renvonia.store.codec.HotModelCodec

private class ExternalPublicExportAliasDecoder(
    private val codec: HotModelCodec,
) : (ByteArray) -> ExternalPublicExportAlias {
    override fun invoke(value: ByteArray): ExternalPublicExportAlias =
        codec.decodeExternalPublicExportAlias(value)
}
