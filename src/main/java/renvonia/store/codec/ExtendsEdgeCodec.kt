/*
 * Stores extends edges as a varint count followed by a parent type id and match kind pair for each
 * edge. encode sorts the edges by parentTypeId first. decode returns them in that sorted order,
 * and empty bytes yield an empty list.
 */
package renvonia.store.codec

import renvonia.store.ExtendsEdge
import java.io.ByteArrayOutputStream

object ExtendsEdgeCodec {
  fun encode(values: List<ExtendsEdge>): ByteArray {
    // sortedBy is stable, so edges that share a parent keep their input order.
    val sorted = values.sortedBy { it.parentTypeId }
    val out = ByteArrayOutputStream(values.size * 8)
    VarintCodec.writeUInt(out, sorted.size)
    sorted.forEach { edge ->
      VarintCodec.writeULong(out, edge.parentTypeId)
      VarintCodec.writeUInt(out, edge.matchKindOrdinal)
    }
    return out.toByteArray()
  }

  fun decode(bytes: ByteArray): List<ExtendsEdge> {
    if (bytes.isEmpty()) return emptyList()
    val (count, start) = VarintCodec.readUInt(bytes)
    var idx = start
    val out = ArrayList<ExtendsEdge>(count)
    repeat(count) {
      val (parentTypeId, idx1) = VarintCodec.readULong(bytes, idx)
      val (matchKindOrdinal, idx2) = VarintCodec.readUInt(bytes, idx1)
      out += ExtendsEdge(parentTypeId, matchKindOrdinal)
      idx = idx2
    }
    return out
  }
}
