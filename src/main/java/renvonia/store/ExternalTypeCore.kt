/*
 * Immutable description of one external type: its id, language family, names, module, visibility
 * and kind, with npm or Maven coordinates that stay null unless given. Generic arity defaults to
 * zero, and the alias, parameter-name and parameter-default lists default to empty.
 */
package renvonia.store

import renvonia.api.TypeHint
import renvonia.api.TypeKind

/**
 * Data-class equality and copy cover every constructor field, so two instances with the same id
 * but different coordinates or lists compare unequal.
 */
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
    val genericParameterDefaults: List<TypeHint?> = emptyList(),
)
