package renvonia.index.scip

import renvonia.store.ExternalLangFamily
import renvonia.store.ExternalTypeCore

private const val SCIP_STUB_PACKAGE_PREFIX = "SCIP-STUB-PACKAGE:"

/**
 * Matches an externally indexed SCIP package to the already-stored external stub identity (the
 * receiver) for that package: the language family must agree and, beyond the coarse family, the
 * stored identity must belong to the same manager-specific package.
 *
 * A stub recorded with the synthetic `SCIP-STUB-PACKAGE:` module identity deduplicates by its
 * upstream package identity alone. Real manager identities are checked structurally rather than
 * compared to reconstructed SCIP display-name strings: Maven member rows carry separate group and
 * artifact coordinates, while SCIP uses one `/`-delimited display name.
 */
internal fun ExternalTypeCore?.matchesScipOwner(
    langFamily: ExternalLangFamily,
    packageIdentity: ScipPackageIdentity,
    npmDeclarationPath: String?
): Boolean {
    val nonNullRow = this ?: return false
    if (nonNullRow.langFamily != langFamily) return false
    if (
        nonNullRow.moduleOrAssembly.startsWith(SCIP_STUB_PACKAGE_PREFIX)
    ) {
        // Synthetic stubs compare the whole module identity exactly; the manager, name and version
        // checks below are skipped.
        return nonNullRow.moduleOrAssembly == packageIdentity.moduleOrAssembly
    }

    return when (langFamily) {
        ExternalLangFamily.NPM -> {
            packageIdentity.manager == "npm" &&
                nonNullRow.npmPackageName == packageIdentity.packageName &&
                nonNullRow.npmPackageVersion == packageIdentity.packageVersion &&
                npmDeclarationPath != null &&
                nonNullRow.npmDeclarationPath == npmDeclarationPath
        }

        ExternalLangFamily.JVM -> {
            if (packageIdentity.manager != "maven") {
                false
            } else {
                val coordinates = mavenCoordinates(packageIdentity.packageName)
                coordinates != null &&
                    nonNullRow.mavenGroupId == coordinates.first &&
                    nonNullRow.mavenArtifactId == coordinates.second &&
                    nonNullRow.mavenVersion == packageIdentity.packageVersion
            }
        }

        else -> true
    }
}

private fun mavenCoordinates(packageName: String): Pair<String, String>? {
    // The bare `jdk` package has no group/artifact split, so it maps to the fixed pair ("jdk",
    // "jdk") that a stored JDK stub must carry.
    if (packageName == "jdk") return "jdk" to "jdk"
    // Only a `maven/` name with exactly two slashes (e.g. `maven/org.example/lib`) loses its
    // prefix; anything else is split as given, so `org.example/lib` gives ("org.example", "lib").
    val coordinates = packageName.removePrefix("maven/")
        .takeIf { packageName.startsWith("maven/") && packageName.count { it == '/' } == 2 }
        ?: packageName
    val separator = coordinates.lastIndexOf('/')
    // An empty group (leading `/`), an empty artifact (trailing `/`) or no `/` at all yields null,
    // which makes the JVM match fail.
    if (separator <= 0 || separator == coordinates.lastIndex) return null
    return coordinates.substring(0, separator) to coordinates.substring(separator + 1)
}
