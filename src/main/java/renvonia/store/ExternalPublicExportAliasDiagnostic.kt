/*
 * Reports a problem with a module export name, giving its reason and, if known, the target symbol
 * id.
 */
package renvonia.store

data class ExternalPublicExportAliasDiagnostic(
  val moduleSpecifier: String,
  val exportedName: String,
  val sourcePath: String,
  val targetExternalSymbolId: Long? = null,
  val namespace: String? = null,
  val exportForm: ExternalExportForm,
  val reason: ExternalPublicExportAliasDiagnosticReason,
)
