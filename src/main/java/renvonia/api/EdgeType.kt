/*
 * Two kinds of graph edge, EXACT and INFERRED; no other value exists.
 */
package renvonia.api

enum class EdgeType {
    EXACT,
    INFERRED
}
