/*
 * Maps SCIP wire integers to position encodings.
 */
package renvonia.index.scip

enum class ScipPositionEncoding(val wireValue: Int) {
    UNSPECIFIED(0),
    UTF8(1),
    UTF16(2),
    UTF32(3),
    UNKNOWN(-1);

    companion object {
        /**
         * Unmatched values, such as 7, fall back to UNKNOWN.
         */
        fun fromWireValue(value: Int): ScipPositionEncoding =
            entries.firstOrNull { it.wireValue == value } ?: UNKNOWN
    }
}
