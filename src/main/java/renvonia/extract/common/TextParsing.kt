package renvonia.extract.common

import renvonia.api.MethodSig

/**
 * Split a comma-separated type list at the top level only.
 *
 * Splits on commas that are not nested inside parentheses, angle
 * brackets, square brackets, or braces.
 *
 * @param input raw type list text.
 * @return list of top-level pieces with original spacing preserved.
 */
fun splitTopLevel(input: String): List<String> {
  if (input.isBlank()) return emptyList()

  val parts = ArrayList<String>()
  var start = 0
  var parenDepth = 0
  var angleDepth = 0
  var bracketDepth = 0
  var braceDepth = 0

  for ((idx, ch) in input.withIndex()) {
    when (ch) {
      '(' -> parenDepth++
      ')' -> parenDepth = (parenDepth - 1).coerceAtLeast(0)
      '<' -> angleDepth++
      '>' -> angleDepth = (angleDepth - 1).coerceAtLeast(0)
      '[' -> bracketDepth++
      ']' -> bracketDepth = (bracketDepth - 1).coerceAtLeast(0)
      '{' -> braceDepth++
      '}' -> braceDepth = (braceDepth - 1).coerceAtLeast(0)
      ',' -> {
        val atTopLevel =
            parenDepth == 0 && angleDepth == 0 && bracketDepth == 0 && braceDepth == 0
        if (atTopLevel) {
          parts += input.substring(start, idx)
          start = idx + 1
        }
      }
    }
  }

  // The tail after the last top-level comma is always added, so "A, B" gives ["A", " B"] and a
  // trailing comma gives a final empty piece.
  parts += input.substring(start)
  return parts
}

/**
 * Find the top-level ':' in a parameter or return item.
 *
 * The colon must not appear inside nested (), <>, [], or {}.
 *
 * @param input raw parameter or return item text.
 * @return index of the top-level ':' or -1 if not found.
 */
fun findTopLevelColon(input: String): Int {
  if (input.isBlank()) return -1

  var parenDepth = 0
  var angleDepth = 0
  var bracketDepth = 0
  var braceDepth = 0

  for (i in input.indices) {
    when (input[i]) {
      '(' -> parenDepth++
      ')' -> parenDepth = (parenDepth - 1).coerceAtLeast(0)
      '<' -> angleDepth++
      '>' -> angleDepth = (angleDepth - 1).coerceAtLeast(0)
      '[' -> bracketDepth++
      ']' -> bracketDepth = (bracketDepth - 1).coerceAtLeast(0)
      '{' -> braceDepth++
      '}' -> braceDepth = (braceDepth - 1).coerceAtLeast(0)
      ':' -> {
        val atTopLevel =
            parenDepth == 0 && angleDepth == 0 && bracketDepth == 0 && braceDepth == 0
        if (atTopLevel) return i
      }
    }
  }

  return -1
}

/**
 * Find a keyword at the top level (outside nested (), <>, []).
 *
 * Ensures word boundaries around the keyword.
 *
 * @param header header text to scan.
 * @param keyword keyword to match exactly.
 * @param startIndex index to start scanning from.
 * @return index of keyword match or null when not found.
 */
fun findTopLevelKeyword(header: String, keyword: String, startIndex: Int = 0): Int? {
  if (header.isBlank() || keyword.isBlank()) return null
  var parenDepth = 0
  var angleDepth = 0
  var bracketDepth = 0
  val maxStart = header.length - keyword.length
  // The loop stops at maxStart so regionMatches never reads past the end; a keyword longer than
  // the header yields an empty range and null.
  for (i in startIndex.coerceAtLeast(0)..maxStart) {
    when (header[i]) {
      '(' -> parenDepth++
      ')' -> parenDepth = (parenDepth - 1).coerceAtLeast(0)
      '<' -> angleDepth++
      '>' -> angleDepth = (angleDepth - 1).coerceAtLeast(0)
      '[' -> bracketDepth++
      ']' -> bracketDepth = (bracketDepth - 1).coerceAtLeast(0)
    }
    // Brackets are tracked on every character, even before the keyword check, so a match inside
    // `<...>` is skipped; braces are not tracked here, unlike splitTopLevel.
    if (parenDepth != 0 || angleDepth != 0 || bracketDepth != 0) continue

    if (!header.regionMatches(i, keyword, 0, keyword.length)) continue
    val beforeOk = i == 0 || !isIdentifierChar(header[i - 1])
    // Both boundary checks stop "implements" from matching inside "implementsX" or "myimplements".
    val afterOk = i + keyword.length >= header.length || !isIdentifierChar(header[i + keyword.length])
    if (beforeOk && afterOk) return i
  }
  return null
}

/**
 * Extract a clause that begins at a top-level keyword and ends at any of [stopKeywords].
 *
 * The clause ends at the earliest top-level stop keyword after the start.
 *
 * @param header header text to scan.
 * @param keyword clause keyword to match at top level.
 * @param stopKeywords keywords that terminate the clause.
 * @return clause text plus its header offset, or null when missing.
 */
fun extractTopLevelClause(header: String, keyword: String, stopKeywords: Set<String>): TopLevelClause? {
  val startKeyword = findTopLevelKeyword(header, keyword) ?: return null
  val contentStart = startKeyword + keyword.length
  var contentEnd = header.length
  for (stop in stopKeywords) {
    // Stop keywords are searched from the clause start, and the earliest wins, e.g. "extends A
    // implements B where C" with stops {implements, where} ends at "implements".
    val stopIndex = findTopLevelKeyword(header, stop, contentStart)
    if (stopIndex != null && stopIndex < contentEnd) {
      contentEnd = stopIndex
    }
  }
  val raw = header.substring(contentStart, contentEnd)
  val trimStart = raw.indexOfFirst { !it.isWhitespace() }
  // A clause with only whitespace after the keyword counts as missing, not empty.
  if (trimStart < 0) return null
  val trimEnd = raw.indexOfLast { !it.isWhitespace() } + 1
  if (trimEnd <= trimStart) return null
  // The offset is relative to the header and points at the first non-blank character of the
  // clause.
  return TopLevelClause(raw.substring(trimStart, trimEnd), contentStart + trimStart)
}

/**
 * Normalize a dotted qualified name, keeping identifier characters and single dots
 * up to the first other character after the name starts.
 *
 * @param raw raw text capture for the name.
 * @return normalized qualified name or null if no identifier characters remain.
 */
fun normalizeQualifiedName(raw: String): String? {
  if (raw.isBlank()) return null
  val sb = StringBuilder()
  var sawIdent = false
  var lastWasDot = false
  for (ch in raw.trim()) {
    when {
      isIdentifierChar(ch) -> {
        sb.append(ch)
        sawIdent = true
        lastWasDot = false
      }
      // A dot is kept only after an identifier and never twice in a row, so "a..b" becomes "a.b".
      ch == '.' && sawIdent && !lastWasDot -> {
        sb.append('.')
        lastWasDot = true
      }
      // The first other character after the name has begun ends it, e.g. "foo.Bar<T>" gives
      // "foo.Bar"; leading junk before any identifier is skipped.
      sawIdent -> break
    }
  }
  // A trailing dot, as in "foo.", is trimmed away.
  return sb
      .toString()
      .trim('.')
      .takeIf { it.isNotBlank() }
}

@JvmName("normalizeQualifiedNameOf")
fun String.normalizeQualifiedName(): String? = normalizeQualifiedName(this)

/**
 * Extract the trailing identifier token from a string.
 *
 * Walks from the end of [text] and returns the contiguous identifier chars,
 * trimming any trailing whitespace. If the text ends with non-identifier
 * characters (e.g. a closing paren), those are skipped.
 *
 * @param text input string to scan (may end with whitespace or punctuation).
 * @return trimmed trailing identifier or null when none found.
 */
fun extractTrailingIdentifier(text: String): String? {
  if (text.isBlank()) return null
  var end = text.length - 1
  // Trailing punctuation and whitespace are skipped first, so "fn(x) " yields "x".
  while (end >= 0 && !isIdentifierChar(text[end])) end--
  if (end < 0) return null
  var start = end
  while (start > 0 && isIdentifierChar(text[start - 1])) start--
  return text.substring(start, end + 1).trim().takeIf { it.isNotBlank() }
}

/**
 * Extract a named-argument prefix when the argument is in `name=value` or `name: value` form.
 *
 * @param piece raw argument text.
 * @param allowColon whether to treat `name: value` as a named-arg separator.
 * @return identifier name or null if not a named-arg pattern.
 */
fun parseNamedArgPrefix(piece: String, allowColon: Boolean): String? {
  if (piece.isBlank()) return null
  var i = 0
  while (i < piece.length && piece[i].isWhitespace()) i++
  if (i >= piece.length || !isIdentifierStartChar(piece[i])) return null
  val start = i
  i++
  while (i < piece.length && isIdentifierChar(piece[i])) i++
  val name = piece.substring(start, i)
  while (i < piece.length && piece[i].isWhitespace()) i++
  if (i >= piece.length) return null
  // The first non-blank character after the name decides, but "==" compares rather than names,
  // so "a == b" returns null.
  return when (piece[i]) {
    '=' -> name.takeIf { piece.getOrNull(i + 1) != '=' }
    ':' -> if (allowColon) name else null
    else -> null
  }
}

/**
 * Return true when [word] appears in [text] as a standalone identifier.
 *
 * @param text source string to scan.
 * @param word word to search for with identifier boundaries.
 */
fun containsWord(text: String, word: String): Boolean {
  if (text.isBlank() || word.isBlank()) return false
  var index = text.indexOf(word)
  while (index >= 0) {
    val beforeOk = index == 0 || !isIdentifierChar(text[index - 1])
    val afterIndex = index + word.length
    val afterOk = afterIndex >= text.length || !isIdentifierChar(text[afterIndex])
    if (beforeOk && afterOk) return true
    // Searching resumes one past the last hit so overlapping candidates are still checked.
    index = text.indexOf(word, startIndex = index + 1)
  }
  return false
}

/**
 * Return true when [ch] can start an identifier (letter or underscore).
 *
 * @param ch character to inspect.
 */
fun isIdentifierStartChar(ch: Char): Boolean = ch == '_' || ch.isLetter()

/**
 * Return true when [ch] is an identifier part character.
 *
 * @param ch character to inspect.
 */
fun isIdentifierChar(ch: Char): Boolean = ch == '_' || ch.isLetterOrDigit()

/**
 * Return true when [value] is a simple identifier token.
 *
 * @param value identifier candidate.
 */
fun looksSimpleIdentifier(value: String): Boolean {
  if (value.isBlank()) return false
  if (!isIdentifierStartChar(value.first())) return false
  return value.all { isIdentifierChar(it) }
}

/**
 * Normalize a path, collapsing empty, `.` and `..` segments.
 *
 * This treats `\` as `/`. Empty segments are dropped, so a leading `/` is not
 * kept, and `..` segments with nothing left to remove are discarded.
 *
 * @param path raw path string.
 */
fun normalizePath(path: String): String {
  val input = path.replace('\\', '/')
  val parts = input.split('/')
  val out = ArrayDeque<String>()

  for (p in parts) {
    when (p) {
      "", "." -> {}
      ".." -> if (out.isNotEmpty()) out.removeLast()
      else -> out.addLast(p)
    }
  }

  // Leading slashes are lost, so "/x/y" and "x/y" both normalize to "x/y".
  return out.joinToString("/")
}

/**
 * Detect TypeScript optional parameter text (e.g. `foo?` or `foo?: T`).
 *
 * @param paramText raw parameter text from the source.
 */
fun isTypeScriptOptionalParameterText(paramText: String): Boolean {
  // Optional parameter forms look like `foo?` or `foo?: T`; rest parameters are excluded.
  if (paramText.isBlank()) return false
  var idx = 0
  while (idx < paramText.length && paramText[idx].isWhitespace()) idx++
  if (idx >= paramText.length) return false
  // Rest parameters start with "..." and are never optional.
  if (paramText.startsWith("...", idx)) return false
  // After the name and any spaces, the next character must be '?', so "foo?: T" matches but "foo:
  // T?" does not.
  while (idx < paramText.length && isIdentifierChar(paramText[idx])) idx++
  while (idx < paramText.length && paramText[idx].isWhitespace()) idx++
  return idx < paramText.length && paramText[idx] == '?'
}

/**
 * Detect TypeScript `this` parameter text (e.g. `this: Foo`).
 *
 * This is a syntax-only check on the parameter text.
 *
 * @param paramText raw parameter text from the source.
 */
fun isTypeScriptThisParameterText(paramText: String): Boolean {
  val trimmed = paramText.trimStart()
  if (!trimmed.startsWith("this")) return false
  val next = trimmed.drop(4)
  // Exactly "this" with nothing after it is not treated as a this parameter; "thisArg" fails
  // because the fifth character is neither space nor ':'.
  if (next.isEmpty()) return false
  return next.first().isWhitespace() || next.first() == ':'
}

/**
 * Named arguments read from the raw text of a call: the last parenthesized argument list outside
 * any trailing `{ ... }` block is split at top level and each piece is checked with
 * [parseNamedArgPrefix].
 *
 * @param callText raw text of the whole call expression.
 * @param isCSharp whether `name: value` counts as a named argument.
 * @return names in source order, without duplicates.
 */
fun extractNamedArgsFromCallText(callText: String, isCSharp: Boolean): List<String> {
  val argsText = lastArgumentListText(callText) ?: return emptyList()
  return splitTopLevel(argsText)
      .mapNotNull { piece ->
        val name = parseNamedArgPrefix(piece, allowColon = isCSharp) ?: return@mapNotNull null
        // C# names its arguments with ':', other languages with '='; '==' and '=>' are not
        // separators, so `x => x * 2` names nothing.
        val rest = piece.trimStart().removePrefix(name).trimStart()
        name.takeIf {
          if (isCSharp) rest.startsWith(':') else rest.startsWith('=') && !rest.startsWith("==") && !rest.startsWith("=>")
        }
      }
      .distinct()
}

/**
 * Text between the parentheses of the last argument list that is not inside braces, or null when
 * there is none.
 */
private fun lastArgumentListText(text: String): String? {
  var braceDepth = 0
  var close = -1
  for (i in text.indices.reversed()) {
    when (text[i]) {
      '}' -> braceDepth++
      '{' -> braceDepth = (braceDepth - 1).coerceAtLeast(0)
      ')' -> if (braceDepth == 0) {
        close = i
        break
      }
    }
  }
  if (close < 0) return null
  var depth = 0
  for (i in close downTo 0) {
    when (text[i]) {
      ')' -> depth++
      '(' -> {
        depth--
        if (depth == 0) return text.substring(i + 1, close)
      }
    }
  }
  return null
}

/**
 * Signature of a Kotlin function read from its declaration text, for declarations whose parameter
 * list the tree does not expose.
 *
 * @param declarationText raw text of the function declaration.
 * @param methodName normalized function name; the parameter list is the `(...)` right after it.
 * @return the signature, or null when no parameter list follows the name.
 */
fun extractKotlinFunctionSignatureFromText(declarationText: String, methodName: String): MethodSig? {
  if (methodName.isBlank()) return null
  val nameMatch = Regex("""(?<![A-Za-z0-9_])`?${Regex.escape(methodName)}`?\s*\(""").find(declarationText) ?: return null
  val open = nameMatch.range.last
  val paramsText = matchingParenContent(declarationText, open) ?: return null
  return parseKotlinParameterListText(paramsText)
}

/**
 * Signature of a Kotlin class's primary constructor read from the class header text, e.g.
 * `class Foo<T>(val a: Int, b: String = "") : Base()` gives 2 parameters, 1 required.
 *
 * @param classText raw text of the class declaration.
 * @return the signature; zero parameters when the header has no parameter list.
 */
fun parseKotlinClassHeaderSignature(classText: String): MethodSig {
  val empty = MethodSig(0, 0, false, emptyList())
  val keyword = Regex("""(?<![A-Za-z0-9_])(class|object)\s+""").find(classText) ?: return empty
  var angleDepth = 0
  var i = keyword.range.last + 1
  while (i < classText.length) {
    when (classText[i]) {
      '<' -> angleDepth++
      '>' -> angleDepth = (angleDepth - 1).coerceAtLeast(0)
      // The supertype list or the body starts before any parameter list.
      ':', '{' -> if (angleDepth == 0) return empty
      '(' -> if (angleDepth == 0) {
        val paramsText = matchingParenContent(classText, i) ?: return empty
        return parseKotlinParameterListText(paramsText)
      }
    }
    i++
  }
  return empty
}

private fun matchingParenContent(text: String, openIndex: Int): String? {
  var depth = 0
  for (i in openIndex until text.length) {
    when (text[i]) {
      '(' -> depth++
      ')' -> {
        depth--
        if (depth == 0) return text.substring(openIndex + 1, i)
      }
    }
  }
  return null
}

/**
 * A parameter is optional when it has a default value and variadic when it carries `vararg`; its
 * name is the last word before the top-level `:`, so modifiers, annotations and `val`/`var` drop.
 */
private fun parseKotlinParameterListText(paramsText: String): MethodSig {
  val pieces = splitTopLevel(paramsText).map { it.trim() }.filter { it.isNotBlank() }
  var required = 0
  var hasVarargs = false
  val names = ArrayList<String>()
  for (piece in pieces) {
    val colon = findTopLevelColon(piece)
    val head = if (colon >= 0) piece.substring(0, colon) else piece.substringBefore('=')
    names += head.trim().split(Regex("\\s+")).last()
    val isVararg = containsWord(head, "vararg")
    if (isVararg) hasVarargs = true
    if (!isVararg && !piece.contains('=')) required++
  }
  return MethodSig(pieces.size, required, hasVarargs, names)
}
