/*
 * Carries the inputs for resolving one ref: the optional caller method, its language family and
 * module, import hints, receiver context and arity flags.
 */
package renvonia.resolve

import renvonia.api.MethodDecl
import renvonia.api.Ref

internal data class ResolutionRequest(
    val ref: Ref,
    val callerMethod: MethodDecl?,
    val callerFamily: LangFamily,
    val fileImportHints: Map<String, Set<String>>,
    val receiverContext: ReceiverCanonicalizationContext,
    val callerModule: String,
    val isArityUnknown: Boolean,
    val extensionReceiverAdjustmentAllowed: Boolean,
    val allowExtensionArity: Boolean,
)
