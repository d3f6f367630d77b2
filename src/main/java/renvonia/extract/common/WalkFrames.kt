package renvonia.extract.common

import renvonia.api.TypedBinding

/**
 * Records [name] as a plain local name, ignoring blank names.
 * @receiver the enclosing method frame whose local names gain the entry
 * @param name local symbol name
 * @param line0 zero-based declaration line
 * @param col0 zero-based declaration column
 */
fun MethodContext.recordLocalName(name: String, line0: Int, col0: Int) {
    // A blank name is skipped silently, so "" or "  " never enters localNames; line0 and col0 are
    // unused here.
    if (name.isBlank()) return
    this.localNames += name
}

/**
 * Records [name] as a local function name, ignoring blank names.
 * @receiver the enclosing method frame whose function names gain the entry
 * @param name function name
 * @param line0 zero-based declaration line
 * @param col0 zero-based declaration column
 */
fun MethodContext.recordLocalFunctionName(name: String, line0: Int, col0: Int) {
    if (name.isBlank()) return
    this.localFunctionNames += name
}

/**
 * Records [name] as a local import alias, ignoring blank aliases.
 * @receiver the enclosing method frame whose import aliases gain the entry
 * @param name imported alias
 * @param line0 zero-based declaration line
 * @param col0 zero-based declaration column
 */
fun MethodContext.recordLocalImportName(name: String, line0: Int, col0: Int) {
    if (name.isBlank()) return
    this.localImportNames += name
}

/**
 * Records a declared local variable's static type, ignoring blank names.
 * @receiver the enclosing method frame whose typed bindings gain the entry
 * @param name variable name
 * @param binding declared type
 * @param line0 zero-based declaration line
 * @param col0 zero-based declaration column
 */
fun MethodContext.recordLocalBinding(name: String, binding: TypedBinding, line0: Int, col0: Int) {
    // A later binding under the same name replaces the earlier one, so the last declaration's type
    // wins within the frame.
    if (name.isBlank()) return
    this.localBindings[name] = binding
}
