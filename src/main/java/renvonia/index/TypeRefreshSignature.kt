package renvonia.index

/** simpleName -> set of simpleNames of its super-types. Edge content excluded → body-edit-insensitive. */
data class TypeRefreshSignature(
    val id: Long,
    val simpleName: String,
    val superSimpleNames: Set<String>,
)
