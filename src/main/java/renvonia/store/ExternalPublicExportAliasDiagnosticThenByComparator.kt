/*
 * Applies the base comparator first and uses exportedName only to break its ties. For example,
 * with equal module specifiers, the names "x" and "y" give a negative result.
 */
package renvonia.store

import kotlin.comparisons.compareValues

class ExternalPublicExportAliasDiagnosticThenByComparator<T>(private val baseComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
      val previousCompare = baseComparator.compare(a, b)
      return if (previousCompare != 0) previousCompare else compareValues((a as ExternalPublicExportAliasDiagnostic).exportedName, (b as ExternalPublicExportAliasDiagnostic).exportedName)
    }
}
