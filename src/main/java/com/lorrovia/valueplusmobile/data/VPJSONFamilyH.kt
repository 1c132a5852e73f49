/*
 * Holds a family header's four nullable string fields, each defaulting to null.
 */
package com.lorrovia.valueplusmobile.data

data class VPJSONFamilyH (
        var Family:String?=null,
        var Description:String?=null,
        var UserId:String?=null,
        var SysDate:String?=null
)
