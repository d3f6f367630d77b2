/*
 * Tells the tree-sitter extraction engine which JavaScript grammar node kinds count as classes,
 * functions, calls, constructor calls and member references; the grammar itself comes from a
 * factory the caller passes in.
 */
package renvonia.extract.common.lang

import renvonia.api.Lang
import org.treesitter.TSLanguage

internal class JavaScriptProfile(
    override val languageFactory: () -> TSLanguage,
) : EcmaProfile() {
    override val lang: Lang = Lang.JAVASCRIPT
    /**
     * class_declaration is both the only type kind and the only implicit-constructor kind.
     */
    override val typeNodeTypes: Set<String> = setOf("class_declaration")
    override val methodNodeTypes: Set<String> =
        setOf(
            "function_declaration",
            "method_definition",
            "generator_function_declaration",
            "function_expression",
            "generator_function",
            "arrow_function",
        )
    override val callNodeTypes: Set<String> = setOf("call_expression")
    override val ctorCallNodeTypes: Set<String> = setOf("new_expression")
    override val methodReferenceNodeTypes: Set<String> = setOf("member_expression")
    override val implicitConstructorNodeTypes: Set<String> = setOf("class_declaration")
}
