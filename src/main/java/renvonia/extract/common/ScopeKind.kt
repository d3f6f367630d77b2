package renvonia.extract.common

/**
 * Lists the five kinds that a ScopeFact's kind field can take.
 */
enum class ScopeKind {
    FILE,
    TYPE,
    METHOD,
    BLOCK,
    LAMBDA,
}
