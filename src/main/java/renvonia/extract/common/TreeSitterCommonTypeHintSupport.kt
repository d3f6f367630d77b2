/*
 * Infers argument, declared and initializer type hints from tree-sitter nodes of several grammars
 * by matching substrings of the lowercased node-type name, so the order of the checks decides
 * which kind wins. inferArgTypeHint first strips wrapper nodes, then tries literals, this/super,
 * object creation and casts, and finally looks names up in the bindings that WalkContext carries.
 * Type nodes are turned into their source text, and the caller's callbacks resolve that text.
 * typeHintFromRawTypeText maps primitive names directly and builds a fully qualified name for
 * every other type. The class keeps no state of its own; all resolution is passed in as lambdas.
 */
package renvonia.extract.common

import renvonia.api.ArgTypeHint
import renvonia.api.EdgeType
import renvonia.api.PrimitiveKind
import renvonia.api.TypeHint
import renvonia.util.Fqns
import renvonia.util.NameNormalizer
import org.treesitter.TSNode

internal class TreeSitterCommonTypeHintSupport {
  fun inferArgTypeHint(
      node: TSNode,
      ctx: WalkContext,
      typeHintFromTypeNode: (TSNode, WalkContext) -> TypeHint?,
  ): ArgTypeHint {
    val exprNode = unwrapArgumentExpression(node)
    val nodeType = exprNode.type.lowercase()
     // Because matching is by substring, the float check must come before the integer check: a
     // "hex_floating_point_literal" contains "float" and becomes NUMBER_FLOAT, while
     // "decimal_integer_literal" matches nothing until the integer line.
     if (nodeType.contains("null_literal") || nodeType == "null") return ArgTypeHint.NULL_LITERAL
     if (nodeType.contains("true") || nodeType.contains("false") || nodeType.contains("boolean_literal")) {
       return ArgTypeHint.primitive(PrimitiveKind.BOOLEAN)
     }
     // Any node type containing "template" counts as a string, so template literals are treated
     // like plain strings.
     if (nodeType.contains("string") || nodeType.contains("template")) return ArgTypeHint.primitive(PrimitiveKind.STRING)
     if (nodeType.contains("char_literal") || nodeType == "character_literal") {
       return ArgTypeHint.primitive(PrimitiveKind.CHAR)
     }
     if (nodeType.contains("float") || nodeType.contains("double") || nodeType == "real_literal") {
       return ArgTypeHint.primitive(PrimitiveKind.NUMBER_FLOAT)
     }
     if (nodeType.contains("integer") || nodeType.contains("number") || nodeType.contains("decimal")) {
       return ArgTypeHint.primitive(PrimitiveKind.NUMBER_INT)
     }
     if (nodeType == "this" || nodeType.contains("this_expression")) {
       // Without an enclosing type, this yields UNKNOWN; with one, the hint is that type's fqn
       // with EXACT confidence.
       return ctx.currentType?.typeFqn?.let { ArgTypeHint.nominal(TypeHint(fqn = it), EdgeType.EXACT) } ?: ArgTypeHint.UNKNOWN
     }
     if (nodeType == "super" || nodeType.contains("super_expression") || nodeType.contains("base_expression")) {
       // super and base reuse the enclosing type's fqn but only with INFERRED confidence, since
       // the node names the base rather than the current type.
       return ctx.currentType?.typeFqn?.let { ArgTypeHint.nominal(TypeHint(fqn = it), EdgeType.INFERRED) } ?: ArgTypeHint.UNKNOWN
     }
     if (nodeType.contains("new_expression") || nodeType.contains("object_creation")) {
       // The first field present among type, constructor and name wins; if the callback cannot
       // resolve it, the result is UNKNOWN.
       val typeNode = fieldChildOrNull(exprNode, "type")
         ?: fieldChildOrNull(exprNode, "constructor")
         ?: fieldChildOrNull(exprNode, "name")
       return typeNode?.let { typeHintFromTypeNode(it, ctx) }?.let { ArgTypeHint.nominal(it, EdgeType.EXACT) } ?: ArgTypeHint.UNKNOWN
     }
     if (isCastNodeType(nodeType)) {
       val typeNode =
         fieldChildOrNull(exprNode, "type")
           ?: fieldChildOrNull(exprNode, "type_annotation")
           ?: findNamedDescendant(exprNode) { it.contains("type") }
       return typeNode?.let { typeHintFromTypeNode(it, ctx) }?.let { ArgTypeHint.nominal(it, EdgeType.EXACT) } ?: ArgTypeHint.UNKNOWN
     }

    if (exprNode.type.isIdentifierNodeType()) {
      val name = nodeText(ctx.source, exprNode).trim()
      // Local bindings shadow field bindings; field bindings are looked up under the current
      // type's typeId.
      val bound =
        ctx.currentMethod?.localBindings?.get(name)
          ?: ctx.currentType?.let { ctx.fieldBindingsByTypeId[it.typeId]?.get(name) }
      // A bound type that has a primitive becomes a primitive hint; otherwise the binding's own
      // confidence is carried into the nominal hint.
      return bound?.let { binding ->
        binding.type.primitive?.let { ArgTypeHint.primitive(it) }
          ?: ArgTypeHint.nominal(binding.type, binding.confidence)
      } ?: ArgTypeHint.UNKNOWN
    }

    return ArgTypeHint.UNKNOWN
  }

  fun typeHintFromTypeNode(
      node: TSNode,
      ctx: WalkContext,
      typeHintFromRawTypeText: (String, WalkContext) -> TypeHint?,
  ): TypeHint? {
    val raw = nodeText(ctx.source, node).trim()
    return typeHintFromRawTypeText(raw, ctx)
  }

  fun typeHintFromRawTypeText(
      rawTypeText: String,
      ctx: WalkContext,
      resolveTypeFqnHint: (String, WalkContext) -> String?,
  ): TypeHint? {
    // Example: ": int?" becomes clean "int?", normalized "int", giving NUMBER_INT with isNullable
    // true; "string[]" gives STRING with arrayRanks [1].
    val clean = rawTypeText.trim().removePrefix(":").trim()
    if (clean.isBlank()) return null
    val normalized = clean.removeSuffix("?").removeSuffix("[]").trim()
    val lower = normalized.lowercase()
    val primitive =
      when (lower) {
        "string" -> PrimitiveKind.STRING
        "number", "int", "long", "short", "byte", "uint", "ushort", "ulong", "sbyte" -> PrimitiveKind.NUMBER_INT
        "float", "double", "decimal" -> PrimitiveKind.NUMBER_FLOAT
        "bool", "boolean" -> PrimitiveKind.BOOLEAN
        "char", "character" -> PrimitiveKind.CHAR
        else -> null
      }
    if (primitive != null) {
      return TypeHint(
        primitive = primitive,
        isNullable = clean.endsWith("?"),
        arrayRanks = if (clean.endsWith("[]")) listOf(1) else emptyList(),
      )
    }

    // Non-primitive names are reduced to their simple name. The callback is tried first, and
    // Fqns.typeFqn builds the name from the context's language and module only when the callback
    // returns null.
    val simple = NameNormalizer.simpleName(normalized)
    if (simple.isBlank()) return null
    val fqn = resolveTypeFqnHint(simple, ctx) ?: Fqns.typeFqn(ctx.lang, ctx.module, simple)
    return TypeHint(
      fqn = fqn,
      isNullable = clean.endsWith("?"),
      arrayRanks = if (clean.endsWith("[]")) listOf(1) else emptyList(),
    )
  }

  fun fallbackTypeHintFromParameterNode(
      param: TSNode,
      ctx: WalkContext,
      typeHintFromTypeNode: (TSNode, WalkContext) -> TypeHint?,
      csharpParamsFallback: (TSNode, WalkContext) -> TypeHint?,
  ): TypeHint? {
    // Only the first matching descendant is tried; if there is none, or it cannot be resolved, the
    // C# params fallback decides.
    val direct = findNamedDescendant(param) {
      val nodeType = it.lowercase()
      nodeType == "predefined_type" || nodeType == "type_identifier" || nodeType == "array_type" || nodeType == "nullable_type"
    }
    if (direct != null) {
      typeHintFromTypeNode(direct, ctx)?.let { return it }
    }
    return csharpParamsFallback(param, ctx)
  }

  fun inferInitializerTypeHint(
      node: TSNode,
      ctx: WalkContext,
      typeHintFromTypeNode: (TSNode, WalkContext) -> TypeHint?,
  ): TypeHint? {
    // This is a narrower check than inferArgTypeHint: no null, char, float, this or cast cases,
    // and it returns a bare TypeHint or null.
    val nodeType = node.type.lowercase()
    if (nodeType.contains("new_expression") || nodeType.contains("object_creation")) {
      val typeNode = fieldChildOrNull(node, "type")
        ?: fieldChildOrNull(node, "constructor")
        ?: fieldChildOrNull(node, "name")
      return typeNode?.let { typeHintFromTypeNode(it, ctx) }
    }
    if (nodeType.contains("string")) return TypeHint(primitive = PrimitiveKind.STRING)
    if (nodeType.contains("true") || nodeType.contains("false") || nodeType.contains("boolean_literal")) {
      return TypeHint(primitive = PrimitiveKind.BOOLEAN)
    }
    if (nodeType.contains("number") || nodeType.contains("integer")) {
      return TypeHint(primitive = PrimitiveKind.NUMBER_INT)
    }
    return null
  }

  private fun isCastNodeType(nodeType: String): Boolean =
    nodeType.contains("cast_expression") || nodeType.contains("as_expression") || nodeType.contains("type_assertion")

  // Descends through value/expression/argument wrappers, argument nodes and single-child parentheses
  // until the underlying expression node is reached. A cast keeps its operand in such a field, so
  // it is not descended into: its written type is the argument's type.
  private fun unwrapArgumentExpression(node: TSNode): TSNode {
    // Each pass moves one level down. The loop ends at a node that has no wrapper field, is not
    // argument-named, and is not a parenthesized expression with exactly one named child.
    var current = node
    while (true) {
      val next =
        if (isCastNodeType(current.type.lowercase())) null
        else fieldChildOrNull(current, "value")
          ?: fieldChildOrNull(current, "expression")
          ?: fieldChildOrNull(current, "argument")
      if (next != null && !next.isNull) {
        current = next
        continue
      }

      val nodeType = current.type.lowercase()
      val namedChildren = current.namedChildCount
      // An argument-named node without wrapper fields moves to its last named child.
      if (namedChildren > 0 && nodeType.contains("argument")) {
        val fallback = current.getNamedChild(namedChildren - 1)
        if (!fallback.isNull) {
          current = fallback
          continue
        }
      }
      // For example, "(x)" unwraps to x, but a parenthesized node with two named children is
      // returned as it is.
      if (namedChildren != 1 || nodeType != "parenthesized_expression") return current
      val only = current.getNamedChild(0)
      if (only.isNull) return current
      current = only
    }
  }
}
