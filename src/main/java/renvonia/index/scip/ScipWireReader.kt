/*
 * Reads protobuf wire-format fields from data between start and end, moving one shared position
 * forward. A caller reads a tag first, then uses its wire type to pick readVarint or
 * readLengthDelimited, or passes it to skipField. Truncated or malformed input fails through
 * require or error.
 */
package renvonia.index.scip

internal class ScipWireReader(
    private val data: ByteArray,
    start: Int = 0,
    private val end: Int = data.size,
) {
    /**
     * Absolute index into data, not relative to start.
     */
    var position: Int = start
        private set

    fun hasRemaining(): Boolean = position < end

    fun readTag(): ScipWireTag {
        val raw = readVarint()
        // For example, raw 18 splits into field 2 with wire type 2.
        val fieldNumber = (raw ushr 3).toInt()
        val wireType = (raw and 0x7L).toInt()
        return ScipWireTag(fieldNumber = fieldNumber, wireType = wireType)
    }

    fun readVarint(): Long {
        var result = 0L
        var shift = 0
        while (true) {
            require(position < end) { "Unexpected end of buffer while reading varint at $position" }
            val b = data[position].toInt() and 0xFF
            position++
            result = result or ((b and 0x7F).toLong() shl shift)
            if ((b and 0x80) == 0) break
            shift += 7
            require(shift < 64) { "Varint too long (more than 10 bytes)" }
        }
        return result
    }

    fun readLengthDelimited(): ByteArray {
        val len = readLengthDelimitedSize()
        // The slice is a copy, so callers never share storage with data.
        val slice = data.copyOfRange(position, position + len)
        position += len
        return slice
    }

    fun skipField(wireType: Int) {
        when (wireType) {
            0 -> {
                readVarint()
            }

            1 -> {
                require(position + 8 <= end) { "64-bit field out of bounds at $position" }
                position += 8
            }

            2 -> {
                val len = readLengthDelimitedSize()
                position += len
            }

            5 -> {
                require(position + 4 <= end) { "32-bit field out of bounds at $position" }
                position += 4
            }

            else -> error("Unsupported wire type $wireType at position $position")
        }
    }

    private fun readLengthDelimitedSize(): Int {
        val length = readVarint()
        // A varint with its top bit set decodes as a negative Long, which this rejects along with
        // lengths beyond Int.
        require(length in 0..Int.MAX_VALUE.toLong()) { "Invalid length-delimited length: $length" }
        val len = length.toInt()
        // Comparing against the remaining bytes avoids overflowing position plus len.
        require(len <= end - position) {
            "Length-delimited field out of bounds: pos=$position len=$len end=$end"
        }
        return len
    }

    companion object {
        /**
         * Decodes the concatenated varints of a packed repeated int32 field in [bytes]
         * as int values, returned in source order.
         */
        fun readPackedVarints(bytes: ByteArray): List<Int> {
            val reader = ScipWireReader(bytes)
            val out = ArrayList<Int>()
            while (reader.hasRemaining()) {
                // toInt keeps the low 32 bits, so a negative int32 sent as a ten-byte varint comes
                // back negative.
                out += reader.readVarint().toInt()
            }
            return out
        }
    }

}
