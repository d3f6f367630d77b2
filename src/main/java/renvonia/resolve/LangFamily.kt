/*
 * Enumerates three language families: JVM, ECMA and CSHARP.
 */
package renvonia.resolve

enum class LangFamily { JVM, ECMA, CSHARP }
