package renvonia.index.scip

/**
 * One SCIP descriptor in a symbol's full descriptor chain. Each carries the *unescaped* name.
 */
sealed class ScipDescriptor {
    /** The raw, unescaped descriptor name. */
    abstract val name: String

    /** A package or file/module path component. */
    data class Namespace(override val name: String) : ScipDescriptor()

    /** A class, interface, object, etc. */
    data class Type(override val name: String, val genericArity: Int = 0) : ScipDescriptor()

    /** A field, property, or top-level function. */
    data class Term(override val name: String) : ScipDescriptor()

    /** A function, method, or constructor; [disambiguator] keeps the verbatim disambiguator content, if any. */
    data class Method(override val name: String, val disambiguator: String?) : ScipDescriptor()

    /** A type parameter. */
    data class TypeParameter(override val name: String) : ScipDescriptor()

    /** A function/method parameter. */
    data class Parameter(override val name: String) : ScipDescriptor()

    /** A meta descriptor. */
    data class Meta(override val name: String) : ScipDescriptor()
}
