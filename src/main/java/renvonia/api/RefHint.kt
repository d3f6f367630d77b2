package renvonia.api

/**
 * Nearly every field is optional, so a hint can carry only the receiver kind; the null Boolean
 * isStaticContext leaves "unknown" distinct from false.
 */
data class RefHint(
    val receiverKind: ReceiverKind,
    val receiverText: String? = null,
    val receiverTypeFqnHint: String? = null,
    val receiverTypeSimpleNameHint: String? = null,
    val receiverExprKind: ReceiverExprKind = ReceiverExprKind.UNKNOWN,
    val receiverExprTypeFqnHint: String? = null,
    val receiverExprTypeSimpleNameHint: String? = null,
    /** Accuracy signal for the receiver-type hint. */
    val receiverEvidenceConfidence: EdgeType? = null,
    val ownerTypeFqnContext: String? = null,
    val isStaticContext: Boolean? = null,

    val argCount: Int? = null,
    val isConstructor: Boolean = false,
    val isMethodRef: Boolean = false,

    val assignmentTargetName: String? = null,
    val isDynamicDispatch: Boolean = false,
    /** Position of the argument a callback was passed as, or null when it is not a direct argument. */
    val relatedArgIndex: Int? = null,
)
