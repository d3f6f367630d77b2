/*
 * Encodes a CompilerResolution as one tag byte followed by varint fields, and decodes it back by
 * dispatching on that byte. The tag is chosen from two facts: whether targetDeclId is set, and
 * whether sourceRefId is set, which gives four layouts. Longs are zigzag-encoded before being
 * written as varints, and externalIdentity is stored as a length-prefixed UTF-8 string. decode
 * must read fields in exactly the order encode wrote them.
 */
package renvonia.store.codec

import renvonia.store.CompilerResolution
import java.io.ByteArrayOutputStream
import kotlin.text.Charsets

object CompilerResolutionCodec {
  private const val TAG_TARGET_DECL_ID = 0
  private const val TAG_EXTERNAL_IDENTITY = 1
  private const val TAG_SCOPED_TARGET_DECL_ID = 2
  private const val TAG_SCOPED_EXTERNAL_IDENTITY = 3

  fun encode(resolution: CompilerResolution): ByteArray {
    val out = ByteArrayOutputStream(16)
    val targetDecl = resolution.targetDeclId
    val sourceRef = resolution.sourceRefId
    when {
      // When targetDeclId is set it is the only payload written, and any externalIdentity is
      // ignored.
      targetDecl != null -> {
        out.write(if (sourceRef == null) TAG_TARGET_DECL_ID else TAG_SCOPED_TARGET_DECL_ID)
        if (sourceRef != null) {
          // In the scoped layouts sourceRef comes directly after the tag, so decode reads it at
          // offset 1.
          VarintCodec.writeULong(out, VarintCodec.zigZagEncodeLong(sourceRef))
        }
        VarintCodec.writeULong(out, VarintCodec.zigZagEncodeLong(targetDecl))
      }
      else -> {
        // Reaching this branch with no externalIdentity throws IllegalArgumentException.
        val externalIdentity = requireNotNull(resolution.externalIdentity) {
          "CompilerResolution requires exactly one of targetDeclId or externalIdentity"
        }
        out.write(if (sourceRef == null) TAG_EXTERNAL_IDENTITY else TAG_SCOPED_EXTERNAL_IDENTITY)
        if (sourceRef != null) {
          VarintCodec.writeULong(out, VarintCodec.zigZagEncodeLong(sourceRef))
        }
        val bytes = externalIdentity.toByteArray(Charsets.UTF_8)
        VarintCodec.writeUInt(out, bytes.size)
        out.write(bytes)
      }
    }
    return out.toByteArray()
  }

  fun decode(bytes: ByteArray): CompilerResolution {
    require(bytes.isNotEmpty()) { "Cannot decode CompilerResolution from empty bytes" }
    // Masking with 0xff maps the signed byte into 0..255, so a byte of -1 is reported as tag 255
    // by the error branch.
    return when (val tag = bytes[0].toInt() and 0xff) {
      TAG_TARGET_DECL_ID -> {
        // The returned end offset is discarded, so bytes after the field are not checked.
        val (zigZagged, _) = VarintCodec.readULong(bytes, 1)
        CompilerResolution(targetDeclId = VarintCodec.zigZagDecodeLong(zigZagged))
      }
      TAG_EXTERNAL_IDENTITY -> {
        val (len, start) = VarintCodec.readUInt(bytes, 1)
        CompilerResolution(externalIdentity = String(bytes, start, len, Charsets.UTF_8))
      }
      TAG_SCOPED_TARGET_DECL_ID -> {
        val (sourceRefZigZag, targetStart) = VarintCodec.readULong(bytes, 1)
        val (targetZigZag, _) = VarintCodec.readULong(bytes, targetStart)
        CompilerResolution(
          targetDeclId = VarintCodec.zigZagDecodeLong(targetZigZag),
          sourceRefId = VarintCodec.zigZagDecodeLong(sourceRefZigZag),
        )
      }
      TAG_SCOPED_EXTERNAL_IDENTITY -> {
        val (sourceRefZigZag, identityStart) = VarintCodec.readULong(bytes, 1)
        val (len, start) = VarintCodec.readUInt(bytes, identityStart)
        CompilerResolution(
          externalIdentity = String(bytes, start, len, Charsets.UTF_8),
          sourceRefId = VarintCodec.zigZagDecodeLong(sourceRefZigZag),
        )
      }
      else -> error("Unknown CompilerResolution tag byte: $tag")
    }
  }
}
