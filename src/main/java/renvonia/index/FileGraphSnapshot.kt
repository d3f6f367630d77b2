/*
 * Captures a file's path and id, plus the ids, simple names and refresh signatures of its types
 * and methods.
 */
package renvonia.index

data class FileGraphSnapshot(
  val relPath: String,
  val fileId: Long,
  val typeIds: Set<Long>,
  val typeSimpleNames: Set<String>,
  val typeSignatures: Map<String, TypeRefreshSignature>,
  val methodIds: Set<Long>,
  val methodNames: Set<String>,
  val methodSignatures: Map<String, MethodRefreshSignature>,
)
