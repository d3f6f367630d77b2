package renvonia.api

/** Shape of the receiver expression at a call site. */
public enum class ReceiverExprKind {
    /** `foo()` — bare identifier. */
    SIMPLE_IDENTIFIER,
    /** Multi-segment dotted receiver. */
    SIMPLE_MEMBER,
    /**
     * Dotted receiver that is not a plain multi-segment name, as opposed to SIMPLE_MEMBER.
     */
    CHAIN_MEMBER,
    /** Call expression as receiver: `User().foo()`. */
    CHAIN_CALL,
    /**
     * Used when the receiver shape fits none of the other kinds.
     */
    UNKNOWN,
}
