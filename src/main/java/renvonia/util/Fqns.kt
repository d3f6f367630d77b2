package renvonia.util

import renvonia.api.Lang

/**
 * Fully qualified names. A type is "lang:module:Outer.Inner" (the module between the first two
 * colons, the dotted type chain after the last); a method is "typeFqn#name/arity".
 */
object Fqns {
    /**
     * The lowercased enum name: Lang.CSHARP gives "csharp", the prefix used in every type fqn.
     */
    fun langPrefix(lang: Lang): String = lang.name.lowercase()

    fun typeFqn(lang: Lang, module: String, typeChain: String): String = "${langPrefix(lang)}:$module:$typeChain"

    fun methodFqn(ownerTypeFqn: String, methodName: String, arity: Int): String = "$ownerTypeFqn#$methodName/$arity"

    /**
     * The module of a file: its package or namespace where it declares one; else, for JavaScript and
     * TypeScript, its path without the extension; else the default (empty) package.
     */
    fun moduleFromPath(lang: Lang, relPath: String, packageOrNamespace: String?): String {
        if (!packageOrNamespace.isNullOrBlank()) return packageOrNamespace.trim()
        return when (lang) {
            // Backslashes become slashes so both separators give one module; "src/cart.js" becomes
            // "src/cart".
            Lang.JAVASCRIPT, Lang.TYPESCRIPT -> relPath.replace('\\', '/').substringBeforeLast('.')
            // An empty module gives fqns like "java::Ü", with nothing between the colons.
            Lang.JAVA, Lang.KOTLIN, Lang.CSHARP -> ""
        }
    }

    /** The owner of a file's top-level functions: for Kotlin the JVM facade "FileKt", else the file's name. */
    fun pseudoOwnerForTopLevel(lang: Lang, module: String, relPath: String): String {
        val stem = relPath.replace('\\', '/').substringAfterLast('/').substringBefore('.')
        // substringBefore stops at the first dot: "src/cart.kt" gives "CartKt", and "a.b.kt" gives
        // "AKt".
        val owner = if (lang == Lang.KOTLIN) stem.replaceFirstChar(Char::uppercaseChar) + "Kt" else stem
        return typeFqn(lang, module, owner)
    }
}
