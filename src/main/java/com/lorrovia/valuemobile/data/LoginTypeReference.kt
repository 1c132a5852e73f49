/*
 * Names ClientConnection.TypeReference fixed to the String type argument.
 */
package com.lorrovia.valuemobile.data

class LoginTypeReference: ClientConnection.TypeReference<String>()
