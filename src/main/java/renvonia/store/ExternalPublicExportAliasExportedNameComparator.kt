/*
 * Orders export aliases by exportedName alone, using compareValues, so aliases with the same name
 * compare equal and need a tie-breaker.
 */
package renvonia.store

import java.util.Comparator

import kotlin.comparisons.compareValues

private object ExternalPublicExportAliasExportedNameComparator : Comparator<ExternalPublicExportAlias> {
    override fun compare(a: ExternalPublicExportAlias, b: ExternalPublicExportAlias): Int =
        compareValues(a.exportedName, b.exportedName)
}
