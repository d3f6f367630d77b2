package renvonia.index.scip

/**
 * Parses a raw SCIP symbol string into a [ParsedScipSymbol], keeping the raw descriptor tail
 * alongside the parsed descriptors.
 *
 * Accepted shape:
 * ```
 * Symbol ::= Scheme ' ' Manager ' ' PackageName ' ' Version ' ' Descriptor+
 * Descriptor ::= Namespace | Type | Term | Method | TypeParameter | Parameter | Meta
 * ```
 */
object ScipSymbolGrammar {

  private const val BACKTICK = '`'

  /** Non-escaped-name terminators within the descriptor tail. */
  private val TERMINATORS: CharArray = charArrayOf('/', '#', '.', '(', ')', '[', ']', ':')

  /** Parses [raw]; on any deviation returns [ScipSymbolParseResult.Unparseable] (never throws). */
  fun parse(raw: String): ScipSymbolParseResult = try {
    ScipSymbolParseResult.Parsed(parseOrThrow(raw))
  } catch (e: MalformedScipSymbolException) {
    ScipSymbolParseResult.Unparseable(raw, e.message ?: "malformed SCIP symbol")
  }

  private fun parseOrThrow(raw: String): ParsedScipSymbol {
    // limit = 5 keeps every space after the fourth inside the tail, so "a b c d x y." yields tail
    // "x y.".
    val parts = raw.split(' ', limit = 5)
    if (parts.size < 5) {
      throw MalformedScipSymbolException(
        "expected at least 5 space-separated fields (scheme manager package-name " +
          "package-version descriptor+), got ${parts.size}: '$raw'",
      )
    }
    val scheme = parts[0]
    val manager = parts[1]
    val packageName = parts[2]
    val packageVersion = parts[3]
    // parts[4] is the remainder — it carries the descriptor sequence, whose own spaces are
    // significant and must not be split.
    val tail = parts[4]
    // A symbol ending right after the version's space, such as "a b c d ", reaches here with an
    // empty tail.
    if (tail.isEmpty()) {
      throw MalformedScipSymbolException("empty descriptor tail in '$raw'")
    }

    val (descriptors, terminalStart) = parseDescriptors(tail)

    return ParsedScipSymbol(
      scheme = scheme,
      manager = manager,
      packageName = packageName,
      packageVersion = packageVersion,
      descriptors = descriptors,
      rawDescriptorTail = tail,
      terminalStart = terminalStart,
    )
  }

  private fun parseDescriptors(tail: String): Pair<List<ScipDescriptor>, Int> {
    val descriptors = mutableListOf<ScipDescriptor>()
    var i = 0
    val n = tail.length
    // Start offset of the last descriptor read (the terminal descriptor).
    var terminalStart = 0
    while (i < n) {
      // Updated at the start of every loop pass, so after the loop it holds the offset of the last
      // descriptor; for "pkg/Foo#bar()." it is 8.
      terminalStart = i
      val (name, afterName) = readName(tail, i)
      i = afterName
      // A name that runs to the end of the tail, as in "pkg/Foo", has no suffix to say which
      // descriptor it is.
      if (i >= n) {
        throw MalformedScipSymbolException(
          "dangling name '$name' with no terminator in '$tail'",
        )
      }
      when (tail[i]) {
        '/' -> {
          descriptors += ScipDescriptor.Namespace(name)
          i++
        }

        '#' -> {
          descriptors += toTypeDescriptor(name)
          i++
        }

        '.' -> {
          descriptors += ScipDescriptor.Term(name)
          i++
        }

        ':' -> {
          descriptors += ScipDescriptor.Meta(name)
          i++
        }

        '[' -> {
          // Type parameters are written as "[T]" with nothing before the bracket, so a name here
          // means a malformed tail.
          if (name.isNotEmpty()) {
            throw MalformedScipSymbolException(
              "type-parameter descriptor must not be preceded by a name in '$tail'",
            )
          }
          val (content, afterBracket) = readBracketedIdentifier(tail, i, '[', ']')
          descriptors += ScipDescriptor.TypeParameter(content)
          i = afterBracket
        }

        '(' -> {
          // The empty name separates the two uses of '(': "(x)" is a parameter and "bar(x)." is a
          // method.
          if (name.isEmpty()) {
            // Parameter descriptor: '(' identifier ')'
            val (content, afterParen) = readBracketedIdentifier(tail, i, '(', ')')
            descriptors += ScipDescriptor.Parameter(content)
            i = afterParen
          } else {
            // Method descriptor: name '(' disambiguator? ')' '.'
            val (disambiguator, afterParen) = readBracketed(tail, i, '(', ')')
            if (afterParen >= n || tail[afterParen] != '.') {
              throw MalformedScipSymbolException(
                "method descriptor missing trailing '.' in '$tail'",
              )
            }
            // An empty "()" maps to a null disambiguator, so "bar()." and a missing disambiguator
            // compare equal.
            descriptors += ScipDescriptor.Method(name, disambiguator.ifEmpty { null })
            i = afterParen + 1
          }
        }

        else -> throw MalformedScipSymbolException(
          "unexpected character '${tail[i]}' at offset $i in '$tail'",
        )
      }
    }
    // A tail made only of escaped names cannot reach here, because each one must be followed by a
    // terminator.
    if (descriptors.isEmpty()) {
      throw MalformedScipSymbolException("descriptor tail produced no descriptors: '$tail'")
    }
    return descriptors to terminalStart
  }

  /**
   * Splits a type name of the form ``Name`N`` (a backtick after index 0 followed only by digits)
   * into the erased [ScipDescriptor.Type.name] `Name` and the generic [ScipDescriptor.Type.genericArity]
   * `N`. Any other name passes through unchanged with `arity = 0`.
   */
  private fun toTypeDescriptor(name: String): ScipDescriptor.Type {
    val genericSuffixStart = name.lastIndexOf(BACKTICK)
    // Index 0 is excluded so an escaped name that starts with a backtick is not split into an
    // empty name.
    if (genericSuffixStart > 0) {
      val genericArity = name.substring(genericSuffixStart + 1)
      if (genericArity.isNotEmpty() && genericArity.all { it.isDigit() }) {
        // Digits that overflow Int, as in "List`99999999999", fail the whole symbol instead of
        // falling back to arity 0.
        val arity = genericArity.toIntOrNull()
          ?: throw MalformedScipSymbolException("generic arity outside supported Int range")
        return ScipDescriptor.Type(name.substring(0, genericSuffixStart), arity)
      }
    }
    return ScipDescriptor.Type(name, genericArity = 0)
  }

  /**
   * Reads a backtick-escaped or plain name token. Returns the **unescaped** name and the offset just
   * past the token. A backtick-escaped name covers any character, decoding a doubled backtick to a
   * single literal backtick; it ends at a **lone** terminating backtick. A plain name ends at the
   * first backtick or terminator character.
   * Throws [MalformedScipSymbolException] if an opening backtick is never terminated.
   */
  private fun readName(s: String, start: Int): Pair<String, Int> {
    if (start < s.length && s[start] == BACKTICK) {
      var i = start + 1
      val decoded = StringBuilder()
      while (i < s.length) {
        if (s[i] != BACKTICK) {
          decoded.append(s[i])
          i++
        } else if (i + 1 < s.length && s[i + 1] == BACKTICK) {
          decoded.append(BACKTICK) // doubled backtick escapes one literal backtick
          i += 2
        } else {
          return decoded.toString() to (i + 1) // the lone terminating backtick
        }
      }
      throw MalformedScipSymbolException(
        "unterminated backtick-escaped name starting at offset $start in '$s'",
      )
    }
    var i = start
    // A plain name may be empty when the tail starts with a terminator; the callers for '[' and
    // '(' rely on this.
    while (i < s.length && s[i] != BACKTICK && s[i] !in TERMINATORS) i++
    return s.substring(start, i) to i
  }

  /**
   * Reads a bracketed identifier — `(identifier)` / `[identifier]` — as a [readName] token, so a
   * [close] character inside a backtick escape does not end it. Requires exactly [open] at
   * [openIndex], then the identifier, then exactly [close]; returns the identifier and the offset
   * just past [close].
   */
  private fun readBracketedIdentifier(
    s: String,
    openIndex: Int,
    open: Char,
    close: Char,
  ): Pair<String, Int> {
    // The callers only call this after checking tail[i] == open, so a failure here means a caller
    // bug and raises IllegalArgumentException instead of returning Unparseable.
    require(s[openIndex] == open)
    val (name, afterName) = readName(s, openIndex + 1)
    if (afterName >= s.length || s[afterName] != close) {
      throw MalformedScipSymbolException(
        "missing closing '$close' for '$open' opened at offset $openIndex in '$s'",
      )
    }
    return name to (afterName + 1)
  }

  /**
   * Reads a bracketed method disambiguator — `(disambiguator)` — up to the next [close].
   * Requires exactly [open] at [openIndex]; returns the disambiguator body and the offset just past
   * [close].
   */
  private fun readBracketed(s: String, openIndex: Int, open: Char, close: Char): Pair<String, Int> {
    require(s[openIndex] == open)
    val closeIndex = s.indexOf(close, openIndex + 1)
    if (closeIndex < 0) {
      throw MalformedScipSymbolException(
        "missing closing '$close' for '$open' opened at offset $openIndex in '$s'",
      )
    }
    return s.substring(openIndex + 1, closeIndex) to (closeIndex + 1)
  }
}
