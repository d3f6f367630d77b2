// Stands in for the unavailable external-symbol extractor: only the members RenvoNia's callers use.
// It reads the .jar files under the project root with ASM; the JDK, build tools, .NET and npm are not consulted.
package renvonia.external

import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.FieldVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.signature.SignatureReader
import org.objectweb.asm.signature.SignatureVisitor
import renvonia.api.Lang
import renvonia.api.defaultExcludes
import renvonia.util.Fqns
import renvonia.util.Hash64
import java.io.IOException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile
import kotlin.streams.asSequence

/**
 * With AUTO, finds the .jar files under the project root (outside the default excludes) and gives one
 * project scope, one CLASSPATH_JAR artifact per readable jar, and the public and protected JVM types of the
 * jars with their public and protected methods and fields. Type fqns take the project's form
 * "java:package:Outer.Inner"; ids are hashes of the fqn (types), fqn plus descriptor (methods) or name (fields).
 */
class ExternalArtifactExtractor {
    fun extract(projectRoot: Path, config: ExternalSymbolsConfig): ExternalIndexingResult {
        if (config.mode == ExternalSymbolsMode.OFF) {
            return ExternalIndexingResult(jvmDiscoveryOutcome = "DISABLED", dotnetDiscoveryOutcome = "DISABLED")
        }
        val discoveryStart = System.nanoTime()
        val jars = findJars(projectRoot)
        val discoveryMs = (System.nanoTime() - discoveryStart) / 1_000_000
        if (jars.isEmpty()) {
            return ExternalIndexingResult(
                discoveryMs = discoveryMs,
                jvmStrategy = STRATEGY,
                jvmDiscoveryOutcome = "NOT_DISCOVERED",
                dotnetDiscoveryOutcome = "NOT_DISCOVERED",
            )
        }

        val ingestStart = System.nanoTime()
        val missingSources = ArrayList<String>()
        val readJars = ArrayList<ReadJar>()
        for ((relPath, absPath) in jars) {
            try {
                readJars += readJar(relPath, absPath)
            } catch (e: IOException) {
                missingSources += "$relPath: ${e.message}"
            } catch (e: RuntimeException) {
                // ASM throws unchecked exceptions on malformed class files.
                missingSources += "$relPath: ${e.message}"
            }
        }
        val nestings = readJars.flatMap { it.classes }.flatMap { it.nestings }.associateBy { it.name }
        val builder = UniverseBuilder(projectRoot, nestings)
        readJars.forEach(builder::add)
        val storeIngestMs = (System.nanoTime() - ingestStart) / 1_000_000

        return ExternalIndexingResult(
            snapshot = builder.snapshot(),
            universe = builder.universe(),
            discoveryMs = discoveryMs,
            storeIngestMs = storeIngestMs,
            jvmFingerprint = hex(Hash64.hash64(readJars.joinToString("\n") { "${it.relPath}=${it.fingerprint}" })),
            jvmStrategy = STRATEGY,
            partialSuccessAccepted = missingSources.isNotEmpty() && readJars.isNotEmpty(),
            manifestFingerprint = hex(Hash64.hash64(jars.joinToString("\n") { it.first })),
            jvmDiscoveryOutcome = if (readJars.isEmpty()) "UNREADABLE" else "DISCOVERED",
            dotnetDiscoveryOutcome = "NOT_DISCOVERED",
            missingSources = missingSources,
        )
    }

    /** The jars under the root as (relative path, absolute path), sorted by relative path. */
    private fun findJars(projectRoot: Path): List<Pair<String, Path>> {
        val fs = FileSystems.getDefault()
        // "**/x/**" needs a directory above x, so the pattern without "**/" is matched as well.
        val excludes = defaultExcludes().flatMap { listOf(it, it.removePrefix("**/")) }.distinct().map { fs.getPathMatcher("glob:$it") }
        return Files.walk(projectRoot).use { paths ->
            paths.asSequence()
                .filter { Files.isRegularFile(it) && it.fileName.toString().lowercase().endsWith(".jar") }
                .map { projectRoot.relativize(it).toString().replace('\\', '/') to it }
                .filter { (rel, _) -> excludes.none { it.matches(Path.of(rel)) } }
                .sortedBy { it.first }
                .toList()
        }
    }

    private fun readJar(relPath: String, absPath: Path): ReadJar {
        val classes = ArrayList<ClassInfo>()
        ZipFile(absPath.toFile()).use { zip ->
            for (entry in zip.entries()) {
                val name = entry.name
                if (entry.isDirectory || !name.endsWith(".class") || name.startsWith("META-INF/") ||
                    name.endsWith("module-info.class") || name.endsWith("package-info.class")
                ) continue
                val collector = ClassCollector()
                val bytes = zip.getInputStream(entry).use { it.readBytes() }
                ClassReader(bytes).accept(collector, ClassReader.SKIP_CODE or ClassReader.SKIP_DEBUG or ClassReader.SKIP_FRAMES)
                classes += collector.info()
            }
        }
        return ReadJar(relPath, hex(Hash64.hash64(Files.readAllBytes(absPath))), classes)
    }

    private class ReadJar(val relPath: String, val fingerprint: String, val classes: List<ClassInfo>)

    /** An InnerClasses entry: class [name] is [innerName] inside [outerName], with its declared [access]. */
    private class Nesting(val name: String, val outerName: String?, val innerName: String?, val access: Int)

    private class MemberInfo(val access: Int, val name: String, val descriptor: String, val signature: String?)

    private class ClassInfo(
        val name: String,
        val access: Int,
        val signature: String?,
        val superName: String?,
        val interfaces: List<String>,
        val nestings: List<Nesting>,
        val methods: List<MemberInfo>,
        val fields: List<MemberInfo>,
    )

    private class ClassCollector : ClassVisitor(Opcodes.ASM9) {
        private var name = ""
        private var access = 0
        private var signature: String? = null
        private var superName: String? = null
        private var interfaces = emptyList<String>()
        private val nestings = ArrayList<Nesting>()
        private val methods = ArrayList<MemberInfo>()
        private val fields = ArrayList<MemberInfo>()

        override fun visit(version: Int, access: Int, name: String, signature: String?, superName: String?, interfaces: Array<String>?) {
            this.name = name
            this.access = access
            this.signature = signature
            this.superName = superName
            this.interfaces = interfaces?.toList().orEmpty()
        }

        override fun visitInnerClass(name: String, outerName: String?, innerName: String?, access: Int) {
            nestings += Nesting(name, outerName, innerName, access)
        }

        override fun visitMethod(access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<String>?): MethodVisitor? {
            methods += MemberInfo(access, name, descriptor, signature)
            return null
        }

        override fun visitField(access: Int, name: String, descriptor: String, signature: String?, value: Any?): FieldVisitor? {
            fields += MemberInfo(access, name, descriptor, signature)
            return null
        }

        fun info(): ClassInfo = ClassInfo(name, access, signature, superName, interfaces, nestings, methods, fields)
    }

    private class UniverseBuilder(private val projectRoot: Path, private val nestings: Map<String, Nesting>) {
        private val scope = BuildScope(
            id = Hash64.hash64("XS|PROJECT|${projectRoot.toAbsolutePath().normalize()}"),
            kind = BuildScopeKind.PROJECT,
            langFamily = ExternalLangFamily.JVM,
            name = projectRoot.toAbsolutePath().normalize().fileName?.toString().orEmpty(),
            parentScopeId = null,
        )
        private val artifacts = LinkedHashMap<Long, ExternalArtifact>()
        private val types = LinkedHashMap<Long, ExternalTypeCore>()
        private val superNamesByTypeId = LinkedHashMap<Long, List<String>>()
        private val methods = LinkedHashMap<Long, Pair<ExternalMethodCore, ExternalMethodTypeSig>>()
        private val fields = LinkedHashMap<Long, Pair<ExternalFieldCore, ExternalFieldTypeSig>>()
        private val sources = ArrayList<ExternalSourceMeta>()
        private val typeBindings = ArrayList<TypeArtifactBinding>()
        private val methodBindings = ArrayList<MethodArtifactBinding>()
        private val fieldBindings = ArrayList<FieldArtifactBinding>()

        fun add(jar: ReadJar) {
            val artifactId = Hash64.hash64("XA|${jar.relPath}")
            artifacts[artifactId] = ExternalArtifact(artifactId, ExternalArtifactKind.CLASSPATH_JAR, ExternalLangFamily.JVM, jar.relPath, jar.fingerprint)
            sources += ExternalSourceMeta(Hash64.hash64("XSRC|${jar.relPath}"), ExternalArtifactKind.CLASSPATH_JAR.name, jar.relPath, jar.fingerprint)
            for (cls in jar.classes) {
                if (cls.access and Opcodes.ACC_SYNTHETIC != 0) continue
                // A nested class keeps its declared access (e.g. protected) in the InnerClasses entry.
                val visibility = visibilityOf(nestings[cls.name]?.access ?: cls.access) ?: continue
                val fqn = typeFqn(cls.name)
                val typeId = Hash64.hash64("XT|$fqn")
                if (typeId !in types) {
                    val typeParams = formalTypeParameterNames(cls.signature)
                    types[typeId] = ExternalTypeCore(
                        id = typeId,
                        langFamily = ExternalLangFamily.JVM,
                        fqn = fqn,
                        simpleName = fqn.substringAfterLast(':').substringAfterLast('.'),
                        genericArity = typeParams.size,
                        moduleOrAssembly = packageOf(cls.name),
                        visibility = visibility,
                        kind = kindOf(cls),
                        genericParameterNames = typeParams,
                    )
                    superNamesByTypeId[typeId] = listOfNotNull(cls.superName) + cls.interfaces
                }
                typeBindings += TypeArtifactBinding(typeId, artifactId)
                addMethods(cls, fqn, typeId, artifactId)
                addFields(cls, fqn, typeId, artifactId)
            }
        }

        private fun addMethods(cls: ClassInfo, fqn: String, typeId: Long, artifactId: Long) {
            cls.methods.forEachIndexed { order, method ->
                if (method.access and (Opcodes.ACC_SYNTHETIC or Opcodes.ACC_BRIDGE) != 0 || method.name == "<clinit>") return@forEachIndexed
                val visibility = visibilityOf(method.access) ?: return@forEachIndexed
                val id = Hash64.hash64("XM|$fqn#${method.name}${method.descriptor}")
                val paramTypes = Type.getArgumentTypes(method.descriptor)
                val varargs = method.access and Opcodes.ACC_VARARGS != 0 && paramTypes.lastOrNull()?.sort == Type.ARRAY
                val required = if (varargs) paramTypes.size - 1 else paramTypes.size
                val memberTypeParams = formalTypeParameterNames(method.signature)
                val core = ExternalMethodCore(
                    id = id,
                    ownerTypeId = typeId,
                    name = method.name,
                    isStatic = method.access and Opcodes.ACC_STATIC != 0,
                    visibility = visibility,
                    requiredParams = required,
                    totalParams = paramTypes.size,
                    hasVarargs = varargs,
                    isConstructor = method.name == "<init>",
                )
                val typeSig = MethodTypeSig(
                    requiredParams = required,
                    totalParams = paramTypes.size,
                    isVarargs = varargs,
                    varargElementType = if (varargs) typeHint(Type.getType(paramTypes.last().descriptor.substring(1))) else null,
                    paramTypes = paramTypes.map(::typeHint),
                    returnType = typeHint(Type.getReturnType(method.descriptor)),
                    isGeneric = memberTypeParams.isNotEmpty(),
                )
                methods.putIfAbsent(id, core to ExternalMethodTypeSig(id, typeSig, memberGenericArity = memberTypeParams.size, declarationOrder = order))
                methodBindings += MethodArtifactBinding(id, artifactId)
            }
        }

        private fun addFields(cls: ClassInfo, fqn: String, typeId: Long, artifactId: Long) {
            for (field in cls.fields) {
                if (field.access and Opcodes.ACC_SYNTHETIC != 0) continue
                val visibility = visibilityOf(field.access) ?: continue
                val id = Hash64.hash64("XF|$fqn#${field.name}")
                val core = ExternalFieldCore(id, typeId, field.name, field.access and Opcodes.ACC_STATIC != 0, visibility)
                fields.putIfAbsent(id, core to ExternalFieldTypeSig(id, typeHint(Type.getType(field.descriptor))))
                fieldBindings += FieldArtifactBinding(id, artifactId)
            }
        }

        fun snapshot(): ExternalSnapshot = ExternalSnapshot(
            scopesById = mapOf(scope.id to scope),
            artifactsById = artifacts,
            artifactScopeBindings = artifacts.keys.map { ArtifactScopeBinding(it, scope.id, ArtifactUsage.COMPILE) },
            typeArtifactBindings = typeBindings,
            methodArtifactBindings = methodBindings,
            fieldArtifactBindings = fieldBindings,
        )

        /** Supertypes are kept only when the jars declare them, since an id alone cannot describe any other type. */
        fun universe(): ExternalUniverse = ExternalUniverse(
            typesById = types,
            parentTypeIdsByTypeId = superNamesByTypeId.mapValues { (_, names) ->
                names.map { Hash64.hash64("XT|${typeFqn(it)}") }.filter { it in types }
            }.filterValues { it.isNotEmpty() },
            methodsById = methods,
            fieldsById = fields,
            sources = sources,
        )

        /** "com/acme/Outer$Inner" becomes "java:com.acme:Outer.Inner", following the InnerClasses entries. */
        private fun typeFqn(internalName: String): String = Fqns.typeFqn(Lang.JAVA, packageOf(internalName), typeChain(internalName))

        private fun typeChain(internalName: String): String {
            val nesting = nestings[internalName]
            if (nesting?.outerName != null && nesting.innerName != null) {
                return typeChain(nesting.outerName) + "." + nesting.innerName
            }
            return internalName.substringAfterLast('/')
        }

        private fun packageOf(internalName: String): String =
            if ('/' in internalName) internalName.substringBeforeLast('/').replace('/', '.') else ""

        private fun typeHint(type: Type): TypeHint = when (type.sort) {
            Type.VOID -> TypeHint(primitive = PrimitiveKind.VOID)
            Type.BOOLEAN -> TypeHint(primitive = PrimitiveKind.BOOLEAN)
            Type.CHAR -> TypeHint(primitive = PrimitiveKind.CHAR)
            Type.BYTE, Type.SHORT, Type.INT, Type.LONG -> TypeHint(primitive = PrimitiveKind.NUMBER_INT)
            Type.FLOAT, Type.DOUBLE -> TypeHint(primitive = PrimitiveKind.NUMBER_FLOAT)
            Type.ARRAY -> typeHint(type.elementType).copy(arrayRanks = List(type.dimensions) { 1 })
            else -> TypeHint(fqn = typeFqn(type.internalName))
        }

        private fun kindOf(cls: ClassInfo): TypeKind = when {
            cls.access and Opcodes.ACC_INTERFACE != 0 -> TypeKind.INTERFACE
            cls.access and Opcodes.ACC_ENUM != 0 -> TypeKind.ENUM
            cls.superName == "java/lang/Record" -> TypeKind.RECORD
            else -> TypeKind.CLASS
        }

        /** Public and protected symbols are kept; private and package-private ones give null. */
        private fun visibilityOf(access: Int): ExternalSymbolVisibility? = when {
            access and Opcodes.ACC_PUBLIC != 0 -> ExternalSymbolVisibility.PUBLIC
            access and Opcodes.ACC_PROTECTED != 0 -> ExternalSymbolVisibility.PROTECTED
            else -> null
        }

        private fun formalTypeParameterNames(signature: String?): List<String> {
            if (signature == null) return emptyList()
            val names = ArrayList<String>()
            SignatureReader(signature).accept(object : SignatureVisitor(Opcodes.ASM9) {
                override fun visitFormalTypeParameter(name: String) {
                    names += name
                }
            })
            return names
        }
    }

    private companion object {
        const val STRATEGY = "CLASSPATH_JAR_SCAN"

        fun hex(value: Long): String = "%016x".format(value)
    }
}
