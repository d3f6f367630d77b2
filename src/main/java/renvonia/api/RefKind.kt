/*
 * Lists the four reference kinds: call, constructor call, method reference, callback.
 */
package renvonia.api

enum class RefKind { CALL, CTOR_CALL, METHOD_REFERENCE, CALLBACK }
