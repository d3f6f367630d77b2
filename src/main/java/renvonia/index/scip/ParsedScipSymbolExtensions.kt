@file:JvmName("ScipSymbolGrammarKt")

package renvonia.index.scip

import renvonia.store.ExternalLangFamily

/**
 * The raw descriptor tail up to the start of the terminal descriptor, or, with [includeTerminal],
 * the full descriptor tail.
 */
fun ParsedScipSymbol.ownerPathRaw(includeTerminal: Boolean = false): String {
  // For "pkg/Foo#bar()." the default gives "pkg/Foo#" and includeTerminal gives the whole tail.
  val endExclusive = if (includeTerminal) rawDescriptorTail.length else terminalStart
  return rawDescriptorTail.substring(0, endExclusive)
}

/**
 * Derives the [ExternalLangFamily] for an external symbol from its **supported** scheme, or `null` for
 * any other scheme.
 */
fun ParsedScipSymbol.externalLangFamilyOrNull(): ExternalLangFamily? = when (scheme) {
  "scip-dotnet" -> ExternalLangFamily.DOTNET
  "scip-typescript" -> ExternalLangFamily.NPM
  "scip-java", "semanticdb" -> ExternalLangFamily.JVM
  else -> null
}
