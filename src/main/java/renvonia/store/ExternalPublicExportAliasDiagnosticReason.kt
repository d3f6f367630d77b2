/*
 * Lists the three reasons an export alias diagnostic can carry.
 */
package renvonia.store

enum class ExternalPublicExportAliasDiagnosticReason {
  UNRESOLVED_EXPORT_EQUALS,
  AMBIGUOUS_EXPORT_EQUALS,
  AMBIGUOUS_PUBLIC_EXPORT,
}
