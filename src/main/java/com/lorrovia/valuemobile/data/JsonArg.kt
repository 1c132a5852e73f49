/*
 * Pairs an argument name with a non-null value of any type.
 */
package com.lorrovia.valuemobile.data

data class JsonArg(
    var argName: String,
    var argVal: Any
)
