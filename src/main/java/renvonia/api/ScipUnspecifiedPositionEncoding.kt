/*
 * Lists the two encoding choices ScipIndexInput accepts, with CONSERVATIVE as its default.
 */
package renvonia.api

enum class ScipUnspecifiedPositionEncoding {
    CONSERVATIVE,
    UTF16,
}
