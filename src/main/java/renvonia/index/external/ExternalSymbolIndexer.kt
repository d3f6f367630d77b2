/*
 * Rebuilds the external-symbol part of a GraphStore from what an ExternalArtifactExtractor finds
 * under a project root. index first checks whether any external core maps hold data and, if so,
 * clears the full set of external maps and the owner-name index version key. It then runs
 * extraction and writes the snapshot (build scopes, artifacts, their bindings and export aliases)
 * followed by the universe (types, methods, fields, properties and sources). Secondary indexes are
 * first collected in in-memory maps keyed by id or string, then flushed as sorted, deduplicated
 * packed long arrays. The many toStored extensions map extractor-side models and enums one to one
 * onto store and api types.
 */
package renvonia.index.external

import renvonia.api.PropertyAccessorDirection
import renvonia.api.TypeKind
import renvonia.store.ArtifactUsage
import renvonia.store.BuildScopeKind
import renvonia.store.ExternalArtifactKind
import renvonia.store.ExternalExportForm
import renvonia.store.ExternalLangFamily
import renvonia.store.ExternalPublicExportAliasDiagnosticReason
import renvonia.store.ExternalSymbolVisibility
import renvonia.store.GraphStore
import renvonia.store.PersistentMap
import renvonia.store.codec.PackedLongArrayCodec

import renvonia.external.BuildScope
import renvonia.external.ExternalArtifact
import renvonia.external.ExternalArtifactExtractor
import renvonia.external.ExternalCallableKind
import renvonia.external.ExternalFieldCore
import renvonia.external.ExternalFieldTypeSig
import renvonia.external.ExternalIndexingResult
import renvonia.external.ExternalMethodCore
import renvonia.external.ExternalMethodTypeSig
import renvonia.external.ExternalPropertyAccessors
import renvonia.external.ExternalPropertyCore
import renvonia.external.ExternalPropertyTypeSig
import renvonia.external.ExternalPublicExportAlias
import renvonia.external.ExternalPublicExportAliasDiagnostic
import renvonia.external.ExternalSnapshot
import renvonia.external.ExternalSourceMeta
import renvonia.external.ExternalSymbolsConfig
import renvonia.external.ExternalTypeCore
import renvonia.external.ExternalUniverse
import renvonia.external.MethodTypeSig
import renvonia.external.PrimitiveKind
import renvonia.external.TypeHint
import renvonia.external.TypeHintKind

import java.nio.file.Path

/**
 * Keeps no state of its own beyond the store and the extractor, so everything an index call leaves
 * behind lives in the store's external maps and its meta entry.
 */
class ExternalSymbolIndexer(
  private val store: GraphStore,
  private val extractor: ExternalArtifactExtractor = ExternalArtifactExtractor(),
) {
  /**
   * Returns the extractor's result with facadeIngestMillis set to the time spent in the two write
   * phases only, not in extraction; for example 2_499_999_999 ns becomes 2499 ms because the long
   * division truncates.
   */
  fun index(projectRoot: Path, config: ExternalSymbolsConfig): ExternalIndexingResult {
    // Read before anything is cleared or written, so the flag reflects the store as the previous
    // run left it; when it is true the writes below take the read-and-merge path, even though the
    // listed maps were just cleared.
    val hadStaleExternalMapState = hasExistingExternalState()
    if (hadStaleExternalMapState) {
      clearExternalMaps()
    }

    // Extraction runs after the clear, so if extract throws, the cleared maps stay empty rather
    // than still holding the previous run's data.
    val result = extractor.extract(projectRoot, config)
    val ingestStart = System.nanoTime()
    // The snapshot is written before the universe; both phases put export aliases and diagnostics
    // through the same store calls.
    writeSnapshot(result.snapshot, assumeEmpty = !hadStaleExternalMapState)
    writeUniverse(result.universe, assumeEmpty = !hadStaleExternalMapState)
    return result.copy(
      facadeIngestMillis = (System.nanoTime() - ingestStart) / 1_000_000,
    )
  }

  /**
   * Consults only these seven maps; derived indexes such as extTypeIdByFqn or the per-name method
   * lists are not checked, so data left only in those does not trigger a clear.
   */
  private fun hasExistingExternalState(): Boolean =
    store.extTypeCoreById.isNotEmpty() ||
      store.extMethodCoreById.isNotEmpty() ||
      store.extFieldCoreById.isNotEmpty() ||
      store.extPropertyCoreById.isNotEmpty() ||
      store.extSourceMetaById.isNotEmpty() ||
      store.extArtifactById.isNotEmpty() ||
      store.extScopeById.isNotEmpty()

  private fun clearExternalMaps() {
    // Drops the version marker together with the maps it describes; writeUniverse puts it back
    // only after the method indexes have been flushed.
    store.meta.remove("external.ownerNameIndexVersion")
    clearMaps(
      store.extTypeCoreById,
      store.extTypeIdByFqn,
      store.extTypeIdsByFqn,
      store.extTypeIdsBySimpleName,
      store.extSuperTypeIdsByTypeId,
      store.extMethodCoreById,
      store.extMethodSigById,
      store.extMethodIdsByNameId,
      store.extMethodIdsByNameIdArityBucket,
      store.extMethodIdsByOwnerTypeAndNameId,
      store.extMethodIdsByOwnerTypeAndNameIdArity,
      store.extFieldCoreById,
      store.extFieldTypeSigById,
      store.extFieldIdsByNameId,
      store.extFieldIdsByOwnerTypeId,
      store.extPropertyCoreById,
      store.extPropertyTypeSigById,
      store.extPropertyAccessorsById,
      store.extPropertyIdsByNameId,
      store.extPropertyIdsByOwnerTypeId,
      store.extSourceMetaById,
      store.extPublicExportAliasByIdentity,
      store.extPublicExportAliasDiagnosticByIdentity,
      store.extArtifactById,
      store.extScopeById,
      store.extArtifactIdsByScopeId,
      store.extScopeIdsByArtifactId,
      store.extArtifactIdsByTypeId,
      store.extArtifactIdsByMethodId,
      store.extArtifactIdsByFieldId,
      store.extArtifactIdsByPropertyId,
      store.extArtifactUsageByArtifactAndScope,
    )
  }

  /**
   * Clears each given map in argument order; the star projection lets maps with different key and
   * value types share one call.
   */
  private fun clearMaps(vararg maps: PersistentMap<*, *>) {
    for (map in maps) {
      map.clear()
    }
  }

  /**
   * Scopes and artifacts are put one by one, while each relation index is built in a LinkedHashMap
   * and flushed at the end, so every key is written once with its whole list. For example, a
   * binding of artifact 7 to scope 3 adds 7 to the list for scope 3 and 3 to the list for artifact
   * 7.
   */
  private fun writeSnapshot(snapshot: ExternalSnapshot, assumeEmpty: Boolean) {
    for (scope in snapshot.scopesById.values) {
      store.putBuildScope(scope.toStored())
    }
    for (artifact in snapshot.artifactsById.values) {
      store.putExternalArtifact(artifact.toStored())
    }
    val artifactIdsByScopeIdUpdates = LinkedHashMap<Long, MutableList<Long>>()
    val scopeIdsByArtifactIdUpdates = LinkedHashMap<Long, MutableList<Long>>()
    val artifactIdsByTypeIdUpdates = LinkedHashMap<Long, MutableList<Long>>()
    val artifactIdsByMethodIdUpdates = LinkedHashMap<Long, MutableList<Long>>()
    val artifactIdsByFieldIdUpdates = LinkedHashMap<Long, MutableList<Long>>()
    val artifactIdsByPropertyIdUpdates = LinkedHashMap<Long, MutableList<Long>>()
    for (binding in snapshot.artifactScopeBindings) {
      appendUpdate(artifactIdsByScopeIdUpdates, binding.scopeId, binding.artifactId)
      appendUpdate(scopeIdsByArtifactIdUpdates, binding.artifactId, binding.scopeId)
      // Usage is stored as the ordinal of the store-side ArtifactUsage enum under a key built from
      // the artifact and scope pair, so the order of that enum's constants is part of the stored
      // format; a later binding for the same pair replaces the earlier value.
      store.extArtifactUsageByArtifactAndScope.put(
        store.extArtifactScopeKey(binding.artifactId, binding.scopeId),
        binding.usage.toStored().ordinal,
      )
    }
    for (binding in snapshot.typeArtifactBindings) {
      appendUpdate(artifactIdsByTypeIdUpdates, binding.typeId, binding.artifactId)
    }
    for (binding in snapshot.methodArtifactBindings) {
      appendUpdate(artifactIdsByMethodIdUpdates, binding.methodId, binding.artifactId)
    }
    for (binding in snapshot.fieldArtifactBindings) {
      appendUpdate(artifactIdsByFieldIdUpdates, binding.fieldId, binding.artifactId)
    }
    for (binding in snapshot.propertyArtifactBindings) {
      appendUpdate(artifactIdsByPropertyIdUpdates, binding.propertyId, binding.artifactId)
    }
    // Aliases and diagnostics are put directly, without buffering, because they are stored per
    // identity rather than as id lists.
    for (alias in snapshot.publicExportAliases) {
      store.putExternalPublicExportAlias(alias.toStored())
    }
    for (diagnostic in snapshot.publicExportAliasDiagnostics) {
      store.putExternalPublicExportAliasDiagnostic(diagnostic.toStored())
    }
    // The six flushes share the assumeEmpty flag that index derived from the pre-run state of the
    // store.
    flushPackedLongUpdates(store.extArtifactIdsByScopeId, artifactIdsByScopeIdUpdates, assumeEmpty)
    flushPackedLongUpdates(store.extScopeIdsByArtifactId, scopeIdsByArtifactIdUpdates, assumeEmpty)
    flushPackedLongUpdates(store.extArtifactIdsByTypeId, artifactIdsByTypeIdUpdates, assumeEmpty)
    flushPackedLongUpdates(store.extArtifactIdsByMethodId, artifactIdsByMethodIdUpdates, assumeEmpty)
    flushPackedLongUpdates(store.extArtifactIdsByFieldId, artifactIdsByFieldIdUpdates, assumeEmpty)
    flushPackedLongUpdates(store.extArtifactIdsByPropertyId, artifactIdsByPropertyIdUpdates, assumeEmpty)
  }

  /**
   * Types must be written before methods, because the NPM accessor step reads each method's owner
   * type back from the store. A single name-interning cache is shared by methods, fields and
   * properties.
   */
  private fun writeUniverse(universe: ExternalUniverse, assumeEmpty: Boolean) {
    for (alias in universe.publicExportAliases) {
      store.putExternalPublicExportAlias(alias.toStored())
    }
    for (diagnostic in universe.publicExportAliasDiagnostics) {
      store.putExternalPublicExportAliasDiagnostic(diagnostic.toStored())
    }
    // Keyed by simple name string, so types with the same simple name but different FQNs end up in
    // one sorted id list.
    val typeIdsBySimpleNameUpdates = LinkedHashMap<String, MutableList<Long>>()
    for (type in universe.typesById.values) {
      val storedType = type.toStored()
      store.putExternalTypeCore(storedType, false)
      appendUpdate(typeIdsBySimpleNameUpdates, storedType.simpleName, storedType.id)
    }
    flushPackedLongUpdates(store.extTypeIdsBySimpleName, typeIdsBySimpleNameUpdates, assumeEmpty)
    // Supertype lists are sorted here but neither deduplicated nor merged through
    // flushPackedLongUpdates, so assumeEmpty does not affect them.
    for ((typeId, parentIds) in universe.parentTypeIdsByTypeId) {
      store.putPackedLong(store.extSuperTypeIdsByTypeId, typeId, parentIds.toLongArray().sortedArray())
    }
    val methodIdsByNameIdUpdates = LinkedHashMap<Long, MutableList<Long>>()
    val methodIdsByNameIdArityBucketUpdates = LinkedHashMap<String, MutableList<Long>>()
    val methodIdsByOwnerTypeAndNameIdArityUpdates = LinkedHashMap<String, MutableList<Long>>()
    // Caches interned name ids for this run so each distinct name calls store.internName once, no
    // matter how many methods, fields or properties share it.
    val nameIdsByValue = LinkedHashMap<String, Long>()
    // Maps accessor method id to its direction; when one method id appears more than once, the
    // last put wins, and within one accessors entry the setter is put after the getter.
    val npmAccessorDirections = buildMap<Long, PropertyAccessorDirection> {
      for (accessors in universe.propertyAccessorsByPropertyId.values) {
        accessors.getterMethodId?.let { put(it, PropertyAccessorDirection.GETTER) }
        accessors.setterMethodId?.let { put(it, PropertyAccessorDirection.SETTER) }
      }
    }
    for ((core, typeSig) in universe.methodsById.values) {
      var storedCore = core.toStored()
      val owningType = store.getExternalTypeCore(storedCore.ownerTypeId)
      // Only methods whose stored owner type is NPM get a direction; an NPM method not listed as
      // any accessor gets null, and methods whose owner type is missing or from another family
      // keep the value toStored produced.
      if (owningType?.langFamily == ExternalLangFamily.NPM) {
        val accessorDirection = npmAccessorDirections[storedCore.id]
        storedCore = storedCore.copy(
          propertyAccessorDirection = accessorDirection,
        )
      }
      store.putExternalMethodCore(storedCore)
      store.putExternalMethodTypeSig(typeSig.toStored())
      // Example: a method named "get" on type 12 with totalParams 2 and nameId 40 is listed under
      // nameId 40, under the arity bucket (40, 2) and under the owner key (12, 40, 2).
      val nameId = nameIdsByValue.getOrPut(storedCore.name) { store.internName(storedCore.name) }
      appendUpdate(methodIdsByNameIdUpdates, nameId, storedCore.id)
      appendUpdate(methodIdsByNameIdArityBucketUpdates, store.arityBucketKey(nameId, storedCore.totalParams), storedCore.id)
      appendUpdate(
        methodIdsByOwnerTypeAndNameIdArityUpdates,
        store.extOwnerNameArityKey(storedCore.ownerTypeId, nameId, storedCore.totalParams),
        storedCore.id,
      )
      // Varargs methods are additionally indexed under the -1 arity bucket.
      if (storedCore.hasVarargs) {
        // With varargs, the same method is also listed under (40, -1) and (12, 40, -1), so lookups
        // can find it whatever number of arguments a call passes.
        appendUpdate(methodIdsByNameIdArityBucketUpdates, store.arityBucketKey(nameId, -1), storedCore.id)
        appendUpdate(
          methodIdsByOwnerTypeAndNameIdArityUpdates,
          store.extOwnerNameArityKey(storedCore.ownerTypeId, nameId, -1),
          storedCore.id,
        )
      }
    }
    flushPackedLongUpdates(store.extMethodIdsByNameId, methodIdsByNameIdUpdates, assumeEmpty)
    flushPackedLongUpdates(store.extMethodIdsByNameIdArityBucket, methodIdsByNameIdArityBucketUpdates, assumeEmpty)
    flushPackedLongUpdates(store.extMethodIdsByOwnerTypeAndNameIdArity, methodIdsByOwnerTypeAndNameIdArityUpdates, assumeEmpty)
    // Written only after all three method indexes are flushed, so the marker is present only once
    // the owner/name/arity index has been written in this run.
    store.meta.put("external.ownerNameIndexVersion", "1")
    val fieldIdsByNameIdUpdates = LinkedHashMap<Long, MutableList<Long>>()
    val fieldIdsByOwnerTypeIdUpdates = LinkedHashMap<Long, MutableList<Long>>()
    // Fields are indexed by interned name and by owner type id; both lists are flushed right after
    // the loop.
    for ((core, typeSig) in universe.fieldsById.values) {
      val storedCore = core.toStored()
      store.putExternalFieldCore(storedCore)
      store.putExternalFieldTypeSig(typeSig.toStored())
      val nameId = nameIdsByValue.getOrPut(storedCore.name) { store.internName(storedCore.name) }
      appendUpdate(fieldIdsByNameIdUpdates, nameId, storedCore.id)
      appendUpdate(fieldIdsByOwnerTypeIdUpdates, storedCore.ownerTypeId, storedCore.id)
    }
    flushPackedLongUpdates(store.extFieldIdsByNameId, fieldIdsByNameIdUpdates, assumeEmpty)
    flushPackedLongUpdates(store.extFieldIdsByOwnerTypeId, fieldIdsByOwnerTypeIdUpdates, assumeEmpty)
    val propertyIdsByNameIdUpdates = LinkedHashMap<Long, MutableList<Long>>()
    val propertyIdsByOwnerTypeIdUpdates = LinkedHashMap<Long, MutableList<Long>>()
    for ((core, typeSig) in universe.propertiesById.values) {
      val storedCore = core.toStored()
      store.putExternalPropertyCore(storedCore)
      store.putExternalPropertyTypeSig(typeSig.toStored())
      // Accessors are looked up by the property's own id, so accessor entries for ids missing from
      // propertiesById are never stored, although their method ids were still used for the NPM
      // directions above.
      universe.propertyAccessorsByPropertyId[core.id]?.let { store.putExternalPropertyAccessors(it.toStored()) }
      val nameId = nameIdsByValue.getOrPut(storedCore.name) { store.internName(storedCore.name) }
      appendUpdate(propertyIdsByNameIdUpdates, nameId, storedCore.id)
      appendUpdate(propertyIdsByOwnerTypeIdUpdates, storedCore.ownerTypeId, storedCore.id)
    }
    flushPackedLongUpdates(store.extPropertyIdsByNameId, propertyIdsByNameIdUpdates, assumeEmpty)
    flushPackedLongUpdates(store.extPropertyIdsByOwnerTypeId, propertyIdsByOwnerTypeIdUpdates, assumeEmpty)
    // Source metadata is written last; nothing earlier in this method reads it back.
    for (source in universe.sources) {
      store.putExternalSourceMeta(source.toStored())
    }
  }

  /**
   * The when over the extractor-side language family covers every constant of the enum shown here;
   * a new family added there makes this expression fail to compile until it is mapped.
   */
  private fun ExternalTypeCore.toStored(): renvonia.store.ExternalTypeCore =
    renvonia.store.ExternalTypeCore(
      id = id,
      langFamily = when (langFamily) {
        renvonia.external.ExternalLangFamily.JVM -> ExternalLangFamily.JVM
        renvonia.external.ExternalLangFamily.DOTNET -> ExternalLangFamily.DOTNET
        renvonia.external.ExternalLangFamily.NPM -> ExternalLangFamily.NPM
      },
      fqn = fqn,
      simpleName = simpleName,
      genericArity = genericArity,
      moduleOrAssembly = moduleOrAssembly,
      visibility = visibility.toStored(),
      kind = kind.toStored(),
      npmPackageName = npmPackageName,
      npmPackageVersion = npmPackageVersion,
      npmDeclarationPath = npmDeclarationPath,
      mavenGroupId = mavenGroupId,
      mavenArtifactId = mavenArtifactId,
      mavenVersion = mavenVersion,
      aliasAlternatives = aliasAlternatives.map { it.toStored() },
      genericParameterNames = genericParameterNames,
      genericParameterDefaults = genericParameterDefaults.map { it?.toStored() },
    )

  /**
   * propertyAccessorDirection is not set here; writeUniverse fills it in afterwards for methods
   * owned by NPM types.
   */
  private fun ExternalMethodCore.toStored(): renvonia.store.ExternalMethodCore =
    renvonia.store.ExternalMethodCore(
      id = id,
      ownerTypeId = ownerTypeId,
      name = name,
      isStatic = isStatic,
      visibility = visibility.toStored(),
      requiredParams = requiredParams,
      totalParams = totalParams,
      hasVarargs = hasVarargs,
      isConstructor = isConstructor,
      callableKind = when (callableKind) {
        ExternalCallableKind.METHOD -> renvonia.store.ExternalCallableKind.METHOD
        ExternalCallableKind.CALL_SIGNATURE -> renvonia.store.ExternalCallableKind.CALL_SIGNATURE
      },
    )

  /**
   * A null type signature stays null, while a present one is converted through
   * MethodTypeSig.toStored.
   */
  private fun ExternalMethodTypeSig.toStored(): renvonia.store.ExternalMethodTypeSig =
    renvonia.store.ExternalMethodTypeSig(
      methodId = methodId,
      typeSig = typeSig?.toStored(),
      paramNames = paramNames,
      memberGenericArity = memberGenericArity,
      declarationOrder = declarationOrder,
    )

  /**
   * Carries only identity, owner, name, static flag and visibility; the field's type goes through
   * ExternalFieldTypeSig and its own store call.
   */
  private fun ExternalFieldCore.toStored(): renvonia.store.ExternalFieldCore =
    renvonia.store.ExternalFieldCore(
      id = id,
      ownerTypeId = ownerTypeId,
      name = name,
      isStatic = isStatic,
      visibility = visibility.toStored(),
    )

  private fun ExternalFieldTypeSig.toStored(): renvonia.store.ExternalFieldTypeSig =
    renvonia.store.ExternalFieldTypeSig(
      fieldId = fieldId,
      type = type?.toStored(),
    )

  /**
   * Like fields, the property's type and accessors are stored by separate calls keyed by the
   * property id.
   */
  private fun ExternalPropertyCore.toStored(): renvonia.store.ExternalPropertyCore =
    renvonia.store.ExternalPropertyCore(
      id = id,
      ownerTypeId = ownerTypeId,
      name = name,
      isStatic = isStatic,
      visibility = visibility.toStored(),
    )

  private fun ExternalPropertyTypeSig.toStored(): renvonia.store.ExternalPropertyTypeSig =
    renvonia.store.ExternalPropertyTypeSig(
      propertyId = propertyId,
      type = type?.toStored(),
    )

  private fun ExternalPropertyAccessors.toStored(): renvonia.store.ExternalPropertyAccessors =
    renvonia.store.ExternalPropertyAccessors(
      propertyId = propertyId,
      getterMethodId = getterMethodId,
      setterMethodId = setterMethodId,
    )

  private fun ExternalSourceMeta.toStored(): renvonia.store.ExternalSourceMeta =
    renvonia.store.ExternalSourceMeta(
      id = id,
      sourceKind = sourceKind,
      sourcePath = sourcePath,
      fingerprint = fingerprint,
    )

  /**
   * exportForm is mapped by constant name; the other fields are passed through as they are.
   */
  private fun ExternalPublicExportAlias.toStored(): renvonia.store.ExternalPublicExportAlias =
    renvonia.store.ExternalPublicExportAlias(
      moduleSpecifier = moduleSpecifier,
      exportedName = exportedName,
      targetExternalSymbolId = targetExternalSymbolId,
      sourcePath = sourcePath,
      namespace = namespace,
      exportForm = exportForm.toStored(),
      npmPackageName = npmPackageName,
      npmPackageVersion = npmPackageVersion,
      npmDeclarationPath = npmDeclarationPath,
    )

  /**
   * The diagnostic reason and export form are converted through the enum mappers below.
   */
  private fun ExternalPublicExportAliasDiagnostic.toStored(): renvonia.store.ExternalPublicExportAliasDiagnostic =
    renvonia.store.ExternalPublicExportAliasDiagnostic(
      moduleSpecifier = moduleSpecifier,
      exportedName = exportedName,
      sourcePath = sourcePath,
      targetExternalSymbolId = targetExternalSymbolId,
      namespace = namespace,
      exportForm = exportForm.toStored(),
      reason = reason.toStored(),
    )

  private fun renvonia.external.ExternalExportForm.toStored(): ExternalExportForm =
    when (this) {
      renvonia.external.ExternalExportForm.NAMED ->
        ExternalExportForm.NAMED
      renvonia.external.ExternalExportForm.DEFAULT ->
        ExternalExportForm.DEFAULT
      renvonia.external.ExternalExportForm.EXPORT_EQUALS ->
        ExternalExportForm.EXPORT_EQUALS
      renvonia.external.ExternalExportForm.NAMESPACE_MEMBER ->
        ExternalExportForm.NAMESPACE_MEMBER
    }

  private fun renvonia.external.ExternalPublicExportAliasDiagnosticReason.toStored():
    ExternalPublicExportAliasDiagnosticReason =
    when (this) {
      renvonia.external.ExternalPublicExportAliasDiagnosticReason.UNRESOLVED_EXPORT_EQUALS ->
        ExternalPublicExportAliasDiagnosticReason.UNRESOLVED_EXPORT_EQUALS
      renvonia.external.ExternalPublicExportAliasDiagnosticReason.AMBIGUOUS_EXPORT_EQUALS ->
        ExternalPublicExportAliasDiagnosticReason.AMBIGUOUS_EXPORT_EQUALS
      renvonia.external.ExternalPublicExportAliasDiagnosticReason.AMBIGUOUS_PUBLIC_EXPORT ->
        ExternalPublicExportAliasDiagnosticReason.AMBIGUOUS_PUBLIC_EXPORT
    }

  /**
   * Unlike types and artifacts, a build scope may have no language family, and null maps to null.
   */
  private fun BuildScope.toStored(): renvonia.store.BuildScope =
    renvonia.store.BuildScope(
      id = id,
      kind = kind.toStored(),
      langFamily = when (langFamily) {
        null -> null
        renvonia.external.ExternalLangFamily.JVM -> ExternalLangFamily.JVM
        renvonia.external.ExternalLangFamily.DOTNET -> ExternalLangFamily.DOTNET
        renvonia.external.ExternalLangFamily.NPM -> ExternalLangFamily.NPM
      },
      name = name,
      parentScopeId = parentScopeId,
      metadata = metadata,
    )

  private fun renvonia.external.BuildScopeKind.toStored(): BuildScopeKind =
    when (this) {
      renvonia.external.BuildScopeKind.REPOSITORY -> BuildScopeKind.REPOSITORY
      renvonia.external.BuildScopeKind.PROJECT -> BuildScopeKind.PROJECT
      renvonia.external.BuildScopeKind.SOURCE_SET -> BuildScopeKind.SOURCE_SET
      renvonia.external.BuildScopeKind.TARGET_FRAMEWORK -> BuildScopeKind.TARGET_FRAMEWORK
      renvonia.external.BuildScopeKind.CONFIGURATION -> BuildScopeKind.CONFIGURATION
      renvonia.external.BuildScopeKind.HEURISTIC -> BuildScopeKind.HEURISTIC
    }

  /**
   * Artifact kind and language family are translated, while path and fingerprint are kept as they
   * are.
   */
  private fun ExternalArtifact.toStored(): renvonia.store.ExternalArtifact =
    renvonia.store.ExternalArtifact(
      id = id,
      kind = kind.toStored(),
      langFamily = when (langFamily) {
        renvonia.external.ExternalLangFamily.JVM -> ExternalLangFamily.JVM
        renvonia.external.ExternalLangFamily.DOTNET -> ExternalLangFamily.DOTNET
        renvonia.external.ExternalLangFamily.NPM -> ExternalLangFamily.NPM
      },
      path = path,
      fingerprint = fingerprint,
    )

  private fun renvonia.external.ExternalArtifactKind.toStored(): ExternalArtifactKind =
    when (this) {
      renvonia.external.ExternalArtifactKind.JDK_CT_SYM -> ExternalArtifactKind.JDK_CT_SYM
      renvonia.external.ExternalArtifactKind.JDK_JMOD -> ExternalArtifactKind.JDK_JMOD
      renvonia.external.ExternalArtifactKind.CLASSPATH_JAR -> ExternalArtifactKind.CLASSPATH_JAR
      renvonia.external.ExternalArtifactKind.GRADLE_TOOLING_JAR -> ExternalArtifactKind.GRADLE_TOOLING_JAR
      renvonia.external.ExternalArtifactKind.MAVEN_RESOLVER_JAR -> ExternalArtifactKind.MAVEN_RESOLVER_JAR
      renvonia.external.ExternalArtifactKind.MAVEN_LOCAL_JAR -> ExternalArtifactKind.MAVEN_LOCAL_JAR
      renvonia.external.ExternalArtifactKind.GRADLE_LOCK_JAR -> ExternalArtifactKind.GRADLE_LOCK_JAR
      renvonia.external.ExternalArtifactKind.MSBUILD_REF_DLL -> ExternalArtifactKind.MSBUILD_REF_DLL
      renvonia.external.ExternalArtifactKind.NUGET_DLL -> ExternalArtifactKind.NUGET_DLL
      renvonia.external.ExternalArtifactKind.DOTNET_SDK_REF -> ExternalArtifactKind.DOTNET_SDK_REF
      renvonia.external.ExternalArtifactKind.NPM_PACKAGE_DTS -> ExternalArtifactKind.NPM_PACKAGE_DTS
      renvonia.external.ExternalArtifactKind.TS_LIB_DTS -> ExternalArtifactKind.TS_LIB_DTS
      renvonia.external.ExternalArtifactKind.ANT_JAR -> ExternalArtifactKind.ANT_JAR
      renvonia.external.ExternalArtifactKind.JDK_RT_JAR -> ExternalArtifactKind.JDK_RT_JAR
    }

  /**
   * The ordinals of the store-side constants produced here are what writeSnapshot persists for
   * each artifact and scope pair.
   */
  private fun renvonia.external.ArtifactUsage.toStored(): ArtifactUsage =
    when (this) {
      renvonia.external.ArtifactUsage.COMPILE -> ArtifactUsage.COMPILE
      renvonia.external.ArtifactUsage.REFERENCE -> ArtifactUsage.REFERENCE
      renvonia.external.ArtifactUsage.SDK_REFERENCE -> ArtifactUsage.SDK_REFERENCE
      renvonia.external.ArtifactUsage.HEURISTIC -> ArtifactUsage.HEURISTIC
    }

  /**
   * Parameter types keep their positions, so a null entry for an unknown parameter type stays null
   * at the same index.
   */
  private fun MethodTypeSig.toStored(): renvonia.api.MethodTypeSig =
    renvonia.api.MethodTypeSig(
      requiredParams = requiredParams,
      totalParams = totalParams,
      isVarargs = isVarargs,
      varargElementType = varargElementType?.toStored(),
      paramTypes = paramTypes.map { it?.toStored() },
      returnType = returnType?.toStored(),
      isGeneric = isGeneric,
    )

  /**
   * Converts recursively through type arguments and intersection constituents, so a nested hint
   * such as Map<String, List<T>> is rebuilt to the full depth on the api side.
   */
  private fun TypeHint.toStored(): renvonia.api.TypeHint =
    renvonia.api.TypeHint(
      fqn = fqn,
      genericArity = genericArity,
      primitive = when (primitive) {
        null -> null
        PrimitiveKind.BOOLEAN -> renvonia.api.PrimitiveKind.BOOLEAN
        PrimitiveKind.STRING -> renvonia.api.PrimitiveKind.STRING
        PrimitiveKind.CHAR -> renvonia.api.PrimitiveKind.CHAR
        PrimitiveKind.NUMBER_INT -> renvonia.api.PrimitiveKind.NUMBER_INT
        PrimitiveKind.NUMBER_FLOAT -> renvonia.api.PrimitiveKind.NUMBER_FLOAT
        PrimitiveKind.VOID -> renvonia.api.PrimitiveKind.VOID
      },
      genericParamName = genericParamName,
      genericParamIndex = genericParamIndex,
      args = args.map { it.toStored() },
      intersectionConstituents = intersectionConstituents.map { it.toStored() },
      isNullable = isNullable,
      arrayRanks = arrayRanks,
      kind = when (kind) {
        TypeHintKind.UNKNOWN -> renvonia.api.TypeHintKind.UNKNOWN
        TypeHintKind.NAMED -> renvonia.api.TypeHintKind.NAMED
        TypeHintKind.PRIMITIVE -> renvonia.api.TypeHintKind.PRIMITIVE
        TypeHintKind.TYPE_PARAMETER -> renvonia.api.TypeHintKind.TYPE_PARAMETER
        TypeHintKind.ANY -> renvonia.api.TypeHintKind.ANY
      },
    )

  private fun renvonia.external.TypeKind.toStored(): TypeKind =
    when (this) {
      renvonia.external.TypeKind.CLASS -> TypeKind.CLASS
      renvonia.external.TypeKind.INTERFACE -> TypeKind.INTERFACE
      renvonia.external.TypeKind.ENUM -> TypeKind.ENUM
      renvonia.external.TypeKind.OBJECT -> TypeKind.OBJECT
      renvonia.external.TypeKind.STRUCT -> TypeKind.STRUCT
      renvonia.external.TypeKind.RECORD -> TypeKind.RECORD
      renvonia.external.TypeKind.UNKNOWN -> TypeKind.UNKNOWN
    }

  private fun renvonia.external.ExternalSymbolVisibility.toStored(): ExternalSymbolVisibility =
    when (this) {
      renvonia.external.ExternalSymbolVisibility.PUBLIC -> ExternalSymbolVisibility.PUBLIC
      renvonia.external.ExternalSymbolVisibility.PROTECTED -> ExternalSymbolVisibility.PROTECTED
      renvonia.external.ExternalSymbolVisibility.INTERNAL -> ExternalSymbolVisibility.INTERNAL
      renvonia.external.ExternalSymbolVisibility.PRIVATE -> ExternalSymbolVisibility.PRIVATE
    }

  /**
   * Duplicates are kept here and removed only when the list is flushed; the initial capacity of 4
   * is only a sizing hint.
   */
  private fun appendUpdate(updates: MutableMap<Long, MutableList<Long>>, key: Long, value: Long) {
    updates.getOrPut(key) { ArrayList(4) }.add(value)
  }

  /**
   * Same as the Long-key overload, for indexes keyed by strings such as simple names or composite
   * arity keys.
   */
  private fun appendUpdate(updates: MutableMap<String, MutableList<Long>>, key: String, value: Long) {
    updates.getOrPut(key) { ArrayList(4) }.add(value)
  }

  /**
   * Writes each key's final list as one encoded packed long array. When assumeEmpty is true, only
   * the new values are deduplicated and sorted; otherwise the stored array is read and joined with
   * them first. Example: stored [3, 9] plus new [9, 1] becomes [1, 3, 9].
   */
  private fun <K : Any> flushPackedLongUpdates(
    map: PersistentMap<K, ByteArray>,
    updates: Map<K, List<Long>>,
    assumeEmpty: Boolean,
  ) {
    for ((key, appendedValues) in updates) {
      // appendUpdate never creates an empty list, so this guard only matters for maps filled by
      // other means.
      if (appendedValues.isEmpty()) {
        continue
      }
      val merged = if (assumeEmpty) {
        appendedValues.distinct().sorted().toLongArray()
      } else {
        (store.getPackedLong(map, key) + appendedValues.toLongArray())
          .distinct()
          .sorted()
          .toLongArray()
      }
      // Overwrites the key with the merged array, so any value in the stored array that is missing
      // from merged would be lost; the read path above prevents that when assumeEmpty is false.
      map.put(key, PackedLongArrayCodec.encode(merged))
    }
  }

}
