/*
 * Works out method signatures and call-site argument facts from tree-sitter syntax nodes, with the
 * language chosen by `profile.lang`. `extractMethodSignature` finds a method's parameter container
 * and counts total, required and variadic parameters and their names. It returns that container so
 * `extractMethodTypeSignature` can then give each parameter slot a type hint, lined up to the
 * signature's `totalParams`. For calls, `extractCallArguments` yields the argument count and the
 * names of named arguments, and `extractCallArgHints` yields type hints by position and by name.
 * Parameter text is parsed by the top-level functions, which use `hasTopLevelDefault` to spot
 * default values.
 */
package renvonia.extract.common

import renvonia.api.ArgTypeHint
import renvonia.api.CallArgHints
import renvonia.api.Lang
import renvonia.api.MethodSig
import renvonia.api.MethodTypeSig
import renvonia.api.TypeHint
import renvonia.util.SourceText
import org.treesitter.TSNode

/**
 * Language-specific choices come from `profile`. All type resolution is handed to `typeHints`,
 * which gets the walk context for each lookup.
 */
internal class TreeSitterSignatureSupport(
    private val profile: TreeSitterLanguageProfile,
    private val typeHints: TreeSitterTypeHintResolver,
) {
    private val kotlinSupport = KotlinCallShapeSupport(profile)

    /**
     * With no parameter container, only a JavaScript or TypeScript `arrow_function` yields
     * parameters, read from its bare parameter; anything else gets an empty signature and a null
     * container. Only TypeScript passes the profile's this-parameter and optional-parameter tests.
     * Other languages use the defaults, which reject every text, so no parameter is skipped or
     * made optional by its text alone.
     */
    fun extractMethodSignature(node: TSNode, source: SourceText): Pair<MethodSig, TSNode?> {
        val paramsContainer = findParametersNode(node)
            ?: return if (profile.lang == Lang.JAVASCRIPT || profile.lang == Lang.TYPESCRIPT) {
                if (node.type == "arrow_function") {
                    parseArrowSignatureFromNode(
                        arrowNode = node,
                        source = source,
                        isThisParameterText = profile::isThisParameter,
                        isOptionalParameterText = profile::isOptionalParameter,
                    ) to null
                } else {
                    MethodSig(0, 0, false, emptyList()) to null
                }
            } else {
                MethodSig(0, 0, false, emptyList()) to null
            }

        return if (profile.lang == Lang.TYPESCRIPT) {
            extractSignatureFromParametersContainer(
                container = paramsContainer,
                source = source,
                isThisParameterText = profile::isThisParameter,
                isOptionalParameterText = profile::isOptionalParameter,
            )
        } else {
            extractSignatureFromParametersContainer(paramsContainer, source)
        }
    }

    /**
     * Slots follow the order of the parameter-like children of `paramsContainer`, skipping a
     * this-parameter. The resulting list always has exactly `sig.totalParams` entries, padded with
     * nulls or truncated. For example, a total of 3 with two typed parameter nodes gives `[h1, h2,
     * null]`.
     */
    fun extractMethodTypeSignature(
        node: TSNode,
        paramsContainer: TSNode?,
        sig: MethodSig,
        ctx: WalkContext,
    ): MethodTypeSig {
        val paramTypes = mutableListOf<TypeHint?>()
        var isGeneric = false
        var varargElementType: TypeHint? = null

        if (paramsContainer != null) {
            val paramNodes = mutableListOf<TSNode>()
            forEachNamedChild(paramsContainer) { child ->
                // A this-parameter is not counted in the signature, so it takes no type slot.
                if (looksParameterNode(child.type) && !profile.isThisParameter(nodeText(ctx.source, child).trim())) {
                    paramNodes.add(child)
                }
            }

            // The type node is looked up in order: named fields, then a direct child whose kind
            // looks like a type, then any descendant whose kind mentions "type" but not
            // "parameter". The last test keeps type-parameter lists from being read as the
            // parameter's type.
            paramNodes.forEachIndexed { idx, param ->
                val typeNode =
                    param.fieldChildOrNull("type")
                        ?: param.fieldChildOrNull("type_annotation")
                        ?: param.fieldChildOrNull("return_type")
                        ?: param.findDirectNamedChild { child ->
                            val kind = child.type.lowercase()
                            kind == "predefined_type" ||
                                kind == "type_identifier" ||
                                kind.endsWith("_type") ||
                                kind == "array_type" ||
                                kind == "nullable_type"
                        }
                        ?: param.findNamedDescendant { n ->
                            val kind = n.lowercase()
                            kind.contains("type") && !kind.contains("parameter")
                        }
                // If the type node cannot be resolved, the hint falls back to the parameter node
                // itself, so an untyped parameter may still get a hint.
                val hint = if (typeNode != null) {
                    typeHints.typeHintFromTypeNode(typeNode, ctx) ?: typeHints.fallbackTypeHintFromParameterNode(param, ctx)
                } else {
                    typeHints.fallbackTypeHintFromParameterNode(param, ctx)
                }
                if (typeNode?.let { typeNodeContainsGenericSyntax(it) } == true) {
                    isGeneric = true
                }
                if (hint == null) {
                    paramTypes.add(null)
                } else {
                    paramTypes.add(hint)
                    // The vararg element type comes only from the last slot and only when the
                    // signature is variadic. A null hint there leaves it null.
                    if (sig.hasVarargs && idx == paramNodes.lastIndex) varargElementType = hint
                }
            }
        }

        while (paramTypes.size < sig.totalParams) {
            paramTypes.add(null)
        }

        // The return type is looked up on the method node's `return_type` field, then its `type`
        // field, then any `type_annotation` or `return_type` descendant.
        val returnTypeNode =
            node.fieldChildOrNull("return_type")
                ?: node.fieldChildOrNull("type")
                ?: node.findNamedDescendant { it == "type_annotation" || it == "return_type" }
        val returnHint = returnTypeNode?.let { typeHints.typeHintFromTypeNode(it, ctx) }
        if (returnTypeNode?.let { typeNodeContainsGenericSyntax(it) } == true) {
            isGeneric = true
        }
        // Declaring type parameters marks the method generic even when no parameter or return type
        // uses generic syntax.
        if (node.findNamedDescendant { it.contains("type_parameter") } != null) {
            isGeneric = true
        }

        // Because of the padding above, `paramTypes` is empty only when `totalParams` is zero.
        // This branch therefore covers a method with no parameters, no return hint, no varargs and
        // no generics.
        if (paramTypes.isEmpty() && returnHint == null && !sig.hasVarargs && !isGeneric) {
            return MethodTypeSig(
                requiredParams = sig.requiredParams,
                totalParams = sig.totalParams,
                isVarargs = false,
                varargElementType = null,
                paramTypes = List(sig.totalParams) { null },
                returnType = null,
                isGeneric = false,
            )
        }

        return MethodTypeSig(
            requiredParams = sig.requiredParams,
            totalParams = sig.totalParams,
            isVarargs = sig.hasVarargs,
            varargElementType = varargElementType,
            paramTypes = paramTypes.take(sig.totalParams),
            returnType = returnHint,
            isGeneric = isGeneric,
        )
    }

    /**
     * Named arguments are recognised only for C#, written `name: value`, and Kotlin, written `name
     * = value`. Other languages always return an empty name list. The count is the number of
     * argument nodes, named or not.
     */
    fun extractCallArguments(argsNode: TSNode, source: SourceText): Pair<Int, List<String>> {
        val allowColonNamedArgs = profile.lang == Lang.CSHARP
        val allowEqualsNamedArgs = profile.lang == Lang.KOTLIN

        val args = mutableListOf<TSNode>()
        forEachNamedChild(argsNode) { child ->
            if (!child.type.contains("comment") && child.type != ",") args.add(child)
        }

        if (args.isEmpty()) {
            // No argument nodes in the tree: split the raw argument text instead.
            val text = nodeText(source, argsNode).removePrefix("(").removeSuffix(")")
            // Blank pieces are dropped, so an empty `()` counts as zero arguments.
            val fallbackArgs =
                splitTopLevel(text).map { it.trim() }.filter { it.isNotBlank() }
            val fallbackNamed = fallbackArgs.mapNotNull { arg ->
                if (allowColonNamedArgs || allowEqualsNamedArgs) parseNamedArgPrefix(arg, allowColon = allowColonNamedArgs) else null
            }
            return fallbackArgs.size to fallbackNamed
        }

        val named = mutableListOf<String>()
        args.forEach { arg ->
            // A Kotlin value_argument with two or more named children carries its name first.
            val kotlinNamed = arg.type == "value_argument" && arg.namedChildCount >= 2
            // The name node is taken from a `name` field, then from the first identifier of an
            // argument whose kind contains "named". For a Kotlin multi-child `value_argument`, it
            // is the first identifier in its first named child, or that child itself.
            val nameNode =
                arg.fieldChildOrNull("name")
                    ?: (if (arg.type.contains("named")) arg.findFirstIdentifier() else null)
                    ?: run {
                        if (!kotlinNamed) {
                            null
                        } else {
                            val candidate = arg.getNamedChild(0)
                            if (candidate.isNull) {
                                null
                            } else {
                                candidate.findFirstIdentifier() ?: candidate
                            }
                        }
                    }

            val text = nodeText(source, arg)
            val namedFromText =
                if (allowColonNamedArgs || allowEqualsNamedArgs) parseNamedArgPrefix(text, allowColon = allowColonNamedArgs) else null
            // A name taken from the tree is used only if the argument text has the language's
            // separator (`=` for Kotlin, `:` for C#), or if the argument is a Kotlin multi-child
            // `value_argument`. Otherwise the name is parsed from the text prefix.
            val extractedName =
                when {
                    nameNode != null && allowEqualsNamedArgs && '=' in text -> nodeText(source, nameNode)
                        .trim()
                    nameNode != null && allowColonNamedArgs && ':' in text -> nodeText(source, nameNode)
                        .trim()
                    kotlinNamed && nameNode != null -> nodeText(source, nameNode).trim()
                    else -> namedFromText?.takeIf { it.isNotBlank() }
                }

            if (!extractedName.isNullOrBlank()) {
                named.add(extractedName)
            }
        }

        // Repeated names are kept once, in first-seen order.
        return args.size to named.distinct()
    }

    /**
     * Every argument adds one positional hint; an argument with a non-blank name is also stored
     * under that name. A repeated name keeps its first position in the map but takes the later
     * hint. Unlike `extractCallArguments`, there is no raw-text fallback and no Kotlin first-child
     * rule.
     */
    fun extractCallArgHints(argsNode: TSNode, ctx: WalkContext): CallArgHints {
        val args = mutableListOf<TSNode>()
        forEachNamedChild(argsNode) { child ->
            if (!child.type.contains("comment") && child.type != ",") args.add(child)
        }

        val positional = mutableListOf<ArgTypeHint>()
        val named = linkedMapOf<String, ArgTypeHint>()
        args.forEach { arg ->
            val hint = typeHints.inferArgTypeHint(arg, ctx)
            positional.add(hint)
            val nameNode =
                arg.fieldChildOrNull("name")
                    ?: (if (arg.type.contains("named")) arg.findFirstIdentifier() else null)
            val key = nameNode?.let { nodeText(ctx.source, it).trim().takeIf { text -> text.isNotBlank() } }
            if (key != null) named[key] = hint
        }
        return CallArgHints(positional = positional, named = named)
    }

    fun countAttachedKotlinTrailingLambdaSuffixes(node: TSNode, argsNode: TSNode?, callText: String): Int =
        kotlinSupport.countAttachedTrailingLambdaSuffixes(node, argsNode, callText)

    /**
     * True when a descendant's kind mentions `type_arguments` or `generic`, or when the node
     * itself is a type-parameter kind.
     */
    private fun typeNodeContainsGenericSyntax(node: TSNode): Boolean {
        if (
            node.findNamedDescendant { kind ->
                kind.contains("type_arguments") || kind.contains("generic")
            } != null
        ) {
            return true
        }
        return node.type.contains("type_parameter")
    }
}

/**
 * Signature read from a formal parameter list node. Children that look like parameter nodes are
 * the parameters; a list with none of them (JavaScript patterns such as `a`, `b = 1`, `...rest`)
 * takes every non-comment named child instead. A parameter is optional when it has a default value
 * or [isOptionalParameterText] accepts its text, variadic when written with `...`, `vararg` or
 * `params`; text accepted by [isThisParameterText] is not a parameter.
 *
 * @return the signature and the container it was read from.
 */
fun extractSignatureFromParametersContainer(
    container: TSNode,
    source: SourceText,
    isThisParameterText: (String) -> Boolean = { false },
    isOptionalParameterText: (String) -> Boolean = { false },
): Pair<MethodSig, TSNode?> {
    val children = mutableListOf<TSNode>()
    forEachNamedChild(container) { child -> if (!child.type.contains("comment")) children += child }
    // The filter runs after comment nodes are removed, so the fallback list holds no comments
    // either.
    val params = children.filter { looksParameterNode(it.type) }.ifEmpty { children }

    // For example, JavaScript `(a, b = 1, ...rest)` gives total 3, required 1 (only `a`) and
    // `hasVarargs` true.
    var total = 0
    var required = 0
    var hasVarargs = false
    val names = mutableListOf<String>()
    for (param in params) {
        val text = nodeText(source, param).trim()
        // A this-parameter is skipped before any counting, so it adds no name and no count.
        if (isThisParameterText(text)) continue
        // Kotlin keeps `vararg` in a parameter_modifiers sibling and the default value after a
        // following `=` token, outside the parameter node.
        val prev = param.prevNamedSibling
        val modifiersText = if (!prev.isNull && prev.type.contains("modifier")) nodeText(source, prev) else ""
        val next = param.nextSibling
        // A default is seen either in the parameter's own text or as a following `=` sibling, as
        // in Kotlin.
        val hasDefault = hasTopLevelDefault(text) || (!next.isNull && next.type == "=")
        val isVararg = param.type.contains("spread") || param.type.contains("rest") || text.contains("...") ||
            containsWord(modifiersText, "vararg") || containsWord(text, "vararg") || text.startsWith("params ")
        val nameNode = param.fieldChildOrNull("name")
            ?: param.fieldChildOrNull("pattern")
            ?: param.fieldChildOrNull("left")
            ?: param.findDirectNamedChild { it.type == "variable_declarator" }?.fieldChildOrNull("name")
            ?: param.findFirstIdentifier()
        // A rest pattern such as `...rest` is named by the identifier inside it.
        names += nameNode?.let { nodeText(source, it.findFirstIdentifier() ?: it).trim() }.orEmpty()
        total++
        if (isVararg) hasVarargs = true
        // A parameter is required only if it is not variadic, has no default, fails the
        // optional-text test and is not an `optional_parameter` node.
        if (!isVararg && !hasDefault && !isOptionalParameterText(text) && param.type != "optional_parameter") required++
    }
    // The C# grammar writes `params T[] name` into the list itself, with no parameter node.
    if (findChildByType(container, "params") != null) {
        total++
        hasVarargs = true
        // The name of a `params` parameter comes from the container's `name` field, or is empty
        // when there is none.
        names += container.fieldChildOrNull("name")?.let { nodeText(source, it).trim() }.orEmpty()
    }
    return MethodSig(total, required, hasVarargs, names) to container
}

/**
 * Signature of an arrow function written without parentheses, e.g. `x => x * 2`: its single
 * `parameter` child is the only parameter.
 */
fun parseArrowSignatureFromNode(
    arrowNode: TSNode,
    source: SourceText,
    isThisParameterText: (String) -> Boolean = { false },
    isOptionalParameterText: (String) -> Boolean = { false },
): MethodSig {
    val param = arrowNode.fieldChildOrNull("parameter") ?: return MethodSig(0, 0, false, emptyList())
    val text = nodeText(source, param).trim()
    // A lone this-parameter leaves the arrow function with no parameters. The name recorded is the
    // parameter's whole trimmed text.
    if (isThisParameterText(text)) return MethodSig(0, 0, false, emptyList())
    val required = if (isOptionalParameterText(text)) 0 else 1
    return MethodSig(1, required, false, listOf(text))
}

/**
 * True when [text] holds an `=` outside brackets that is not part of `=>`, `==`, `<=`, `>=` or `!=`.
 */
private fun hasTopLevelDefault(text: String): Boolean {
    // `depth` counts open brackets and never drops below zero, so an unmatched closer cannot make
    // a later `=` look nested.
    var depth = 0
    for (i in text.indices) {
        when (text[i]) {
            '(', '[', '{', '<' -> depth++
            ')', ']', '}' -> depth = (depth - 1).coerceAtLeast(0)
            '>' -> if (i == 0 || text[i - 1] != '=' && text[i - 1] != '-') depth = (depth - 1).coerceAtLeast(0)
            '=' -> {
                val nextCh = text.getOrNull(i + 1)
                val prevCh = text.getOrNull(i - 1)
                // For example, in `m: Map<K, V> = emptyMap()` the `>` closes the `<`, and the `=`
                // at depth 0, followed by a space, counts as a default.
                if (depth == 0 && nextCh != '>' && nextCh != '=' && prevCh !in setOf('=', '!', '<', '>')) return true
            }
        }
    }
    return false
}
