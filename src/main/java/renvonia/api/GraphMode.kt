/*
 * Picks the walk direction for a graph request: callers, callees or super callees.
 */
package renvonia.api

enum class GraphMode {
    CALLERS,
    CALLEES,
    SUPER_CALLEES
}
