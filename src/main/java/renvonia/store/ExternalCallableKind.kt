package renvonia.store

/** Stored external callable shape for JVM methods and JS/TS declaration callables. */
enum class ExternalCallableKind {
  /**
   * ExternalMethodCore.callableKind defaults to this, so rows that leave it unset are plain
   * methods.
   */
  METHOD,
  CALL_SIGNATURE,
}
