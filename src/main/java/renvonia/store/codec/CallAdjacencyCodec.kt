/*
 * Serializes a list of call adjacency edges into a varint byte layout and reads it back. encode
 * writes a count, then for each edge the other method id, match kind and edge type, followed by a
 * length-prefixed block of packed ref ids. decode walks the same layout with a running offset.
 * Because edges are sorted before writing, decode returns them in sorted order rather than the
 * caller's order.
 */
package renvonia.store.codec

import renvonia.store.AdjacencyEdge
import java.io.ByteArrayOutputStream

object CallAdjacencyCodec {
  fun encode(values: List<AdjacencyEdge>): ByteArray {
    // Sorting on all three scalar fields makes the bytes depend only on the set of edges, not on
    // the order they were passed in.
    val sorted = values.sortedWith(
      compareBy(
        { it.otherMethodId },
        { it.matchKindOrdinal },
        { it.edgeTypeOrdinal },
      ),
    )
    // 12 bytes per edge is only the starting capacity; the stream grows as needed.
    val out = ByteArrayOutputStream(values.size * 12)
    VarintCodec.writeUInt(out, sorted.size)
    sorted.forEach { edge ->
      VarintCodec.writeULong(out, edge.otherMethodId)
      VarintCodec.writeUInt(out, edge.matchKindOrdinal)
      VarintCodec.writeUInt(out, edge.edgeTypeOrdinal)
      // Ref ids are sorted before packing, and the length written next lets decode slice exactly
      // this block.
      val packedRefs = PackedLongArrayCodec.encode(edge.refIds.sortedArray())
      VarintCodec.writeUInt(out, packedRefs.size)
      out.write(packedRefs)
    }
    return out.toByteArray()
  }

  fun decode(bytes: ByteArray): List<AdjacencyEdge> {
    if (bytes.isEmpty()) return emptyList()
    val (count, start) = VarintCodec.readUInt(bytes)
    var idx = start
    val out = ArrayList<AdjacencyEdge>(count)
    repeat(count) {
      val (otherMethodId, idx1) = VarintCodec.readULong(bytes, idx)
      val (matchKindOrdinal, idx2) = VarintCodec.readUInt(bytes, idx1)
      val (edgeTypeOrdinal, idx3) = VarintCodec.readUInt(bytes, idx2)
      val (refsSize, idx4) = VarintCodec.readUInt(bytes, idx3)
      val refBytes = bytes.copyOfRange(idx4, idx4 + refsSize)
      val refIds = PackedLongArrayCodec.decode(refBytes)
      // Skipping past the ref block puts idx at the start of the next edge.
      idx = idx4 + refsSize
      out += AdjacencyEdge(
        otherMethodId = otherMethodId,
        matchKindOrdinal = matchKindOrdinal,
        edgeTypeOrdinal = edgeTypeOrdinal,
        refIds = refIds,
      )
    }
    return out
  }
}
