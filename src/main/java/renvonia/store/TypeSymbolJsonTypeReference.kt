/*
 * Captures TypeSymbol as a generic type token that Jackson can bind JSON to.
 */
package renvonia.store

import renvonia.api.TypeSymbol

import com.fasterxml.jackson.core.type.TypeReference

class TypeSymbolJsonTypeReference : TypeReference<TypeSymbol>() {}
