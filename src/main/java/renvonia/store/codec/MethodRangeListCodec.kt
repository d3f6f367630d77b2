/*
 * Stores method line ranges as a varint count followed by a start line, end line and method id for
 * each entry. encode sorts the entries, and decode mirrors the same field order.
 */
package renvonia.store.codec

import renvonia.store.MethodRangeEntry
import java.io.ByteArrayOutputStream

object MethodRangeListCodec {
  fun encode(values: List<MethodRangeEntry>): ByteArray {
    // Ties on start are broken by end, then by id. For example, entries (3,9,7) and (3,5,8) are
    // written as (3,5,8) first.
    val sorted = values.sortedWith(compareBy({ it.startLine0 }, { it.endLine0 }, { it.methodId }))
    val out = ByteArrayOutputStream(values.size * 8)
    VarintCodec.writeUInt(out, sorted.size)
    sorted.forEach { entry ->
      VarintCodec.writeUInt(out, entry.startLine0)
      VarintCodec.writeUInt(out, entry.endLine0)
      VarintCodec.writeULong(out, entry.methodId)
    }
    return out.toByteArray()
  }

  fun decode(bytes: ByteArray): List<MethodRangeEntry> {
    // Empty input decodes to an empty list, just as an encoded empty list does, since that holds
    // only a zero count.
    if (bytes.isEmpty()) return emptyList()
    val (count, start) = VarintCodec.readUInt(bytes)
    var idx = start
    val out = ArrayList<MethodRangeEntry>(count)
    repeat(count) {
      val (s, idx1) = VarintCodec.readUInt(bytes, idx)
      val (e, idx2) = VarintCodec.readUInt(bytes, idx1)
      val (methodId, idx3) = VarintCodec.readULong(bytes, idx2)
      out += MethodRangeEntry(startLine0 = s, endLine0 = e, methodId = methodId)
      idx = idx3
    }
    return out
  }
}
