/*
 * Derives 64-bit ids by hashing a text key joined with | from language family, encoded package
 * identity, owner path and any member details. Each kind writes its own tag first, so equal inputs
 * for a type, method, accessor or property yield different keys.
 */
package renvonia.index.scip

import renvonia.store.ExternalLangFamily
import renvonia.util.Hash64

/**
 * Stub-id helpers for external SCIP symbols. Each id is a 64-bit hash of a tagged key.
 *
 * Constructor stubs reuse [methodStubId] with the name `<init>` and the argument count as
 * disambiguator.
 */
object ScipStubIds {

    fun typeStubId(
        langFamily: ExternalLangFamily,
        packageIdentity: ScipPackageIdentity,
        ownerPathRaw: String,
    ): Long = Hash64.hash64("SCIP-STUB-T|${langFamily}|${packageIdentity.encoded}|$ownerPathRaw")

    /**
     * A null disambiguator is interpolated as the text null, so it hashes the same as the string
     * null.
     */
    fun methodStubId(
        langFamily: ExternalLangFamily,
        packageIdentity: ScipPackageIdentity,
        ownerPathRaw: String,
        methodName: String,
        disambiguatorRaw: String?,
    ): Long = Hash64.hash64(
        "SCIP-STUB-M|${langFamily}|${packageIdentity.encoded}|$ownerPathRaw|$methodName|${disambiguatorRaw}"
    )

    /**
     * Getter and setter of one property differ only in the trailing GETTER or SETTER word.
     */
    fun propertyAccessorStubId(
        langFamily: ExternalLangFamily,
        packageIdentity: ScipPackageIdentity,
        ownerPathRaw: String,
        propertyName: String,
        isGetter: Boolean,
    ): Long = Hash64.hash64(
        "SCIP-STUB-A|${langFamily}|${packageIdentity.encoded}|$ownerPathRaw|$propertyName|${if (isGetter) "GETTER" else "SETTER"}"
    )

    fun propertyStubId(
        langFamily: ExternalLangFamily,
        packageIdentity: ScipPackageIdentity,
        ownerPathRaw: String,
        propName: String,
    ): Long = Hash64.hash64("SCIP-STUB-P|${langFamily}|${packageIdentity.encoded}|$ownerPathRaw|$propName")

    /**
     * For argCount 2 the key ends with |<init>|2, identical to methodStubId given those values.
     */
    fun ctorStubId(
        langFamily: ExternalLangFamily,
        packageIdentity: ScipPackageIdentity,
        ownerPathRaw: String,
        argCount: Int,
    ): Long = methodStubId(langFamily, packageIdentity, ownerPathRaw, "<init>", argCount.toString())
}
