/*
 * Links a company name and default flag to its required list of branches.
 */
package com.lorrovia.valuemobile.data

data class UserCompany(
    var CompanyName: String? = null,
    var DefaultCo: Boolean = false,
    var BranchList: List<CompanyBranch>
)
