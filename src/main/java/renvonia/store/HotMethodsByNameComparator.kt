/*
 * Orders MethodDecl values by their id alone, ascending via compareValues; the name plays no part.
 */
package renvonia.store

import renvonia.api.MethodDecl

import java.util.Comparator

import kotlin.comparisons.compareValues

private object HotMethodsByNameComparator : Comparator<MethodDecl> {
    override fun compare(a: MethodDecl, b: MethodDecl): Int = compareValues(a.id, b.id)
}
