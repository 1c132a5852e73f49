/*
 * Holds nine nullable fields, two of them Int, all defaulting to null, so an instance can start
 * empty and be filled later through its var properties.
 */
package com.lorrovia.valueplusmobile.data

data class VPJSONFamilyD(
    var Family: String? = null,
    var FamilyLineNo: Int? = null,
    var SortOrder: Int? = null,
    var AnalysisValYn: String? = null,
    var AnalysisValCode: String? = null,
    var AnalysisDispYn: String? = null,
    var AnalysisDispName: String? = null,
    var UserId: String? = null,
    var SysDate: String? = null
)
