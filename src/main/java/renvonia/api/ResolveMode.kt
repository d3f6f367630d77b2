/*
 * Parses mode names case-insensitively after trimming; null, blank or unknown input yields null.
 */
package renvonia.api

enum class ResolveMode {
  LAZY,
  LAZY_COMPLETE,
  EAGER;

  companion object {
    fun fromString(value: String?): ResolveMode? {
      if (value.isNullOrBlank()) return null
      return entries.firstOrNull { it.name.equals(value.trim(), ignoreCase = true) }
    }
  }
}
