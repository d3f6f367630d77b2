/*
 * Jackson TypeReference subclass that records Ref as the type to read JSON into.
 */
package renvonia.store

import renvonia.api.Ref

import com.fasterxml.jackson.core.type.TypeReference

private class RefTypeReference : TypeReference<Ref>()
