package renvonia.api

/**
 * Whether the enclosing function is a property getter or setter.
 */
public enum class PropertyAccessorDirection { GETTER, SETTER }
