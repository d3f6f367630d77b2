package renvonia.store

/**
 * Backing-artifact provenance kind for `external_class`.
 *
 *   * `JDK_CT_SYM`         — JDK signature stubs (`lib/ct.sym`)
 *   * `JDK_JMOD`           — JDK runtime modules
 *   * `CLASSPATH_JAR`      — plain project classpath jar
 *   * `GRADLE_TOOLING_JAR` — Gradle tooling-API jar
 *   * `MAVEN_RESOLVER_JAR` — Maven resolver runtime jar
 *   * `MAVEN_LOCAL_JAR`    — jar from the local Maven repository
 *   * `GRADLE_LOCK_JAR`    — jar referenced by a Gradle dependency lockfile
 *   * `MSBUILD_REF_DLL`    — referenced DLL on a .NET project
 *   * `NUGET_DLL`          — NuGet package DLL
 *   * `DOTNET_SDK_REF`     — .NET SDK reference assembly DLL
 *   * `NPM_PACKAGE_DTS`    — npm package typings (`.d.ts`)
 *   * `TS_LIB_DTS`         — TypeScript compiler lib declarations
 *   * `ANT_JAR`            — jar from an Ant build
 *   * `JDK_RT_JAR`         — legacy `jre/lib/rt.jar`
 */
enum class ExternalArtifactKind {
  /**
   * Entries from here to GRADLE_LOCK_JAR are JVM artifacts, matching the JVM value of
   * ExternalLangFamily.
   */
  JDK_CT_SYM,
  JDK_JMOD,
  CLASSPATH_JAR,
  GRADLE_TOOLING_JAR,
  MAVEN_RESOLVER_JAR,
  MAVEN_LOCAL_JAR,
  GRADLE_LOCK_JAR,
  /**
   * These three DLL kinds belong to the DOTNET family.
   */
  MSBUILD_REF_DLL,
  NUGET_DLL,
  DOTNET_SDK_REF,
  /**
   * The two declaration-file kinds belong to the NPM family.
   */
  NPM_PACKAGE_DTS,
  TS_LIB_DTS,
  /**
   * ANT_JAR and JDK_RT_JAR are JVM kinds listed after the npm group, so declaration order does not
   * follow the language family.
   */
  ANT_JAR,
  JDK_RT_JAR,
}
