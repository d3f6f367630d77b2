/*
 * Jackson TypeReference subclass that captures MethodDecl as the target type for deserialization.
 */
package renvonia.store

import renvonia.api.MethodDecl

import com.fasterxml.jackson.core.type.TypeReference

private class MethodDeclTypeReference : TypeReference<MethodDecl>()
