// Stands in for the unavailable external-symbol extractor: only the members RenvoNia's callers use.
package renvonia.external

data class ArtifactScopeBinding(val artifactId: Long, val scopeId: Long, val usage: ArtifactUsage)

data class TypeArtifactBinding(val typeId: Long, val artifactId: Long)

data class MethodArtifactBinding(val methodId: Long, val artifactId: Long)

data class FieldArtifactBinding(val fieldId: Long, val artifactId: Long)

data class PropertyArtifactBinding(val propertyId: Long, val artifactId: Long)

/** Where the symbols came from: build scopes, artifacts, and which artifact holds which symbol. */
data class ExternalSnapshot(
    val scopesById: Map<Long, BuildScope> = emptyMap(),
    val artifactsById: Map<Long, ExternalArtifact> = emptyMap(),
    val artifactScopeBindings: List<ArtifactScopeBinding> = emptyList(),
    val typeArtifactBindings: List<TypeArtifactBinding> = emptyList(),
    val methodArtifactBindings: List<MethodArtifactBinding> = emptyList(),
    val fieldArtifactBindings: List<FieldArtifactBinding> = emptyList(),
    val propertyArtifactBindings: List<PropertyArtifactBinding> = emptyList(),
    val publicExportAliases: List<ExternalPublicExportAlias> = emptyList(),
    val publicExportAliasDiagnostics: List<ExternalPublicExportAliasDiagnostic> = emptyList(),
)

/** The symbols read: types with their parent type ids, and members keyed by id with their type signatures. */
data class ExternalUniverse(
    val typesById: Map<Long, ExternalTypeCore> = emptyMap(),
    val parentTypeIdsByTypeId: Map<Long, List<Long>> = emptyMap(),
    val methodsById: Map<Long, Pair<ExternalMethodCore, ExternalMethodTypeSig>> = emptyMap(),
    val fieldsById: Map<Long, Pair<ExternalFieldCore, ExternalFieldTypeSig>> = emptyMap(),
    val propertiesById: Map<Long, Pair<ExternalPropertyCore, ExternalPropertyTypeSig>> = emptyMap(),
    val propertyAccessorsByPropertyId: Map<Long, ExternalPropertyAccessors> = emptyMap(),
    val sources: List<ExternalSourceMeta> = emptyList(),
    val publicExportAliases: List<ExternalPublicExportAlias> = emptyList(),
    val publicExportAliasDiagnostics: List<ExternalPublicExportAliasDiagnostic> = emptyList(),
)

/**
 * One extraction run. discoveryMs is the time spent finding artifacts, storeIngestMs the time spent reading
 * them; facadeIngestMillis is set by the caller that writes the result into its store. There is no cache, so
 * cacheLookupMs is 0 and cacheHit false. The counts are taken from the universe.
 */
data class ExternalIndexingResult(
    val snapshot: ExternalSnapshot = ExternalSnapshot(),
    val universe: ExternalUniverse = ExternalUniverse(),
    val cacheLookupMs: Long = 0,
    val discoveryMs: Long = 0,
    val storeIngestMs: Long = 0,
    val facadeIngestMillis: Long = 0,
    val jvmFingerprint: String = "",
    val dotnetFingerprint: String = "",
    val jvmStrategy: String = "",
    val dotnetStrategy: String = "",
    val jvmAuthoritative: Boolean = false,
    val dotnetAuthoritative: Boolean = false,
    val jvmToolAccessible: Boolean = false,
    val dotnetToolAccessible: Boolean = false,
    val jvmFallbackUsed: Boolean = false,
    val dotnetFallbackUsed: Boolean = false,
    val partialSuccessAccepted: Boolean = false,
    val cacheHit: Boolean = false,
    val cacheKey: String = "",
    val manifestFingerprint: String = "",
    val jvmDiscoveryOutcome: String = "",
    val dotnetDiscoveryOutcome: String = "",
    /** Artifacts that were found but could not be read, as "path: reason". */
    val missingSources: List<String> = emptyList(),
) {
    val typeCount: Int get() = universe.typesById.size
    val methodCount: Int get() = universe.methodsById.size
    val fieldCount: Int get() = universe.fieldsById.size
    val propertyCount: Int get() = universe.propertiesById.size
    val jvmTypeCount: Int get() = typeCountOf(ExternalLangFamily.JVM)
    val dotnetTypeCount: Int get() = typeCountOf(ExternalLangFamily.DOTNET)
    val jvmMethodCount: Int get() = universe.methodsById.values.count { familyOf(it.first.ownerTypeId) == ExternalLangFamily.JVM }
    val dotnetMethodCount: Int get() = universe.methodsById.values.count { familyOf(it.first.ownerTypeId) == ExternalLangFamily.DOTNET }
    val jvmFieldCount: Int get() = universe.fieldsById.values.count { familyOf(it.first.ownerTypeId) == ExternalLangFamily.JVM }
    val dotnetFieldCount: Int get() = universe.fieldsById.values.count { familyOf(it.first.ownerTypeId) == ExternalLangFamily.DOTNET }
    val jvmPropertyCount: Int get() = universe.propertiesById.values.count { familyOf(it.first.ownerTypeId) == ExternalLangFamily.JVM }
    val dotnetPropertyCount: Int get() = universe.propertiesById.values.count { familyOf(it.first.ownerTypeId) == ExternalLangFamily.DOTNET }

    private fun typeCountOf(family: ExternalLangFamily): Int = universe.typesById.values.count { it.langFamily == family }

    private fun familyOf(typeId: Long): ExternalLangFamily? = universe.typesById[typeId]?.langFamily
}
