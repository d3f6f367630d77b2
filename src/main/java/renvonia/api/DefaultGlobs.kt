/*
 * Supplies the default glob lists: source files to include by extension, and version-control,
 * build-output and dependency folders to exclude. JvmName sets the Java class name that holds
 * these top-level functions.
 */
@file:JvmName("RenvoNiaIndexerKt")

package renvonia.api

fun defaultIncludes(): List<String> =
    listOf(
        "**/*.kt",
        "**/*.kts",
        "**/*.java",
        "**/*.js",
        "**/*.jsx",
        "**/*.ts",
        "**/*.cs"
    )

fun defaultExcludes(): List<String> =
    listOf(
        "**/.repograph/**",
        "**/.git/**",
        "**/.gradle/**",
        "**/build/**",
        "**/out/**",
        "**/node_modules/**",
        "**/dist/**",
        "**/target/**",
        "**/bin/**",
        "**/obj/**",
        "**/artifacts/**"
    )
