/*
 * Groups nine nullable, mutable string properties; as a data class it gets value equality, copy
 * and component functions.
 */
package com.lorrovia.valuemobile.data

data class AFCDateSet(
    var PeriodType: String?,

    var CurrentPeriod: String?,

    var CurrentYear: String?,

    var CurrentFullPeriod: String?,

    var PeriodStartDate: String?,

    var PeriodEndDate: String?,

    var YearStartDate: String?,

    var YearEndDate: String?,

    var CurrentDateTime: String?
)
