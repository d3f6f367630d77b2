package renvonia.api

/** A name in scope with a [TypeHint] (a parameter, a declared/inferred local, a field). */
data class TypedBinding(val name: String, val type: TypeHint, val confidence: EdgeType)
