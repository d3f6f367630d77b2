/*
 * Describes one source language to a tree-sitter based extractor. It gives the node type names
 * that count as types, methods, calls, constructor calls and optional reference kinds, plus hooks
 * for module names, supertypes, method names, signatures, call filtering and lexical scopes. Only
 * the language, grammar factory, core node-type sets and a handful of extraction methods must be
 * implemented. Every other member has a default that leaves input unchanged, matches nothing, or
 * adds nothing, so a profile overrides only what its grammar needs.
 */
package renvonia.extract.common

import renvonia.api.Lang
import renvonia.api.MethodDecl
import renvonia.api.MethodSig
import renvonia.api.PropertyAccessorDirection
import renvonia.api.Ref
import renvonia.api.SuperRef
import renvonia.util.SourceText
import org.treesitter.TSLanguage
import org.treesitter.TSNode

interface TreeSitterLanguageProfile {
    val lang: Lang
    val languageFactory: () -> TSLanguage
    val typeNodeTypes: Set<String>
    val methodNodeTypes: Set<String>
    val callNodeTypes: Set<String>
    val ctorCallNodeTypes: Set<String>
    /**
     * The optional node-type sets default to empty, so a profile matches none of these kinds
     * unless it overrides them.
     */
    val methodReferenceNodeTypes: Set<String>
        get() = emptySet()
    val propertyAccessNodeTypes: Set<String>
        get() = emptySet()
    val propertyAccessTransparentWrapperNodeTypes: Set<String>
        get() = emptySet()

    fun extractModuleName(root: TSNode, source: SourceText, relPath: String): String?
    fun extractSupers(node: TSNode, fileId: Long, source: SourceText): List<SuperRef>
    fun findMethodNameNode(node: TSNode, nodeType: String, source: SourceText): TSNode?
    fun normalizeMethodName(nodeType: String, rawName: String): String
    /**
     * By default this node-aware overload ignores the node and source and forwards to the
     * two-argument form, so a profile that overrides only that form gets the same names here.
     */
    fun normalizeMethodName(
        node: TSNode,
        nodeType: String,
        rawName: String,
        source: SourceText,
    ): String = normalizeMethodName(nodeType, rawName)
    /**
     * Null is the default and means the method gets no property accessor direction.
     */
    fun propertyAccessorDirection(
        node: TSNode,
        nodeType: String,
        rawName: String,
        source: SourceText,
    ): PropertyAccessorDirection? = null
    fun isConstructorNode(nodeType: String, methodName: String, ownerSimpleName: String?): Boolean
    val implicitConstructorNodeTypes: Set<String>
        get() = emptySet()
    /**
     * Defaults to true, so every node of a method node type is extracted.
     */
    fun shouldExtractMethodNode(
        node: TSNode,
        nodeType: String,
        source: SourceText,
    ): Boolean = true
    /**
     * Returns the node it was given, so by default the method's range is the whole node.
     */
    fun adjustMethodRange(
        node: TSNode,
        nodeType: String,
        isConstructor: Boolean,
        ownerType: TypeContext?,
    ): TSNode = node

    fun refineSignature(sig: MethodSig, node: TSNode, nodeType: String, source: SourceText): MethodSig = sig
    fun isThisParameter(paramText: String): Boolean = false
    fun isOptionalParameter(paramText: String): Boolean = false
    /**
     * Null means the language has no separator character for named arguments.
     */
    val namedArgSeparator: Char?
        get() = null
    /**
     * Defaults to false, so no call or constructor reference is skipped.
     */
    fun shouldSkipCallRef(
        calleeName: String,
        qualifierText: String?,
        isCtor: Boolean,
        isMethodRef: Boolean,
        ctx: WalkContext,
    ): Boolean = false
    /**
     * The binding and reference hooks default to "no visit", and their handlers by default record
     * nothing and return no refs.
     */
    fun shouldVisitBindingNode(nodeType: String): Boolean = false
    fun onVisitBindingNode(node: TSNode, nodeType: String, ctx: WalkContext) {}
    fun shouldVisitRefNode(nodeType: String): Boolean = false
    fun onVisitRefNode(node: TSNode, nodeType: String, ctx: WalkContext): List<Ref> = emptyList()
    /**
     * Adds no extra method declarations when a type node is left unless overridden.
     */
    fun onLeaveTypeNode(node: TSNode, typeCtx: TypeContext, ctx: WalkContext): List<MethodDecl> = emptyList()
    fun lexicalScopeKind(nodeType: String): ScopeKind? = null
}
