/*
 * Holds four nullable strings without defaults, so callers must pass each one, even if it is null.
 */
package com.lorrovia.valueplusmobile.data

data class VPJSONCategory(
    var Category: String?,
    var Description: String?,
    var UserId: String?,
    var SysDate: String?
)
