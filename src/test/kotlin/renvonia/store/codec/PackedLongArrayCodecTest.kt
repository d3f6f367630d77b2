/*
 * Checks that PackedLongArrayCodec decodes exactly what it encodes. The sorted case spans
 * Long.MIN_VALUE to Long.MAX_VALUE and includes values on both sides of 127 and 128. The unsorted
 * case checks that the original order comes back.
 */
package renvonia.store.codec

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Test

class PackedLongArrayCodecTest {
    @Test
    fun `ids across the whole signed range round trip, sorted or not`() {
        val sorted = longArrayOf(Long.MIN_VALUE, -300L, -1L, 0L, 1L, 127L, 128L, Long.MAX_VALUE)
        assertArrayEquals(sorted, PackedLongArrayCodec.decode(PackedLongArrayCodec.encode(sorted)))
        val unsorted = longArrayOf(Long.MAX_VALUE, Long.MIN_VALUE, 5L, -5L)
        assertArrayEquals(unsorted, PackedLongArrayCodec.decode(PackedLongArrayCodec.encode(unsorted)))
    }
}
