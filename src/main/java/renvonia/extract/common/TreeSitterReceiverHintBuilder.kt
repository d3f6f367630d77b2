/*
 * Turns one call site into a RefHint by looking at the text before the call and the WalkContext's
 * current type, method and bindings. buildRefHint first picks the receiver kind and type. It tries
 * a fixed order of cases: a constructor expression, this, super or base constructor calls, an
 * empty qualifier, an explicit this, super or base prefix, and then a lookup of the bound root
 * name. classifyReceiverExpressionKind then labels the shape of the qualifier, and
 * inferReceiverExpressionEvidence reworks the type evidence for that shape. The class holds no
 * state, so all lookups go through the WalkContext passed into each call.
 */
package renvonia.extract.common

import renvonia.api.EdgeType
import renvonia.api.ReceiverExprKind
import renvonia.api.ReceiverKind
import renvonia.api.RefHint
import renvonia.api.TypedBinding
import renvonia.util.Fqns
import renvonia.util.Ids
import renvonia.util.NameNormalizer
import org.treesitter.TSNode

/**
 * Builds [RefHint] objects for call references using tree-sitter AST context.
 *
 * Extracts receiver information (THIS / IMPLICIT_THIS / VALUE_NAME / TYPE_NAME / etc.)
 * from the AST and the [WalkContext]'s current scope. Assignment-target detection
 * checks whether the direct parent is a `variable_declarator` / `assignment_expression`.
 */
internal class TreeSitterReceiverHintBuilder {

    /**
     * Returns the hint for one call; the receiver fields come from the when-chain below, and the
     * receiverExpr fields are computed again separately, so the two sets can disagree.
     */
    fun buildRefHint(
        node: TSNode,
        explicitQualifierNode: TSNode?,
        qualifierText: String?,
        argsCount: Int?,
        isCtor: Boolean,
        isMethodRef: Boolean,
        isDynamicDispatch: Boolean,
        calleeName: String,
        ctx: WalkContext,
    ): RefHint {
        // A null qualifier becomes an empty string, so every isBlank check below also covers the
        // case with no qualifier.
        val qualifier = qualifierText?.trim().orEmpty()
        // Only a qualifier that is itself a construction gets a constructed type; for new
        // Foo().bar() this reads the type field, falling back to constructor, giving Foo.
        val constructedType = if (explicitQualifierNode != null &&
            explicitQualifierNode.type in setOf("object_creation_expression", "new_expression")
        ) {
            (fieldChildOrNull(explicitQualifierNode, "type") ?: fieldChildOrNull(explicitQualifierNode, "constructor"))
                ?.let { nodeText(ctx.source, it).trim().ifBlank { null } }
        } else {
            null
        }
        var receiverKind = ReceiverKind.NONE
        var receiverText: String? = null
        var receiverTypeFqn: String? = null
        var receiverTypeSimpleName: String? = null
        var confidence: EdgeType? = null

        // Branch order matters: the construction case wins over all others, and the unqualified
        // constructor checks must run before the general blank-qualifier case, or this(...) would
        // become IMPLICIT_THIS.
        when {
            constructedType != null -> {
                receiverKind = ReceiverKind.VALUE_NAME
                receiverText = qualifier
                receiverTypeSimpleName = NameNormalizer.simpleName(constructedType)
                receiverTypeFqn = resolveTypeFqnHint(receiverTypeSimpleName, ctx)
                // The value was just built with this type, so the receiver type is taken as exact
                // even when resolveTypeFqnHint finds no FQN.
                confidence = EdgeType.EXACT
            }
            qualifier.isBlank() && isCtor && calleeName == "this" -> {
                receiverKind = ReceiverKind.THIS
                receiverText = "this"
                receiverTypeFqn = ctx.currentType?.typeFqn
                receiverTypeSimpleName = ctx.currentType?.simpleName
                confidence = if (ctx.currentType != null) EdgeType.EXACT else null
            }
            qualifier.isBlank() && isCtor && calleeName == "super" -> {
                receiverKind = ReceiverKind.SUPER
                receiverText = "super"
                confidence = EdgeType.INFERRED
            }
            qualifier.isBlank() && isCtor && calleeName == "base" -> {
                receiverKind = ReceiverKind.BASE
                receiverText = "base"
                confidence = EdgeType.INFERRED
            }
            // Any other unqualified constructor call has no receiver, so every field is reset to
            // its empty value.
            qualifier.isBlank() && isCtor -> {
                receiverKind = ReceiverKind.NONE
                receiverText = null
                receiverTypeFqn = null
                receiverTypeSimpleName = null
                confidence = null
            }
            qualifier.isBlank() -> {
                // Outside a type declaration an unqualified call gets NONE with null confidence
                // rather than IMPLICIT_THIS.
                receiverKind = if (ctx.currentType != null) ReceiverKind.IMPLICIT_THIS else ReceiverKind.NONE
                receiverText = null
                receiverTypeFqn = ctx.currentType?.typeFqn
                receiverTypeSimpleName = ctx.currentType?.simpleName
                confidence = if (ctx.currentType != null) EdgeType.EXACT else null
            }
            // Matches this and this.x but not names like thisValue, because the prefix includes
            // the dot.
            qualifier == "this" || qualifier.startsWith("this.") -> {
                receiverKind = ReceiverKind.THIS
                receiverText = qualifier
                receiverTypeFqn = ctx.currentType?.typeFqn
                receiverTypeSimpleName = ctx.currentType?.simpleName
                confidence = if (ctx.currentType != null) EdgeType.EXACT else null
            }
            qualifier == "super" || qualifier.startsWith("super.") -> {
                receiverKind = ReceiverKind.SUPER
                receiverText = qualifier
                confidence = EdgeType.INFERRED
            }
            qualifier == "base" || qualifier.startsWith("base.") -> {
                receiverKind = ReceiverKind.BASE
                receiverText = qualifier
                confidence = EdgeType.INFERRED
            }
            else -> {
                // Takes the root name, cutting at the first ?. and then at the first dot:
                // foo?.bar.baz and foo.bar both give foo.
                val normalizedRoot = qualifier.substringBefore("?.").substringBefore('.').trim()
                // Method locals are checked before the current type's field bindings, so a local
                // shadows a field of the same name.
                val binding = ctx.currentMethod?.localBindings?.get(normalizedRoot)
                    ?: ctx.currentType?.let { ctx.fieldBindingsByTypeId[it.typeId]?.get(normalizedRoot) }
                when {
                    binding != null -> {
                        receiverKind = ReceiverKind.VALUE_NAME
                        receiverText = normalizedRoot
                        receiverTypeFqn = binding.type.fqn
                        receiverTypeSimpleName = binding.type.fqn?.let(NameNormalizer::simpleName)
                        confidence = binding.confidence
                    }
                    // A root that starts with a capital, as in Math.max, is treated as a type name
                    // even when no type is known for it.
                    explicitQualifierNode?.type?.contains("type_identifier") == true ||
                        normalizedRoot.firstOrNull()?.isUpperCase() == true -> {
                        receiverKind = ReceiverKind.TYPE_NAME
                        receiverText = qualifier
                        receiverTypeFqn = resolveTypeFqnHint(normalizedRoot, ctx)
                        receiverTypeSimpleName = NameNormalizer.simpleName(normalizedRoot).ifBlank { null }
                        // Only a resolved FQN earns EXACT; an unresolved capitalised name stays
                        // INFERRED.
                        confidence = if (receiverTypeFqn != null) EdgeType.EXACT else EdgeType.INFERRED
                    }
                    // A lowercase name with no binding is still taken as a value, but its type and
                    // confidence stay null.
                    normalizedRoot.isNotBlank() -> {
                        receiverKind = ReceiverKind.VALUE_NAME
                        receiverText = normalizedRoot
                    }
                    else -> {
                        // Reached only when the root is blank and no binding matched it; the raw
                        // qualifier is kept as the receiver text.
                        receiverKind = ReceiverKind.UNKNOWN
                        receiverText = qualifier.ifBlank { null }
                    }
                }
            }
        }

        // A construction qualifier is not classified by its text shape.
        val receiverExprKind = if (constructedType != null) {
            ReceiverExprKind.UNKNOWN
        } else {
            classifyReceiverExpressionKind(qualifier)
        }

        val receiverExprEvidence = inferReceiverExpressionEvidence(
            receiverKind = receiverKind,
            receiverExprKind = receiverExprKind,
            qualifier = qualifier,
            receiverTypeFqn = receiverTypeFqn,
            receiverTypeSimpleName = receiverTypeSimpleName,
            confidence = confidence,
            ctx = ctx,
        )

        // The assignment target comes only from the call node's direct parent; see
        // findAssignmentTargetName.
        return RefHint(
            receiverKind = receiverKind,
            receiverText = receiverText,
            receiverTypeFqnHint = receiverTypeFqn,
            receiverTypeSimpleNameHint = receiverTypeSimpleName,
            receiverExprKind = receiverExprKind,
            receiverExprTypeFqnHint = receiverExprEvidence.fqn,
            receiverExprTypeSimpleNameHint = receiverExprEvidence.simpleName,
            receiverEvidenceConfidence = receiverExprEvidence.confidence,
            ownerTypeFqnContext = ctx.currentType?.typeFqn,
            argCount = argsCount,
            isConstructor = isCtor,
            isMethodRef = isMethodRef,
            assignmentTargetName = findAssignmentTargetName(node, ctx),
            isDynamicDispatch = isDynamicDispatch,
        )
    }

    /**
     * Returns the FQN of the only known type whose simple name matches; if no type or several
     * distinct types match, it falls back to the type with this name in the current module, and
     * returns that only when such a type symbol exists.
     */
    fun resolveTypeFqnHint(simpleName: String, ctx: WalkContext): String? {
        if (simpleName.isBlank()) return null
        val exactLocal = ctx.typeSymbolsById.values
            .filter { it.simpleName == simpleName }
            .map { it.fqn }
            .distinct()
        if (exactLocal.size == 1) return exactLocal.single()
        val moduleLocalFqn = Fqns.typeFqn(ctx.lang, ctx.module, simpleName)
        return moduleLocalFqn.takeIf { Ids.typeSymbolId(it) in ctx.typeSymbolsById }
    }

    private data class ReceiverExprEvidence(
        val fqn: String?,
        val simpleName: String?,
        val confidence: EdgeType?,
    )

    /**
     * Starts from the type that buildRefHint chose and applies overrides in order: the owner type
     * for this receivers, then the root binding, then filling in the simple name, then the last
     * part of a type name. Later steps overwrite earlier ones.
     */
    private fun inferReceiverExpressionEvidence(
        receiverKind: ReceiverKind,
        receiverExprKind: ReceiverExprKind,
        qualifier: String,
        receiverTypeFqn: String?,
        receiverTypeSimpleName: String?,
        confidence: EdgeType?,
        ctx: WalkContext,
    ): ReceiverExprEvidence {
        var fqn = receiverTypeFqn
        var simpleName = receiverTypeSimpleName
        var evidenceConfidence = confidence

        /**
         * Inside a type, this and implicit-this receivers always take the owner type as EXACT
         * evidence.
         */
        if (receiverKind == ReceiverKind.THIS || receiverKind == ReceiverKind.IMPLICIT_THIS) {
            val currentType = ctx.currentType
            val ownerFqn = currentType?.typeFqn
            if (ownerFqn != null) {
                fqn = ownerFqn
                simpleName = currentType.simpleName
                evidenceConfidence = EdgeType.EXACT
            }
        }

        /**
         * Unlike the lookup in buildRefHint, this one skips past this., so this.repo.save looks up
         * repo.
         */
        val binding = resolveReceiverRootBinding(qualifier, ctx)
        val bindingFqn = binding?.type?.fqn
        if (binding != null && !bindingFqn.isNullOrBlank()) {
            fqn = bindingFqn
            val candidateSimple = NameNormalizer.simpleName(bindingFqn)
            simpleName = candidateSimple.ifBlank { simpleName }
            // A binding only types the root of a chain; the value reached through further calls or
            // members may differ, so chains, and a member of a root other than this, drop to
            // INFERRED regardless of the binding's own confidence.
            evidenceConfidence = when (receiverExprKind) {
                ReceiverExprKind.CHAIN_CALL,
                ReceiverExprKind.CHAIN_MEMBER -> EdgeType.INFERRED
                ReceiverExprKind.SIMPLE_MEMBER ->
                    if (qualifier.trim().startsWith("this.")) binding.confidence else EdgeType.INFERRED
                else -> binding.confidence
            }
        }

        /**
         * If a type was found but no simple name, the simple name is taken from the FQN.
         */
        if (fqn != null && simpleName.isNullOrBlank()) {
            simpleName = NameNormalizer.simpleName(fqn).ifBlank { null }
        }

        /**
         * For an unresolved type name the last part is used: java.util.Collections gives
         * Collections and Foo::Bar gives Bar, with INFERRED only if no confidence was set.
         */
        if (fqn.isNullOrBlank() && simpleName.isNullOrBlank() && receiverKind == ReceiverKind.TYPE_NAME) {
            val tail = qualifier.substringAfterLast('.').substringAfterLast(':').trim().ifBlank { null }
            if (tail != null) {
                simpleName = tail
                evidenceConfidence = evidenceConfidence ?: EdgeType.INFERRED
            }
        }

        /**
         * Blank strings are turned into null so that later steps only have to check for null.
         */
        return ReceiverExprEvidence(
            fqn = fqn?.ifBlank { null },
            simpleName = simpleName?.ifBlank { null },
            confidence = evidenceConfidence,
        )
    }

    /**
     * Finds the binding of the first real name in the qualifier. Null-safe ?. and !. count as
     * dots, and a trailing ? and leading or trailing dots are dropped. A call segment keeps only
     * its name, so getRepo().x looks up getRepo.
     */
    private fun resolveReceiverRootBinding(qualifier: String, ctx: WalkContext): TypedBinding? {
        val normalized = qualifier.trim()
            .replace("?.", ".")
            .replace("!.", ".")
            .trimEnd('?')
            .trim('.')
        if (normalized.isBlank()) return null
        val segments = normalized.split('.').filter { it.isNotBlank() }
        if (segments.isEmpty()) return null
        // A bare this has no second segment and gives null; super and base roots never bind.
        val candidate = when (segments.first()) {
            "this" -> segments.getOrNull(1)
            "super", "base" -> null
            else -> segments.first()
        }?.substringBefore('(')?.trim()?.ifBlank { null } ?: return null
        return ctx.currentMethod?.localBindings?.get(candidate)
            ?: ctx.currentType?.let { ctx.fieldBindingsByTypeId[it.typeId]?.get(candidate) }
    }

    private fun classifyReceiverExpressionKind(qualifier: String): ReceiverExprKind {
        val raw = qualifier.trim()
        if (raw.isBlank()) return ReceiverExprKind.UNKNOWN
        val normalized = raw
            .replace("?.", ".")
            .replace("!.", ".")
            .trimEnd('?')
            .trim('.')
        if (normalized.isBlank()) return ReceiverExprKind.UNKNOWN
        // Any parenthesis makes this a call or UNKNOWN: a leading ( or a doubled (( is UNKNOWN,
        // while repo.find(id), and even find(id) alone, match the call pattern and give
        // CHAIN_CALL.
        if (normalized.contains('(')) {
            if (normalized.startsWith("(") || normalized.contains("((")) return ReceiverExprKind.UNKNOWN
            val hasCallLikeSegment = Regex("""[A-Za-z_][A-Za-z0-9_]*\s*\([^)]*\)""")
                .containsMatchIn(normalized)
            return if (hasCallLikeSegment) ReceiverExprKind.CHAIN_CALL else ReceiverExprKind.UNKNOWN
        }
        // Spaces, operators, brackets, generics and quotes all give UNKNOWN, so only plain dotted
        // names are counted.
        if (normalized.any { it in " []{}<>:+-*/%&|^!=,?`'\"" }) return ReceiverExprKind.UNKNOWN
        // The dot count sets the kind: a gives SIMPLE_IDENTIFIER, a.b gives SIMPLE_MEMBER, and
        // a.b.c gives CHAIN_MEMBER.
        val dotCount = normalized.count { it == '.' }
        return when {
            dotCount == 0 -> ReceiverExprKind.SIMPLE_IDENTIFIER
            dotCount == 1 -> ReceiverExprKind.SIMPLE_MEMBER
            dotCount >= 2 -> ReceiverExprKind.CHAIN_MEMBER
            else -> ReceiverExprKind.UNKNOWN
        }
    }

    /**
     * Looks only one level up, so a call nested in parentheses or another expression gets no
     * target name.
     */
    private fun findAssignmentTargetName(node: TSNode, ctx: WalkContext): String? {
        val parent = node.parent
        if (parent.isNull) return null
        return when (parent.type) {
            "variable_declarator" -> {
                // For a declarator, if no rightmost identifier is found, the name node itself is
                // used as the target.
                val nameField = fieldChildOrNull(parent, "name") ?: firstNamedChild(parent)
                nameField?.let { findRightMostIdentifier(it) ?: it }?.let { nodeText(ctx.source, it).trim().ifBlank { null } }
            }
            "assignment_expression" -> {
                val left = fieldChildOrNull(parent, "left") ?: firstNamedChild(parent)
                // For an assignment there is no such fallback: if the left side has no identifier
                // to find, the result is null.
                left?.let { findRightMostIdentifier(it) }?.let { nodeText(ctx.source, it).trim().ifBlank { null } }
            }
            else -> null
        }
    }
}
