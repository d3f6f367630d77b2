/*
 * Orders MethodDecl values by id alone, ascending; ownerTypeId is not compared, so this gives the
 * same order as HotMethodsByNameComparator.
 */
package renvonia.store

import renvonia.api.MethodDecl

import java.util.Comparator

import kotlin.comparisons.compareValues

private object HotMethodsByOwnerTypeIdComparator : Comparator<MethodDecl> {
    override fun compare(a: MethodDecl, b: MethodDecl): Int = compareValues(a.id, b.id)
}
