/*
 * Jackson TypeReference subclass that holds TypePart as the deserialization target type.
 */
package renvonia.store

import renvonia.api.TypePart

import com.fasterxml.jackson.core.type.TypeReference

private class TypePartTypeReference : TypeReference<TypePart>()
