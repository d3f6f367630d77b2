/*
 * Captures SourceFile as a generic type token that Jackson can bind JSON to.
 */
package renvonia.store

import renvonia.api.SourceFile

import com.fasterxml.jackson.core.type.TypeReference

class SourceFileJsonTypeReference : TypeReference<SourceFile>() {}
