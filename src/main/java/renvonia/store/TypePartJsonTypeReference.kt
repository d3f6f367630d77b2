/*
 * Captures TypePart as a generic type token that Jackson can bind JSON to.
 */
package renvonia.store

import renvonia.api.TypePart

import com.fasterxml.jackson.core.type.TypeReference

class TypePartJsonTypeReference : TypeReference<TypePart>() {}
