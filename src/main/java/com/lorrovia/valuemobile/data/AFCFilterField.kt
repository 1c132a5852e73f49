/*
 * Pairs a field name that may be null with a field value string that must not be null.
 */
package com.lorrovia.valuemobile.data

data class AFCFilterField(
    var FieldName: String?,
    var FieldValue: String
)
