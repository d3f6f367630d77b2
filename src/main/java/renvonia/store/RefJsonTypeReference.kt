/*
 * Captures Ref as a generic type token that Jackson can bind JSON to.
 */
package renvonia.store

import renvonia.api.Ref

import com.fasterxml.jackson.core.type.TypeReference

class RefJsonTypeReference : TypeReference<Ref>() {}
