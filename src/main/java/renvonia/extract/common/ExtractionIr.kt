/*
 * Holds the lists of facts one extraction yields: scopes, declared types and methods, bindings,
 * reference seeds and import hints.
 */
package renvonia.extract.common

internal data class ExtractionIr(
    val scopeFacts: List<ScopeFact>,
    val declaredTypes: List<DeclaredTypeFact>,
    val declaredMethods: List<DeclaredMethodFact>,
    val bindingFacts: List<BindingFact>,
    val refSeeds: List<RefSeed>,
    val importHintFacts: List<ImportHintFact>,
)
