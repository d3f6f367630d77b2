package renvonia.extract.common

import renvonia.api.Loc
import renvonia.api.Range
import renvonia.api.SuperRef
import renvonia.util.SourceText
import org.treesitter.TSNode
import org.treesitter.TSPoint

/**
 * Extract a header snippet for class-like declarations.
 *
 * @param node declaration node (class/struct/interface/object/trait/type).
 * @param source source text helper for row/col conversions.
 * @param isBodyNode predicate that identifies language-specific body nodes.
 * @return header text (falling back to the text before the first `{` when no body node is found),
 * plus the header's UTF-16 starting offset in the file.
 */
fun extractSuperHeader(node: TSNode, source: SourceText, isBodyNode: (TSNode) -> Boolean): SuperHeader {
  val headerStartPoint: TSPoint = startPointUtf16(node, source)
  // The body is found through the "body" field first; only when the grammar has no such field is a
  // direct named child matched with isBodyNode.
  val bodyNode: TSNode? = fieldChildOrNull(node, "body") ?: findDirectNamedChild(node, isBodyNode)
  val text =
      if (bodyNode != null) {
        // The header ends where the body starts, so the text keeps everything between the keyword
        // and the opening of the body, including trailing whitespace.
        val end: TSPoint = startPointUtf16(bodyNode, source)
        source.slice(headerStartPoint.row, headerStartPoint.column, end.row, end.column)
      } else {
        // Without a body node the fallback cuts at the first '{', which may sit inside a generic
        // bound or annotation argument rather than at the body.
        nodeText(source, node).substringBefore('{')
      }
  // The returned offset lets callers add clause offsets to get file positions for names inside the
  // header.
  return SuperHeader(text, source.offsetUtf16(headerStartPoint.row, headerStartPoint.column))
}

/**
 * Build a SuperRef whose range covers the simple name token.
 *
 * @param rawText snippet used for parsing.
 * @param simpleName simple type name to point at.
 * @param startOffset offset of [simpleName] in the file (UTF-16).
 * @param fileId file id for [Loc].
 * @param source source text helper for offset conversion.
 */
fun superRefAtOffset(
    rawText: String,
    simpleName: String,
    startOffset: Int,
    fileId: Long,
    source: SourceText,
): SuperRef {
  val start = source.lineColOfOffset(startOffset)
  val startLine0 = start.first
  val startCol0 = start.second
  // The range stays on one line: the end column is the start column plus the name's UTF-16 length,
  // e.g. start col 10 and "Base" gives end col 14.
  val endCol0 = startCol0 + simpleName.length
  return SuperRef(
      rawText = rawText,
      simpleName = simpleName,
      nameRange =
          Range(
              start = Loc(fileId = fileId, line0 = startLine0, col0 = startCol0),
              end = Loc(fileId = fileId, line0 = startLine0, col0 = endCol0),
          ),
  )
}
