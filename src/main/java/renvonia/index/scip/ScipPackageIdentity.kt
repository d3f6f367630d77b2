package renvonia.index.scip

data class ScipPackageIdentity(
    val manager: String,
    val packageName: String,
    val packageVersion: String,
) {
    // Each part is written as "<length>:<value>" and the parts are concatenated.
    val encoded: String = listOf(manager, packageName, packageVersion)
        .joinToString("") { value -> "${value.length}:$value" }
    val moduleOrAssembly: String = "SCIP-STUB-PACKAGE:$encoded"
}
