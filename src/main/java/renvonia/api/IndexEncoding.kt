/*
 * Picks how index positions are encoded: UTF-16 columns or mapped UTF-8 bytes.
 */
package renvonia.api

enum class IndexEncoding {
    UTF16_COLUMNS,
    UTF8_BYTES_WITH_MAPPING
}
