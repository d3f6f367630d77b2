/*
 * Query surface over an index store: it finds methods by file line or FQN, walks caller and callee
 * edges, lists refs and types, and renders ASCII graphs. Because it is Closeable, it must be
 * closed after use.
 */
package renvonia.api

import java.io.Closeable

interface RenvoNiaDb : Closeable {
    fun methodAt(relPath: String, line1: Int): MethodDecl?
    fun methodByFqn(fqn: String): MethodDecl?
    fun methodsByFqn(fqn: String): List<MethodDecl>
    fun callersOf(
        methodId: Long,
        preferInferred: Boolean = false
    ): List<CallEdgeView>
    fun calleesOf(
        methodId: Long,
        preferInferred: Boolean = false
    ): List<CallEdgeView>
    fun unresolvedCalleesOf(
        methodId: Long
    ): List<UnresolvedCallView>
    fun renderAscii(
        request: GraphRequest
    ): String
    fun allMethods(): Sequence<MethodDecl>
    fun allRefs(): Sequence<Ref>
    fun refsInFile(relPath: String): Sequence<Ref>
    fun typeByFqn(fqn: String): TypeSymbol?
    fun typePartsByFqn(fqn: String): List<TypePart>
    /**
     * Returns an empty result unless an implementation overrides it.
     */
    fun resolutionDiagnostics(): ResolutionDiagnostics = ResolutionDiagnostics()
}
