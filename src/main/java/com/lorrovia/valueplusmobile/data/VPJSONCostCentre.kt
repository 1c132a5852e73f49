/*
 * Holds eight nullable string fields without defaults, so construction needs all eight, given in
 * order or by name.
 */
package com.lorrovia.valueplusmobile.data

data class VPJSONCostCentre(
    var CostCentre: String?,
    var Description: String?,
    var AssetType: String?,
    var GlCode: String?,
    var GlWildcard: String?,
    var ClassId: String?,
    var UserId: String?,
    var SysDate: String?
)
