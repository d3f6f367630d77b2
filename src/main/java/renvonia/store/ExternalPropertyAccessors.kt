package renvonia.store

/** Pairing of a property's getter and setter method ids. */
data class ExternalPropertyAccessors(
    val propertyId: Long,
    val getterMethodId: Long? = null,
    val setterMethodId: Long? = null,
)
