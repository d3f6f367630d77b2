/*
 * Converts the store's model records to compact byte arrays and back, with one encode/decode pair
 * for each record type. Each encoder appends fields to a ByteArrayOutputStream through private
 * extension writers. The matching decoder walks the same bytes with a private Reader that advances
 * an offset, so the field order in each pair must stay identical. Numbers go through VarintCodec,
 * enums are stored by ordinal, and nullable values and nested records carry a presence flag first.
 * Several decoders substitute defaults once the payload has ended, and every public decoder
 * finishes with requireFullyRead, so leftover bytes make the decode fail.
 */
package renvonia.store.codec

import renvonia.api.ArgTypeHint
import renvonia.api.ArgTypeHintKind
import renvonia.api.CallArgHints
import renvonia.api.EdgeType
import renvonia.api.Lang
import renvonia.api.Loc
import renvonia.api.MatchKind
import renvonia.api.MethodDecl
import renvonia.api.MethodSig
import renvonia.api.MethodTypeSig
import renvonia.api.PrimitiveKind
import renvonia.api.PropertyAccessorDirection
import renvonia.api.Range
import renvonia.api.ReceiverExprKind
import renvonia.api.ReceiverKind
import renvonia.api.Ref
import renvonia.api.RefHint
import renvonia.api.RefKind
import renvonia.api.Resolution
import renvonia.api.SourceFile
import renvonia.api.SuperRef
import renvonia.api.TypeHint
import renvonia.api.TypeHintKind
import renvonia.api.TypeKind
import renvonia.api.TypePart
import renvonia.api.TypeSymbol
import renvonia.store.BuildScope
import renvonia.store.BuildScopeKind
import renvonia.store.ExternalArtifact
import renvonia.store.ExternalArtifactKind
import renvonia.store.ExternalCallableKind
import renvonia.store.ExternalExportForm
import renvonia.store.ExternalFieldCore
import renvonia.store.ExternalFieldTypeSig
import renvonia.store.ExternalLangFamily
import renvonia.store.ExternalMethodCore
import renvonia.store.ExternalMethodTypeSig
import renvonia.store.ExternalPropertyAccessors
import renvonia.store.ExternalPropertyCore
import renvonia.store.ExternalPropertyTypeSig
import renvonia.store.ExternalPublicExportAlias
import renvonia.store.ExternalPublicExportAliasDiagnostic
import renvonia.store.ExternalPublicExportAliasDiagnosticReason
import renvonia.store.ExternalSourceMeta
import renvonia.store.ExternalSymbolVisibility
import renvonia.store.ExternalTypeCore
import renvonia.store.MethodCore
import renvonia.store.MethodSigRecord
import renvonia.store.RawRef
import renvonia.store.TypeCore

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets

object HotModelCodec {
    /**
     * Entry lists for each enum, cached once so that readEnum and readNullableEnum can index them
     * by stored ordinal. Values are persisted by ordinal, so reordering or inserting entries in
     * any of these enums changes what already-written bytes decode to.
     */
    private val langs = Lang.entries
    private val typeKinds = TypeKind.entries
    private val refKinds = RefKind.entries
    private val propertyAccessorDirections = PropertyAccessorDirection.entries
    private val receiverKinds = ReceiverKind.entries
    private val receiverExprKinds = ReceiverExprKind.entries
    private val primitiveKinds = PrimitiveKind.entries
    private val typeHintKinds = TypeHintKind.entries
    private val edgeTypes = EdgeType.entries
    private val argTypeHintKinds = ArgTypeHintKind.entries
    private val externalLangFamilies = ExternalLangFamily.entries
    private val externalVisibilities = ExternalSymbolVisibility.entries
    private val externalCallableKinds = ExternalCallableKind.entries
    private val buildScopeKinds = BuildScopeKind.entries
    private val externalArtifactKinds = ExternalArtifactKind.entries
    private val externalExportForms = ExternalExportForm.entries
    private val externalPublicExportAliasDiagnosticReasons = ExternalPublicExportAliasDiagnosticReason.entries

    /**
     * The write order here (id, relPath, lang, contentHash64, lineCount) is the wire layout that
     * decodeSourceFile reads back. The 64 only sizes the initial buffer, which grows as needed.
     */
    fun encodeSourceFile(value: SourceFile): ByteArray {
        val out = ByteArrayOutputStream(64)
        out.writeLong(value.id)
        out.writeString(value.relPath)
        out.writeEnum(value.lang.ordinal)
        out.writeLong(value.contentHash64)
        out.writeInt(value.lineCount)
        return out.toByteArray()
    }

    fun decodeSourceFile(bytes: ByteArray): SourceFile {
        val reader = Reader(bytes)
        // Kotlin evaluates named arguments in the order they are written at the call site. Listing
        // them in encode order is what makes each read consume the right bytes, so reordering
        // these arguments would misread the payload.
        val decoded = SourceFile(
            id = reader.readLong(),
            relPath = reader.readString(),
            lang = reader.readEnum(langs),
            contentHash64 = reader.readLong(),
            lineCount = reader.readInt(),
        )
        // Bytes left over after the last field throw here instead of being silently ignored. This
        // catches a payload that was encoded by a different encoder or for a different record
        // type.
        reader.requireFullyRead()
        return decoded
    }

    fun encodeTypeSymbol(value: TypeSymbol): ByteArray {
        // Same shape as encodeTypeCore plus lang, which sits between id and fqn. The two payloads
        // are therefore not interchangeable, even though they share most fields.
        val out = ByteArrayOutputStream(96)
        out.writeLong(value.id)
        out.writeEnum(value.lang.ordinal)
        out.writeString(value.fqn)
        out.writeString(value.simpleName)
        out.writeString(value.module)
        out.writeEnum(value.kind.ordinal)
        return out.toByteArray()
    }

    fun decodeTypeSymbol(bytes: ByteArray): TypeSymbol {
        val reader = Reader(bytes)
        val decoded = TypeSymbol(
            id = reader.readLong(),
            lang = reader.readEnum(langs),
            fqn = reader.readString(),
            simpleName = reader.readString(),
            module = reader.readString(),
            kind = reader.readEnum(typeKinds),
        )
        reader.requireFullyRead()
        return decoded
    }

    fun encodeTypePart(value: TypePart): ByteArray {
        // Layout: three longs, two ranges, a count-prefixed list of SuperRef triples, and finally
        // the isPartial byte.
        val out = ByteArrayOutputStream(192)
        out.writeLong(value.id)
        out.writeLong(value.typeId)
        out.writeLong(value.fileId)
        out.writeRange(value.declRange)
        out.writeRange(value.nameRange)
        // The count tells decodeTypePart how many (rawText, simpleName, nameRange) triples follow.
        // An empty supers list writes only the count 0, and no entries follow it.
        out.writeUInt(value.supers.size)
        for (superRef in value.supers) {
            out.writeString(superRef.rawText)
            out.writeString(superRef.simpleName)
            out.writeRange(superRef.nameRange)
        }
        out.writeBoolean(value.isPartial)
        return out.toByteArray()
    }

    fun decodeTypePart(bytes: ByteArray): TypePart {
        val reader = Reader(bytes)
        val id = reader.readLong()
        val typeId = reader.readLong()
        val fileId = reader.readLong()
        val declRange = reader.readRange()
        val nameRange = reader.readRange()
        // The count is also used as the ArrayList capacity, so the list is sized exactly for the
        // entries that follow.
        val superCount = reader.readUInt()
        val supers = ArrayList<SuperRef>(superCount)
        repeat(superCount) {
            supers += SuperRef(
                rawText = reader.readString(),
                simpleName = reader.readString(),
                nameRange = reader.readRange(),
            )
        }
        // Every super must be consumed before isPartial, because it is the last byte in the
        // payload. That is why the list is built into locals first and isPartial is read inside
        // the constructor call.
        val decoded = TypePart(
            id = id,
            typeId = typeId,
            fileId = fileId,
            declRange = declRange,
            nameRange = nameRange,
            supers = supers,
            isPartial = reader.readBoolean(),
        )
        reader.requireFullyRead()
        return decoded
    }

    fun encodeMethodDecl(value: MethodDecl): ByteArray {
        // Layout: a fixed header through fileId, the two ranges, an optional bodyRange, the
        // MethodSig, the nullable MethodTypeSig block, and then the accessor direction as the
        // final field.
        val out = ByteArrayOutputStream(256)
        out.writeLong(value.id)
        out.writeEnum(value.lang.ordinal)
        out.writeString(value.fqn)
        out.writeString(value.name)
        out.writeNullableLong(value.ownerTypeId)
        out.writeString(value.ownerTypeFqn)
        out.writeString(value.module)
        out.writeLong(value.fileId)
        out.writeRange(value.declRange)
        out.writeRange(value.nameRange)
        out.writeNullableRange(value.bodyRange)
        out.writeMethodSig(value.sig)
        out.writeMethodTypeSig(value.typeSig)
        // Kept as the final field so that decodeMethodDecl can default it when the payload ends
        // right after typeSig.
        out.writeNullableEnum(value.propertyAccessorDirection?.ordinal)
        return out.toByteArray()
    }

    fun decodeMethodDecl(bytes: ByteArray): MethodDecl {
        val reader = Reader(bytes)
        // The arguments are read in the order written. If the bytes run out after typeSig,
        // propertyAccessorDirection becomes null instead of failing. When present, it is a
        // nullable enum whose tag 0 also means null.
        val decoded = MethodDecl(
            id = reader.readLong(),
            lang = reader.readEnum(langs),
            fqn = reader.readString(),
            name = reader.readString(),
            ownerTypeId = reader.readNullableLong(),
            ownerTypeFqn = reader.readString(),
            module = reader.readString(),
            fileId = reader.readLong(),
            declRange = reader.readRange(),
            nameRange = reader.readRange(),
            bodyRange = reader.readNullableRange(),
            sig = reader.readMethodSig(),
            typeSig = reader.readMethodTypeSig(),
            propertyAccessorDirection = if (reader.hasRemaining()) reader.readNullableEnum(propertyAccessorDirections) else null,
        )
        reader.requireFullyRead()
        return decoded
    }

    fun encodeRef(value: Ref): ByteArray {
        // Ref and RawRef share the header written by writeRefHeader. After it, Ref writes
        // resolution, hint, callArgHints, inferredMethodId, inferredByArgTypes and the direction.
        val out = ByteArrayOutputStream(384)
        writeRefHeader(
            out = out,
            id = value.id,
            langOrdinal = value.lang.ordinal,
            kindOrdinal = value.kind.ordinal,
            callerMethodId = value.callerMethodId,
            fileId = value.fileId,
            exprRange = value.exprRange,
            calleeName = value.calleeName,
            calleeNameRange = value.calleeNameRange,
            qualifierText = value.qualifierText,
            argCount = value.argCount,
            namedArgNames = value.namedArgNames,
        )
        // The resolution sits between the header and the hint here, while encodeRawRef writes the
        // hint right after the header. The two layouts therefore diverge after namedArgNames, and
        // neither decoder can read the other's bytes.
        out.writeResolution(value.resolution)
        out.writeRefHint(value.hint)
        out.writeCallArgHints(value.callArgHints)
        out.writeNullableLong(value.inferredMethodId)
        out.writeBoolean(value.inferredByArgTypes)
        out.writeNullableEnum(value.propertyAccessorDirection?.ordinal)
        return out.toByteArray()
    }

    fun decodeRef(bytes: ByteArray): Ref {
        // Reads each field into a local in exact wire order. This mirrors writeRefHeader followed
        // by the Ref-specific tail.
        val reader = Reader(bytes)
        val id = reader.readLong()
        val lang = reader.readEnum(langs)
        val kind = reader.readEnum(refKinds)
        val callerMethodId = reader.readNullableLong()
        val fileId = reader.readLong()
        val exprRange = reader.readRange()
        val calleeName = reader.readString()
        val calleeNameRange = reader.readRange()
        val qualifierText = reader.readNullableString()
        val argCount = reader.readInt()
        val namedArgNames = reader.readStringList()
        val resolution = reader.readResolution()
        val hint = reader.readRefHint()
        val callArgHints = reader.readCallArgHints()
        val inferredMethodId = reader.readNullableLong()
        val inferredByArgTypes = reader.readBoolean()
        // Defaults to null when the payload ends after inferredByArgTypes, matching the other
        // decoders that treat this as an optional trailing field.
        val propertyAccessorDirection = if (reader.hasRemaining()) reader.readNullableEnum(propertyAccessorDirections) else null

        // Argument order is free here because every value is already a local. Even though
        // propertyAccessorDirection is listed before the inferred fields, the reads above fixed
        // the wire order.
        val decoded = Ref(
            id = id,
            lang = lang,
            kind = kind,
            callerMethodId = callerMethodId,
            fileId = fileId,
            exprRange = exprRange,
            calleeName = calleeName,
            calleeNameRange = calleeNameRange,
            qualifierText = qualifierText,
            argCount = argCount,
            namedArgNames = namedArgNames,
            resolution = resolution,
            hint = hint,
            callArgHints = callArgHints,
            propertyAccessorDirection = propertyAccessorDirection,
            inferredMethodId = inferredMethodId,
            inferredByArgTypes = inferredByArgTypes,
        )
        reader.requireFullyRead()
        return decoded
    }

    fun encodeMethodCore(value: MethodCore): ByteArray {
        // Writes the same leading fields as encodeMethodDecl up to fileId, then goes straight to
        // the direction, with no ranges or signatures.
        val out = ByteArrayOutputStream(128)
        out.writeLong(value.id)
        out.writeEnum(value.lang.ordinal)
        out.writeString(value.fqn)
        out.writeString(value.name)
        out.writeNullableLong(value.ownerTypeId)
        out.writeString(value.ownerTypeFqn)
        out.writeString(value.module)
        out.writeLong(value.fileId)
        out.writeNullableEnum(value.propertyAccessorDirection?.ordinal)
        return out.toByteArray()
    }

    fun decodeMethodCore(bytes: ByteArray): MethodCore {
        val reader = Reader(bytes)
        // In-order named arguments. The direction is optional, as in decodeMethodDecl.
        val decoded = MethodCore(
            id = reader.readLong(),
            lang = reader.readEnum(langs),
            fqn = reader.readString(),
            name = reader.readString(),
            ownerTypeId = reader.readNullableLong(),
            ownerTypeFqn = reader.readString(),
            module = reader.readString(),
            fileId = reader.readLong(),
            propertyAccessorDirection = if (reader.hasRemaining()) reader.readNullableEnum(propertyAccessorDirections) else null,
        )
        reader.requireFullyRead()
        return decoded
    }

    fun encodeMethodSigRecord(value: MethodSigRecord): ByteArray {
        // Writes methodId followed by the same MethodSig and MethodTypeSig blocks that
        // encodeMethodDecl uses, so these helpers must change in step for both records.
        val out = ByteArrayOutputStream(256)
        out.writeLong(value.methodId)
        out.writeMethodSig(value.sig)
        out.writeMethodTypeSig(value.typeSig)
        return out.toByteArray()
    }

    fun decodeMethodSigRecord(bytes: ByteArray): MethodSigRecord {
        val reader = Reader(bytes)
        val decoded = MethodSigRecord(
            methodId = reader.readLong(),
            sig = reader.readMethodSig(),
            typeSig = reader.readMethodTypeSig(),
        )
        reader.requireFullyRead()
        return decoded
    }

    fun encodeTypeCore(value: TypeCore): ByteArray {
        // Same as encodeTypeSymbol without the lang field, so fqn directly follows id.
        val out = ByteArrayOutputStream(96)
        out.writeLong(value.id)
        out.writeString(value.fqn)
        out.writeString(value.simpleName)
        out.writeString(value.module)
        out.writeEnum(value.kind.ordinal)
        return out.toByteArray()
    }

    fun decodeTypeCore(bytes: ByteArray): TypeCore {
        val reader = Reader(bytes)
        val decoded = TypeCore(
            id = reader.readLong(),
            fqn = reader.readString(),
            simpleName = reader.readString(),
            module = reader.readString(),
            kind = reader.readEnum(typeKinds),
        )
        reader.requireFullyRead()
        return decoded
    }

    fun encodeExternalTypeCore(value: ExternalTypeCore): ByteArray {
        // Layout: a fixed head through kind, six nullable strings, and then three count-prefixed
        // lists (alias hints, generic parameter names, generic parameter defaults).
        val out = ByteArrayOutputStream(128)
        out.writeLong(value.id)
        out.writeEnum(value.langFamily.ordinal)
        out.writeString(value.fqn)
        out.writeString(value.simpleName)
        out.writeInt(value.genericArity)
        out.writeString(value.moduleOrAssembly)
        out.writeEnum(value.visibility.ordinal)
        out.writeEnum(value.kind.ordinal)
        // The six nullable strings are read back positionally in exactly this order: npm name, npm
        // version, maven group, maven artifact, maven version, npm declaration path. The
        // constructor in decodeExternalTypeCore lists them differently, which is why it uses
        // locals.
        out.writeNullableString(value.npmPackageName)
        out.writeNullableString(value.npmPackageVersion)
        out.writeNullableString(value.mavenGroupId)
        out.writeNullableString(value.mavenArtifactId)
        out.writeNullableString(value.mavenVersion)
        out.writeNullableString(value.npmDeclarationPath)
        // Each alias goes through writeTypeHint, which accepts null. decodeExternalTypeCore,
        // however, rejects a null alias entry.
        out.writeUInt(value.aliasAlternatives.size)
        for (alias in value.aliasAlternatives) {
            out.writeTypeHint(alias)
        }
        out.writeUInt(value.genericParameterNames.size)
        for (name in value.genericParameterNames) {
            out.writeString(name)
        }
        out.writeUInt(value.genericParameterDefaults.size)
        for (default in value.genericParameterDefaults) {
            out.writeTypeHint(default)
        }
        return out.toByteArray()
    }

    fun decodeExternalTypeCore(bytes: ByteArray): ExternalTypeCore {
        val reader = Reader(bytes)
        // The eight head fields are mandatory. Reading them into locals lets the constructor below
        // list arguments in any order.
        val id = reader.readLong()
        val langFamily = reader.readEnum(externalLangFamilies)
        val fqn = reader.readString()
        val simpleName = reader.readString()
        val genericArity = reader.readInt()
        val moduleOrAssembly = reader.readString()
        val visibility = reader.readEnum(externalVisibilities)
        val kind = reader.readEnum(typeKinds)
        // Trailing fields may be absent in shorter payloads.
        val npmPackageName = if (reader.hasRemaining()) reader.readNullableString() else null
        val npmPackageVersion = if (reader.hasRemaining()) reader.readNullableString() else null
        val mavenGroupId = if (reader.hasRemaining()) reader.readNullableString() else null
        val mavenArtifactId = if (reader.hasRemaining()) reader.readNullableString() else null
        val mavenVersion = if (reader.hasRemaining()) reader.readNullableString() else null
        val npmDeclarationPath = if (reader.hasRemaining()) reader.readNullableString() else null
        // Each list is read only if bytes remain. Once the payload ends, this list and every later
        // one become empty. Example: a payload that stops after mavenVersion yields
        // npmDeclarationPath null and three empty lists.
        val aliasAlternatives = if (reader.hasRemaining()) {
            val count = reader.readUInt()
            // buildList with the count as capacity, so the list is presized for the entries that
            // follow.
            buildList(count) {
                repeat(count) {
                    // An entry written with a false presence flag decodes as null. requireNotNull
                    // turns it into an IllegalArgumentException instead of storing it.
                    add(requireNotNull(reader.readTypeHint()))
                }
            }
        } else {
            emptyList()
        }
        val genericParameterNames = if (reader.hasRemaining()) {
            val count = reader.readUInt()
            buildList(count) {
                repeat(count) {
                    add(reader.readString())
                }
            }
        } else {
            emptyList()
        }
        // Unlike aliasAlternatives, entries decoded as null are added as they are. The list length
        // therefore always equals the written count.
        val genericParameterDefaults = if (reader.hasRemaining()) {
            val count = reader.readUInt()
            buildList(count) {
                repeat(count) {
                    add(reader.readTypeHint())
                }
            }
        } else {
            emptyList()
        }

        // Values are already in locals, so argument order here has no effect on decoding.
        val decoded = ExternalTypeCore(
            id = id,
            langFamily = langFamily,
            fqn = fqn,
            simpleName = simpleName,
            genericArity = genericArity,
            moduleOrAssembly = moduleOrAssembly,
            visibility = visibility,
            kind = kind,
            aliasAlternatives = aliasAlternatives,
            npmPackageName = npmPackageName,
            npmPackageVersion = npmPackageVersion,
            npmDeclarationPath = npmDeclarationPath,
            mavenGroupId = mavenGroupId,
            mavenArtifactId = mavenArtifactId,
            mavenVersion = mavenVersion,
            genericParameterNames = genericParameterNames,
            genericParameterDefaults = genericParameterDefaults,
        )
        reader.requireFullyRead()
        return decoded
    }

    fun encodeExternalMethodCore(value: ExternalMethodCore): ByteArray {
        // Layout: id, ownerTypeId, name, isStatic, visibility, requiredParams, totalParams,
        // hasVarargs, isConstructor, then the direction and callableKind as the two trailing
        // fields.
        val out = ByteArrayOutputStream(96)
        out.writeLong(value.id)
        out.writeLong(value.ownerTypeId)
        out.writeString(value.name)
        out.writeBoolean(value.isStatic)
        out.writeEnum(value.visibility.ordinal)
        out.writeInt(value.requiredParams)
        out.writeInt(value.totalParams)
        out.writeBoolean(value.hasVarargs)
        out.writeBoolean(value.isConstructor)
        out.writeNullableEnum(value.propertyAccessorDirection?.ordinal)
        out.writeEnum(value.callableKind.ordinal)
        return out.toByteArray()
    }

    fun decodeExternalMethodCore(bytes: ByteArray): ExternalMethodCore {
        val reader = Reader(bytes)
        // Both trailing fields fall back when the bytes run out. The direction becomes null, and
        // callableKind becomes ExternalCallableKind.METHOD. A payload ending right after the
        // direction keeps the direction and defaults only callableKind.
        val decoded = ExternalMethodCore(
            id = reader.readLong(),
            ownerTypeId = reader.readLong(),
            name = reader.readString(),
            isStatic = reader.readBoolean(),
            visibility = reader.readEnum(externalVisibilities),
            requiredParams = reader.readInt(),
            totalParams = reader.readInt(),
            hasVarargs = reader.readBoolean(),
            isConstructor = reader.readBoolean(),
            propertyAccessorDirection = if (reader.hasRemaining()) reader.readNullableEnum(propertyAccessorDirections) else null,
            callableKind = if (reader.hasRemaining()) reader.readEnum(externalCallableKinds) else ExternalCallableKind.METHOD,
        )
        reader.requireFullyRead()
        return decoded
    }

    fun encodeExternalMethodTypeSig(value: ExternalMethodTypeSig): ByteArray {
        // The typeSig block comes before the count-prefixed paramNames, and both are followed by
        // two nullable ints.
        val out = ByteArrayOutputStream(256)
        out.writeLong(value.methodId)
        out.writeMethodTypeSig(value.typeSig)
        // The paramNames count is written independently of typeSig.totalParams, so the two lengths
        // are not tied together by the encoder.
        out.writeUInt(value.paramNames.size)
        for (name in value.paramNames) {
            out.writeNullableString(name)
        }
        // Each nullable int is a presence byte followed, if present, by the signed value.
        out.writeNullableInt(value.memberGenericArity)
        out.writeNullableInt(value.declarationOrder)
        return out.toByteArray()
    }

    fun decodeExternalMethodTypeSig(bytes: ByteArray): ExternalMethodTypeSig {
        val reader = Reader(bytes)
        // methodId and typeSig are mandatory. Every later field is optional on read.
        val methodId = reader.readLong()
        val typeSig = reader.readMethodTypeSig()
        // When the payload ends right after typeSig, paramNames gets one null per parameter of
        // typeSig, or stays empty if typeSig is null. Example: totalParams 3 gives [null, null,
        // null].
        val paramNames: List<String?> = if (reader.hasRemaining()) {
            val paramCount = reader.readUInt()
            buildList(paramCount) {
                repeat(paramCount) {
                    add(reader.readNullableString())
                }
            }
        } else {
            List(typeSig?.totalParams ?: 0) { null }
        }
        // The same end-of-payload fallback applies. memberGenericArity and declarationOrder
        // default to null in order, so a payload with only the first of them keeps it.
        val memberGenericArity = if (reader.hasRemaining()) reader.readNullableInt() else null
        val declarationOrder = if (reader.hasRemaining()) reader.readNullableInt() else null
        val decoded = ExternalMethodTypeSig(
            methodId = methodId,
            typeSig = typeSig,
            paramNames = paramNames,
            memberGenericArity = memberGenericArity,
            declarationOrder = declarationOrder,
        )
        reader.requireFullyRead()
        return decoded
    }

    fun encodeExternalFieldCore(value: ExternalFieldCore): ByteArray {
        val out = ByteArrayOutputStream(96)
        // writeExternalMemberCore writes id, ownerTypeId, name, isStatic and visibility.
        // decodeExternalFieldCore and decodeExternalPropertyCore repeat those reads inline, so any
        // change to that helper must be mirrored in both.
        out.writeExternalMemberCore(
            id = value.id,
            ownerTypeId = value.ownerTypeId,
            name = value.name,
            isStatic = value.isStatic,
            visibility = value.visibility,
        )
        return out.toByteArray()
    }

    fun decodeExternalFieldCore(bytes: ByteArray): ExternalFieldCore {
        val reader = Reader(bytes)
        // Mirrors writeExternalMemberCore field by field, in call-site argument order.
        val decoded = ExternalFieldCore(
            id = reader.readLong(),
            ownerTypeId = reader.readLong(),
            name = reader.readString(),
            isStatic = reader.readBoolean(),
            visibility = reader.readEnum(externalVisibilities),
        )
        reader.requireFullyRead()
        return decoded
    }

    fun encodeExternalFieldTypeSig(value: ExternalFieldTypeSig): ByteArray {
        val out = ByteArrayOutputStream(96)
        // The type goes through writeTypeHint, so a null type becomes a single false flag byte.
        out.writeLong(value.fieldId)
        out.writeTypeHint(value.type)
        return out.toByteArray()
    }

    fun decodeExternalFieldTypeSig(bytes: ByteArray): ExternalFieldTypeSig {
        val reader = Reader(bytes)
        val decoded = ExternalFieldTypeSig(
            fieldId = reader.readLong(),
            type = reader.readTypeHint(),
        )
        reader.requireFullyRead()
        return decoded
    }

    fun encodeExternalPropertyCore(value: ExternalPropertyCore): ByteArray {
        val out = ByteArrayOutputStream(96)
        // Produces exactly the same layout as encodeExternalFieldCore, so the bytes alone carry
        // nothing that says which of the two records they hold.
        out.writeExternalMemberCore(
            id = value.id,
            ownerTypeId = value.ownerTypeId,
            name = value.name,
            isStatic = value.isStatic,
            visibility = value.visibility,
        )
        return out.toByteArray()
    }

    fun decodeExternalPropertyCore(bytes: ByteArray): ExternalPropertyCore {
        val reader = Reader(bytes)
        // Identical reads to decodeExternalFieldCore, differing only in the record type that is
        // built.
        val decoded = ExternalPropertyCore(
            id = reader.readLong(),
            ownerTypeId = reader.readLong(),
            name = reader.readString(),
            isStatic = reader.readBoolean(),
            visibility = reader.readEnum(externalVisibilities),
        )
        reader.requireFullyRead()
        return decoded
    }

    fun encodeExternalPropertyTypeSig(value: ExternalPropertyTypeSig): ByteArray {
        val out = ByteArrayOutputStream(96)
        // Same shape as encodeExternalFieldTypeSig: an id and then an optional type hint.
        out.writeLong(value.propertyId)
        out.writeTypeHint(value.type)
        return out.toByteArray()
    }

    fun decodeExternalPropertyTypeSig(bytes: ByteArray): ExternalPropertyTypeSig {
        val reader = Reader(bytes)
        val decoded = ExternalPropertyTypeSig(
            propertyId = reader.readLong(),
            type = reader.readTypeHint(),
        )
        reader.requireFullyRead()
        return decoded
    }

    fun encodeExternalPropertyAccessors(value: ExternalPropertyAccessors): ByteArray {
        val out = ByteArrayOutputStream(96)
        // Each accessor id is written as a presence flag plus a value, so a property with neither
        // accessor costs two flag bytes after the id.
        out.writeLong(value.propertyId)
        out.writeNullableLong(value.getterMethodId)
        out.writeNullableLong(value.setterMethodId)
        return out.toByteArray()
    }

    fun decodeExternalPropertyAccessors(bytes: ByteArray): ExternalPropertyAccessors {
        val reader = Reader(bytes)
        // Reads getter before setter, matching the encoder.
        val decoded = ExternalPropertyAccessors(
            propertyId = reader.readLong(),
            getterMethodId = reader.readNullableLong(),
            setterMethodId = reader.readNullableLong(),
        )
        reader.requireFullyRead()
        return decoded
    }

    fun encodeExternalSourceMeta(value: ExternalSourceMeta): ByteArray {
        // An id followed by three length-prefixed UTF-8 strings, with no optional fields.
        val out = ByteArrayOutputStream(192)
        out.writeLong(value.id)
        out.writeString(value.sourceKind)
        out.writeString(value.sourcePath)
        out.writeString(value.fingerprint)
        return out.toByteArray()
    }

    fun decodeExternalSourceMeta(bytes: ByteArray): ExternalSourceMeta {
        val reader = Reader(bytes)
        val decoded = ExternalSourceMeta(
            id = reader.readLong(),
            sourceKind = reader.readString(),
            sourcePath = reader.readString(),
            fingerprint = reader.readString(),
        )
        reader.requireFullyRead()
        return decoded
    }

    fun encodeExternalPublicExportAlias(value: ExternalPublicExportAlias): ByteArray {
        // The record has no id of its own. The layout starts with moduleSpecifier, and
        // targetExternalSymbolId comes third and is not nullable.
        val out = ByteArrayOutputStream(256)
        out.writeString(value.moduleSpecifier)
        out.writeString(value.exportedName)
        out.writeLong(value.targetExternalSymbolId)
        out.writeString(value.sourcePath)
        out.writeNullableString(value.namespace)
        out.writeEnum(value.exportForm.ordinal)
        out.writeNullableString(value.npmPackageName)
        out.writeNullableString(value.npmPackageVersion)
        out.writeNullableString(value.npmDeclarationPath)
        return out.toByteArray()
    }

    fun decodeExternalPublicExportAlias(bytes: ByteArray): ExternalPublicExportAlias {
        val reader = Reader(bytes)
        // All nine fields are required here. Unlike decodeExternalTypeCore, the npm strings have
        // no end-of-payload fallback.
        val decoded = ExternalPublicExportAlias(
            moduleSpecifier = reader.readString(),
            exportedName = reader.readString(),
            targetExternalSymbolId = reader.readLong(),
            sourcePath = reader.readString(),
            namespace = reader.readNullableString(),
            exportForm = reader.readEnum(externalExportForms),
            npmPackageName = reader.readNullableString(),
            npmPackageVersion = reader.readNullableString(),
            npmDeclarationPath = reader.readNullableString(),
        )
        reader.requireFullyRead()
        return decoded
    }

    fun encodeExternalPublicExportAliasDiagnostic(value: ExternalPublicExportAliasDiagnostic): ByteArray {
        // Differs from the alias layout: sourcePath comes before targetExternalSymbolId, the id is
        // nullable, and the reason enum is appended at the end.
        val out = ByteArrayOutputStream(192)
        out.writeString(value.moduleSpecifier)
        out.writeString(value.exportedName)
        out.writeString(value.sourcePath)
        out.writeNullableLong(value.targetExternalSymbolId)
        out.writeNullableString(value.namespace)
        out.writeEnum(value.exportForm.ordinal)
        out.writeEnum(value.reason.ordinal)
        return out.toByteArray()
    }

    fun decodeExternalPublicExportAliasDiagnostic(bytes: ByteArray): ExternalPublicExportAliasDiagnostic {
        val reader = Reader(bytes)
        // In-order reads. The reason must be a valid ordinal of
        // ExternalPublicExportAliasDiagnosticReason, or readEnum throws.
        val decoded = ExternalPublicExportAliasDiagnostic(
            moduleSpecifier = reader.readString(),
            exportedName = reader.readString(),
            sourcePath = reader.readString(),
            targetExternalSymbolId = reader.readNullableLong(),
            namespace = reader.readNullableString(),
            exportForm = reader.readEnum(externalExportForms),
            reason = reader.readEnum(externalPublicExportAliasDiagnosticReasons),
        )
        reader.requireFullyRead()
        return decoded
    }

    fun encodeBuildScope(value: BuildScope): ByteArray {
        // Layout: id, kind, nullable langFamily, name, nullable parentScopeId, then the metadata
        // count followed by key/value string pairs.
        val out = ByteArrayOutputStream(256)
        out.writeLong(value.id)
        out.writeEnum(value.kind.ordinal)
        out.writeNullableEnum(value.langFamily?.ordinal)
        out.writeString(value.name)
        out.writeNullableLong(value.parentScopeId)
        out.writeUInt(value.metadata.size)
        // Entries are written in sorted key order, so two equal maps produce the same bytes
        // regardless of their iteration order. Example: {b=2, a=1} is written as a, 1, b, 2.
        for ((key, metadataValue) in value.metadata.toSortedMap()) {
            out.writeString(key)
            out.writeString(metadataValue)
        }
        return out.toByteArray()
    }

    fun decodeBuildScope(bytes: ByteArray): BuildScope {
        val reader = Reader(bytes)
        val id = reader.readLong()
        val kind = reader.readEnum(buildScopeKinds)
        val langFamily = reader.readNullableEnum(externalLangFamilies)
        val name = reader.readString()
        val parentScopeId = reader.readNullableLong()
        val metadataCount = reader.readUInt()
        // Kotlin evaluates the key argument before the value, matching the key-then-value write
        // order. The built map keeps insertion order, so it iterates in the sorted order it was
        // written in.
        val metadata = buildMap<String, String>(metadataCount) {
            repeat(metadataCount) {
                put(reader.readString(), reader.readString())
            }
        }
        val decoded = BuildScope(
            id = id,
            kind = kind,
            langFamily = langFamily,
            name = name,
            parentScopeId = parentScopeId,
            metadata = metadata,
        )
        reader.requireFullyRead()
        return decoded
    }

    fun encodeExternalArtifact(value: ExternalArtifact): ByteArray {
        // Writes two mandatory enums (kind, then langFamily) followed by path and fingerprint.
        val out = ByteArrayOutputStream(192)
        out.writeLong(value.id)
        out.writeEnum(value.kind.ordinal)
        out.writeEnum(value.langFamily.ordinal)
        out.writeString(value.path)
        out.writeString(value.fingerprint)
        return out.toByteArray()
    }

    fun decodeExternalArtifact(bytes: ByteArray): ExternalArtifact {
        val reader = Reader(bytes)
        val decoded = ExternalArtifact(
            id = reader.readLong(),
            kind = reader.readEnum(externalArtifactKinds),
            langFamily = reader.readEnum(externalLangFamilies),
            path = reader.readString(),
            fingerprint = reader.readString(),
        )
        reader.requireFullyRead()
        return decoded
    }

    fun encodeRawRef(value: RawRef): ByteArray {
        // Shares writeRefHeader with encodeRef, then writes only the hint, callArgHints and the
        // direction. There is no resolution and there are no inferred fields.
        val out = ByteArrayOutputStream(320)
        writeRefHeader(
            out = out,
            id = value.id,
            langOrdinal = value.lang.ordinal,
            kindOrdinal = value.kind.ordinal,
            callerMethodId = value.callerMethodId,
            fileId = value.fileId,
            exprRange = value.exprRange,
            calleeName = value.calleeName,
            calleeNameRange = value.calleeNameRange,
            qualifierText = value.qualifierText,
            argCount = value.argCount,
            namedArgNames = value.namedArgNames,
        )
        // The hint follows namedArgNames directly here. This is the point where the RawRef layout
        // departs from the Ref layout.
        out.writeRefHint(value.hint)
        out.writeCallArgHints(value.callArgHints)
        out.writeNullableEnum(value.propertyAccessorDirection?.ordinal)
        return out.toByteArray()
    }

    fun decodeRawRef(bytes: ByteArray): RawRef {
        val reader = Reader(bytes)
        // Header reads are inlined in writeRefHeader's order, so a change there must be repeated
        // here and in decodeRef.
        val decoded = RawRef(
            id = reader.readLong(),
            lang = reader.readEnum(langs),
            kind = reader.readEnum(refKinds),
            callerMethodId = reader.readNullableLong(),
            fileId = reader.readLong(),
            exprRange = reader.readRange(),
            calleeName = reader.readString(),
            calleeNameRange = reader.readRange(),
            qualifierText = reader.readNullableString(),
            argCount = reader.readInt(),
            namedArgNames = reader.readStringList(),
            hint = reader.readRefHint(),
            callArgHints = reader.readCallArgHints(),
            propertyAccessorDirection = if (reader.hasRemaining()) reader.readNullableEnum(propertyAccessorDirections) else null,
        )
        reader.requireFullyRead()
        return decoded
    }

    private fun ByteArrayOutputStream.writeResolution(value: Resolution) {
        // Layout: kind, optional chosenMethodId, the count-prefixed candidate ids, and then two
        // signed ints.
        writeEnum(value.kind.ordinal)
        writeNullableLong(value.chosenMethodId)
        writeUInt(value.candidateMethodIds.size)
        for (candidateId in value.candidateMethodIds) {
            writeLong(candidateId)
        }
        writeInt(value.preNamedCandidateCount)
        writeInt(value.debugRankBucket)
    }

    private fun Reader.readResolution(): Resolution {
        // Looks up MatchKind.entries on every call instead of using a cached list like the other
        // enums. The ordinal check is the same either way.
        val kind = readEnum(MatchKind.entries)
        val chosenMethodId = readNullableLong()
        val candidateCount = readUInt()
        // LongArray's initializer runs for indices from 0 upward, so the candidate ids come back
        // in the order they were written.
        val candidateMethodIds = LongArray(candidateCount) { readLong() }
        val preNamedCandidateCount = readInt()
        val debugRankBucket = readInt()
        return Resolution(
            kind = kind,
            chosenMethodId = chosenMethodId,
            candidateMethodIds = candidateMethodIds,
            preNamedCandidateCount = preNamedCandidateCount,
            debugRankBucket = debugRankBucket,
        )
    }

    private fun ByteArrayOutputStream.writeMethodSig(sig: MethodSig) {
        // totalParams is written before requiredParams here, which is the reverse of
        // writeMethodTypeSig. Each reader mirrors its own writer, so the two must not be mixed up.
        writeInt(sig.totalParams)
        writeInt(sig.requiredParams)
        writeBoolean(sig.hasVarargs)
        // The paramNames count is separate from totalParams. Each name is a nullable string, so an
        // unnamed parameter costs one flag byte.
        writeUInt(sig.paramNames.size)
        for (paramName in sig.paramNames) {
            writeNullableString(paramName)
        }
    }

    private fun Reader.readMethodSig(): MethodSig {
        val totalParams = readInt()
        val requiredParams = readInt()
        val hasVarargs = readBoolean()
        val paramNameCount = readUInt()
        val paramNames = ArrayList<String?>(paramNameCount)
        repeat(paramNameCount) {
            paramNames += readNullableString()
        }
        return MethodSig(
            totalParams = totalParams,
            requiredParams = requiredParams,
            hasVarargs = hasVarargs,
            paramNames = paramNames,
        )
    }

    private fun ByteArrayOutputStream.writeMethodTypeSig(typeSig: MethodTypeSig?) {
        // A null signature is a single false byte. readMethodTypeSig returns null as soon as it
        // sees that byte.
        if (typeSig == null) {
            writeBoolean(false)
            return
        }
        writeBoolean(true)
        writeInt(typeSig.requiredParams)
        writeInt(typeSig.totalParams)
        writeBoolean(typeSig.isVarargs)
        // varargElementType is nullable even when isVarargs is true. writeTypeHint handles the
        // null with its own flag.
        writeTypeHint(typeSig.varargElementType)
        writeUInt(typeSig.paramTypes.size)
        for (paramType in typeSig.paramTypes) {
            writeTypeHint(paramType)
        }
        writeTypeHint(typeSig.returnType)
        writeBoolean(typeSig.isGeneric)
    }

    private fun Reader.readMethodTypeSig(): MethodTypeSig? {
        // Leading presence flag. Nothing else is consumed when it is false.
        if (!readBoolean()) return null
        val requiredParams = readInt()
        val totalParams = readInt()
        val isVarargs = readBoolean()
        val varargElementType = readTypeHint()
        val paramCount = readUInt()
        val paramTypes = ArrayList<TypeHint?>(paramCount)
        repeat(paramCount) {
            paramTypes += readTypeHint()
        }
        // returnType and isGeneric are read inside the call after the paramTypes loop has
        // finished. Kotlin's left-to-right argument evaluation is what keeps them in wire order.
        return MethodTypeSig(
            requiredParams = requiredParams,
            totalParams = totalParams,
            isVarargs = isVarargs,
            varargElementType = varargElementType,
            paramTypes = paramTypes,
            returnType = readTypeHint(),
            isGeneric = readBoolean(),
        )
    }

    private fun ByteArrayOutputStream.writeTypeHint(hint: TypeHint?) {
        // Recursive writer. Every hint, nested ones included, starts with a presence byte, so a
        // null argument inside args still occupies one byte.
        if (hint == null) {
            writeBoolean(false)
            return
        }
        writeBoolean(true)
        // kind is the first field after the flag, although TypeHint's constructor lists it last.
        // readTypeHint therefore reads it into a local first.
        writeEnum(hint.kind.ordinal)
        writeNullableString(hint.fqn)
        writeInt(hint.genericArity)
        writeNullableEnum(hint.primitive?.ordinal)
        writeNullableString(hint.genericParamName)
        writeNullableInt(hint.genericParamIndex)
        writeUInt(hint.args.size)
        // Nested args and intersection constituents recurse through this same method, so the
        // encoding depth follows the hint's nesting depth.
        for (arg in hint.args) {
            writeTypeHint(arg)
        }
        writeUInt(hint.intersectionConstituents.size)
        for (constituent in hint.intersectionConstituents) {
            writeTypeHint(constituent)
        }
        writeBoolean(hint.isNullable)
        // arrayDepth is written as the count, and then the values of arrayRanks follow.
        // readTypeHint reads exactly arrayDepth signed ints back.
        writeUInt(hint.arrayDepth)
        for (arrayRank in hint.arrayRanks) {
            writeInt(arrayRank)
        }
    }

    private fun Reader.readTypeHint(): TypeHint? {
        // Returns null on a false flag, which is also how a null nested entry written by
        // writeTypeHint is recognized.
        if (!readBoolean()) return null
        val kind = readEnum(typeHintKinds)
        val fqn = readNullableString()
        val genericArity = readInt()
        val primitive = readNullableEnum(primitiveKinds)
        val genericParamName = readNullableString()
        val genericParamIndex = readNullableInt()
        val argCount = readUInt()
        val args = ArrayList<TypeHint>(argCount)
        // Absent nested hints are skipped.
        repeat(argCount) {
            readTypeHint()?.let { arg -> args += arg }
        }
        // Intersection constituents use the same skipping as args. Example: a written count of 3
        // with one absent constituent yields a list of 2.
        val intersectionCount = readUInt()
        val intersectionConstituents = ArrayList<TypeHint>(intersectionCount)
        repeat(intersectionCount) {
            readTypeHint()?.let { constituent -> intersectionConstituents += constituent }
        }
        val isNullable = readBoolean()
        // arrayDepth both sizes and bounds the loop that reads the ranks, which become the hint's
        // arrayRanks.
        val arrayDepth = readUInt()
        val arrayRanks = ArrayList<Int>(arrayDepth)
        repeat(arrayDepth) {
            arrayRanks += readInt()
        }
        return TypeHint(
            fqn = fqn,
            genericArity = genericArity,
            primitive = primitive,
            genericParamName = genericParamName,
            genericParamIndex = genericParamIndex,
            args = args,
            intersectionConstituents = intersectionConstituents,
            isNullable = isNullable,
            arrayRanks = arrayRanks,
            kind = kind,
        )
    }

    private fun ByteArrayOutputStream.writeRefHint(hint: RefHint?) {
        // Layout: a presence flag, then fifteen fields in fixed order. Nullable strings, ints and
        // booleans each carry their own flag byte, and enums use the shifted nullable tag.
        if (hint == null) {
            writeBoolean(false)
            return
        }
        writeBoolean(true)
        writeEnum(hint.receiverKind.ordinal)
        writeNullableString(hint.receiverText)
        writeNullableString(hint.receiverTypeFqnHint)
        writeNullableString(hint.receiverTypeSimpleNameHint)
        writeEnum(hint.receiverExprKind.ordinal)
        writeNullableString(hint.receiverExprTypeFqnHint)
        writeNullableString(hint.receiverExprTypeSimpleNameHint)
        // The confidence is stored as an EdgeType ordinal, and readRefHint decodes it with the
        // cached edgeTypes list.
        writeNullableEnum(hint.receiverEvidenceConfidence?.ordinal)
        writeNullableString(hint.ownerTypeFqnContext)
        writeNullableBoolean(hint.isStaticContext)
        writeNullableInt(hint.argCount)
        writeBoolean(hint.isConstructor)
        writeBoolean(hint.isMethodRef)
        writeNullableString(hint.assignmentTargetName)
        // isDynamicDispatch is the final field of the hint. readRefHint gives it a default only
        // when the whole buffer has ended.
        writeBoolean(hint.isDynamicDispatch)
    }

    private fun Reader.readRefHint(): RefHint? {
        if (!readBoolean()) return null
        // Named arguments are evaluated in the order listed, which matches writeRefHint field by
        // field.
        return RefHint(
            receiverKind = readEnum(receiverKinds),
            receiverText = readNullableString(),
            receiverTypeFqnHint = readNullableString(),
            receiverTypeSimpleNameHint = readNullableString(),
            receiverExprKind = readEnum(receiverExprKinds),
            receiverExprTypeFqnHint = readNullableString(),
            receiverExprTypeSimpleNameHint = readNullableString(),
            receiverEvidenceConfidence = readNullableEnum(edgeTypes),
            ownerTypeFqnContext = readNullableString(),
            isStaticContext = readNullableBoolean(),
            argCount = readNullableInt(),
            isConstructor = readBoolean(),
            isMethodRef = readBoolean(),
            assignmentTargetName = readNullableString(),
            isDynamicDispatch = if (hasRemaining()) readBoolean() else false,
        )
    }

    private fun ByteArrayOutputStream.writeCallArgHints(hints: CallArgHints?) {
        // A null value writes only a false byte. Otherwise the positional hints come in list
        // order, followed by the named hints.
        if (hints == null) {
            writeBoolean(false)
            return
        }
        writeBoolean(true)
        writeUInt(hints.positional.size)
        for (positional in hints.positional) {
            writeArgTypeHint(positional)
        }
        // Named hints are written sorted by name, so equal maps always produce identical bytes.
        // Example: {y=…, x=…} is written x first.
        val namedEntries = hints.named.entries.sortedBy { it.key }
        writeUInt(namedEntries.size)
        for ((name, hint) in namedEntries) {
            writeString(name)
            writeArgTypeHint(hint)
        }
    }

    private fun Reader.readCallArgHints(): CallArgHints? {
        if (!readBoolean()) return null
        val positionalCount = readUInt()
        val positional = ArrayList<ArgTypeHint>(positionalCount)
        repeat(positionalCount) {
            positional += readArgTypeHint()
        }
        val namedCount = readUInt()
        // A LinkedHashMap keeps the sorted order in which the names were written.
        val named = LinkedHashMap<String, ArgTypeHint>(namedCount)
        repeat(namedCount) {
            // The index expression is evaluated before the assigned value, so the name is read
            // before its ArgTypeHint, matching the write order.
            named[readString()] = readArgTypeHint()
        }
        return CallArgHints(
            positional = positional,
            named = named,
        )
    }

    private fun ByteArrayOutputStream.writeArgTypeHint(hint: ArgTypeHint) {
        // Layout: kind, optional primitive, an optional nested TypeHint with its own flag, and an
        // optional confidence. The value itself is never null, so it has no outer presence byte.
        writeEnum(hint.kind.ordinal)
        writeNullableEnum(hint.primitive?.ordinal)
        writeTypeHint(hint.type)
        writeNullableEnum(hint.confidence?.ordinal)
    }

    private fun Reader.readArgTypeHint(): ArgTypeHint {
        // Reads in the same four-field order. confidence uses the EdgeType list, like RefHint's
        // receiverEvidenceConfidence.
        return ArgTypeHint(
            kind = readEnum(argTypeHintKinds),
            primitive = readNullableEnum(primitiveKinds),
            type = readTypeHint(),
            confidence = readNullableEnum(edgeTypes),
        )
    }


    private fun ByteArrayOutputStream.writeNullableRange(range: Range?) {
        // A flag byte precedes the range, so an absent bodyRange costs one byte.
        if (range == null) {
            writeBoolean(false)
            return
        }
        writeBoolean(true)
        writeRange(range)
    }

    private fun Reader.readNullableRange(): Range? {
        if (!readBoolean()) return null
        return readRange()
    }

    /**
     * A range is two Locs, and each Loc carries its own fileId. A range therefore writes the file
     * id twice, followed by the start and end line and column pairs.
     */
    private fun ByteArrayOutputStream.writeRange(range: Range) {
        writeLoc(range.start)
        writeLoc(range.end)
    }

    private fun Reader.readRange(): Range {
        // start is read before end, in argument order.
        return Range(
            start = readLoc(),
            end = readLoc(),
        )
    }

    private fun ByteArrayOutputStream.writeLoc(loc: Loc) {
        // Each Loc is written as fileId, line0, col0, using the signed writers, so negative
        // coordinates are still representable.
        writeLong(loc.fileId)
        writeInt(loc.line0)
        writeInt(loc.col0)
    }

    private fun Reader.readLoc(): Loc {
        return Loc(
            fileId = readLong(),
            line0 = readInt(),
            col0 = readInt(),
        )
    }

    private fun ByteArrayOutputStream.writeStringList(values: List<String>) {
        // A count followed by that many non-null strings. The reader returns an empty list when
        // the count is 0.
        writeUInt(values.size)
        for (value in values) {
            writeString(value)
        }
    }

    private fun Reader.readStringList(): List<String> {
        val count = readUInt()
        // Presized to the written count. Strings are appended in the written order.
        val out = ArrayList<String>(count)
        repeat(count) {
            out += readString()
        }
        return out
    }

    /**
     * Used for sizes, byte lengths and enum tags, which are all non-negative by construction.
     * Signed values go through writeInt instead.
     */
    private fun ByteArrayOutputStream.writeUInt(value: Int) {
        VarintCodec.writeUInt(this, value)
    }

    private fun ByteArrayOutputStream.writeInt(value: Int) {
        // The signed value is mapped through VarintCodec.zigZagEncodeInt before the unsigned
        // write. Reader.readInt applies zigZagDecodeInt, so these two must always be paired.
        VarintCodec.writeUInt(this, VarintCodec.zigZagEncodeInt(value))
    }

    private fun ByteArrayOutputStream.writeLong(value: Long) {
        // The Long counterpart of writeInt. Reader.readLong undoes it with zigZagDecodeLong.
        VarintCodec.writeULong(this, VarintCodec.zigZagEncodeLong(value))
    }

    private fun ByteArrayOutputStream.writeNullableLong(value: Long?) {
        // A flag byte, then the value only when present. Reader.readNullableLong checks the flag
        // before reading.
        if (value == null) {
            writeBoolean(false)
            return
        }
        writeBoolean(true)
        writeLong(value)
    }

    private fun ByteArrayOutputStream.writeNullableInt(value: Int?) {
        // Same flag-then-value shape for Int, matched by Reader.readNullableInt.
        if (value == null) {
            writeBoolean(false)
            return
        }
        writeBoolean(true)
        writeInt(value)
    }

    private fun ByteArrayOutputStream.writeNullableBoolean(value: Boolean?) {
        // A null costs one byte and a present value costs two: the flag and then the boolean
        // itself.
        if (value == null) {
            writeBoolean(false)
            return
        }
        writeBoolean(true)
        writeBoolean(value)
    }

    private fun ByteArrayOutputStream.writeEnum(ordinal: Int) {
        // Plain ordinals start at 0 with no null marker. Use writeNullableEnum whenever the field
        // can be null.
        writeUInt(ordinal)
    }

    // 0 marks null; present ordinals are stored shifted by one.
    private fun ByteArrayOutputStream.writeNullableEnum(ordinal: Int?) {
        if (ordinal == null) {
            writeUInt(0)
            return
        }
        // Example: ordinal 0 is written as tag 1 and ordinal 2 as tag 3. readNullableEnum
        // subtracts one after treating 0 as null.
        writeUInt(ordinal + 1)
    }

    private fun ByteArrayOutputStream.writeBoolean(value: Boolean) {
        // Writes one raw byte without VarintCodec. Reader.readBoolean treats any nonzero byte as
        // true.
        write(if (value) 1 else 0)
    }

    private fun ByteArrayOutputStream.writeString(value: String) {
        // The prefix is the UTF-8 byte count, not the character count. Example: "é" encodes to 2
        // bytes, so the prefix is 2.
        val bytes = value.toByteArray(StandardCharsets.UTF_8)
        writeUInt(bytes.size)
        write(bytes, 0, bytes.size)
    }

    private fun ByteArrayOutputStream.writeNullableString(value: String?) {
        // The presence flag guards the length prefix, so a null string and an empty string decode
        // differently.
        if (value == null) {
            writeBoolean(false)
            return
        }
        writeBoolean(true)
        writeString(value)
    }

    /**
     * Writes the header shared by Ref and RawRef. decodeRef and decodeRawRef both inline the
     * matching reads in this exact order.
     */
    private fun writeRefHeader(
        out: ByteArrayOutputStream,
        id: Long,
        langOrdinal: Int,
        kindOrdinal: Int,
        callerMethodId: Long?,
        fileId: Long,
        exprRange: Range,
        calleeName: String,
        calleeNameRange: Range,
        qualifierText: String?,
        argCount: Int,
        namedArgNames: List<String>,
    ) {
        out.writeLong(id)
        out.writeEnum(langOrdinal)
        out.writeEnum(kindOrdinal)
        out.writeNullableLong(callerMethodId)
        out.writeLong(fileId)
        out.writeRange(exprRange)
        out.writeString(calleeName)
        out.writeRange(calleeNameRange)
        out.writeNullableString(qualifierText)
        out.writeInt(argCount)
        out.writeStringList(namedArgNames)
    }

    /**
     * Writes the five-field member head shared by field and property cores. The decoders repeat
     * these reads inline rather than through a shared reader.
     */
    private fun ByteArrayOutputStream.writeExternalMemberCore(
        id: Long,
        ownerTypeId: Long,
        name: String,
        isStatic: Boolean,
        visibility: ExternalSymbolVisibility,
    ) {
        writeLong(id)
        writeLong(ownerTypeId)
        writeString(name)
        writeBoolean(isStatic)
        writeEnum(visibility.ordinal)
    }

    /**
     * Single-use cursor over one payload. Every read advances offset, and the decoders depend on
     * calling reads in the exact order the encoder wrote.
     */
    private class Reader(
        private val bytes: ByteArray,
    ) {
        /**
         * The position of the next unread byte. It only moves forward.
         */
        private var offset: Int = 0

        fun readUInt(): Int {
            // VarintCodec.readUInt returns the value paired with the offset just past it, and the
            // Reader adopts that new offset.
            return VarintCodec.readUInt(bytes, offset).also {
                offset = it.second
            }.first
        }

        fun readInt(): Int {
            return VarintCodec.zigZagDecodeInt(readUInt())
        }

        fun readULong(): Long {
            // Same pair handling as readUInt, but for a Long value.
            return VarintCodec.readULong(bytes, offset).also {
                offset = it.second
            }.first
        }

        fun readLong(): Long {
            return VarintCodec.zigZagDecodeLong(readULong())
        }

        fun readBoolean(): Boolean {
            // check throws IllegalStateException at the end of the buffer, while the enum and
            // string reads below use require and throw IllegalArgumentException.
            check(offset < bytes.size) { "Unexpected end of buffer while reading boolean" }
            val value = bytes[offset].toInt() != 0
            offset += 1
            return value
        }

        fun readNullableLong(): Long? {
            if (!readBoolean()) return null
            return readLong()
        }

        fun readNullableInt(): Int? {
            if (!readBoolean()) return null
            return readInt()
        }

        fun readNullableBoolean(): Boolean? {
            if (!readBoolean()) return null
            return readBoolean()
        }

        fun <E : Enum<E>> readEnum(values: List<E>): E {
            val ordinal = readUInt()
            // Rejects ordinals outside the enum's entries. The message names the enum through its
            // first entry's class.
            require(ordinal in values.indices) { "Invalid enum ordinal $ordinal for ${values.firstOrNull()?.javaClass?.simpleName}" }
            return values[ordinal]
        }

        fun <E : Enum<E>> readNullableEnum(values: List<E>): E? {
            val tag = readUInt()
            if (tag == 0) return null
            val ordinal = tag - 1
            // Tag 0 has already returned null above, so a tag of 1 maps to ordinal 0, and the
            // range check applies to the shifted value.
            require(ordinal in values.indices) { "Invalid enum ordinal $ordinal for ${values.firstOrNull()?.javaClass?.simpleName}" }
            return values[ordinal]
        }

        fun readString(): String {
            val length = readUInt()
            val start = offset
            val end = start + length
            // Example: a length of 5 at offset 8 in a 12-byte buffer gives an end of 13, which
            // exceeds 12 and throws before any bytes are consumed.
            require(end <= bytes.size) { "Unexpected end of buffer while reading string of length $length" }
            offset = end
            return String(bytes, start, length, StandardCharsets.UTF_8)
        }

        fun readNullableString(): String? {
            if (!readBoolean()) return null
            return readString()
        }

        /**
         * Checks only whether bytes remain in the whole payload, not within the current nested
         * record.
         */
        fun hasRemaining(): Boolean = offset < bytes.size

        fun requireFullyRead() {
            // Example: consumed=10 size=12 fails. This is also what rejects bytes that an optional
            // trailing field read did not consume.
            require(offset == bytes.size) {
                "Trailing bytes in payload: consumed=$offset size=${bytes.size}"
            }
        }
    }
}
