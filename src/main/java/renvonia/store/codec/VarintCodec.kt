package renvonia.store.codec

import java.io.ByteArrayOutputStream

/**
 * LEB128-style unsigned varints: seven value bits per byte, low bits first, high bit set on every
 * byte but the last. Signed values go through zigzag first so small negatives stay short.
 */
object VarintCodec {
  /** Writes [value] as unsigned 32 bits, so a negative Int takes five bytes. */
  fun writeUInt(out: ByteArrayOutputStream, value: Int) {
    var v = value
    // Loops while any bit above the low seven is set; ushr shifts in zeros, so a negative value
    // ends after five bytes.
    while (v and 0x7f.inv() != 0) {
      out.write((v and 0x7f) or 0x80)
      v = v ushr 7
    }
    out.write(v)
  }

  /** Writes [value] as unsigned 64 bits, so a negative Long takes ten bytes. */
  fun writeULong(out: ByteArrayOutputStream, value: Long) {
    var v = value
    // Same loop on 64 bits; ushr matters here too, because shr would keep a negative value's sign
    // bits set forever.
    while (v and 0x7fL.inv() != 0L) {
      out.write(((v and 0x7fL) or 0x80L).toInt())
      v = v ushr 7
    }
    out.write(v.toInt())
  }

  /** Returns the value and the offset just past it. */
  fun readUInt(bytes: ByteArray, offset: Int = 0): Pair<Int, Int> {
    var result = 0
    var shift = 0
    var idx = offset
    while (true) {
      require(idx < bytes.size) { "Unexpected end of buffer while reading varint at $offset" }
      // Shifts 0 to 28 allow five bytes, 35 bits; bits past 31 fall off the Int shift, and a sixth
      // byte is rejected.
      require(shift < 32) { "Varint too long for Int at $offset" }
      val b = bytes[idx++].toInt() and 0xff
      // Low groups come first: bytes 0xAC 0x02 give 0x2C plus 2 shifted by 7, which is 300.
      result = result or ((b and 0x7f) shl shift)
      if (b and 0x80 == 0) return result to idx
      shift += 7
    }
  }

  /** Returns the value and the offset just past it. */
  fun readULong(bytes: ByteArray, offset: Int = 0): Pair<Long, Int> {
    var result = 0L
    var shift = 0
    var idx = offset
    while (true) {
      require(idx < bytes.size) { "Unexpected end of buffer while reading varint at $offset" }
      // Shifts 0 to 63 allow ten bytes; an eleventh byte is rejected rather than silently
      // wrapping.
      require(shift < 64) { "Varint too long for Long at $offset" }
      val b = bytes[idx++].toInt() and 0xff
      result = result or ((b and 0x7f).toLong() shl shift)
      if (b and 0x80 == 0) return result to idx
      shift += 7
    }
  }

  // Zigzag: 0 -> 0, -1 -> 1, 1 -> 2, -2 -> 3, ...
  fun zigZagEncodeInt(value: Int): Int = (value shl 1) xor (value shr 31)

  /**
   * Inverse of the encoder: 3 gives 1 xor all ones, which is -2.
   */
  fun zigZagDecodeInt(value: Int): Int = (value ushr 1) xor -(value and 1)

  fun zigZagEncodeLong(value: Long): Long = (value shl 1) xor (value shr 63)

  fun zigZagDecodeLong(value: Long): Long = (value ushr 1) xor -(value and 1L)
}
