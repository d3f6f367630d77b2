/*
 * Wraps another alias comparator and settles only its ties by comparing targetExternalSymbolId, so
 * aliases equal under the earlier keys still get a fixed relative order.
 */
package renvonia.store

import java.util.Comparator

import kotlin.comparisons.compareValues

private class ExternalPublicExportAliasThenByComparator(
    private val previousComparator: Comparator<ExternalPublicExportAlias>,
) : Comparator<ExternalPublicExportAlias> {
    override fun compare(a: ExternalPublicExportAlias, b: ExternalPublicExportAlias): Int {
        val previous = previousComparator.compare(a, b)
        return if (previous != 0) previous else compareValues(a.targetExternalSymbolId, b.targetExternalSymbolId)
    }
}
