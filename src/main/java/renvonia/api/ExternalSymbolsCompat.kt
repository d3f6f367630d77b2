/*
 * Keeps code that imports five external-symbols types from renvonia.api compiling: each name is a
 * typealias, not a new type, so values pass freely between the old and new names, and each
 * ReplaceWith lets an IDE rewrite a use to the simple name and add the matching import.
 */
package renvonia.api

// Deprecated aliases in renvonia.api for the external-symbols types
// that live in com.jetbrains.qodana.codegraph.external.
@Deprecated("Use com.jetbrains.qodana.codegraph.external.ExternalSymbolsConfig", ReplaceWith("ExternalSymbolsConfig", imports = ["com.jetbrains.qodana.codegraph.external.ExternalSymbolsConfig"]))
typealias ExternalSymbolsConfig = com.jetbrains.qodana.codegraph.external.ExternalSymbolsConfig

/**
 * Deprecated at the default warning level, so uses still compile and only a warning marks them.
 */
@Deprecated("Use com.jetbrains.qodana.codegraph.external.ExternalSymbolsMode", ReplaceWith("ExternalSymbolsMode", imports = ["com.jetbrains.qodana.codegraph.external.ExternalSymbolsMode"]))
typealias ExternalSymbolsMode = com.jetbrains.qodana.codegraph.external.ExternalSymbolsMode

@Deprecated("Use com.jetbrains.qodana.codegraph.external.ExternalIndexKind", ReplaceWith("ExternalIndexKind", imports = ["com.jetbrains.qodana.codegraph.external.ExternalIndexKind"]))
typealias ExternalIndexKind = com.jetbrains.qodana.codegraph.external.ExternalIndexKind

/**
 * Removing an alias breaks any caller still importing it from renvonia.api, even with the
 * deprecation warning.
 */
@Deprecated("Use com.jetbrains.qodana.codegraph.external.ExternalExportRequest", ReplaceWith("ExternalExportRequest", imports = ["com.jetbrains.qodana.codegraph.external.ExternalExportRequest"]))
typealias ExternalExportRequest = com.jetbrains.qodana.codegraph.external.ExternalExportRequest

/**
 * This target's name starts with Export rather than External, so a search for External-prefixed
 * names misses it.
 */
@Deprecated("Use com.jetbrains.qodana.codegraph.external.ExportExternalIndexResult", ReplaceWith("ExportExternalIndexResult", imports = ["com.jetbrains.qodana.codegraph.external.ExportExternalIndexResult"]))
typealias ExportExternalIndexResult = com.jetbrains.qodana.codegraph.external.ExportExternalIndexResult
