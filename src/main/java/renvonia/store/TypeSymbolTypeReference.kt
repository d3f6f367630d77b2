/*
 * Captures TypeSymbol as a Jackson TypeReference, naming the type that JSON is read into.
 */
package renvonia.store

import renvonia.api.TypeSymbol

import com.fasterxml.jackson.core.type.TypeReference

private class TypeSymbolTypeReference : TypeReference<TypeSymbol>()
