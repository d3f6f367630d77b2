package renvonia.util

/** Picks the id under which a payload is stored when its base id may already hold another payload. */
object CollisionHandling {
    /**
     * Returns [baseId] when it is free or already holds [payload]; otherwise probes ids hashed from
     * [key] and an increasing salt until one is free or holds the same payload.
     */
    fun resolveId(baseId: Long, key: String, payload: ByteArray, existingPayload: (Long) -> ByteArray?): Long {
        var id = baseId
        var salt = 1
        while (true) {
            val existing = existingPayload(id)
            if (existing == null || existing.contentEquals(payload)) return id
            // Probe ids depend only on key and salt, so each call for the same key walks the same
            // sequence.
            id = Hash64.hash64("$key|$salt")
            salt++
        }
    }
}
