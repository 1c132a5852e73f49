/*
 * Holds one branch's company name, address, phone, fax and contact details, every field nullable
 * and mutable.
 */
package com.lorrovia.valuemobile.data

data class CompanyBranch(
    var CompanyName: String?,
    var BranchName: String?,
    var BranchDescription: String?,
    var Address1: String?,
    var Address2: String?,
    var Region: String?,
    var PostalCode: String?,
    var Country: String?,
    var Telephone: String?,
    var Fax: String?,
    var ContactName: String?
)
