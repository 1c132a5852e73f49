package com.lorrovia.valuemobile.data

/**
 * Type reference for AFCDateSet objects
 */
class AfcDateSetTypeReference : ClientConnection.TypeReference<AFCDateSet>()
