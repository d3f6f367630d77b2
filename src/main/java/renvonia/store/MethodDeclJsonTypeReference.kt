/*
 * Captures MethodDecl as a generic type token that Jackson can bind JSON to.
 */
package renvonia.store

import renvonia.api.MethodDecl

import com.fasterxml.jackson.core.type.TypeReference

class MethodDeclJsonTypeReference : TypeReference<MethodDecl>() {}
