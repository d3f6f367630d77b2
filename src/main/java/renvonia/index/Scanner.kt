/*
 * Collects source files for indexing, either by walking a whole project tree or from an explicit
 * list of paths, and returns them sorted by slash-separated relative path, each with its language
 * and a 64-bit hash of its bytes. Both entry points build glob matchers from the config first.
 * They then send every path through candidateForRelativePath, which applies the include and
 * exclude globs, picks a language and enforces the size limit. Bytes are read only after filtering
 * and sorting, so only returned files are read in full.
 */
package renvonia.index

import renvonia.api.IndexConfig
import renvonia.api.Lang
import renvonia.util.Hash64
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.PathMatcher
import kotlin.io.path.extension
import kotlin.io.path.name
import kotlin.streams.asSequence

class Scanner {

    /**
     * Holds a file that passed every filter but whose bytes have not been read yet.
     */
    internal data class Candidate(
        val relPath: String,
        val absPath: Path,
        val lang: Lang
    )

    fun scan(projectRoot: Path, config: IndexConfig): List<ScanFile> {
        val includes = buildGlobMatchers(config.includes)
        val excludes = buildGlobMatchers(config.excludes)
        /**
         * A zero or negative limit counts as no limit.
         */
        val maxFiles = config.maxFiles?.takeIf { it > 0 }

        /**
         * The walk stream must stay open until the list is built, so toList and the hashing happen
         * inside use.
         */
        return Files.walk(projectRoot).use { paths ->
            val sorted = paths.asSequence()
                .filter { Files.isRegularFile(it) }
                .filter { !isIgnoredDir(projectRoot, it) }
                .mapNotNull { abs ->
                    val rel = projectRoot.relativize(abs).toString().replace('\\', '/')
                    candidateForRelativePath(abs, rel, includes, excludes, config)
                }
                .sortedBy { it.relPath }

            // The limit is applied after sorting, so with maxFiles = 2 and a.kt, b.kt, c.kt only
            // a.kt and b.kt are kept.
            val candidates = (if (maxFiles != null) sorted.take(maxFiles) else sorted).toList()
            candidates.map { candidate ->
                val bytes = Files.readAllBytes(candidate.absPath)
                ScanFile(candidate.relPath, candidate.absPath, candidate.lang, Hash64.hash64(bytes))
            }
        }
    }

    fun scanExplicit(projectRoot: Path, paths: Collection<Path>, config: IndexConfig): List<ScanFile> {
        val includes = buildGlobMatchers(config.includes)
        val excludes = buildGlobMatchers(config.excludes)

        // Normalizing before distinct merges spellings like "src/A.kt" and "./src/A.kt", and it
        // turns "../x" into a path that the root check then rejects.
        return paths.asSequence()
            .map { candidate ->
                if (candidate.isAbsolute) candidate.toAbsolutePath().normalize()
                else projectRoot.resolve(candidate).toAbsolutePath().normalize()
            }
            .distinct()
            .mapNotNull { absolute ->
                candidateForPath(projectRoot, absolute, includes, excludes, config)
            }
            .sortedBy { it.relPath }
            .map { candidate ->
                val bytes = Files.readAllBytes(candidate.absPath)
                ScanFile(candidate.relPath, candidate.absPath, candidate.lang, Hash64.hash64(bytes))
            }
            .toList()
    }

    private fun candidateForPath(
        projectRoot: Path,
        absPath: Path,
        includes: List<PathMatcher>,
        excludes: List<PathMatcher>,
        config: IndexConfig
    ): Candidate? {
        // The startsWith check compares whole path components, so paths outside the root and
        // non-regular files are dropped here.
        if (!absPath.startsWith(projectRoot) || !Files.isRegularFile(absPath)) {
            return null
        }
        if (isIgnoredDir(projectRoot, absPath)) return null
        val rel = projectRoot.relativize(absPath).toString().replace('\\', '/')
        return candidateForRelativePath(absPath, rel, includes, excludes, config)
    }

    private fun candidateForRelativePath(
        absPath: Path,
        rel: String,
        includes: List<PathMatcher>,
        excludes: List<PathMatcher>,
        config: IndexConfig
    ): Candidate? {
        val relPath = Path.of(rel)
        val extension = absPath.extension.lowercase()
        val shebangJavaScript = extension.isEmpty() && isNodeOrDenoShebang(absPath)
        val includePathOptions = includePathOptions(rel, extension, shebangJavaScript)
        // When includes are set, a file needs at least one matcher to accept either its real path
        // or its alias path. Excludes are tested against the real path only.
        if (includes.isNotEmpty() && includes.none { matcher -> includePathOptions.any { matcher.matches(it) } }) return null
        if (excludes.any { it.matches(relPath) }) return null

        // An extension that is not recognized is dropped unless the file is extensionless with a
        // node or deno shebang.
        val lang = langOf(extension) ?: if (shebangJavaScript) Lang.JAVASCRIPT else return null
        val size = Files.size(absPath)
        // A file exactly at the limit is kept.
        if (size > config.maxFileSizeBytes) return null

        return Candidate(rel, absPath, lang)
    }

    private fun buildGlobMatchers(patterns: List<String>): List<PathMatcher> {
        val fs = FileSystems.getDefault()
        return patterns.asSequence()
            .flatMap { pattern ->
                sequence {
                    yield(pattern)
                    // "**/x" needs at least one directory, so also match "x" at the root.
                    if (pattern.startsWith("**/")) {
                        val rootPattern = pattern.removePrefix("**/")
                        if (rootPattern.isNotEmpty()) {
                            yield(rootPattern)
                        }
                    }
                }
            }
            .distinct()
            .map { fs.getPathMatcher("glob:$it") }
            .toList()
    }

    // Variant extensions also try the include globs under their base extension.
    private fun includePathOptions(relPath: String, extension: String, shebangJavaScript: Boolean): List<Path> {
        val canonical = Path.of(relPath)
        val aliasExtension = when (extension) {
            "" -> if (shebangJavaScript) "js" else return listOf(canonical)
            "tsx" -> "ts"
            "cjs", "mjs" -> "js"
            else -> return listOf(canonical)
        }
        // For example, "web/app.tsx" also tries "web/app.ts", and an extensionless "bin/cli" with
        // a node shebang tries "bin/cli.js".
        val aliasRelPath = if (extension.isEmpty()) {
            "$relPath.$aliasExtension"
        } else {
            val separator = relPath.lastIndexOf('.')
            if (separator < 0) return listOf(canonical)
            relPath.substring(0, separator + 1) + aliasExtension
        }
        return listOf(canonical, Path.of(aliasRelPath))
    }

    private fun isNodeOrDenoShebang(path: Path): Boolean {
        // Any read failure, such as a file that is not valid text, counts as no shebang.
        return runCatching {
            Files.newBufferedReader(path).use { reader ->
                val firstLine = reader.readLine() ?: return false
                if (!firstLine.startsWith("#!")) return false
                val shebang = firstLine.lowercase()
                shebang.contains("node") || shebang.contains("deno")
            }
        }.getOrDefault(false)
    }

    private fun isIgnoredDir(projectRoot: Path, p: Path): Boolean {
        val relPath = projectRoot.relativize(p)
        // Every component of the relative path is checked, including the file name, so
        // "lib/build/x.kt" is skipped.
        return relPath.any {
            it.name in setOf(".git", ".gradle", "build", "out", "node_modules", "dist", "target", "obj", "artifacts")
        }
    }

    /**
     * Expects the extension already lowercased, as candidateForRelativePath supplies it.
     */
    private fun langOf(ext: String): Lang? = when (ext) {
        "kt", "kts" -> Lang.KOTLIN
        "java" -> Lang.JAVA
        "ts", "tsx" -> Lang.TYPESCRIPT
        "js", "jsx", "mjs", "cjs" -> Lang.JAVASCRIPT
        "cs" -> Lang.CSHARP
        else -> null
    }
}
