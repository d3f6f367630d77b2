package renvonia.store.codec

import java.io.ByteArrayOutputStream

/**
 * A count, then the first value and each following difference as zigzag varints. Sorted ids give
 * small positive differences; unsorted input and differences that wrap past Long range still round
 * trip, because the sums wrap back the same way.
 */
object PackedLongArrayCodec {
  fun encode(values: LongArray): ByteArray {
    val out = ByteArrayOutputStream(values.size * 4 + 1)
    VarintCodec.writeUInt(out, values.size)
    var previous = 0L
    for (value in values) {
      // Zigzag keeps decreases as short as increases: [5, 3] stores 5 and -2 as 10 and 3.
      VarintCodec.writeULong(out, VarintCodec.zigZagEncodeLong(value - previous))
      previous = value
    }
    return out.toByteArray()
  }

  fun decode(bytes: ByteArray): LongArray {
    // Empty input decodes to no values rather than failing on the missing count.
    if (bytes.isEmpty()) return LongArray(0)
    val (count, start) = VarintCodec.readUInt(bytes)
    var idx = start
    var previous = 0L
    // Bytes after the counted values are ignored; too few bytes make readULong throw.
    return LongArray(count) {
      val (delta, next) = VarintCodec.readULong(bytes, idx)
      idx = next
      previous += VarintCodec.zigZagDecodeLong(delta)
      previous
    }
  }
}
