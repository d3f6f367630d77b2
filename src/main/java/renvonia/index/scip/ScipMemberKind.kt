/*
 * Names three member kinds: constructors, methods and properties.
 */
package renvonia.index.scip

public enum class ScipMemberKind {
    CONSTRUCTOR,
    METHOD,
    PROPERTY,
}
