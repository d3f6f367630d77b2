// Stands in for the unavailable external-symbol extractor: only the members RenvoNia's callers use.
package renvonia.external

enum class ExternalLangFamily { JVM, DOTNET, NPM }

enum class ExternalSymbolVisibility { PUBLIC, PROTECTED, INTERNAL, PRIVATE }

enum class TypeKind { CLASS, INTERFACE, ENUM, OBJECT, STRUCT, RECORD, UNKNOWN }

enum class ExternalCallableKind { METHOD, CALL_SIGNATURE }

enum class PrimitiveKind { BOOLEAN, STRING, CHAR, NUMBER_INT, NUMBER_FLOAT, VOID }

enum class TypeHintKind { UNKNOWN, NAMED, PRIMITIVE, TYPE_PARAMETER, ANY }

enum class ExternalExportForm { NAMED, DEFAULT, EXPORT_EQUALS, NAMESPACE_MEMBER }

enum class ExternalPublicExportAliasDiagnosticReason { UNRESOLVED_EXPORT_EQUALS, AMBIGUOUS_EXPORT_EQUALS, AMBIGUOUS_PUBLIC_EXPORT }

enum class BuildScopeKind { REPOSITORY, PROJECT, SOURCE_SET, TARGET_FRAMEWORK, CONFIGURATION, HEURISTIC }

enum class ExternalArtifactKind {
    JDK_CT_SYM,
    JDK_JMOD,
    CLASSPATH_JAR,
    GRADLE_TOOLING_JAR,
    MAVEN_RESOLVER_JAR,
    MAVEN_LOCAL_JAR,
    GRADLE_LOCK_JAR,
    MSBUILD_REF_DLL,
    NUGET_DLL,
    DOTNET_SDK_REF,
    NPM_PACKAGE_DTS,
    TS_LIB_DTS,
    ANT_JAR,
    JDK_RT_JAR,
}

enum class ArtifactUsage { COMPILE, REFERENCE, SDK_REFERENCE, HEURISTIC }

data class TypeHint(
    val fqn: String? = null,
    val genericArity: Int = 0,
    val primitive: PrimitiveKind? = null,
    val genericParamName: String? = null,
    val genericParamIndex: Int? = null,
    val args: List<TypeHint> = emptyList(),
    val intersectionConstituents: List<TypeHint> = emptyList(),
    val isNullable: Boolean = false,
    /** One entry per array dimension. */
    val arrayRanks: List<Int> = emptyList(),
    val kind: TypeHintKind = when {
        primitive != null -> TypeHintKind.PRIMITIVE
        genericParamName != null -> TypeHintKind.TYPE_PARAMETER
        fqn != null -> TypeHintKind.NAMED
        else -> TypeHintKind.UNKNOWN
    },
)

data class MethodTypeSig(
    val requiredParams: Int,
    val totalParams: Int,
    val isVarargs: Boolean,
    val varargElementType: TypeHint?,
    val paramTypes: List<TypeHint?>,
    val returnType: TypeHint?,
    val isGeneric: Boolean,
)

data class ExternalTypeCore(
    val id: Long,
    val langFamily: ExternalLangFamily,
    val fqn: String,
    val simpleName: String,
    val genericArity: Int = 0,
    val moduleOrAssembly: String,
    val visibility: ExternalSymbolVisibility,
    val kind: TypeKind,
    val npmPackageName: String? = null,
    val npmPackageVersion: String? = null,
    val npmDeclarationPath: String? = null,
    val mavenGroupId: String? = null,
    val mavenArtifactId: String? = null,
    val mavenVersion: String? = null,
    val aliasAlternatives: List<TypeHint> = emptyList(),
    val genericParameterNames: List<String> = emptyList(),
    val genericParameterDefaults: List<TypeHint> = emptyList(),
)

data class ExternalMethodCore(
    val id: Long,
    val ownerTypeId: Long,
    val name: String,
    val isStatic: Boolean,
    val visibility: ExternalSymbolVisibility,
    val requiredParams: Int,
    val totalParams: Int,
    val hasVarargs: Boolean,
    val isConstructor: Boolean,
    val callableKind: ExternalCallableKind = ExternalCallableKind.METHOD,
)

data class ExternalMethodTypeSig(
    val methodId: Long,
    val typeSig: MethodTypeSig?,
    val paramNames: List<String> = emptyList(),
    val memberGenericArity: Int? = null,
    val declarationOrder: Int? = null,
)

data class ExternalFieldCore(
    val id: Long,
    val ownerTypeId: Long,
    val name: String,
    val isStatic: Boolean,
    val visibility: ExternalSymbolVisibility,
)

data class ExternalFieldTypeSig(val fieldId: Long, val type: TypeHint?)

data class ExternalPropertyCore(
    val id: Long,
    val ownerTypeId: Long,
    val name: String,
    val isStatic: Boolean,
    val visibility: ExternalSymbolVisibility,
)

data class ExternalPropertyTypeSig(val propertyId: Long, val type: TypeHint?)

data class ExternalPropertyAccessors(
    val propertyId: Long,
    val getterMethodId: Long? = null,
    val setterMethodId: Long? = null,
)

/** One artifact read, e.g. a jar: its kind, path relative to the project root and content fingerprint. */
data class ExternalSourceMeta(
    val id: Long,
    val sourceKind: String,
    val sourcePath: String,
    val fingerprint: String,
)

data class ExternalPublicExportAlias(
    val moduleSpecifier: String,
    val exportedName: String,
    val targetExternalSymbolId: Long,
    val sourcePath: String,
    val namespace: String? = null,
    val exportForm: ExternalExportForm,
    val npmPackageName: String? = null,
    val npmPackageVersion: String? = null,
    val npmDeclarationPath: String? = null,
)

data class ExternalPublicExportAliasDiagnostic(
    val moduleSpecifier: String,
    val exportedName: String,
    val sourcePath: String,
    val targetExternalSymbolId: Long? = null,
    val namespace: String? = null,
    val exportForm: ExternalExportForm,
    val reason: ExternalPublicExportAliasDiagnosticReason,
)

data class BuildScope(
    val id: Long,
    val kind: BuildScopeKind,
    val langFamily: ExternalLangFamily?,
    val name: String,
    val parentScopeId: Long?,
    val metadata: Map<String, String> = emptyMap(),
)

data class ExternalArtifact(
    val id: Long,
    val kind: ExternalArtifactKind,
    val langFamily: ExternalLangFamily,
    val path: String,
    val fingerprint: String,
)
