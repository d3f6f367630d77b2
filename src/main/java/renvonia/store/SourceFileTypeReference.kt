/*
 * Captures SourceFile as a Jackson TypeReference so readers can name the full target type.
 */
package renvonia.store

import renvonia.api.SourceFile

import com.fasterxml.jackson.core.type.TypeReference

private class SourceFileTypeReference : TypeReference<SourceFile>()
