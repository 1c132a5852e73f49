/*
 * Pairs a label with a value, both non-null strings required at construction.
 */
package com.lorrovia.valueplusmobile.data

data class VPJSONDisplay(
    var DisplayLabel: String,
    var DisplayValue: String
)
