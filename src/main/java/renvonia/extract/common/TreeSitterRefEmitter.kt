/*
 * Turns tree-sitter syntax nodes met during a source walk into Ref records for calls, constructor
 * calls, method references, property getter and setter accesses, and callbacks, and appends them
 * to the shared WalkContext.refs list. emitRefs is the per-node entry point. It first lets the
 * language profile emit its own refs, then runs the generic call and property extraction if the
 * phase planner allows it, then adds callback refs when a method id comes with the node.
 * Language-specific choices (node type sets, skip rules, name nodes) come from the profile;
 * argument counting comes from the signature support; receiver hints come from the type-hint
 * resolver. Refs built by extractRef and propertyAccessorRef are left unresolved, while callback
 * refs are resolved at once to the method they describe.
 */
package renvonia.extract.common

import renvonia.api.ArgTypeHint
import renvonia.api.CallArgHints
import renvonia.api.Lang
import renvonia.api.MatchKind
import renvonia.api.PropertyAccessorDirection
import renvonia.api.Range
import renvonia.api.ReceiverKind
import renvonia.api.Ref
import renvonia.api.RefHint
import renvonia.api.RefKind
import renvonia.api.Resolution
import renvonia.util.Ids
import org.treesitter.TSNode

/**
 * Holds no state of its own beyond its collaborators; everything it produces goes into the
 * WalkContext passed to each call, so one instance can serve many files.
 */
internal class TreeSitterRefEmitter(
    private val profile: TreeSitterLanguageProfile,
    private val phasePlanner: ExtractionPhasePlanner,
    private val signatureSupport: TreeSitterSignatureSupport,
    private val typeHints: TreeSitterTypeHintResolver
) {

    /**
     * Built from the same profile, so its JavaScript and TypeScript checks see the same node type
     * sets as this class.
     */
    private val ecmaSupport = EcmaRefSupport(profile)

    /**
     * The three stages below are independent and may each add refs for the same node, in this
     * order: profile-specific refs, then property or call refs, then callback and signature refs.
     */
    fun emitRefs(node: TSNode, nodeType: String, signatureMethodId: Long?, ctx: WalkContext) {
        if (profile.shouldVisitRefNode(nodeType)) {
            ctx.refs.addAll(profile.onVisitRefNode(node, nodeType, ctx))
        }
        if (phasePlanner.shouldCollectGenericRef(nodeType)) {
            if (nodeType in profile.propertyAccessNodeTypes) {
                ctx.refs.addAll(extractPropertyAccessRefs(node, ctx))
            }
            // Skip extractRef for pure property nodes — extractPropertyAccessRefs handles them.
            // Exception: nodes that are also method references still go through extractRef.
            if (nodeType !in profile.propertyAccessNodeTypes || nodeType in profile.methodReferenceNodeTypes) {
                val ref = extractRef(node, nodeType, ctx)
                if (ref != null) {
                    ctx.refs.add(ref)
                }
            }
        }
        // A non-null id means the caller has tied this node to a method signature, which may be a
        // callback or an ECMA signature worth a ref.
        if (signatureMethodId != null) {
            emitCallbackMethodRef(node, nodeType, signatureMethodId, ctx)
            ecmaSupport.emitSignatureMethodRef(node, nodeType, signatureMethodId, ctx)?.let { ctx.refs.add(it) }
        }
    }

    /**
     * Emits a CALLBACK ref from the enclosing method to a method with no name node of its own,
     * such as a lambda or anonymous function. Nothing is emitted if the method id is unknown, if a
     * name node exists, or if the method stack has fewer than two entries.
     */
    private fun emitCallbackMethodRef(node: TSNode, nodeType: String, methodId: Long, ctx: WalkContext) {
        val method = ctx.methodById[methodId] ?: return
        // Skip signature nodes that have their own method name node
        if (profile.findMethodNameNode(node, nodeType, ctx.source) != null) return
        // The enclosing method (one below the callback itself on the stack) is the caller
        val callerMethodId = ctx.methodStack
            .let { stack -> if (stack.size >= 2) stack[stack.size - 2].methodId else null }
            ?: return
        // Null when the callback is not a direct argument; the hint is then left off.
        val argumentIndex = callbackArgumentIndex(node)
        // The id is derived from the method's name range and the fixed tag "CALLBACK", so each
        // method yields one stable callback id. The resolution is filled in here because the
        // callee is the very method being declared.
        ctx.refs.add(
            Ref(
                id = Ids.refId(ctx.fileId, method.nameRange, "CALLBACK"),
                lang = method.lang,
                kind = RefKind.CALLBACK,
                callerMethodId = callerMethodId,
                fileId = ctx.fileId,
                exprRange = method.declRange,
                calleeName = method.name,
                calleeNameRange = method.nameRange,
                qualifierText = null,
                argCount = method.sig.totalParams,
                namedArgNames = emptyList(),
                resolution = Resolution(
                    kind = MatchKind.FULL_EXACT_ARITY,
                    chosenMethodId = method.id,
                    candidateMethodIds = longArrayOf(method.id)
                ),
                hint = argumentIndex?.let { RefHint(ReceiverKind.NONE, relatedArgIndex = it) }
            )
        )
    }

    /**
     * Finds the position of the node among the named children of its argument list, after climbing
     * past the profile's transparent wrappers. For example, in f(a, (x) => x) the lambda is at
     * index 1, because commas are unnamed and not counted.
     */
    private fun callbackArgumentIndex(node: TSNode): Int? {
        var target = node
        var parent = node.parent
        while (!parent.isNull && parent.type in profile.propertyAccessTransparentWrapperNodeTypes) {
            target = parent
            parent = parent.parent
        }
        // Only these three argument container types count; any other parent means the node is not
        // a call argument.
        if (parent.isNull || parent.type !in setOf("arguments", "argument_list", "value_arguments")) return null
        for (i in 0 until parent.namedChildCount) {
            val child = parent.getNamedChild(i) ?: continue
            // Children are matched by byte span alone, since node identity is not compared.
            if (child.startByte == target.startByte && child.endByte == target.endByte) {
                return i
            }
        }
        return null
    }

    /**
     * Builds one unresolved ref for a call, a constructor call or a method reference. It
     * classifies the node, picks the callee expression and its name, works out the qualifier,
     * applies the skip rules, counts arguments (including Kotlin trailing lambdas) and asks for
     * receiver hints. It returns null whenever no usable callee name is found or a skip rule
     * applies.
     */
    private fun extractRef(node: TSNode, nodeType: String, ctx: WalkContext): Ref? {
        val isSuperCtorCall = ecmaSupport.isSuperConstructorCall(node, nodeType)
        // Besides the profile's set, any node type whose name contains "object_creation" or
        // "new_expression" counts as a constructor call.
        val isCtor = isSuperCtorCall || nodeType in profile.ctorCallNodeTypes ||
            nodeType.contains("object_creation") || nodeType.contains("new_expression")
        // Any node type whose name contains "reference" is treated as a method reference, on top
        // of the profile's set.
        val isMethodRef = nodeType in profile.methodReferenceNodeTypes || nodeType.contains("reference")
        if (isMethodRef && shouldSkipMethodReferenceNode(node)) return null
        // Explicit name and qualifier fields are only looked up for plain calls; constructors and
        // method references take their name from fnNode below.
        val explicitCallNameNode = if (!isCtor && !isMethodRef) {
            fieldChildOrNull(node, "name")
                ?: fieldChildOrNull(node, "property")
        } else null
        val explicitCallQualifierNode = if (!isCtor && !isMethodRef) {
            fieldChildOrNull(node, "object")
                ?: fieldChildOrNull(node, "receiver")
                ?: fieldChildOrNull(node, "target")
        } else null
        // For this(...), super(...) or base(...) delegations this is the keyword node, which then
        // wins over every other name source.
        val ctorDelegationNameNode = if (isCtor) findConstructorDelegationNameNode(node, nodeType) else null

        // The order of fallbacks decides which child becomes the callee expression; changing it
        // changes both the name and the qualifier for grammars that have several of these fields.
        val fnNode = (if (isCtor) {
            ctorDelegationNameNode
                ?: fieldChildOrNull(node, "type")
                ?: fieldChildOrNull(node, "constructor")
                ?: fieldChildOrNull(node, "name")
                // Fallback: first named child (e.g., user_type in Kotlin constructor_invocation)
                ?: firstNamedChild(node)
        } else if (isMethodRef && node.type == "member_expression") {
            // Member expression IS the reference (e.g., object.method in btn.on('click', object.method)).
            node
        } else if (isMethodRef) {
            fieldChildOrNull(node, "name")
                ?: fieldChildOrNull(node, "property")
                ?: fieldChildOrNull(node, "expression")
                ?: fieldChildOrNull(node, "member")
                ?: fieldChildOrNull(node, "function")
                ?: firstNamedChildExcluding(node, setOf("arguments", "argument_list"))
        } else {
            fieldChildOrNull(node, "function")
                ?: fieldChildOrNull(node, "expression")
                ?: fieldChildOrNull(node, "member")
                ?: fieldChildOrNull(node, "name")
                ?: fieldChildOrNull(node, "property")
                ?: firstNamedChildExcluding(node, setOf("arguments", "argument_list"))
        }) ?: return null
        // A Kotlin call whose callee is itself a call only adds a trailing lambda, which the inner
        // call already counts, so the wrapper emits no second ref.
        if (profile.lang == Lang.KOTLIN && !isCtor && !isMethodRef && fnNode.type == "call_expression") return null

        // For delegations the callee name becomes the keyword text, such as "super".
        val explicitCtorName = if (isCtor && ctorDelegationNameNode != null) {
            nodeText(ctx.source, ctorDelegationNameNode).trim().ifBlank { null }
        } else null

        // Subscript dispatch, such as obj['run'](), is only looked for when the node has no
        // explicit name field.
        val dynamicSubscriptNameNode = if (!isCtor && !isMethodRef && explicitCallNameNode == null) {
            typeHints.findSubscriptDispatchNameNode(fnNode)
        } else null

        // Priority: delegation keyword, then the rightmost identifier of the explicit name field,
        // then the subscript name or the rightmost identifier of the callee expression.
        val nameNode = when {
            explicitCtorName != null -> ctorDelegationNameNode
            explicitCallNameNode != null -> findRightMostIdentifier(explicitCallNameNode) ?: explicitCallNameNode
            else -> dynamicSubscriptNameNode ?: findRightMostIdentifier(fnNode)
        } ?: return null
        // Strips surrounding backticks and quotes, so a Kotlin `is` becomes is and a subscript
        // 'run' becomes run.
        val calleeName = (explicitCtorName ?: nodeText(ctx.source, nameNode)).trim().trim('`', '\'', '"')
        if (calleeName.isBlank()) return null

        val calleeExprText = nodeText(ctx.source, fnNode).trim()
        // An explicit qualifier field wins; otherwise the qualifier is derived from the callee
        // text and the chosen name.
        val qualifier = explicitCallQualifierNode?.let { nodeText(ctx.source, it).trim().ifBlank { null } }
            ?: qualifierFromCalleeText(calleeExprText, calleeName)

        // Local-value and field-value calls are dropped before the profile's own skip rule gets a
        // chance to run.
        if (shouldSkipLocalOrFieldValueCall(calleeName, qualifier, isCtor, isMethodRef, ctx)) return null
        if (profile.shouldSkipCallRef(calleeName, qualifier, isCtor, isMethodRef, ctx)) return null

        val callText = nodeText(ctx.source, node)
        // Named fields are tried first; findArgumentContainer is the fallback for grammars without
        // them.
        val argsNode = fieldChildOrNull(node, "arguments")
            ?: fieldChildOrNull(node, "argument_list")
            ?: fieldChildOrNull(node, "value_arguments")
            ?: findArgumentContainer(node)
        // Method references have no argument list, so no trailing lambdas are counted for them.
        val trailingLambdaCount = if (!isMethodRef) {
            signatureSupport.countAttachedKotlinTrailingLambdaSuffixes(node, argsNode, callText)
        } else {
            0
        }
        // An argCount of -1 marks a method reference's arity as unknown; it is passed on to
        // buildRefHint as null.
        val (rawArgCount, rawNamedArgs) = if (isMethodRef) {
            -1 to emptyList()
        } else {
            argsNode?.let { signatureSupport.extractCallArguments(it, ctx.source) } ?: (0 to emptyList())
        }
        var argCount = rawArgCount
        var namedArgs = rawNamedArgs
        var callArgHints = if (isMethodRef) null else argsNode?.let { signatureSupport.extractCallArgHints(it, ctx) } ?: CallArgHints(emptyList())

        // Example: run(1) { } has one parsed argument plus one trailing lambda, giving argCount 2,
        // with UNKNOWN appended to the positional hints to keep them aligned.
        if (!isMethodRef && trailingLambdaCount > 0) {
            argCount += trailingLambdaCount
            callArgHints = callArgHints?.let {
                it.copy(positional = it.positional + List(trailingLambdaCount) { ArgTypeHint.UNKNOWN })
            }
        }

        // Named arguments are parsed from the raw call text only when structured extraction found
        // none and the call has at least one argument; C# uses its own syntax rules here.
        if (!isMethodRef && argCount > 0 && namedArgs.isEmpty()) {
            val fromCallText = extractNamedArgsFromCallText(
                nodeText(ctx.source, node),
                isCSharp = profile.lang == Lang.CSHARP
            )
            if (fromCallText.isNotEmpty()) {
                namedArgs = fromCallText
            }
        }

        val kind = when {
            isMethodRef -> RefKind.METHOD_REFERENCE
            isCtor -> RefKind.CTOR_CALL
            else -> RefKind.CALL
        }

        // The receiver for hints falls back to the object or expression child of the callee
        // expression when the call node has no explicit qualifier.
        val explicitReceiverNode = explicitCallQualifierNode
            ?: fieldChildOrNull(fnNode, "object")
            ?: fieldChildOrNull(fnNode, "expression")
        val refHint = typeHints.buildRefHint(
            node = node,
            explicitQualifierNode = explicitReceiverNode,
            qualifierText = qualifier,
            argsCount = argCount.takeIf { it >= 0 },
            isCtor = isCtor,
            isMethodRef = isMethodRef,
            isDynamicDispatch = !isCtor && !isMethodRef && typeHints.isDynamicDispatchExpression(fnNode, calleeExprText),
            calleeName = calleeName,
            ctx = ctx
        )

        // The id combines the name range with the kind name, so refs of different kinds on the
        // same name span get different ids.
        val nameRange = toRange(nameNode, ctx.fileId, ctx.source)
        return Ref(
            id = Ids.refId(ctx.fileId, nameRange, kind.name),
            lang = profile.lang,
            kind = kind,
            callerMethodId = ctx.callerMethodId,
            fileId = ctx.fileId,
            exprRange = toRange(node, ctx.fileId, ctx.source),
            calleeName = calleeName,
            calleeNameRange = nameRange,
            qualifierText = qualifier,
            argCount = argCount,
            namedArgNames = namedArgs,
            resolution = Resolution(MatchKind.UNRESOLVED, null, LongArray(0)),
            hint = refHint,
            callArgHints = callArgHints
        )
    }

    /**
     * Turns a property access into getter or setter refs named get_ and set_ plus the property
     * name. It returns nothing when the access is itself the callee of a call, because extractRef
     * covers that call.
     */
    private fun extractPropertyAccessRefs(node: TSNode, ctx: WalkContext): List<Ref> {
        val (target, parent) = propertyAccessTargetContext(node)
        val parentType = if (parent.isNull) null else parent.type
        if (parentType != null && parentType in profile.callNodeTypes) {
            val callee = fieldChildOrNull(parent, "function")
            if (callee != null && sameNode(callee, target)) {
                return emptyList()
            }
        }

        val nameNode = fieldChildOrNull(node, "name") ?: fieldChildOrNull(node, "property") ?: return emptyList()
        // Computed or non-identifier property names produce no ref.
        if (!isIdentifierNodeType(nameNode.type)) return emptyList()
        val propName = nodeText(ctx.source, nameNode).trim()
        if (propName.isBlank()) return emptyList()
        val qualifierNode = fieldChildOrNull(node, "expression") ?: fieldChildOrNull(node, "object")
        val qualifier = qualifierNode?.let { nodeText(ctx.source, it).trim().ifBlank { null } }
        val isEcmaProperty = profile.lang == Lang.JAVASCRIPT || profile.lang == Lang.TYPESCRIPT
        // The target of delete in JavaScript or TypeScript yields no accessor ref at all.
        if (isEcmaProperty && isEcmaDeleteTarget(target, parent)) return emptyList()
        // For ECMA languages the write check also covers destructuring and for-in and for-of
        // heads; other languages only treat the left side of assignment_expression as a write.
        val isAssignmentTarget = if (isEcmaProperty) {
            isEcmaWriteTarget(target, parent)
        } else {
            parentType == "assignment_expression" && fieldChildOrNull(parent, "left")?.let { sameNode(it, target) } == true
        }
        // Only ECMA languages get this case. Both obj.count += 1 and obj.count++ read and then
        // write, so they yield a getter and a setter ref.
        val isReadModifyWrite = isEcmaProperty && when {
            parentType == "augmented_assignment_expression" && fieldChildOrNull(parent, "left")?.let { sameNode(it, target) } == true -> true
            parentType == "update_expression" ->
                (fieldChildOrNull(parent, "argument") ?: firstNamedChild(parent))?.let { sameNode(it, target) } == true
            else -> false
        }
        val nameRange = toRange(nameNode, ctx.fileId, ctx.source)
        // The two refs share a name range but get distinct ids through their PROPERTY_GETTER and
        // PROPERTY_SETTER tags.
        return if (isReadModifyWrite) {
            listOf(
                propertyAccessorRef(propName, ctx, nameRange, node, qualifierNode, qualifier, setter = false),
                propertyAccessorRef(propName, ctx, nameRange, node, qualifierNode, qualifier, setter = true)
            )
        } else {
            listOf(propertyAccessorRef(propName, ctx, nameRange, node, qualifierNode, qualifier, setter = isAssignmentTarget))
        }
    }

    /**
     * Compares byte spans only, so a wrapper and a child with the same span count as the same
     * node.
     */
    private fun sameNode(a: TSNode, b: TSNode): Boolean {
        return a.startByte == b.startByte && a.endByte == b.endByte
    }

    /**
     * Returns the outermost transparent wrapper around the node, together with that wrapper's real
     * parent.
     */
    private fun propertyAccessTargetContext(node: TSNode): Pair<TSNode, TSNode> {
        var target = node
        var parent = target.parent
        while (!parent.isNull && parent.type in profile.propertyAccessTransparentWrapperNodeTypes) {
            target = parent
            parent = target.parent
        }
        return target to parent
    }

    /**
     * Walks up from the target through destructuring patterns until it reaches an assignment or
     * for-in/for-of head. For example, in [a.x] = arr the path goes array_pattern, then the left
     * of assignment_expression, which gives true. The target must sit on the binding side at each
     * step: the value of a pair_pattern, the left of an assignment_pattern (so the default value
     * in [o.x = 1] is not a write), or the argument of a rest_pattern. Any other ancestor ends the
     * walk with false.
     */
    private fun isEcmaWriteTarget(target: TSNode, initialParent: TSNode): Boolean {
        var child = target
        var parent = initialParent
        while (!parent.isNull) {
            val parentType = parent.type
            when (parentType) {
                "assignment_expression" -> return fieldChildOrNull(parent, "left")?.let { sameNode(it, child) } == true
                "for_in_statement", "for_of_statement" -> {
                    return fieldChildOrNull(parent, "left")?.let { sameNode(it, child) } == true
                }
                in profile.propertyAccessTransparentWrapperNodeTypes,
                "array_pattern", "object_pattern" -> Unit
                "rest_pattern" -> {
                    val argument = fieldChildOrNull(parent, "argument") ?: firstNamedChild(parent)
                    if (argument == null || !sameNode(argument, child)) return false
                }
                "assignment_pattern" -> {
                    val left = fieldChildOrNull(parent, "left") ?: firstNamedChild(parent)
                    if (left == null || !sameNode(left, child)) return false
                }
                "pair_pattern" -> {
                    val value = fieldChildOrNull(parent, "value")
                    if (value == null || !sameNode(value, child)) return false
                }
                else -> return false
            }
            child = parent
            parent = parent.parent
        }
        return false
    }

    /**
     * True only for the direct operand of a unary expression that has a delete token child.
     */
    private fun isEcmaDeleteTarget(target: TSNode, parent: TSNode): Boolean {
        if (parent.isNull || parent.type != "unary_expression") return false
        val argument = fieldChildOrNull(parent, "argument") ?: firstNamedChild(parent) ?: return false
        return sameNode(argument, target) && findChildByType(parent, "delete") != null
    }

    /**
     * Returns the keyword node (this, super or base) of a constructor delegation, or the callee of
     * an ECMA super(...) call; for any other node it returns null.
     */
    private fun findConstructorDelegationNameNode(node: TSNode, nodeType: String): TSNode? {
        if (ecmaSupport.isSuperConstructorCall(node, nodeType)) {
            return fieldChildOrNull(node, "function")
        }
        val isDelegationNode =
            nodeType == "explicit_constructor_invocation" ||
                nodeType == "delegation_call" ||
                nodeType == "constructor_delegation_call" ||
                nodeType == "constructor_initializer"
        if (!isDelegationNode) return null

        return findChildByType(node, "this")
            ?: findChildByType(node, "super")
            ?: findChildByType(node, "base")
    }

    /**
     * Drops unqualified calls whose name is a local value that is not a local function, or a field
     * of the current type, since those call a stored value rather than a declared method.
     * Constructors, method references and qualified calls are never skipped here.
     */
    private fun shouldSkipLocalOrFieldValueCall(
        calleeName: String,
        qualifierText: String?,
        isCtor: Boolean,
        isMethodRef: Boolean,
        ctx: WalkContext
    ): Boolean {
        if (isCtor || isMethodRef) return false
        if (!qualifierText.isNullOrBlank()) return false
        if (calleeName in ctx.activeLocalNames() && calleeName !in ctx.activeLocalFunctionNames()) {
            return true
        }
        // Outside any type there are no fields to check, so the call is kept.
        val typeId = ctx.currentType?.typeId ?: return false
        return ctx.fieldBindingsByTypeId[typeId]?.containsKey(calleeName) == true
    }

    /**
     * A method-reference node that sits inside the callee of a call or the constructor of a new
     * expression is skipped, since the enclosing call already yields a ref for it.
     */
    private fun shouldSkipMethodReferenceNode(node: TSNode): Boolean {
        val parent = node.parent
        if (parent.isNull) return false
        val parentType = parent.type

        // Skip if node is the callee of a call expression (e.g. `myFn` in `myFn(args)`).
        if (parentType == "call_expression") {
            val callee = fieldChildOrNull(parent, "function")
                ?: fieldChildOrNull(parent, "name")
                ?: fieldChildOrNull(parent, "expression")
                ?: firstNamedChild(parent)
            if (callee != null && containsNode(callee, node)) {
                return true
            }
        }
        if (parentType == "new_expression" || parentType == "object_creation_expression") {
            val ctor = fieldChildOrNull(parent, "constructor")
                ?: fieldChildOrNull(parent, "type")
                ?: fieldChildOrNull(parent, "name")
                ?: firstNamedChild(parent)
            if (ctor != null && containsNode(ctor, node)) return true
        }
        return false
    }

    /**
     * Builds one synthetic accessor call: a getter has 0 arguments, while a setter has 1 argument
     * with an UNKNOWN type hint. Neither is treated as dynamic dispatch.
     */
    private fun propertyAccessorRef(
        propName: String,
        ctx: WalkContext,
        nameRange: Range,
        node: TSNode,
        qualifierNode: TSNode?,
        qualifier: String?,
        setter: Boolean
    ): Ref {
        val calleeName = if (setter) "set_$propName" else "get_$propName"
        val argCount = if (setter) 1 else 0
        return Ref(
            id = Ids.refId(ctx.fileId, nameRange, if (setter) "PROPERTY_SETTER" else "PROPERTY_GETTER"),
            lang = profile.lang,
            kind = RefKind.CALL,
            callerMethodId = ctx.callerMethodId,
            fileId = ctx.fileId,
            exprRange = toRange(node, ctx.fileId, ctx.source),
            calleeName = calleeName,
            calleeNameRange = nameRange,
            qualifierText = qualifier,
            argCount = argCount,
            namedArgNames = emptyList(),
            propertyAccessorDirection = if (setter) PropertyAccessorDirection.SETTER else PropertyAccessorDirection.GETTER,
            resolution = Resolution(MatchKind.UNRESOLVED, null, LongArray(0)),
            hint = typeHints.buildRefHint(
                node = node,
                explicitQualifierNode = qualifierNode,
                qualifierText = qualifier,
                argsCount = argCount,
                isCtor = false,
                isMethodRef = false,
                isDynamicDispatch = false,
                calleeName = calleeName,
                ctx = ctx
            ),
            callArgHints = CallArgHints(positional = if (setter) listOf(ArgTypeHint.UNKNOWN) else emptyList())
        )
    }
}
