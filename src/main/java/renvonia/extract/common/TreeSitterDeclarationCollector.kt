/*
 * Walks a tree-sitter syntax tree depth-first and turns type and method nodes into TypeSymbol,
 * TypePart and MethodDecl records kept in a shared WalkContext. For each named node, walkNode may
 * push a type context, a method context or a plain lexical scope. It then lets the phase planner
 * see the node, walks the named children, and pops what it pushed. That order means child
 * declarations see their enclosing type and method through ctx.currentType and ctx.currentMethod.
 * Language-specific choices come from the profile, and ECMAScript-specific owner and naming rules
 * come from EcmaDeclarationSupport.
 */
package renvonia.extract.common

import renvonia.api.Lang
import renvonia.api.Loc
import renvonia.api.MethodDecl
import renvonia.api.Range
import renvonia.api.TypeKind
import renvonia.api.TypePart
import renvonia.api.TypeSymbol
import renvonia.index.ScanFile
import renvonia.util.Fqns
import renvonia.util.Ids
import renvonia.util.SourceText

import org.treesitter.TSNode

/**
 * Holds no per-file state of its own; everything collected for a file goes into the WalkContext
 * passed in.
 */
internal class TreeSitterDeclarationCollector(
  private val profile: TreeSitterLanguageProfile,
  private val phasePlanner: ExtractionPhasePlanner,
  private val methodContextFactory: MethodContextFactory,
  private val signatureSupport: TreeSitterSignatureSupport,
) {
  /**
   * Built from the same profile, so ECMAScript owner and name inference follows the active
   * language's rules.
   */
  private val ecmaSupport = EcmaDeclarationSupport(profile)

  /**
   * Entry point; results are written into ctx rather than returned.
   */
  fun walk(root: TSNode, ctx: WalkContext, scanFile: ScanFile) {
    walkNode(root, ctx, scanFile)
  }

  /**
   * The profile's package or namespace text is combined with the relative path by
   * Fqns.moduleFromPath.
   */
  fun moduleName(lang: Lang, relPath: String, root: TSNode, source: SourceText): String {
    val packageOrNamespace = profile.extractModuleName(root, source, relPath)
    return Fqns.moduleFromPath(lang, relPath, packageOrNamespace)
  }

  private fun walkNode(node: TSNode, ctx: WalkContext, scanFile: ScanFile) {
    if (node.isNull) return

    val isNamedNode = node.isNamed
    // Unnamed nodes get an empty type, so none of the type, method or scope checks below can match
    // them.
    val nodeType = if (isNamedNode) node.type else ""

    val pushedType = if (isNamedNode && nodeType in profile.typeNodeTypes) {
      handleTypeNode(node, nodeType, ctx, scanFile)
    } else {
      null
    }

    // This check is independent of the type check, so a node listed in both sets pushes both a
    // type and a method context.
    val pushedMethod = if (isNamedNode && nodeType in profile.methodNodeTypes) {
      if (!profile.shouldExtractMethodNode(node, nodeType, ctx.source)) {
        null
      } else {
        handleMethodNode(node, nodeType, ctx, scanFile)
      }
    } else {
      null
    }

    // Nodes that are neither types nor methods may still open a block or lambda scope.
    val pushedLexicalScopeId = if (isNamedNode && pushedType == null && pushedMethod == null) {
      // A plain scope is opened only when the node pushed neither a type nor a method, because
      // those already opened their own scopes.
      lexicalScopeKind(nodeType)?.let { kind ->
        ctx.lexicalScopes.openScope(
          kind = kind,
          range = node.toRange(ctx.fileId, ctx.source),
          ownerTypeId = ctx.currentType?.typeId,
          ownerMethodId = ctx.currentMethod?.methodId,
          nodeType = nodeType,
        )
      }
    } else {
      null
    }

    if (isNamedNode) {
      // Runs after this node's scopes are opened and before its children, so the planner sees the
      // node inside its own scope; signatureMethodId is non-null only when this node produced a
      // method.
      phasePlanner.collectPhaseVisits(
        node = node,
        nodeType = nodeType,
        signatureMethodId = pushedMethod?.methodId,
        ctx = ctx,
      )
    }

    // Recursion depth follows tree depth.
    for (i in 0 until node.namedChildCount) walkNode(node.getNamedChild(i), ctx, scanFile)

    if (pushedType != null) {
      // Synthetic methods produced on leaving a type are registered while the type is still on the
      // stack, with their parent method explicitly recorded as null.
      profile.onLeaveTypeNode(node, pushedType, ctx).forEach { synthetic ->
        ctx.parentMethodIdByMethodId[synthetic.id] = null
        ctx.registerMethod(synthetic)
      }
      // Each pop and scope close below undoes a push made for this same node.
      ctx.typeStack.removeLast()
      ctx.lexicalScopes.closeScope(pushedType.scopeId)
    }
    if (pushedMethod != null) {
      ctx.methodStack.removeLast()
      ctx.lexicalScopes.closeScope(pushedMethod.scopeId)
    }
    if (pushedLexicalScopeId != null) {
      ctx.lexicalScopes.closeScope(pushedLexicalScopeId)
    }
  }

  private fun handleTypeNode(
    node: TSNode,
    nodeType: String,
    ctx: WalkContext,
    scanFile: ScanFile,
  ): TypeContext {
    val typeNameNode = findTypeNameNode(node)
    val typeName = typeNameNode?.let { nodeText(ctx.source, it).trim() }
      ?.takeIf { it.isNotBlank() }
      ?: fallbackTypeName(nodeType)

    // Enclosing types form a dotted chain; for example, with Outer then Mid on the stack and name
    // Inner, the chain is Outer.Mid.Inner.
    val typeChainPrefix = ctx.typeStack.joinToString(".") { it.simpleName }
    val typeChain = if (typeChainPrefix.isBlank()) typeName else "$typeChainPrefix.$typeName"
    val typeFqn = Fqns.typeFqn(scanFile.lang, ctx.module, typeChain)
    // The id derives from the FQN only, so declarations with the same FQN share one TypeSymbol
    // entry (the last write wins), while each declaration site adds its own TypePart.
    val typeId = Ids.typeSymbolId(typeFqn)
    ctx.typeSymbolsById[typeId] = TypeSymbol(
      id = typeId,
      lang = scanFile.lang,
      fqn = typeFqn,
      simpleName = typeName,
      module = ctx.module,
      kind = toTypeKind(nodeType, typeHeaderText(node, typeNameNode, ctx.source)),
    )
    val declRange = node.toRange(ctx.fileId, ctx.source)
    // ownerMethodId is set when the type is declared inside a method, such as a local class.
    val typeScopeId = ctx.lexicalScopes.openScope(
      kind = ScopeKind.TYPE,
      range = declRange,
      ownerTypeId = typeId,
      ownerMethodId = ctx.currentMethod?.methodId,
      nodeType = nodeType,
    )
    // Without a name node, the whole declaration serves as the name range.
    val nameRange = (typeNameNode ?: node).toRange(ctx.fileId, ctx.source)

    ctx.typeParts += TypePart(
      id = Ids.typePartId(typeId, ctx.fileId, nameRange),
      typeId = typeId,
      fileId = ctx.fileId,
      declRange = declRange,
      nameRange = nameRange,
      supers = profile.extractSupers(node, ctx.fileId, ctx.source),
      isPartial = scanFile.lang == Lang.CSHARP && nodeText(ctx.source, node)
        .substringBefore('{')
        .contains("partial"),
    )
    ctx.lexicalScopes.recordDeclaredType(
      typeId = typeId,
      scopeId = typeScopeId,
      declRange = declRange,
      nameRange = nameRange,
      nodeType = nodeType,
    )

    val typeCtx = TypeContext(
      typeId = typeId,
      typeFqn = typeFqn,
      simpleName = typeName,
      nameRange = nameRange,
      nodeType = nodeType,
      scopeId = typeScopeId,
    )
    // The context is registered and then pushed, so the type's children see it as ctx.currentType.
    ctx.registerTypeContext(typeCtx)
    ctx.typeStack.addLast(typeCtx)
    return typeCtx
  }

  private fun handleMethodNode(
    node: TSNode,
    nodeType: String,
    ctx: WalkContext,
    scanFile: ScanFile,
  ): MethodContext {
    // Null for top-level functions; the owner is the innermost enclosing type.
    val ownerType = ctx.currentType
    val methodNameNode = profile.findMethodNameNode(node, nodeType, ctx.source)
    // A callback name is inferred only when the node has no name node.
    val callbackName = if (methodNameNode == null) ecmaSupport.inferAnonymousCallbackName(node, ctx) else null
    val constructorKeywordName = ecmaSupport.constructorKeywordName(node, nodeType, ctx.source)
    // Name sources in order of precedence: name node text, inferred callback name, constructor
    // keyword name, then empty.
    val rawMethodName = methodNameNode
      ?.let { nodeText(ctx.source, it).trim().takeIf { name -> name.isNotBlank() } }
      ?: callbackName
      ?: constructorKeywordName
      ?: ""
    val normalizedMethodName = profile.normalizeMethodName(node, nodeType, rawMethodName, ctx.source)
    val propertyAccessorDirection = profile.propertyAccessorDirection(node, nodeType, rawMethodName, ctx.source)
    val isConstructor = profile.isConstructorNode(nodeType, normalizedMethodName, ownerType?.simpleName)
    // Constructors are always named "<init>", and blank names become "anonymous".
    val methodName = if (isConstructor) "<init>" else normalizedMethodName.ifBlank { "anonymous" }

    // Top-level functions get a pseudo-owner FQN built from the file path, while ownerTypeId stays
    // null.
    var ownerTypeFqn = ownerType?.typeFqn ?: Fqns.pseudoOwnerForTopLevel(scanFile.lang, ctx.module, scanFile.relPath)
    var ownerTypeId = ownerType?.typeId
    if (ownerType == null) {
      // The ECMAScript owner override changes only the FQN and leaves ownerTypeId null.
      ecmaSupport.ownerOverride(node, ctx.source)?.let { owner ->
        ownerTypeFqn = Fqns.typeFqn(scanFile.lang, ctx.module, owner)
      }
    }

    val (baseSig, paramsContainer) = signatureSupport.extractMethodSignature(node, ctx.source)
    val sig = profile.refineSignature(baseSig, node, nodeType, ctx.source)
    // The type signature is derived from the parameters container found with the base signature
    // and from the refined signature.
    val typeSig = signatureSupport.extractMethodTypeSignature(node, paramsContainer, sig, ctx)
    // Anonymous callbacks get a one-character name range; Kotlin primary constructors reuse the class name range.
    val fallbackNameRange = when {
      callbackName != null -> narrowSyntheticNameRange(node, ctx.fileId, ctx.source)
      isConstructor && profile.lang == Lang.KOTLIN && nodeType == "primary_constructor" -> ownerType?.nameRange
        ?: (methodNameNode ?: node).toRange(ctx.fileId, ctx.source)
      isConstructor -> (methodNameNode ?: node).toRange(ctx.fileId, ctx.source)
      methodNameNode != null -> methodNameNode.toRange(ctx.fileId, ctx.source)
      else -> node.toRange(ctx.fileId, ctx.source)
    }
    // A constructor with no enclosing type may get a synthetic owner, which supplies both the FQN
    // and the id.
    if (isConstructor && ownerType == null) {
      ecmaSupport.attachSyntheticConstructorOwner(
        node = node,
        normalizedMethodName = normalizedMethodName,
        rawMethodName = rawMethodName,
        fallbackNameRange = fallbackNameRange,
        ctx = ctx,
        scanFile = scanFile,
      )?.let { owner ->
        ownerTypeFqn = owner.ownerTypeFqn
        ownerTypeId = owner.ownerTypeId
      }
    }
    // Built once the owner is final, so a constructor function's FQN names its synthetic owner. The
    // FQN includes the parameter count, so overloads with different arities get distinct FQNs.
    // The id also includes the name range, so same-arity overloads stay distinct.
    val methodFqn = Fqns.methodFqn(ownerTypeFqn, methodName, sig.totalParams)

    val adjustedNode = profile.adjustMethodRange(node, nodeType, isConstructor, ownerType)
    // The range covers the node chosen by the profile and is then widened by
    // expandDeclarationRange.
    val declRange = expandDeclarationRange(adjustedNode.toRange(ctx.fileId, ctx.source), ctx.source)
    // A Kotlin primary constructor has no body of its own, so the enclosing class_declaration's
    // body is used when the parent is one.
    val bodyRange = if (isConstructor && profile.lang == Lang.KOTLIN && nodeType == "primary_constructor") {
      val classDecl = node.parent.takeIf { !it.isNull && it.type == "class_declaration" }
      if (classDecl != null) classDecl.extractBodyRange(ctx.fileId, ctx.source) else node.extractBodyRange(ctx.fileId, ctx.source)
    } else {
      node.extractBodyRange(ctx.fileId, ctx.source)
    }

    // The id combines the FQN, the file and the name range chosen above.
    val method = MethodDecl(
      id = Ids.methodId(methodFqn, ctx.fileId, fallbackNameRange),
      lang = scanFile.lang,
      fqn = methodFqn,
      name = methodName,
      ownerTypeId = ownerTypeId,
      ownerTypeFqn = ownerTypeFqn,
      module = ctx.module,
      fileId = ctx.fileId,
      declRange = declRange,
      nameRange = fallbackNameRange,
      bodyRange = bodyRange,
      sig = sig,
      typeSig = typeSig,
      propertyAccessorDirection = propertyAccessorDirection,
    )

    val methodScopeId = ctx.lexicalScopes.openScope(
      kind = ScopeKind.METHOD,
      range = declRange,
      ownerTypeId = ownerTypeId,
      ownerMethodId = method.id,
      nodeType = nodeType,
    )
    // parentMethodId is the enclosing method for nested functions and lambdas-as-methods, or null
    // at top level.
    ctx.lexicalScopes.recordDeclaredMethod(
      methodId = method.id,
      scopeId = methodScopeId,
      ownerTypeId = ownerTypeId,
      parentMethodId = ctx.currentMethod?.methodId,
      declRange = declRange,
      nameRange = fallbackNameRange,
      nodeType = nodeType,
    )
    ctx.parentMethodIdByMethodId[method.id] = ctx.currentMethod?.methodId

    ctx.registerMethod(method)
    // Constructor counts are kept only for owners with a known type id.
    if (isConstructor && ownerTypeId != null) {
      ctx.constructorCountByTypeId[ownerTypeId] = ctx.constructorCountByTypeId.getOrDefault(ownerTypeId, 0) + 1
    }

    val methodCtx = methodContextFactory.createMethodContext(method, methodScopeId)

    // The method is pushed after registration, so its children see it as ctx.currentMethod.
    ctx.methodStack.addLast(methodCtx)

    // Parameters are bound at the start of the method name.
    val parameterLoc = method.nameRange.start
    // Null or blank parameter names are skipped; the binding is looked up by trimmed name and may
    // be absent from parameterBindings.
    method.sig.paramNames.forEach { name ->
      val paramName = name?.trim().orEmpty()
      if (paramName.isNotBlank()) {
        ctx.lexicalScopes.recordBinding(
          scopeId = methodScopeId,
          name = paramName,
          kind = BindingKind.PARAMETER,
          line0 = parameterLoc.line0,
          col0 = parameterLoc.col0,
          binding = methodCtx.parameterBindings[paramName],
        )
      }
    }
    return methodCtx
  }

  /**
   * The profile decides first; otherwise generic rules apply in order, so "switch_block" is BLOCK,
   * "lambda_expression" is LAMBDA, and a type like "lambda_block" is BLOCK because the suffix rule
   * comes first.
   */
  private fun lexicalScopeKind(nodeType: String): ScopeKind? =
    profile.lexicalScopeKind(nodeType) ?: when {
      nodeType == "block" ||
        nodeType == "statement_block" ||
        nodeType == "block_statement" ||
        nodeType == "declaration_list" ||
        nodeType.endsWith("_block") -> ScopeKind.BLOCK
      "lambda" in nodeType -> ScopeKind.LAMBDA
      else -> null
    }

  /**
   * Yields a one-column range at the node's start, e.g. start row 4, column 10 gives an end at row
   * 4, column 11.
   */
  private fun narrowSyntheticNameRange(
    node: TSNode,
    fileId: Long,
    source: SourceText,
  ): Range {
    val start = node.startPointUtf16(source)
    return Range(
      start = Loc(fileId, start.row, start.column),
      end = Loc(fileId, start.row, start.column + 1),
    )
  }

  /**
   * Tries the "name" field, then the "identifier" field, then the first identifier found under the
   * node.
   */
  private fun findTypeNameNode(node: TSNode): TSNode? {
    node.fieldChildOrNull("name")?.let { return it }
    node.fieldChildOrNull("identifier")?.let { return it }
    return node.findFirstIdentifier()
  }

  /**
   * Takes the node type up to its first underscore and capitalizes it, e.g. "class_declaration"
   * gives "Class"; a type starting with "_" gives an empty prefix and so "Type".
   */
  private fun fallbackTypeName(nodeType: String): String =
    nodeType.substringBefore("_")
      .replaceFirstChar { ch -> ch.uppercase() }
      .ifBlank { "Type" }

  /**
   * The declaration's text before its name (or before the body's '{' when it has no name node),
   * which holds its modifiers and keywords but not its name, parameters, supertypes or body.
   */
  private fun typeHeaderText(node: TSNode, nameNode: TSNode?, source: SourceText): String {
    val start = node.startPointUtf16(source)
    // Positions are in UTF-16 rows and columns, matching how SourceText.slice is indexed here.
    val end = nameNode?.startPointUtf16(source) ?: return nodeText(source, node).substringBefore('{')
    return source.slice(start.row, start.column, end.row, end.column).substringBefore('{')
  }

  private fun toTypeKind(nodeType: String, headerText: String): TypeKind {
    // Only whole words of the node type and the header are matched, so words in the body, such as
    // "constructor" or "companion object", and names such as ObjectPool do not affect the kind.
    // Checks run in order, e.g. text containing both "interface" and "class" gives INTERFACE.
    val merged = (nodeType + " " + headerText).lowercase().split(Regex("[^a-z]+")).toSet()
    return when {
      "interface" in merged -> TypeKind.INTERFACE
      "enum" in merged -> TypeKind.ENUM
      "object" in merged -> TypeKind.OBJECT
      "struct" in merged -> TypeKind.STRUCT
      "record" in merged -> TypeKind.RECORD
      "class" in merged -> TypeKind.CLASS
      else -> TypeKind.UNKNOWN
    }
  }
}
