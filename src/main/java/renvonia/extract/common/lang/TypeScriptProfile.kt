/*
 * Tells the tree-sitter extraction engine how to read TypeScript: which grammar node kinds count
 * as types, methods, calls, constructor calls and member references. It also keeps every matched
 * method node and judges this and optional parameters by their text through shared helpers.
 */
package renvonia.extract.common.lang

import renvonia.api.Lang
import renvonia.extract.common.isTypeScriptOptionalParameterText
import renvonia.extract.common.isTypeScriptThisParameterText
import renvonia.util.SourceText
import org.treesitter.TSLanguage
import org.treesitter.TSNode

internal class TypeScriptProfile(
    override val languageFactory: () -> TSLanguage,
) : EcmaProfile() {
    override val lang: Lang = Lang.TYPESCRIPT
    /**
     * Interfaces, enums, type aliases and module kinds count as types here, not only classes.
     */
    override val typeNodeTypes: Set<String> =
        setOf(
            "class_declaration",
            "abstract_class_declaration",
            "interface_declaration",
            "enum_declaration",
            "type_alias_declaration",
            "module",
            "internal_module",
        )
    override val methodNodeTypes: Set<String> =
        setOf(
            "function_declaration",
            "function_signature",
            "method_definition",
            "method_signature",
            "abstract_method_signature",
            "constructor",
            "construct_signature",
            "constructor_signature",
            "function_expression",
            "generator_function",
            "generator_function_declaration",
            "arrow_function",
        )
    override val callNodeTypes: Set<String> = setOf("call_expression")
    override val ctorCallNodeTypes: Set<String> = setOf("new_expression")
    override val methodReferenceNodeTypes: Set<String> = setOf("member_expression")
    /**
     * Only the two class kinds get an implicit constructor, so an interface_declaration is a type
     * but never gets one.
     */
    override val implicitConstructorNodeTypes: Set<String> =
        setOf("class_declaration", "abstract_class_declaration")

    /**
     * Returns true for any node and ignores all three arguments, so every node matched by
     * methodNodeTypes is extracted, signatures included.
     */
    override fun shouldExtractMethodNode(node: TSNode, nodeType: String, source: SourceText): Boolean = true

    override fun isThisParameter(paramText: String): Boolean = isTypeScriptThisParameterText(paramText)

    override fun isOptionalParameter(paramText: String): Boolean = isTypeScriptOptionalParameterText(paramText)
}
