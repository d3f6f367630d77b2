/*
 * Stores a code graph in one SQLite file: source files, types, type parts, methods, references,
 * external library symbols, build scopes and compiler resolutions. It uses named key/value maps
 * plus a HotTableStore of typed tables, and both share one connection and one lock. Most entity
 * reads try the hot tables first and fall back to JSON copies in legacy maps, which are written
 * only outside the ANALYSIS_BUILD profile. Secondary indexes are sorted long arrays packed into
 * blobs, and names are interned into hashed 64-bit ids. Auto-commit is off, so writes stay pending
 * until commit or close; the compiler-resolution overlay and its reverse index are used only when
 * their tables exist.
 */
package renvonia.store

import renvonia.api.Lang
import renvonia.api.Loc
import renvonia.api.MethodDecl
import renvonia.api.MethodSig
import renvonia.api.Range
import renvonia.api.Ref
import renvonia.api.RefKind
import renvonia.api.SourceFile
import renvonia.api.TypeHint
import renvonia.api.TypeHintKind
import renvonia.api.TypePart
import renvonia.api.TypeSymbol
import renvonia.store.codec.CompilerResolutionCodec
import renvonia.store.codec.HotModelCodec
import renvonia.store.codec.MethodRangeListCodec
import renvonia.store.codec.PackedLongArrayCodec
import renvonia.util.Hash64
import renvonia.util.JsonCodec

import java.io.Closeable
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * Owns the JDBC connection it opens in its initialisers, so every instance must be closed. Closing
 * commits pending work unless the profile is ANALYSIS_READ_ONLY.
 */
class GraphStore(
    storeFile: Path,
    profile: StoreProfile = StoreProfile.DEFAULT,
) : Closeable {
    /**
     * Held only inside internName, around the re-check and assignment of a new name id, so two
     * threads interning the same new name cannot both write it.
     */
    private val nameDictionaryLock = Any()
    /**
     * Passed to HotTableStore and to every SqlitePersistentMap built here. This class also takes
     * it for its own raw statements, commit, analyze and close, so one monitor guards the single
     * Connection.
     */
    private val sqliteLock = Any()
    /**
     * Counts logical store calls reported by ioStats, not SQL statements. Packed-index append and
     * remove each add one read and one write, and putImportHints adds one write per row.
     */
    private val readOps = AtomicLong(0)
    private val writeOps = AtomicLong(0)

    /**
     * Absolute and normalised, so the same file reached through different relative paths gives an
     * equal Path.
     */
    val storeFilePath: Path = normalizeStoreFile(storeFile)
    /**
     * DEFAULT is treated as MUTABLE everywhere below, so code that checks effectiveProfile never
     * sees DEFAULT.
     */
    private val effectiveProfile = if (profile == StoreProfile.DEFAULT) StoreProfile.MUTABLE else profile
    /**
     * Kotlin runs property initialisers in declaration order, so the connection is open before
     * hotTables and before the first persistentMap call below, which both use it.
     */
    private val connection: Connection = openConnection(storeFilePath, effectiveProfile)
    /**
     * The read-only and bulk-import flags come straight from the profile; MUTABLE sets neither
     * flag.
     */
    private val hotTables = HotTableStore(
        connection = connection,
        lock = sqliteLock,
        readOnly = effectiveProfile == StoreProfile.ANALYSIS_READ_ONLY,
        bulkImport = effectiveProfile == StoreProfile.ANALYSIS_BUILD
    )
    /**
     * When false (ANALYSIS_BUILD), the put methods skip the JSON copies in fileById, typeById,
     * typePartById, methodById and refById. Reads and removals still consult those maps.
     */
    private val persistLegacyEntityMaps = effectiveProfile != StoreProfile.ANALYSIS_BUILD

    // --- Metadata & Entities ---
    val meta = persistentMap("meta", SqliteStringCodec, SqliteStringCodec)
    /**
     * Maps with a Blob value hold HotModelCodec or JSON payloads keyed by id. The blob-valued id
     * indexes are read and written here through getPackedLong, appendPackedLong and
     * removePackedLong, which keep sorted id arrays.
     */
    val fileById = persistentMap("fileById", SqliteLongCodec, SqliteBlobCodec)
    val fileIdByRelPath = persistentMap("fileIdByRelPath", SqliteStringCodec, SqliteLongCodec)
    val typeById = persistentMap("typeById", SqliteLongCodec, SqliteBlobCodec)
    /**
     * One id per fully qualified name; a later putTypeSymbol with the same fqn replaces the
     * earlier id.
     */
    val typeIdByFqn = persistentMap("typeIdByFqn", SqliteStringCodec, SqliteLongCodec)
    val typeIdsBySimpleName = persistentMap("typeIdsBySimpleName", SqliteStringCodec, SqliteBlobCodec)
    val typeCoreById = persistentMap("typeCoreById", SqliteLongCodec, SqliteBlobCodec)
    val extTypeCoreById = persistentMap("extTypeCoreById", SqliteLongCodec, SqliteBlobCodec)
    /**
     * Keyed by externalTypeIdentityKey (fqn plus generic arity), unlike extTypeIdsByFqn, which
     * collects every id sharing the bare fqn.
     */
    val extTypeIdByFqn = persistentMap("extTypeIdByFqn", SqliteStringCodec, SqliteLongCodec)
    val extTypeIdsByFqn = persistentMap("extTypeIdsByFqn", SqliteStringCodec, SqliteBlobCodec)
    val extTypeIdsBySimpleName = persistentMap("extTypeIdsBySimpleName", SqliteStringCodec, SqliteBlobCodec)
    val extSuperTypeIdsByTypeId = persistentMap("extSuperTypeIdsByTypeId", SqliteLongCodec, SqliteBlobCodec)
    val typePartById = persistentMap("typePartById", SqliteLongCodec, SqliteBlobCodec)
    val typePartIdsByTypeId = persistentMap("typePartIdsByTypeId", SqliteLongCodec, SqliteBlobCodec)
    val typePartIdsByFileId = persistentMap("typePartIdsByFileId", SqliteLongCodec, SqliteBlobCodec)
    val methodById = persistentMap("methodById", SqliteLongCodec, SqliteBlobCodec)
    val methodCoreById = persistentMap("methodCoreById", SqliteLongCodec, SqliteBlobCodec)
    val methodSigById = persistentMap("methodSigById", SqliteLongCodec, SqliteBlobCodec)
    val methodIdsByFqn = persistentMap("methodIdsByFqn", SqliteStringCodec, SqliteBlobCodec)
    val methodIdsByName = persistentMap("methodIdsByName", SqliteStringCodec, SqliteBlobCodec)
    val methodIdsByNameId = persistentMap("methodIdsByNameId", SqliteLongCodec, SqliteBlobCodec)
    /**
     * Keys come from arityBucketKey. removeMethodRecord expects one bucket per accepted argument
     * count, plus bucket -1 for varargs methods.
     */
    val methodIdsByNameIdArityBucket = persistentMap("methodIdsByNameIdArityBucket", SqliteStringCodec, SqliteBlobCodec)
    val methodRangesByFileId = persistentMap("methodRangesByFileId", SqliteLongCodec, SqliteBlobCodec)
    val extMethodCoreById = persistentMap("extMethodCoreById", SqliteLongCodec, SqliteBlobCodec)
    val extMethodSigById = persistentMap("extMethodSigById", SqliteLongCodec, SqliteBlobCodec)
    val extMethodIdsByNameId = persistentMap("extMethodIdsByNameId", SqliteLongCodec, SqliteBlobCodec)
    val extMethodIdsByNameIdArityBucket = persistentMap("extMethodIdsByNameIdArityBucket", SqliteStringCodec, SqliteBlobCodec)
    /**
     * Keys come from extOwnerNameKey, "ownerTypeId:nameId". putExternalMethodCore keeps this index
     * in step with extMethodCoreById.
     */
    val extMethodIdsByOwnerTypeAndNameId = persistentMap("extMethodIdsByOwnerTypeAndNameId", SqliteStringCodec, SqliteBlobCodec)
    val extMethodIdsByOwnerTypeAndNameIdArity = persistentMap("extMethodIdsByOwnerTypeAndNameIdArity", SqliteStringCodec, SqliteBlobCodec)
    val scipSyntheticMethodIdentityById = persistentMap("scipSyntheticMethodIdentityById", SqliteLongCodec, SqliteStringCodec)
    val extFieldCoreById = persistentMap("extFieldCoreById", SqliteLongCodec, SqliteBlobCodec)
    val extFieldTypeSigById = persistentMap("extFieldTypeSigById", SqliteLongCodec, SqliteBlobCodec)
    val extFieldIdsByNameId = persistentMap("extFieldIdsByNameId", SqliteLongCodec, SqliteBlobCodec)
    val extFieldIdsByOwnerTypeId = persistentMap("extFieldIdsByOwnerTypeId", SqliteLongCodec, SqliteBlobCodec)
    val extPropertyCoreById = persistentMap("extPropertyCoreById", SqliteLongCodec, SqliteBlobCodec)
    val extPropertyTypeSigById = persistentMap("extPropertyTypeSigById", SqliteLongCodec, SqliteBlobCodec)
    val extPropertyAccessorsById = persistentMap("extPropertyAccessorsById", SqliteLongCodec, SqliteBlobCodec)
    val extPropertyIdsByNameId = persistentMap("extPropertyIdsByNameId", SqliteLongCodec, SqliteBlobCodec)
    val extPropertyIdsByOwnerTypeId = persistentMap("extPropertyIdsByOwnerTypeId", SqliteLongCodec, SqliteBlobCodec)
    val extSourceMetaById = persistentMap("extSourceMetaById", SqliteLongCodec, SqliteBlobCodec)
    val extPublicExportAliasByIdentity = persistentMap("extPublicExportAliasByIdentity", SqliteStringCodec, SqliteBlobCodec)
    val extPublicExportAliasDiagnosticByIdentity = persistentMap("extPublicExportAliasDiagnosticByIdentity", SqliteStringCodec, SqliteBlobCodec)
    val extArtifactById = persistentMap("extArtifactById", SqliteLongCodec, SqliteBlobCodec)
    val extScopeById = persistentMap("extScopeById", SqliteLongCodec, SqliteBlobCodec)
    val extArtifactIdsByScopeId = persistentMap("extArtifactIdsByScopeId", SqliteLongCodec, SqliteBlobCodec)
    val extScopeIdsByArtifactId = persistentMap("extScopeIdsByArtifactId", SqliteLongCodec, SqliteBlobCodec)
    val extArtifactIdsByTypeId = persistentMap("extArtifactIdsByTypeId", SqliteLongCodec, SqliteBlobCodec)
    val extArtifactIdsByMethodId = persistentMap("extArtifactIdsByMethodId", SqliteLongCodec, SqliteBlobCodec)
    val extArtifactIdsByFieldId = persistentMap("extArtifactIdsByFieldId", SqliteLongCodec, SqliteBlobCodec)
    val extArtifactIdsByPropertyId = persistentMap("extArtifactIdsByPropertyId", SqliteLongCodec, SqliteBlobCodec)
    /**
     * Keyed by extArtifactScopeKey, "artifactId:scopeId", with an Int value.
     */
    val extArtifactUsageByArtifactAndScope = persistentMap("extArtifactUsageByArtifactAndScope", SqliteStringCodec, SqliteIntCodec)
    val fileScopeIdByFileId = persistentMap("fileScopeIdByFileId", SqliteLongCodec, SqliteLongCodec)
    val typeScopeIdByTypeId = persistentMap("typeScopeIdByTypeId", SqliteLongCodec, SqliteLongCodec)
    val methodScopeIdByMethodId = persistentMap("methodScopeIdByMethodId", SqliteLongCodec, SqliteLongCodec)
    val scopeDependencyIdsByScopeId = persistentMap("scopeDependencyIdsByScopeId", SqliteLongCodec, SqliteBlobCodec)
    val refById = persistentMap("refById", SqliteLongCodec, SqliteBlobCodec)
    val rawRefById = persistentMap("rawRefById", SqliteLongCodec, SqliteBlobCodec)
    val refIdsByFileId = persistentMap("refIdsByFileId", SqliteLongCodec, SqliteBlobCodec)
    val refIdsByCallerMethodId = persistentMap("refIdsByCallerMethodId", SqliteLongCodec, SqliteBlobCodec)
    val rawRefIdsByCallerMethodId = persistentMap("rawRefIdsByCallerMethodId", SqliteLongCodec, SqliteBlobCodec)
    val rawRefIdsByCalleeNameId = persistentMap("rawRefIdsByCalleeNameId", SqliteLongCodec, SqliteBlobCodec)
    val callerMethodIdsByCalleeNameId = persistentMap("callerMethodIdsByCalleeNameId", SqliteLongCodec, SqliteBlobCodec)
    val callerMethodIdsByCalleeNameIdArityBucket =
        persistentMap("callerMethodIdsByCalleeNameIdArityBucket", SqliteStringCodec, SqliteBlobCodec)
    /**
     * Keyed by importHintKey, "fileId:calleeNameId". The packed values are name ids of qualifier
     * texts, which removeRefRecord removes for method references.
     */
    val importHintsByFileAndNameId =
        persistentMap("importHintsByFileAndNameId", SqliteStringCodec, SqliteBlobCodec)
    val extendsOutByTypeId = persistentMap("extendsOutByTypeId", SqliteLongCodec, SqliteBlobCodec)
    val extendsInByTypeId = persistentMap("extendsInByTypeId", SqliteLongCodec, SqliteBlobCodec)
    val parseFailuresByFileId = persistentMap("parseFailuresByFileId", SqliteLongCodec, SqliteStringCodec)
    /**
     * The two halves of the name dictionary: internName writes both, and nameId and nameValue read
     * them.
     */
    val nameById = persistentMap("nameById", SqliteLongCodec, SqliteStringCodec)
    val nameIdByValue = persistentMap("nameIdByValue", SqliteStringCodec, SqliteLongCodec)
    /**
     * Keyed by compilerResolutionKey, so removeCompilerResolutionOverlayForFile can delete a whole
     * file's entries by key prefix.
     */
    val compilerResolutionByFileAndNameRange =
        persistentMap("compilerResolutionByFileAndNameRange", SqliteStringCodec, SqliteBlobCodec)
    val compilerResolutionBySourceRefId =
        persistentMap("compilerResolutionBySourceRefId", SqliteLongCodec, SqliteBlobCodec)
    /**
     * The reverse index: target decl id to packed source ref ids, and source ref id to its single
     * target. The two maps are only kept current while ensureCompilerResolutionReverseIndex
     * returns true.
     */
    val compilerSourceRefIdsByTargetDeclId =
        persistentMap("compilerSourceRefIdsByTargetDeclId", SqliteLongCodec, SqliteBlobCodec)
    val compilerResolvedTargetDeclIdByRefId =
        persistentMap("compilerResolvedTargetDeclIdByRefId", SqliteLongCodec, SqliteLongCodec)
    /**
     * These probes run after the map properties above are initialised. The two reverse-index
     * tables must both exist, or the index is never used.
     */
    val compilerResolutionOverlayAvailable =
        detectPersistentMapSchema("map_compilerResolutionByFileAndNameRange")
    private val compilerResolutionBySourceRefIdAvailable =
        detectPersistentMapSchema("map_compilerResolutionBySourceRefId")
    private val compilerResolutionReverseIndexAvailable =
        detectCompilerResolutionReverseIndexSchema()

    // --- Metadata / Entity Helpers ---

    fun putSourceFile(file: SourceFile) {
        // The JSON copy is written only when persistLegacyEntityMaps is true. The relPath index is
        // always updated, because removeFileGraph starts from it.
        writeOps.incrementAndGet()
        if (persistLegacyEntityMaps) fileById.put(file.id, JsonCodec.encode(file))
        fileIdByRelPath.put(file.relPath, file.id)
        hotTables.upsertSourceFile(file, HotModelCodec.encodeSourceFile(file))
    }

    /**
     * Hot row first; the legacy JSON map is consulted only when the hot table returns null, and
     * null results when both miss.
     */
    fun getSourceFile(id: Long): SourceFile? {
        readOps.incrementAndGet()
        val hotFile = hotTables.loadSourceFile(id)
        if (hotFile != null) return hotFile
        return fileById.get(id)?.let { JsonCodec.decode<SourceFile>(it) }
    }

    fun allSourceFiles(): Sequence<SourceFile> {
        readOps.incrementAndGet()
        // The source is chosen once per call, so the result comes either wholly from the hot table
        // or wholly from decoded legacy JSON, never a mix.
        return if (hotTables.isAvailable()) hotTables.loadAllSourceFiles().asSequence() else fileById.values.asSequence().map { JsonCodec.decode<SourceFile>(it) }
    }

    /**
     * Same pattern as putSourceFile, with typeIdByFqn as the always-written index.
     */
    fun putTypeSymbol(type: TypeSymbol) {
        writeOps.incrementAndGet()
        if (persistLegacyEntityMaps) typeById.put(type.id, JsonCodec.encode(type))
        typeIdByFqn.put(type.fqn, type.id)
        hotTables.upsertTypeSymbol(type, HotModelCodec.encodeTypeSymbol(type))
    }

    /**
     * The encoded core goes both into typeCoreById and into the hot table. getTypeCore reads only
     * the map copy.
     */
    fun putTypeCore(type: TypeCore) {
        writeOps.incrementAndGet()
        val payload = HotModelCodec.encodeTypeCore(type)
        typeCoreById.put(type.id, payload)
        hotTables.updateTypeCore(type, payload)
    }

    fun getTypeSymbol(id: Long): TypeSymbol? {
        readOps.incrementAndGet()
        val hotType = hotTables.loadTypeSymbol(id)
        if (hotType != null) return hotType
        return typeById.get(id)?.let { JsonCodec.decode<TypeSymbol>(it) }
    }

    fun getTypeCore(id: Long): TypeCore? {
        readOps.incrementAndGet()
        return typeCoreById.get(id)?.let(HotModelCodec::decodeTypeCore)
    }

    /**
     * Three indexes are written here. For fqn "a.List" with genericArity 1, extTypeIdByFqn gets
     * key "a.List|1" mapped to this id alone, while extTypeIdsByFqn appends the id under "a.List"
     * with any other arities. The simple-name index is skipped when updateSimpleNameIndex is
     * false.
     */
    fun putExternalTypeCore(type: ExternalTypeCore, updateSimpleNameIndex: Boolean = true) {
        writeOps.incrementAndGet()
        extTypeCoreById.put(type.id, HotModelCodec.encodeExternalTypeCore(type))
        extTypeIdByFqn.put(externalTypeIdentityKey(type.fqn, type.genericArity), type.id)
        appendPackedLong(extTypeIdsByFqn, type.fqn, type.id)
        if (updateSimpleNameIndex) {
            appendPackedLong(extTypeIdsBySimpleName, type.simpleName, type.id)
        }
    }

    fun getExternalTypeCore(id: Long): ExternalTypeCore? {
        readOps.incrementAndGet()
        return extTypeCoreById.get(id)?.let(HotModelCodec::decodeExternalTypeCore)
    }

    fun allExternalTypeCores(): Sequence<ExternalTypeCore> {
        readOps.incrementAndGet()
        return extTypeCoreById.values.asSequence().map(HotModelCodec::decodeExternalTypeCore)
    }

    /**
     * Ids whose core is missing are skipped. The names are deduplicated and sorted, so two ids
     * with the same fqn yield one entry.
     */
    fun externalTypeFqnsBySimpleName(simpleName: String): List<String> {
        readOps.incrementAndGet()
        return getPackedLong(extTypeIdsBySimpleName, simpleName).asSequence()
            .mapNotNull(::getExternalTypeCore)
            .map { type -> type.fqn }
            .distinct()
            .sorted()
            .toList()
    }

    /**
     * Returns every id sharing the fqn across generic arities, sorted, or an empty array when none
     * is known.
     */
    fun externalTypeIdsForFqn(fqn: String): LongArray {
        readOps.incrementAndGet()
        return getPackedLong(extTypeIdsByFqn, fqn)
    }

    fun allTypeSymbols(): Sequence<TypeSymbol> {
        readOps.incrementAndGet()
        return if (hotTables.isAvailable()) hotTables.loadAllTypeSymbols().asSequence() else typeById.values.asSequence().map { JsonCodec.decode<TypeSymbol>(it) }
    }

    /**
     * Only the entity itself is written here. typePartIdsByTypeId and typePartIdsByFileId, which
     * removeFileGraph walks, are not touched by this method.
     */
    fun putTypePart(part: TypePart) {
        writeOps.incrementAndGet()
        if (persistLegacyEntityMaps) typePartById.put(part.id, JsonCodec.encode(part))
        hotTables.upsertTypePart(part, HotModelCodec.encodeTypePart(part))
    }

    fun getTypePart(id: Long): TypePart? {
        readOps.incrementAndGet()
        val hotPart = hotTables.loadTypePart(id)
        if (hotPart != null) return hotPart
        return typePartById.get(id)?.let { JsonCodec.decode<TypePart>(it) }
    }

    fun allTypeParts(): Sequence<TypePart> {
        readOps.incrementAndGet()
        return if (hotTables.isAvailable()) hotTables.loadAllTypeParts().asSequence() else typePartById.values.asSequence().map { JsonCodec.decode<TypePart>(it) }
    }

    /**
     * Like putTypePart, this writes only the entity. The method name and arity indexes read by
     * removeMethodRecord are not touched here.
     */
    fun putMethod(method: MethodDecl) {
        writeOps.incrementAndGet()
        if (persistLegacyEntityMaps) methodById.put(method.id, JsonCodec.encode(method))
        hotTables.upsertMethodDecl(method, HotModelCodec.encodeMethodDecl(method))
    }

    /**
     * Both the map and the hot row get the same encoded payload, so getMethodCore and the hot
     * tables agree after this call.
     */
    fun putMethodCore(core: MethodCore) {
        writeOps.incrementAndGet()
        val payload = HotModelCodec.encodeMethodCore(core)
        methodCoreById.put(core.id, payload)
        hotTables.updateMethodCore(core, payload)
    }

    fun putMethodSig(sig: MethodSigRecord) {
        writeOps.incrementAndGet()
        val payload = HotModelCodec.encodeMethodSigRecord(sig)
        methodSigById.put(sig.methodId, payload)
        hotTables.updateMethodSig(sig, payload)
    }

    /**
     * Three tiers in order: the hot row, then legacy JSON, then a MethodDecl synthesised from
     * external method and owner-type cores. An unknown id returns null only after all three miss.
     */
    fun getMethod(id: Long): MethodDecl? {
        readOps.incrementAndGet()
        val hotMethod = hotTables.loadMethodDecl(id)
        if (hotMethod != null) return hotMethod
        methodById.get(id)?.let { return JsonCodec.decode<MethodDecl>(it) }
        return buildExternalMethodDecl(id)
    }

    fun getMethodCore(id: Long): MethodCore? {
        readOps.incrementAndGet()
        return methodCoreById.get(id)?.let(HotModelCodec::decodeMethodCore)
    }

    fun getMethodSig(id: Long): MethodSigRecord? {
        readOps.incrementAndGet()
        return methodSigById.get(id)?.let(HotModelCodec::decodeMethodSigRecord)
    }

    fun allMethodCores(): Sequence<MethodCore> {
        readOps.incrementAndGet()
        return methodCoreById.values.asSequence().map(HotModelCodec::decodeMethodCore)
    }

    fun putExternalMethodCore(core: ExternalMethodCore) {
        // When a core with this id already exists, its id is removed from its old owner and name
        // bucket first. A changed name or owner therefore does not leave a stale entry. nameId
        // only looks up, so no name is interned for the old value.
        getExternalMethodCore(core.id)?.let { previous ->
            nameId(previous.name)?.let { previousNameId ->
                removePackedLong(extMethodIdsByOwnerTypeAndNameId, extOwnerNameKey(previous.ownerTypeId, previousNameId), previous.id)
            }
        }
        writeOps.incrementAndGet()
        extMethodCoreById.put(core.id, HotModelCodec.encodeExternalMethodCore(core))
        // internName may add the name to the dictionary, unlike the lookup used for the previous
        // record.
        val nameId = internName(core.name)
        appendPackedLong(extMethodIdsByOwnerTypeAndNameId, extOwnerNameKey(core.ownerTypeId, nameId), core.id)
    }

    fun putExternalMethodTypeSig(sig: ExternalMethodTypeSig) {
        writeOps.incrementAndGet()
        extMethodSigById.put(sig.methodId, HotModelCodec.encodeExternalMethodTypeSig(sig))
    }

    fun getExternalMethodCore(id: Long): ExternalMethodCore? {
        readOps.incrementAndGet()
        return extMethodCoreById.get(id)?.let(HotModelCodec::decodeExternalMethodCore)
    }

    fun getExternalMethodTypeSig(id: Long): ExternalMethodTypeSig? {
        readOps.incrementAndGet()
        return extMethodSigById.get(id)?.let(HotModelCodec::decodeExternalMethodTypeSig)
    }

    fun allExternalMethodCores(): Sequence<ExternalMethodCore> {
        readOps.incrementAndGet()
        return extMethodCoreById.values.asSequence().map(HotModelCodec::decodeExternalMethodCore)
    }

    /**
     * The field, property, source-meta, artifact and scope records below follow one pattern. Each
     * is encoded with HotModelCodec into a map keyed by its id and decoded on read, and a get
     * returns null for an absent id.
     */
    fun putExternalFieldCore(core: ExternalFieldCore) {
        writeOps.incrementAndGet()
        extFieldCoreById.put(core.id, HotModelCodec.encodeExternalFieldCore(core))
    }

    fun putExternalFieldTypeSig(sig: ExternalFieldTypeSig) {
        writeOps.incrementAndGet()
        extFieldTypeSigById.put(sig.fieldId, HotModelCodec.encodeExternalFieldTypeSig(sig))
    }

    fun getExternalFieldCore(id: Long): ExternalFieldCore? {
        readOps.incrementAndGet()
        return extFieldCoreById.get(id)?.let(HotModelCodec::decodeExternalFieldCore)
    }

    fun getExternalFieldTypeSig(id: Long): ExternalFieldTypeSig? {
        readOps.incrementAndGet()
        return extFieldTypeSigById.get(id)?.let(HotModelCodec::decodeExternalFieldTypeSig)
    }

    fun allExternalFieldCores(): Sequence<ExternalFieldCore> {
        readOps.incrementAndGet()
        return extFieldCoreById.values.asSequence().map(HotModelCodec::decodeExternalFieldCore)
    }

    fun putExternalPropertyCore(core: ExternalPropertyCore) {
        writeOps.incrementAndGet()
        extPropertyCoreById.put(core.id, HotModelCodec.encodeExternalPropertyCore(core))
    }

    fun putExternalPropertyTypeSig(sig: ExternalPropertyTypeSig) {
        writeOps.incrementAndGet()
        extPropertyTypeSigById.put(sig.propertyId, HotModelCodec.encodeExternalPropertyTypeSig(sig))
    }

    fun putExternalPropertyAccessors(accessors: ExternalPropertyAccessors) {
        writeOps.incrementAndGet()
        extPropertyAccessorsById.put(accessors.propertyId, HotModelCodec.encodeExternalPropertyAccessors(accessors))
    }

    fun getExternalPropertyCore(id: Long): ExternalPropertyCore? {
        readOps.incrementAndGet()
        return extPropertyCoreById.get(id)?.let(HotModelCodec::decodeExternalPropertyCore)
    }

    fun getExternalPropertyTypeSig(id: Long): ExternalPropertyTypeSig? {
        readOps.incrementAndGet()
        return extPropertyTypeSigById.get(id)?.let(HotModelCodec::decodeExternalPropertyTypeSig)
    }

    fun getExternalPropertyAccessors(id: Long): ExternalPropertyAccessors? {
        readOps.incrementAndGet()
        return extPropertyAccessorsById.get(id)?.let(HotModelCodec::decodeExternalPropertyAccessors)
    }

    fun allExternalPropertyCores(): Sequence<ExternalPropertyCore> {
        readOps.incrementAndGet()
        return extPropertyCoreById.values.asSequence().map(HotModelCodec::decodeExternalPropertyCore)
    }

    fun putExternalSourceMeta(source: ExternalSourceMeta) {
        writeOps.incrementAndGet()
        extSourceMetaById.put(source.id, HotModelCodec.encodeExternalSourceMeta(source))
    }

    fun putExternalArtifact(artifact: ExternalArtifact) {
        writeOps.incrementAndGet()
        extArtifactById.put(artifact.id, HotModelCodec.encodeExternalArtifact(artifact))
    }

    fun getExternalArtifact(id: Long): ExternalArtifact? {
        readOps.incrementAndGet()
        return extArtifactById.get(id)?.let(HotModelCodec::decodeExternalArtifact)
    }

    fun allExternalArtifacts(): Sequence<ExternalArtifact> {
        readOps.incrementAndGet()
        return extArtifactById.values.asSequence().map(HotModelCodec::decodeExternalArtifact)
    }

    fun putBuildScope(scope: BuildScope) {
        writeOps.incrementAndGet()
        extScopeById.put(scope.id, HotModelCodec.encodeBuildScope(scope))
    }

    fun getBuildScope(id: Long): BuildScope? {
        readOps.incrementAndGet()
        return extScopeById.get(id)?.let(HotModelCodec::decodeBuildScope)
    }

    fun allBuildScopes(): Sequence<BuildScope> {
        readOps.incrementAndGet()
        return extScopeById.values.asSequence().map(HotModelCodec::decodeBuildScope)
    }

    fun allExternalSourceMeta(): Sequence<ExternalSourceMeta> {
        readOps.incrementAndGet()
        return extSourceMetaById.values.asSequence().map(HotModelCodec::decodeExternalSourceMeta)
    }

    fun putExternalPublicExportAlias(alias: ExternalPublicExportAlias) {
        writeOps.incrementAndGet()
        // The key is the full identity string, so re-putting an alias with identical fields
        // replaces it, while any differing field creates a separate entry.
        extPublicExportAliasByIdentity.put(
            externalPublicExportAliasIdentity(alias),
            HotModelCodec.encodeExternalPublicExportAlias(alias),
        )
    }

    fun externalPublicExportAliases(
        moduleSpecifier: String,
        exportedName: String? = null,
    ): List<ExternalPublicExportAlias> {
        readOps.incrementAndGet()
        // Scans and decodes every stored alias on each call, then filters by module and, if given,
        // exported name. The sort is by module then exported name.
        return extPublicExportAliasByIdentity.values.asSequence()
            .map(HotModelCodec::decodeExternalPublicExportAlias)
            .filter { alias ->
                alias.moduleSpecifier == moduleSpecifier &&
                    (exportedName == null || alias.exportedName == exportedName)
            }
            .sortedWith(compareBy<ExternalPublicExportAlias> { it.moduleSpecifier }
                .thenBy { it.exportedName })
            .toList()
    }

    fun putExternalPublicExportAliasDiagnostic(diagnostic: ExternalPublicExportAliasDiagnostic) {
        writeOps.incrementAndGet()
        extPublicExportAliasDiagnosticByIdentity.put(
            externalPublicExportAliasDiagnosticIdentity(diagnostic),
            HotModelCodec.encodeExternalPublicExportAliasDiagnostic(diagnostic),
        )
    }

    fun allExternalPublicExportAliasDiagnostics(): Sequence<ExternalPublicExportAliasDiagnostic> {
        readOps.incrementAndGet()
        // Sorted as a whole before the sequence is returned, so the first element is only
        // available after every entry has been decoded.
        return extPublicExportAliasDiagnosticByIdentity.values.asSequence()
            .map(HotModelCodec::decodeExternalPublicExportAliasDiagnostic)
            .sortedWith(compareBy<ExternalPublicExportAliasDiagnostic> { it.moduleSpecifier }
                .thenBy { it.exportedName })
    }

    /**
     * The internal path needs both a MethodCore and a MethodSigRecord for the id. If either is
     * missing, the id is tried as an external method, and null results only when that also fails.
     */
    fun getResolverMethod(id: Long): ResolverMethod? {
        val core = getMethodCore(id)
        val sig = getMethodSig(id)
        if (core != null && sig != null) {
            return ResolverMethod(
                id = core.id,
                lang = core.lang,
                fqn = core.fqn,
                name = core.name,
                ownerTypeId = core.ownerTypeId,
                ownerTypeFqn = core.ownerTypeFqn,
                module = core.module,
                fileId = core.fileId,
                sig = sig.sig,
                typeSig = sig.typeSig,
                propertyAccessorDirection = core.propertyAccessorDirection,
            )
        }
        return buildExternalResolverMethod(id)
    }

    fun allMethods(): Sequence<MethodDecl> {
        readOps.incrementAndGet()
        return if (hotTables.isAvailable()) hotTables.loadAllMethodDecls().asSequence() else methodById.values.asSequence().map { JsonCodec.decode<MethodDecl>(it) }
    }

    fun putRef(ref: Ref) {
        writeOps.incrementAndGet()
        // Same legacy-then-hot pattern as the other entity puts; raw refs are stored separately by
        // putRawRef.
        if (persistLegacyEntityMaps) refById.put(ref.id, JsonCodec.encode(ref))
        hotTables.upsertRef(ref, HotModelCodec.encodeRef(ref))
    }

    /**
     * removeRefRecord deletes the raw ref stored under the ref's own id, so a raw ref and its ref
     * share one id.
     */
    fun putRawRef(rawRef: RawRef) {
        writeOps.incrementAndGet()
        val payload = HotModelCodec.encodeRawRef(rawRef)
        rawRefById.put(rawRef.id, payload)
        hotTables.updateRawRef(rawRef, payload)
    }

    fun getRef(id: Long): Ref? {
        readOps.incrementAndGet()
        val hotRef = hotTables.loadRef(id)
        if (hotRef != null) return hotRef
        return refById.get(id)?.let { JsonCodec.decode<Ref>(it) }
    }

    fun getRawRef(id: Long): RawRef? {
        readOps.incrementAndGet()
        return rawRefById.get(id)?.let(HotModelCodec::decodeRawRef)
    }

    fun allRefs(): Sequence<Ref> {
        readOps.incrementAndGet()
        return if (hotTables.isAvailable()) hotTables.loadAllRefs().asSequence() else refById.values.asSequence().map { JsonCodec.decode<Ref>(it) }
    }

    /**
     * Returns stored bytes undecoded: the hot payload if present, else the legacy JSON bytes, else
     * null.
     */
    internal fun typePayloadForCollision(id: Long): ByteArray? =
        hotTables.loadTypePayload(id) ?: typeById.get(id)

    internal fun typePartPayloadForCollision(id: Long): ByteArray? =
        hotTables.loadTypePartPayload(id) ?: typePartById.get(id)

    internal fun methodPayloadForCollision(id: Long): ByteArray? =
        hotTables.loadMethodPayload(id) ?: methodById.get(id)

    internal fun refPayloadForCollision(id: Long): ByteArray? =
        hotTables.loadRefPayload(id) ?: refById.get(id)

    // --- Packed Index Helpers ---

    fun <K> appendPackedLong(map: PersistentMap<K, ByteArray>, key: K, value: Long) {
        readOps.incrementAndGet()
        writeOps.incrementAndGet()
        // Stored arrays must already be sorted for binarySearch to work. For example, [3, 7] plus
        // 5 misses the search, becomes [3, 7, 5] and is sorted to [3, 5, 7]. Appending 7 again
        // leaves [3, 7], but the blob is still rewritten.
        val current = map.get(key)?.let(PackedLongArrayCodec::decode) ?: LongArray(0)
        // Arrays are kept sorted, so a binary search tells whether the value is already present
        val merged = if (current.binarySearch(value) >= 0) current else (current + value).sortedArray()
        map.put(key, PackedLongArrayCodec.encode(merged))
    }

    fun <K> putPackedLong(map: PersistentMap<K, ByteArray>, key: K, values: LongArray) {
        writeOps.incrementAndGet()
        // The values are sorted before encoding, so later binary searches in appendPackedLong hold
        // even if the caller passes them unordered.
        map.put(key, PackedLongArrayCodec.encode(values.sortedArray()))
    }

    fun <K> getPackedLong(map: PersistentMap<K, ByteArray>, key: K): LongArray {
        readOps.incrementAndGet()
        // A missing key yields an empty array rather than null, so callers can iterate without a
        // null check.
        return map.get(key)?.let(PackedLongArrayCodec::decode) ?: LongArray(0)
    }

    fun <K> removePackedLong(map: PersistentMap<K, ByteArray>, key: K, value: Long) {
        readOps.incrementAndGet()
        writeOps.incrementAndGet()
        // Returns with no write when the key is absent or holds an empty array.
        val current = map.get(key)?.let(PackedLongArrayCodec::decode) ?: return
        if (current.isEmpty()) return
        val updated = current.filter { it != value }.toLongArray()
        // Every copy of the value is dropped. When nothing is left, the key is deleted instead of
        // storing an empty blob, so getPackedLong and a missing key agree.
        if (updated.isEmpty()) map.remove(key) else map.put(key, PackedLongArrayCodec.encode(updated.sortedArray()))
    }

    // --- Name Dictionary ---

    fun internName(value: String): Long {
        // Lock-free fast path for names already interned.
        nameIdByValue.get(value)?.let { return it }
        synchronized(nameDictionaryLock) {
            // Checked again under the lock, because another thread may have interned the same
            // value between the first lookup and acquiring the lock.
            nameIdByValue.get(value)?.let { return it }
            // On a hash collision with a different name, retry with an increasing salt
            var salt = 0
            while (true) {
                // The first candidate hashes "N|" plus the value; later ones append "|1", "|2" and
                // so on. A given name therefore gets the same id in any store where no collision
                // pushed it to a later salt.
                val candidate = if (salt == 0) Hash64.hash64("N|$value") else Hash64.hash64("N|$value|$salt")
                val existing = nameById.get(candidate)
                // A free slot or a slot already holding this exact value is taken. Both directions
                // are written so nameId and nameValue stay inverse.
                if (existing == null || existing == value) {
                    nameById.put(candidate, value)
                    nameIdByValue.put(value, candidate)
                    return candidate
                }
                salt++
            }
        }
    }

    // The resolver reads the caller indexes through these accessors. The JVM names differ from
    // the property getters, which already take getCallerMethodIdsByCalleeName*.
    @JvmName("callerMethodIdsByCalleeNameIdMap")
    fun getCallerMethodIdsByCalleeNameId(): PersistentMap<Long, ByteArray> = callerMethodIdsByCalleeNameId

    @JvmName("callerMethodIdsByCalleeNameIdArityBucketMap")
    fun getCallerMethodIdsByCalleeNameIdArityBucket(): PersistentMap<String, ByteArray> =
        callerMethodIdsByCalleeNameIdArityBucket

    /**
     * Looks up only, never interns, so removal paths can ask for an id without adding names.
     */
    fun nameId(value: String): Long? = nameIdByValue.get(value)
    fun nameValue(nameId: Long): String? = nameById.get(nameId)

    // --- String Key Helpers ---

    fun arityBucketKey(nameId: Long, argCount: Int): String = "$nameId:$argCount"
    /**
     * All composite keys are colon-joined decimal ids. For example, ownerTypeId 5, nameId 9 and
     * argCount 2 give "5:9:2" from extOwnerNameArityKey.
     */
    fun importHintKey(fileId: Long, nameId: Long): String = "$fileId:$nameId"
    fun extOwnerNameArityKey(ownerTypeId: Long, nameId: Long, argCount: Int): String = "$ownerTypeId:$nameId:$argCount"
    fun extOwnerNameKey(ownerTypeId: Long, nameId: Long): String = "$ownerTypeId:$nameId"
    fun extArtifactScopeKey(artifactId: Long, scopeId: Long): String = "$artifactId:$scopeId"

    /**
     * Built from the file id, start line, start column and end column. File 7 with a range
     * starting at line0 3, col0 10 and ending at col0 15 gives "7:3:10:15".
     */
    fun compilerResolutionKey(fileId: Long, nameRange: Range): String =
        "$fileId:${nameRange.start.line0}:${nameRange.start.col0}:${nameRange.end.col0}"

    private fun normalizeStoreFile(storeFile: Path): Path = storeFile.toAbsolutePath().normalize()

    // --- Integrity & Maintenance ---

    fun setLayoutMarker() {
        // Stamps the layout this class reads and writes; requireCompatibleLayout checks for
        // exactly this value.
        meta.put(META_LAYOUT, LAYOUT_SQLITE_V6)
    }

    fun requireCompatibleLayout() {
        // A store with no marker yet gives null here and fails the check as well, so
        // setLayoutMarker must run on a new store before this is called.
        val layout = meta.get(META_LAYOUT)
        check(layout == LAYOUT_SQLITE_V6) {
            "Incompatible store layout '$layout'. Expected '$LAYOUT_SQLITE_V6'; delete file and re-index"
        }
    }

    /**
     * A snapshot of the two counters; they keep growing and are never reset here.
     */
    fun ioStats(): StoreIoStats = StoreIoStats(reads = readOps.get(), writes = writeOps.get())

    fun hotMethodAt(relPath: String, line1: Int): MethodDecl? {
        readOps.incrementAndGet()
        // Delegates straight to the hot tables with no legacy fallback, unlike
        // hotMethodsByOwnerTypeId and hotMethodsByName.
        return hotTables.findMethodAt(relPath, line1)
    }

    fun hotMethodsByFqn(fqn: String): List<MethodDecl> {
        readOps.incrementAndGet()
        return hotTables.findMethodsByFqn(fqn)
    }

    fun hotMethodsByOwnerTypeId(ownerTypeId: Long): List<MethodDecl> {
        readOps.incrementAndGet()
        if (hotTables.isAvailable()) return hotTables.findMethodsByOwnerTypeId(ownerTypeId)
        // Without hot tables, every legacy method id is loaded and filtered, so cost grows with
        // the whole method count. Results are ordered by fqn to match the hot query.
        return methodById.keys.asSequence()
            .mapNotNull(::getMethod)
            .filter { it.ownerTypeId == ownerTypeId }
            .sortedBy { it.fqn }
            .toList()
    }

    fun hotMethodsByName(name: String): List<MethodDecl> {
        readOps.incrementAndGet()
        if (hotTables.isAvailable()) return hotTables.findMethodsByName(name)
        // The fallback uses the methodIdsByName index. Ids whose method cannot be loaded are
        // skipped.
        return getPackedLong(methodIdsByName, name).asSequence()
            .mapNotNull(::getMethod)
            .sortedBy { it.fqn }
            .toList()
    }

    fun hotTypeByFqn(fqn: String): TypeSymbol? {
        readOps.incrementAndGet()
        return hotTables.findTypeByFqn(fqn)
    }

    fun hotTypePartsByFqn(fqn: String): List<TypePart> {
        readOps.incrementAndGet()
        return hotTables.findTypePartsByFqn(fqn)
    }

    fun hotRefsInFile(relPath: String): List<Ref> {
        readOps.incrementAndGet()
        return hotTables.findRefsInFile(relPath)
    }

    fun putImportHints(rows: Collection<ImportHintRecord>) {
        // An empty batch returns before touching the write counter or the hot tables.
        if (rows.isEmpty()) return
        writeOps.addAndGet(rows.size.toLong())
        // Converted to SqlImportHintRow before handing to the hot tables. fileId, calleeName and
        // qualifierText are the only fields carried over.
        hotTables.upsertImportHints(rows.map { SqlImportHintRow(it.fileId, it.calleeName, it.qualifierText) })
    }

    fun deleteImportHint(fileId: Long, calleeName: String, qualifierText: String) {
        writeOps.incrementAndGet()
        hotTables.deleteImportHint(fileId, calleeName, qualifierText)
    }

    fun loadImportHintsForFile(fileId: Long): Map<String, Set<String>> {
        readOps.incrementAndGet()
        return hotTables.loadImportHints(fileId)
    }

    fun loadImportHintsForFile(fileId: Long, calleeName: String): Set<String> {
        readOps.incrementAndGet()
        return hotTables.loadImportHints(fileId, calleeName)
    }

    fun hotRefsByCallerMethodId(callerMethodId: Long): List<Ref> {
        readOps.incrementAndGet()
        return hotTables.loadRefsByCallerMethodId(callerMethodId)
    }

    fun ensureHotIndexes() {
        writeOps.incrementAndGet()
        hotTables.ensureIndexes()
    }

    fun getCompilerResolution(fileId: Long, nameRange: Range): CompilerResolution? {
        // Returns null without reading when the overlay table was absent at construction.
        if (!compilerResolutionOverlayAvailable) return null
        readOps.incrementAndGet()
        return compilerResolutionByFileAndNameRange.get(compilerResolutionKey(fileId, nameRange))
            ?.let(CompilerResolutionCodec::decode)
    }

    fun getCompilerResolution(rawRef: RawRef): CompilerResolution? {
        if (!compilerResolutionOverlayAvailable) return null
        // The per-ref map wins when present. Otherwise the file-and-range entry is used only if it
        // names this raw ref as its source, so a resolution stored for another ref at the same
        // range, or one with no source ref, is not returned.
        if (compilerResolutionBySourceRefIdAvailable) {
            compilerResolutionBySourceRefId.get(rawRef.id)
                ?.let(CompilerResolutionCodec::decode)
                ?.let { resolution -> return resolution }
        }
        return getCompilerResolution(rawRef.fileId, rawRef.calleeNameRange)
            ?.takeIf { resolution -> resolution.sourceRefId == rawRef.id }
    }

    fun putCompilerResolution(fileId: Long, nameRange: Range, resolution: CompilerResolution) {
        // A resolution that already names its source ref goes through the scoped overload, which
        // also maintains the per-ref map and reverse index.
        resolution.sourceRefId?.let { sourceRefId ->
            putCompilerResolution(sourceRefId, fileId, nameRange, resolution)
            return
        }
        // Called before any write so a stale reverse index is rebuilt first; the following
        // removals then find the old entries.
        ensureCompilerResolutionReverseIndex()
        writeOps.incrementAndGet()
        // If the entry being replaced belonged to some ref, that ref's per-ref copy and reverse
        // entries are dropped. The new, unscoped value then replaces it at the same key.
        getCompilerResolution(fileId, nameRange)?.sourceRefId?.let { oldRefId ->
            compilerResolutionBySourceRefId.remove(oldRefId)
            removeCompilerResolutionReverseIndexForRef(oldRefId)
        }
        compilerResolutionByFileAndNameRange.put(
            compilerResolutionKey(fileId, nameRange),
            CompilerResolutionCodec.encode(resolution),
        )
    }

    /**
     * Writes the resolution under both its range key and its ref id, and keeps the reverse index
     * in step.
     */
    fun putCompilerResolution(
        sourceRefId: Long,
        fileId: Long,
        nameRange: Range,
        resolution: CompilerResolution,
    ) {
        ensureCompilerResolutionReverseIndex()
        writeOps.incrementAndGet()
        // The stored copy always carries sourceRefId, whatever the caller's resolution held.
        val scoped = resolution.copy(sourceRefId = sourceRefId)
        compilerResolutionByFileAndNameRange.put(
            compilerResolutionKey(fileId, nameRange),
            CompilerResolutionCodec.encode(scoped),
        )
        compilerResolutionBySourceRefId.put(sourceRefId, CompilerResolutionCodec.encode(scoped))
        // Must run before the append below. It uses the ref's previous target to delete the old
        // reverse entry; after the append it would delete the new one.
        removeCompilerResolutionReverseIndexForRef(sourceRefId)
        // A resolution with no target decl leaves the ref out of the reverse index entirely.
        scoped.targetDeclId?.let { targetDeclId ->
            appendPackedLong(compilerSourceRefIdsByTargetDeclId, targetDeclId, sourceRefId)
            compilerResolvedTargetDeclIdByRefId.put(sourceRefId, targetDeclId)
        }
    }

    /**
     * Overlay entries come first and per-ref entries second. When both exist for one ref id, the
     * per-ref value replaces the overlay one in the map being built.
     */
    private fun scopedCompilerResolutions(): Map<Long, CompilerResolution> =
        buildMap {
            if (compilerResolutionOverlayAvailable) {
                compilerResolutionByFileAndNameRange.values.asSequence()
                    .map(CompilerResolutionCodec::decode)
                    .forEach { resolution ->
                        resolution.sourceRefId?.let { sourceRefId -> put(sourceRefId, resolution) }
                    }
            }
            if (compilerResolutionBySourceRefIdAvailable) {
                compilerResolutionBySourceRefId.entries.forEach { (sourceRefId, bytes) ->
                    put(sourceRefId, CompilerResolutionCodec.decode(bytes))
                }
            }
        }

    // Rebuilds the per-ref reverse index once, then marks it as current in the metadata
    private fun ensureCompilerResolutionReverseIndex(): Boolean {
        // Returns false when the reverse tables are missing or the store is read-only and the
        // marker is absent. Callers then fall back to a full scan.
        if (!compilerResolutionReverseIndexAvailable) return false
        if (meta.get("compilerResolution.reverseIndex") == "per-ref-v2") {
            return true
        }
        if (effectiveProfile == StoreProfile.ANALYSIS_READ_ONLY) return false
        // Both reverse maps are emptied and refilled from every scoped resolution. The per-ref map
        // is rewritten at the same time, so overlay-only entries gain a per-ref copy.
        compilerSourceRefIdsByTargetDeclId.clear()
        compilerResolvedTargetDeclIdByRefId.clear()
        scopedCompilerResolutions().forEach { (sourceRefId, resolution) ->
            compilerResolutionBySourceRefId.put(sourceRefId, CompilerResolutionCodec.encode(resolution))
            resolution.targetDeclId?.let { targetDeclId ->
                appendPackedLong(compilerSourceRefIdsByTargetDeclId, targetDeclId, sourceRefId)
                compilerResolvedTargetDeclIdByRefId.put(sourceRefId, targetDeclId)
            }
        }
        // Written last, so a rebuild that stops partway leaves the marker unset and is redone on
        // the next call.
        meta.put("compilerResolution.reverseIndex", "per-ref-v2")
        return true
    }

    fun compilerCallerMethodIdsForTarget(targetDeclId: Long): LongArray {
        // With the index, only the packed ref ids for this target are read. Without it, every
        // scoped resolution is decoded and filtered.
        val sourceRefIds = if (ensureCompilerResolutionReverseIndex()) {
            getPackedLong(compilerSourceRefIdsByTargetDeclId, targetDeclId).asSequence()
        } else {
            scopedCompilerResolutions().asSequence()
                .filter { (_, resolution) -> resolution.targetDeclId == targetDeclId }
                .map { (sourceRefId, _) -> sourceRefId }
        }
        // Each source ref is mapped to its raw ref's caller method. Missing raw refs and refs with
        // no caller are skipped, and duplicate callers are collapsed into a sorted array.
        return sourceRefIds
            .mapNotNull(::getRawRef)
            .mapNotNull { rawRef -> rawRef.callerMethodId }
            .distinct()
            .sorted()
            .toList()
            .toLongArray()
    }

    fun clearCompilerResolutionOverlay() {
        // Does nothing on a read-only store or when the overlay table is absent. The reverse maps
        // are cleared only when their tables exist.
        if (!compilerResolutionOverlayAvailable || effectiveProfile == StoreProfile.ANALYSIS_READ_ONLY) return
        writeOps.incrementAndGet()
        compilerResolutionByFileAndNameRange.clear()
        compilerResolutionBySourceRefId.clear()
        if (compilerResolutionReverseIndexAvailable) {
            compilerSourceRefIdsByTargetDeclId.clear()
            compilerResolvedTargetDeclIdByRefId.clear()
        }
    }

    fun removeFileGraph(relPath: String): Boolean {
        // Returns false for an unknown path, before anything is removed.
        val fileId = fileIdByRelPath.get(relPath) ?: return false

        // References go first, while refIdsByFileId still lists them. removeRefRecord uses each
        // loaded Ref to clean the caller and callee-name indexes, and skips those when the ref
        // cannot be loaded.
        getPackedLong(refIdsByFileId, fileId).forEach { refId ->
            val ref = getRef(refId)
            removeRefRecord(refId, ref)
        }
        refIdsByFileId.remove(fileId)
        parseFailuresByFileId.remove(fileId)

        // Method ids for the file come from its encoded method-range list. A file with no list
        // yields no method removals.
        val methodIds = methodRangesByFileId.get(fileId)
            ?.let(MethodRangeListCodec::decode)
            ?.map { it.methodId }
            ?: emptyList()
        methodIds.forEach { methodId ->
            val method = getMethod(methodId)
            removeMethodRecord(methodId, method)
        }
        methodRangesByFileId.remove(fileId)

        // Owning type ids are collected while parts are removed, so each type can be checked once
        // after all of this file's parts are gone.
        val affectedTypeIds = linkedSetOf<Long>()
        getPackedLong(typePartIdsByFileId, fileId).forEach { typePartId ->
            val typePart = getTypePart(typePartId)
            typePart?.let { affectedTypeIds += it.typeId }
            removeTypePartRecord(typePartId, typePart)
        }
        typePartIdsByFileId.remove(fileId)

        // A type is deleted only when no part remains under its id. For example, a type split
        // across two files survives removal of one of them.
        affectedTypeIds.forEach { typeId ->
            if (getPackedLong(typePartIdsByTypeId, typeId).isEmpty()) {
                // A type that keeps parts in other files keeps its build-scope mapping too.
                typeScopeIdByTypeId.remove(typeId)
                val type = getTypeSymbol(typeId)
                removeTypeRecord(typeId, type)
            }
        }

        // The file-level records are removed last, after everything that was found through the
        // file id.
        fileScopeIdByFileId.remove(fileId)
        fileById.remove(fileId)
        fileIdByRelPath.remove(relPath)
        hotTables.deleteSourceFile(fileId)
        // Runs after refIdsByFileId has been removed above.
        removeCompilerResolutionOverlayForFile(fileId)
        return true
    }

    private fun removeCompilerResolutionOverlayForFile(fileId: Long) {
        // Same guard as clearCompilerResolutionOverlay: no write on a read-only store or when the
        // overlay table is absent.
        if (!compilerResolutionOverlayAvailable || effectiveProfile == StoreProfile.ANALYSIS_READ_ONLY) return
        writeOps.incrementAndGet()
        synchronized(sqliteLock) {
            // Deletes by key prefix in one statement instead of per key. For fileId 42 the pattern
            // "42:%" matches "42:3:10:15" but not "420:3:10:15", because the colon follows the id.
            connection.prepareStatement(
                "DELETE FROM \"map_compilerResolutionByFileAndNameRange\"\n" +
                    "WHERE k LIKE ?",
            ).use { statement ->
                statement.setString(1, "$fileId:%")
                statement.executeUpdate()
            }
        }
        // Per-ref copies are keyed by ref id, not file id, so they are found through the file's
        // ref index.
        getPackedLong(refIdsByFileId, fileId).forEach { refId ->
            compilerResolutionBySourceRefId.remove(refId)
        }
    }

    private fun removeCompilerResolutionReverseIndexForRef(refId: Long) {
        // May trigger the one-off rebuild first. When the index is unusable, nothing is removed.
        if (!ensureCompilerResolutionReverseIndex()) return
        // The ref's single target is looked up and removed, and only that target's packed list is
        // updated.
        compilerResolvedTargetDeclIdByRefId.remove(refId)?.let { targetDeclId ->
            removePackedLong(compilerSourceRefIdsByTargetDeclId, targetDeclId, refId)
        }
    }

    fun clearDerivedResolutionState() {
        // Only a new random UUID is written under the graph epoch key; no other state is cleared
        // by this call.
        meta.put(META_GRAPH_EPOCH, UUID.randomUUID().toString())
    }

    fun commit() {
        synchronized(sqliteLock) {
            // Skipped on read-only stores, auto-commit connections and closed connections, so it
            // is harmless to call repeatedly.
            if (effectiveProfile != StoreProfile.ANALYSIS_READ_ONLY && !connection.autoCommit && !connection.isClosed) {
                connection.commit()
            }
        }
    }

    fun analyze() {
        synchronized(sqliteLock) {
            // SQLite ANALYZE gathers table and index statistics for the query planner.
            connection.createStatement().use { statement ->
                statement.execute("ANALYZE")
            }
        }
    }

    // --- Internal Cleanup ---

    private fun removeTypePartRecord(typePartId: Long, typePart: TypePart?) {
        // The per-type part index is updated only when the part could be loaded, since its type id
        // comes from the part.
        hotTables.deleteTypePart(typePartId)
        typePartById.remove(typePartId)
        if (typePart != null) {
            removePackedLong(typePartIdsByTypeId, typePart.typeId, typePartId)
        }
    }

    /**
     * The fqn and simple-name indexes need the loaded symbol. With a null type, only the id-keyed
     * records are removed.
     */
    private fun removeTypeRecord(typeId: Long, type: TypeSymbol?) {
        hotTables.deleteType(typeId)
        typeById.remove(typeId)
        typeCoreById.remove(typeId)
        extendsOutByTypeId.remove(typeId)
        extendsInByTypeId.remove(typeId)
        if (type != null) {
            typeIdByFqn.remove(type.fqn)
            removePackedLong(typeIdsBySimpleName, type.simpleName, typeId)
        }
        typePartIdsByTypeId.remove(typeId)
        typeScopeIdByTypeId.remove(typeId)
    }

    private fun removeMethodRecord(methodId: Long, method: MethodDecl?) {
        // The id-keyed records are removed unconditionally; the name-based indexes below need the
        // loaded MethodDecl.
        hotTables.deleteMethod(methodId)
        methodById.remove(methodId)
        methodCoreById.remove(methodId)
        methodSigById.remove(methodId)
        methodScopeIdByMethodId.remove(methodId)
        if (method != null) {
            removePackedLong(methodIdsByFqn, method.fqn, methodId)
            removePackedLong(methodIdsByName, method.name, methodId)
            nameId(method.name)?.let { methodNameId ->
                removePackedLong(methodIdsByNameId, methodNameId, methodId)
                // The method is removed from every arity bucket from required to total params.
                // With requiredParams 1 and totalParams 3, the keys are nameId:1, nameId:2 and
                // nameId:3. coerceAtLeast keeps the range valid if required is negative or total
                // is below required.
                val minArity = method.sig.requiredParams.coerceAtLeast(0)
                val maxArity = method.sig.totalParams.coerceAtLeast(minArity)
                for (arity in minArity..maxArity) {
                    removePackedLong(methodIdsByNameIdArityBucket, arityBucketKey(methodNameId, arity), methodId)
                }
                // Varargs methods also sit in the bucket keyed by arity -1.
                if (method.sig.hasVarargs) {
                    removePackedLong(methodIdsByNameIdArityBucket, arityBucketKey(methodNameId, -1), methodId)
                }
            }
        }
    }

    private fun removeRefRecord(refId: Long, ref: Ref?) {
        // Reverse-index and per-ref resolution cleanup runs before the early return, so it happens
        // even when the Ref itself could not be loaded.
        removeCompilerResolutionReverseIndexForRef(refId)
        compilerResolutionBySourceRefId.remove(refId)
        hotTables.deleteRef(refId)
        refById.remove(refId)
        rawRefById.remove(refId)
        if (ref == null) return
        val callerMethodId = ref.callerMethodId
        if (callerMethodId != null) {
            removePackedLong(refIdsByCallerMethodId, callerMethodId, refId)
            removePackedLong(rawRefIdsByCallerMethodId, callerMethodId, refId)
        }
        // nameId only looks up, so a callee name that was never interned skips all name-keyed
        // cleanup.
        val calleeNameId = nameId(ref.calleeName)
        if (calleeNameId != null) {
            removePackedLong(rawRefIdsByCalleeNameId, calleeNameId, refId)
            when {
                // With a caller, the caller is removed from the callee-name indexes, using the
                // ref's argument count as the arity bucket.
                callerMethodId != null -> {
                    removePackedLong(callerMethodIdsByCalleeNameId, calleeNameId, callerMethodId)
                    removePackedLong(callerMethodIdsByCalleeNameIdArityBucket, arityBucketKey(calleeNameId, ref.argCount), callerMethodId)
                }
                // Without a caller, only method references with a non-blank qualifier whose text
                // is an interned name drop their import hint. The hot row and the packed qualifier
                // id are both removed.
                ref.kind == RefKind.METHOD_REFERENCE -> {
                    val qualifier = ref.qualifierText?.trim()?.takeIf { it.isNotBlank() }
                    val qualifierNameId = qualifier?.let { nameId(it) }
                    if (qualifier != null && qualifierNameId != null) {
                        deleteImportHint(ref.fileId, ref.calleeName, qualifier)
                        removePackedLong(importHintsByFileAndNameId, importHintKey(ref.fileId, calleeNameId), qualifierNameId)
                    }
                }
                else -> Unit
            }
        }
    }

    private fun buildExternalResolverMethod(id: Long): ResolverMethod? {
        // Needs both the external method core and its owner type core; the type signature is
        // optional and only enriches fqn, param names and typeSig.
        val core = getExternalMethodCore(id) ?: return null
        val ownerType = getExternalTypeCore(core.ownerTypeId) ?: return null
        val sig = getExternalMethodTypeSig(id)
        return ResolverMethod(
            id = core.id,
            lang = ownerType.langFamily.toMethodLang(),
            fqn = externalMethodFqn(ownerType.fqn, core, sig),
            name = core.name,
            ownerTypeId = core.ownerTypeId,
            ownerTypeFqn = ownerType.fqn,
            module = ownerType.moduleOrAssembly,
            fileId = externalSyntheticFileId(core.id),
            sig = MethodSig(
                totalParams = core.totalParams,
                requiredParams = core.requiredParams,
                hasVarargs = core.hasVarargs,
                paramNames = normalizedParamNames(sig?.paramNames, core.totalParams),
            ),
            typeSig = sig?.typeSig,
            propertyAccessorDirection = core.propertyAccessorDirection,
        )
    }

    private fun buildExternalMethodDecl(id: Long): MethodDecl? {
        val method = buildExternalResolverMethod(id) ?: return null
        val zero = Loc(method.fileId, 0, 0)
        val one = Loc(method.fileId, 0, 1)
        val range = Range(zero, one)
        return MethodDecl(
            id = method.id,
            lang = method.lang,
            fqn = method.fqn,
            name = method.name,
            ownerTypeId = method.ownerTypeId,
            ownerTypeFqn = method.ownerTypeFqn,
            module = method.module,
            fileId = method.fileId,
            declRange = range,
            nameRange = range,
            bodyRange = range,
            sig = method.sig,
            typeSig = method.typeSig,
            propertyAccessorDirection = method.propertyAccessorDirection,
        )
    }

    private fun normalizedParamNames(paramNames: List<String?>?, totalParams: Int): List<String?> =
        if (totalParams <= 0) emptyList() else List(totalParams) { paramNames?.getOrNull(it) }

    // External methods get a negative synthetic file id derived from the method id
    private fun externalSyntheticFileId(methodId: Long): Long {
        val base = Hash64.hash64("EXT-F|$methodId")
        // The result is always negative. A negative hash is kept as is, and a non-negative one
        // maps to -(base) - 1, so 0 becomes -1 and Long.MAX_VALUE becomes Long.MIN_VALUE.
        return if (base < 0L) base else -(base) - 1L
    }

    private fun externalMethodFqn(ownerTypeFqn: String, core: ExternalMethodCore, sig: ExternalMethodTypeSig?): String {
        // Uses rendered parameter types when a signature has them. An absent or empty type list
        // falls back to the parameter count, so owner "a.B", method "m" and 2 params give
        // "a.B#m(2)".
        val params = sig?.typeSig?.paramTypes?.joinToString(",") { renderTypeHint(it) }?.takeIf { it.isNotBlank() }
            ?: core.totalParams.toString()
        return "$ownerTypeFqn#${core.name}($params)"
    }

    /**
     * Fields are joined with NUL characters and missing optional fields become empty strings. Two
     * aliases collide only when every listed field matches.
     */
    private fun externalPublicExportAliasIdentity(alias: ExternalPublicExportAlias): String =
        listOf(
            alias.moduleSpecifier,
            alias.exportedName,
            alias.targetExternalSymbolId.toString(),
            alias.sourcePath,
            alias.namespace.orEmpty(),
            alias.exportForm.name,
            alias.npmPackageName.orEmpty(),
            alias.npmPackageVersion.orEmpty(),
            alias.npmDeclarationPath.orEmpty(),
        ).joinToString("\u0000")

    /**
     * Same scheme as the alias identity, with the diagnostic reason included and a missing target
     * id written as an empty string.
     */
    private fun externalPublicExportAliasDiagnosticIdentity(
        diagnostic: ExternalPublicExportAliasDiagnostic,
    ): String =
        listOf(
            diagnostic.moduleSpecifier,
            diagnostic.exportedName,
            diagnostic.sourcePath,
            diagnostic.targetExternalSymbolId?.toString().orEmpty(),
            diagnostic.namespace.orEmpty(),
            diagnostic.exportForm.name,
            diagnostic.reason.name,
        ).joinToString("\u0000")

    private fun renderTypeHint(hint: TypeHint?): String {
        if (hint == null) return "?"
        val base = when (hint.kind) {
            TypeHintKind.PRIMITIVE -> hint.primitive?.name?.lowercase() ?: "?"
            // The text after the last colon, then after the last dot, is kept, so "x:a.b.List"
            // renders as "List". A blank result renders as "?".
            TypeHintKind.NAMED -> hint.fqn?.substringAfterLast(':')?.substringAfterLast('.')?.takeIf { it.isNotBlank() } ?: "?"
            // A type parameter without a name falls back to "T" plus its index, for example "T0",
            // or "T?" when the index is also missing.
            TypeHintKind.TYPE_PARAMETER -> hint.genericParamName ?: "T${hint.genericParamIndex ?: "?"}"
            TypeHintKind.ANY -> "any"
            TypeHintKind.UNKNOWN -> "?"
        }
        return buildString {
            append(base)
            // Named types with generic arity get a backtick and the arity, and arguments render
            // recursively. For example, named "a.Map" with arity 2 and type-parameter args K and V
            // gives "Map`2<K,V>".
            if (hint.kind == TypeHintKind.NAMED && hint.genericArity > 0) {
                append('`')
                append(hint.genericArity)
            }
            if (hint.args.isNotEmpty()) {
                append('<')
                append(hint.args.joinToString(",") { renderTypeHint(it) })
                append('>')
            }
            hint.arrayRanks.forEach { rank ->
                append('[')
                // Each array rank adds brackets with rank minus one commas, so rank 1 gives "[]"
                // and rank 2 gives "[,]". A trailing "?" marks nullability.
                repeat((rank - 1).coerceAtLeast(0)) { append(',') }
                append(']')
            }
            if (hint.isNullable) append("?")
        }
    }

    /**
     * Each external language family maps to one method language; the exhaustive when has no
     * fallback branch.
     */
    private fun ExternalLangFamily.toMethodLang(): Lang = when (this) {
        ExternalLangFamily.JVM -> Lang.JAVA
        ExternalLangFamily.DOTNET -> Lang.CSHARP
        ExternalLangFamily.NPM -> Lang.TYPESCRIPT
    }

    override fun close() {
        synchronized(sqliteLock) {
            if (!connection.isClosed) {
                // Pending work is committed before closing except on read-only stores. A second
                // close finds the connection closed and does nothing.
                if (effectiveProfile != StoreProfile.ANALYSIS_READ_ONLY && !connection.autoCommit) {
                    connection.commit()
                }
                connection.close()
            }
        }
    }

    /**
     * Every map shares this store's connection and lock. Only non-read-only profiles allow the
     * map's table to be created when missing.
     */
    private fun <K, V> persistentMap(
        name: String,
        keyCodec: SqliteCodec<K>,
        valueCodec: SqliteCodec<V>,
    ): PersistentMap<K, V> = SqlitePersistentMap(
        connection = connection,
        lock = sqliteLock,
        name = name,
        keyCodec = keyCodec,
        valueCodec = valueCodec,
        createIfMissing = effectiveProfile != StoreProfile.ANALYSIS_READ_ONLY,
    )

    private fun openConnection(storeFile: Path, profile: StoreProfile): Connection {
        if (profile == StoreProfile.ANALYSIS_READ_ONLY) {
            // A read-only store must already exist and fails fast otherwise; writable profiles
            // create the parent directories instead.
            check(Files.exists(storeFile)) { "Store file '$storeFile' does not exist" }
        } else {
            storeFile.parent?.let(Files::createDirectories)
        }
        // The SQLite JDBC URL takes the normalised absolute path from storeFilePath.
        val connection = DriverManager.getConnection("jdbc:sqlite:$storeFile")
        configureConnection(connection, profile)
        connection.autoCommit = false
        return connection
    }

    private fun configureConnection(connection: Connection, profile: StoreProfile) {
        connection.createStatement().use { statement ->
            statement.execute("PRAGMA foreign_keys=ON")
            statement.execute("PRAGMA temp_store=MEMORY")
            // busy_timeout makes SQLite wait up to 5000 ms on a locked database before reporting
            // it busy. mmap_size enables memory-mapped reads up to the given byte count.
            statement.execute("PRAGMA busy_timeout=5000")
            statement.execute("PRAGMA mmap_size=1073741824")
            when (profile) {
                StoreProfile.DEFAULT, StoreProfile.MUTABLE -> {
                    // WAL journaling with NORMAL sync, which lets readers work alongside the
                    // single writer. A negative cache_size is a size in KiB rather than a page
                    // count.
                    statement.execute("PRAGMA journal_mode=WAL")
                    statement.execute("PRAGMA synchronous=NORMAL")
                    statement.execute("PRAGMA cache_size=-131072")
                }
                StoreProfile.ANALYSIS_BUILD -> {
                    // With no rollback journal, no fsync and an exclusive lock, an interrupted
                    // write cannot be rolled back, and no other connection can use the file while
                    // this one holds it. The cache is twice the size used by the other profiles.
                    statement.execute("PRAGMA journal_mode=OFF")
                    statement.execute("PRAGMA synchronous=OFF")
                    statement.execute("PRAGMA locking_mode=EXCLUSIVE")
                    statement.execute("PRAGMA cache_size=-262144")
                }
                StoreProfile.ANALYSIS_READ_ONLY -> {
                    // query_only makes SQLite reject any statement that would write to the
                    // database.
                    statement.execute("PRAGMA query_only=ON")
                    statement.execute("PRAGMA cache_size=-131072")
                }
            }
        }
    }

    /**
     * Counts matching table names in sqlite_master and is true only when both reverse-index tables
     * are present.
     */
    private fun detectCompilerResolutionReverseIndexSchema(): Boolean {
        synchronized(sqliteLock) {
            connection.prepareStatement(
                """
                SELECT COUNT(*)
                FROM sqlite_master
                WHERE type = 'table' AND name IN (
                  'map_compilerSourceRefIdsByTargetDeclId',
                  'map_compilerResolvedTargetDeclIdByRefId'
                )
                """.trimIndent(),
            ).use { statement ->
                statement.executeQuery().use { resultSet ->
                    return resultSet.next() && resultSet.getInt(1) == 2
                }
            }
        }
    }

    /**
     * Counts exact name matches in sqlite_master, so a missing table gives 0 and false.
     */
    private fun detectPersistentMapSchema(tableName: String): Boolean {
        synchronized(sqliteLock) {
            connection.prepareStatement(
                "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
            ).use { statement ->
                statement.setString(1, tableName)
                statement.executeQuery().use { resultSet ->
                    return resultSet.next() && resultSet.getInt(1) == 1
                }
            }
        }
    }

    companion object {
        /**
         * Meta keys and the layout value written by setLayoutMarker and checked by
         * requireCompatibleLayout.
         */
        const val META_GRAPH_EPOCH = "graph.epoch"
        const val META_LAYOUT = "meta.layout"
        const val LAYOUT_SQLITE_V6 = "sqlite-v6"

        /**
         * Joins fqn and generic arity with "|", so "a.List" with arity 1 gives "a.List|1".
         */
        fun externalTypeIdentityKey(fqn: String, genericArity: Int): String = "$fqn|$genericArity"

        /**
         * Names a sibling file next to the store. "graph.sqlite" becomes
         * "graph.resolution-cache.sqlite", while "graph.db" becomes
         * "graph.db.resolution-cache.sqlite".
         */
        fun resolutionCachePathFor(storeFile: Path): Path {
            val normalized = storeFile.toAbsolutePath().normalize()
            val fileName = normalized.fileName.toString()
            val resolved = if (fileName.endsWith(".sqlite")) {
                fileName.removeSuffix(".sqlite") + ".resolution-cache.sqlite"
            } else {
                "$fileName.resolution-cache.sqlite"
            }
            return normalized.resolveSibling(resolved)
        }
    }
}
