package renvonia.store

/**
 * Language family a compiled-artifact provenance row describes (see
 * [ExternalArtifactKind]).
 */
enum class ExternalLangFamily { JVM, DOTNET, NPM }
