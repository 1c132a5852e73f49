/*
 * Supplies the List<CompanyBranch> type that Gson decodes branch replies into.
 */
package com.lorrovia.valuemobile.data

class CompanyBranchListTypeReference: ClientConnection.TypeReference<List<CompanyBranch>>()
