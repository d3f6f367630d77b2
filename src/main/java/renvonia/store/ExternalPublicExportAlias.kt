/*
 * Maps a module's exported name to an external symbol id, with optional namespace and npm package
 * details.
 */
package renvonia.store

data class ExternalPublicExportAlias(
  val moduleSpecifier: String,
  val exportedName: String,
  val targetExternalSymbolId: Long,
  val sourcePath: String,
  val namespace: String? = null,
  val exportForm: ExternalExportForm,
  val npmPackageName: String? = null,
  val npmPackageVersion: String? = null,
  val npmDeclarationPath: String? = null,
)
