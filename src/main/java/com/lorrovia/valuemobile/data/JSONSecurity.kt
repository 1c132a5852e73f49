/*
 * Pairs a user role with a service and method name, all non-null strings.
 */
package com.lorrovia.valuemobile.data

data class JSONSecurity(
    var UserRole: String,
    var ServiceName: String,
    var MethodName: String
)
