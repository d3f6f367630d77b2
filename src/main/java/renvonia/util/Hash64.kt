package renvonia.util

/** A stable 64-bit hash (FNV-1a with a final mix) of text or bytes, used for ids and content hashes. */
object Hash64 {
    fun hash64(text: String): Long = hash64(text.toByteArray(Charsets.UTF_8))

    fun hash64(bytes: ByteArray): Long {
        var h = -0x340d631b7bdddcdbL
        for (b in bytes) {
            // The mask keeps each byte in 0..255, so negative bytes do not sign-extend into the
            // hash.
            h = h xor (b.toLong() and 0xff)
            h *= 0x100000001b3L
        }
        h = (h xor (h ushr 33)) * -0xae502812aa7333L
        h = (h xor (h ushr 33)) * -0x3b314601e57a13adL
        return h xor (h ushr 33)
    }
}
