/*
 * Keeps aliases whose moduleSpecifier matches exactly; a null exportedName accepts every name in
 * that module, otherwise the name must match as well.
 */
package renvonia.store

private class ExternalPublicExportAliasFilter(
    private val moduleSpecifier: String,
    private val exportedName: String?,
) : (ExternalPublicExportAlias) -> Boolean {
    override fun invoke(value: ExternalPublicExportAlias): Boolean =
        value.moduleSpecifier == moduleSpecifier &&
            (exportedName == null || value.exportedName == exportedName)
}
