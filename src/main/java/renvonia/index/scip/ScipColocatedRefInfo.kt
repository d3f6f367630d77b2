package renvonia.index.scip

import renvonia.api.PropertyAccessorDirection
import renvonia.api.RefKind

/** Co-located Kotlin refinement for a SCIP ref — [RefKind], callee simple name, arg count, property direction. */
data class ScipColocatedRefInfo(
    val kind: RefKind,
    val calleeName: String,
    val argCount: Int,
    val propertyAccessorDirection: PropertyAccessorDirection?,
)
