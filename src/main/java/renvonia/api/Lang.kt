/*
 * Names five source languages: Java, Kotlin, JavaScript, TypeScript and C#.
 */
package renvonia.api

enum class Lang {
    JAVA,
    KOTLIN,
    JAVASCRIPT,
    TYPESCRIPT,
    CSHARP
}
