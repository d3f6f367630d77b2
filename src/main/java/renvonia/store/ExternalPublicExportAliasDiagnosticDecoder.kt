/*
 * Binds a HotModelCodec receiver into a one-argument function that decodes a byte array into an
 * ExternalPublicExportAliasDiagnostic. The reference records the owner, the method name and its
 * signature. A receiver of any other type throws ClassCastException when the function is invoked.
 */
package renvonia.store

import renvonia.store.codec.HotModelCodec

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExternalPublicExportAliasDiagnosticDecoder(receiver: Any?) : FunctionReferenceImpl(1, receiver, HotModelCodec::class.java, "decodeExternalPublicExportAliasDiagnostic", "decodeExternalPublicExportAliasDiagnostic([B)Lrenvonia/store/ExternalPublicExportAliasDiagnostic;", 0), Function1<ByteArray, Any?> {
    override fun invoke(bytes: ByteArray): ExternalPublicExportAliasDiagnostic = (receiver as HotModelCodec).decodeExternalPublicExportAliasDiagnostic(bytes)
}
