/*
 * Bundles one source file with the type symbols, type parts, method declarations, references and
 * method range entries gathered for it.
 */
package renvonia.index

import renvonia.api.MethodDecl
import renvonia.api.Ref
import renvonia.api.SourceFile
import renvonia.api.TypePart
import renvonia.api.TypeSymbol
import renvonia.store.MethodRangeEntry

data class FileExtraction(
  val sourceFile: SourceFile,
  val typeSymbols: List<TypeSymbol>,
  val typeParts: List<TypePart>,
  val methods: List<MethodDecl>,
  val refs: List<Ref>,
  val methodRangeEntries: List<MethodRangeEntry>,
)
