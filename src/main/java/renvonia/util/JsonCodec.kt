package renvonia.util

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

/** JSON encoding of the store's model classes (Kotlin data classes) through one shared Jackson mapper. */
object JsonCodec {
    /**
     * Unknown properties are skipped so stored JSON with extra fields still decodes; the Kotlin
     * module fills constructor parameters.
     */
    val mapper: ObjectMapper = jacksonObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    fun encode(value: Any): ByteArray = mapper.writeValueAsBytes(value)

    inline fun <reified T> decode(bytes: ByteArray): T = mapper.readValue(bytes)
}
