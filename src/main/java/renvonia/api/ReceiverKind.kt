package renvonia.api

/** What kind of receiver the engine resolved at this call site. */
public enum class ReceiverKind {
    /** Bare call with no receiver expression at all. */
    NONE,
    /** Bare `foo()` with an implicit `this`. */
    IMPLICIT_THIS,
    /** Explicit `this`. */
    THIS,
    /** Explicit `super`. */
    SUPER,
    /**
     * Explicit base-class receiver, kept separate from SUPER.
     */
    BASE,
    /** Receiver resolved to a static type name. */
    TYPE_NAME,
    /** Receiver resolved to a value name (local var, field, parameter). */
    VALUE_NAME,
    /**
     * Used when the engine could not classify the receiver.
     */
    UNKNOWN,
}
