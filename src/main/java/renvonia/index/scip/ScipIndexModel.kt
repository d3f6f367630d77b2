package renvonia.index.scip

// =====================================================================================
// Protobuf field numbers read by `ScipIndexParser` (decoded through `ScipWireReader`).
//
//   Index     : 1 metadata (Metadata), 2 documents (repeated Document)
//   Metadata  : 4 text_document_encoding (enum)
//   Document  : 1 relative_path (string), 2 occurrences (repeated Occurrence),
//               6 position_encoding (enum)
//   Occurrence: 1 range (packed int32, 3 or 4 elems), 2 symbol (string), 3 symbol_roles (int32),
//               8 single-line range, 9 multi-line range
// =====================================================================================

/** `Occurrence.symbol_roles` bit selecting the definition occurrence that owns a symbol. */
internal const val SCIP_SYMBOL_ROLE_DEFINITION = 0x1
