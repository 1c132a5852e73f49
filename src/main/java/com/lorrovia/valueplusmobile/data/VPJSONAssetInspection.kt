/*
 * Pairs an inspect code with its non-null description.
 */
package com.lorrovia.valueplusmobile.data

data class VPJSONAssetInspection(
    var InspectCode: String, // inspect code
    var Description: String  // description
)
