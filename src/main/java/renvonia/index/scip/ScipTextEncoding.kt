package renvonia.index.scip

/**
 * Position encoding of SCIP occurrence ranges, with its wire value.
 *
 * Wire enum: `UnspecifiedEncoding = 0 | UTF8 = 1 | UTF16 = 2`. Unknown wire values map to
 * [UNSPECIFIED].
 */
enum class ScipTextEncoding(val wireValue: Int) {
  UNSPECIFIED(0),
  UTF8(1),
  UTF16(2);

  companion object {
    /**
     * Unknown values fall back to UNSPECIFIED instead of failing, so a newer wire value still
     * decodes.
     */
    fun fromWireValue(value: Int): ScipTextEncoding =
      entries.firstOrNull { it.wireValue == value } ?: UNSPECIFIED
  }
}
