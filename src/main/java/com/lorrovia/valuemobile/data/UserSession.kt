/*
 * Holds mutable login credentials, optional company and branch names, client host details and a
 * nullable session ID.
 */
package com.lorrovia.valuemobile.data

data class UserSession(
        var UserName: String,
        var Pwd: String,
        var CompanyName: String?,
        var BranchName: String?,
        var Client_Hostname: String,
        var Client_Ips: String,
        var Client_Osuser: String,
        var SessionID: String?

    )
