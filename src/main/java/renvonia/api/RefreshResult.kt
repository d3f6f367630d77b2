/*
 * Records whether a rebuild happened, how many files were refreshed, and why.
 */
package renvonia.api

data class RefreshResult(val rebuilt: Boolean, val refreshedFiles: Int, val reason: String)
