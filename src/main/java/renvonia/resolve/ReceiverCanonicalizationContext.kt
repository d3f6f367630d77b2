/*
 * Bundles receiver facts (candidate type names, receiver and expression kinds, evidence
 * confidence) and flags into one immutable value. Only hasUnknownMemberReceiverType has a default,
 * which is false.
 */
package renvonia.resolve

import renvonia.api.EdgeType
import renvonia.api.ReceiverExprKind
import renvonia.api.ReceiverKind

internal data class ReceiverCanonicalizationContext(
    val receiverTypeFqns: Set<String>,
    val receiverKind: ReceiverKind?,
    val receiverExprKind: ReceiverExprKind,
    val receiverEvidenceConfidence: EdgeType?,
    val extensionStyleLikely: Boolean,
    val forceNoCandidatesWhenUnknown: Boolean,
    val hasUnknownMemberReceiverType: Boolean = false,
)
