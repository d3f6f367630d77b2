// Stands in for the unavailable external-symbol extractor: only the members RenvoNia's callers use.
package renvonia.external

/** Whether library symbols are read at all: OFF reads none, AUTO reads the jars found under the project root. */
enum class ExternalSymbolsMode {
    OFF,
    AUTO,
}

data class ExternalSymbolsConfig(
    val mode: ExternalSymbolsMode = ExternalSymbolsMode.AUTO,
)
