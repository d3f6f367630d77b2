package renvonia.api

import renvonia.index.DefaultRenvoNiaIndexer

/**
 * Factory that keeps callers of renvonia.api off the concrete indexer in renvonia.index.
 */
fun defaultRenvoNiaIndexer(): RenvoNiaIndexer = DefaultRenvoNiaIndexer()
