/*
 * Lists service operation names as enum constants; Kotlin gives each a name string and an ordinal
 * from its declared position, so reordering or inserting shifts ordinals.
 */
package com.lorrovia.valueplusmobile.data

enum class VPServiceMethods{
    /**
     * Company transfer entries come in send and receipt groups, each with add, validate and get
     * forms; only send has a delete.
     */
    DoAddCompanyTransferSendList,
    ValidateAddCompanyTransferSendList,
    DoDeleteCompanyTransferSendList,
    GetCompanyTransferSendList,
    DoAddCompanyTransferReceiptList,
    GetCompanyTransferReceiptList,
    ValidateAddCompanyTransferReceiptList,
    DoAddBranchTransferSendList,
    ValidateAddBranchTransferSendList,
    DoDeleteBranchTransferSendList,
    GetBranchTransferSendList,
    DoAddBranchTransferReceiptList,
    GetBranchTransferReceiptList,
    ValidateAddBranchTransferReceiptList,
    DoLocationTransferList,
    DoLocationConfirmOffsiteList,
    DoAssetAllocateList,
    DoAssetDeAllocateList,
    GetAssetAllocationList,
    AssetMaintenance,
    GetBranchAsset,
    GetBranchAssetHistory,
    /**
     * From here on, every constant except GetAsset carries a JSON prefix as part of its name.
     */
    JSONGetAssetImageList,
    JSONDoAddAssetImage,
    JSONDoDeleteAssetImage,
    GetAsset,
    JSONGetAssetList,
    JSONGetAssetSet,
    JSONDoEditAssetSet,
    JSONDoAddAssetSet,
    JSONDoDeleteAsset,
    JSONGetAuditCardListForAdmin,
    JSONGetAuditCardListForUser,
    JSONGetLocationForAuditCard,
    JSONGetAssetForAudit,
    JSONGetInspectCodeList,
    JSONGetCostCentreList,
    JSONGetFamilyList,
    JSONGetFamilyFieldsList,
    JSONGetCategoryList,
    JSONDoAddAssetAuditCountList,
    JSONGetAssetAuditScanSummary,
    JSONGetAssetAuditScanUnscannedDetailDisplayList,
    JSONDoAddANewHHLocationList,
    JSONGetAuditCardLastScannedForUserDisplayList
}
