/*
 * Models a method, constructor or property stub, each giving one target method id via targetId.
 */
package renvonia.index.scip

sealed class ScipMemberStubSpec {
    abstract val targetId: Long

    data class Method(
        override val targetId: Long,
        val name: String,
        val argCount: Int,
    ) : ScipMemberStubSpec()

    data class Ctor(
        override val targetId: Long,
        val argCount: Int,
    ) : ScipMemberStubSpec()

    data class Property(
        val propertyId: Long,
        val propertyName: String,
        val getterMethodId: Long,
        val setterMethodId: Long,
        val requestedIsGetter: Boolean,
    ) : ScipMemberStubSpec() {
        /**
         * Picks the getter id when requestedIsGetter is true, else the setter id; propertyId is
         * never returned.
         */
        override val targetId: Long
            get() = if (requestedIsGetter) getterMethodId else setterMethodId
    }
}
