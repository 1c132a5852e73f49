/*
 * Fixes ClientConnection.TypeReference's type argument to Boolean in a named, reusable subclass.
 */
package com.lorrovia.valuemobile.data

class JSONSecurityCheckTypeReference:ClientConnection.TypeReference<Boolean>()
