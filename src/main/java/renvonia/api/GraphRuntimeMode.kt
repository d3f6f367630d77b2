/*
 * Two graph runtime modes; IndexConfig.runtimeMode defaults to ANALYSIS_IMMUTABLE.
 */
package renvonia.api

enum class GraphRuntimeMode {
    ANALYSIS_IMMUTABLE,
    CODING_MUTABLE
}
