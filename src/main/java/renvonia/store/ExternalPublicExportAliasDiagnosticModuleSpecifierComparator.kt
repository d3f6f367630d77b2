/*
 * Orders ExternalPublicExportAliasDiagnostic values by moduleSpecifier, with a null specifier
 * sorting first. Elements of other types throw ClassCastException.
 */
package renvonia.store

import kotlin.comparisons.compareValues

class ExternalPublicExportAliasDiagnosticModuleSpecifierComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as ExternalPublicExportAliasDiagnostic).moduleSpecifier, (b as ExternalPublicExportAliasDiagnostic).moduleSpecifier)
}
