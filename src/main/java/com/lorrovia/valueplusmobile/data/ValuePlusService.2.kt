package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every public call wraps a blocking request in withContext(Dispatchers.IO), so callers may invoke
 * these from the main thread. A cancelled caller does not interrupt the blocking request already
 * running; withContext throws CancellationException on return and the result is discarded.
 */
object ValuePlusService {

    /**
     * Service names passed to the client connection together with a method name to pick the remote
     * endpoint. Renaming them changes which server service is called.
     */
    val AssetServiceName: String = "VPAssetService"
    val AuditServiceName: String = "VPAuditService"

    /**
     * Holds the ClientConnection object itself, so every service call in this file shares one
     * connection instance.
     */
    val clientConnInst: ClientConnection = ClientConnection

    /**
     * Nullable list returns, here and in similar calls, pass the helper's null through unchanged.
     * Callers must tell null apart from an empty list.
     */
    suspend fun getAuditCardLastScannedForUserDisplayList(jsonQuery: VPJSONAuditCardQuery): MutableList<VPJSONDisplay>? {
        return withContext(Dispatchers.IO) {
            // return@withContext only labels the lambda's value; it behaves the same as leaving
            // the call as the last expression.
            return@withContext getAuditCardLastScannedForUserDisplayListBlock(jsonQuery)
        }
    }

    suspend fun getAssetAuditScanSummaryList(jsonQuery: VPJSONAuditCardScanQuery): MutableList<VPJSONDisplay>? {
        return withContext(Dispatchers.IO) {
            return@withContext getAssetAuditScanSummaryListBlock(jsonQuery)
        }
    }

    suspend fun getAssetAuditUnscannedList(jsonQuery: VPJSONAuditCardScanQuery): MutableList<VPJSONDisplay>? {
        return withContext(Dispatchers.IO) {
            return@withContext getAssetAuditUnscannedListBlock(jsonQuery)
        }
    }

    suspend fun JSONGetAuditCardListForUser(jsonQuery: VPJSONAuditCardQuery): MutableList<VPJSONAuditCard>? {
        return withContext(Dispatchers.IO) {
            return@withContext JSONGetAuditCardListForUserBlock(jsonQuery)
        }
    }

    /**
     * Unlike the user variant, this declares a non-null list, so callers get no null to check.
     */
    suspend fun JSONGetAuditCardListForAdmin(jsonQuery: VPJSONAuditCardQuery): MutableList<VPJSONAuditCard> {
        return withContext(Dispatchers.IO) {
            return@withContext JSONGetAuditCardListForAdminBlock(jsonQuery)
        }
    }

    suspend fun JSONGetLocationForAuditCard(jsonQuery: VPJSONAuditLocationQuery): String {
        return withContext(Dispatchers.IO) {
            return@withContext JSONGetLocationForAuditCardBlock(jsonQuery)
        }
    }

    suspend fun JSONGetAssetForAudit(asetQuery: VPJSONAssetQuery): MutableList<VPJSONDisplay> {
        return withContext(Dispatchers.IO) {
            return@withContext JSONGetAssetForAuditBlock(asetQuery)
        }
    }

    suspend fun JSONGetInspectCodeList(): MutableList<VPJSONAssetInspection> {
        return withContext(Dispatchers.IO) {
            return@withContext JSONGetInspectCodeListBlock()
        }
    }

    suspend fun JSONGetCostCentreList(): MutableList<VPJSONCostCentre> {
        return withContext(Dispatchers.IO) {
            return@withContext JSONGetCostCentreListBlock()
        }
    }

    suspend fun JSONGetFamilyHList(): MutableList<VPJSONFamilyH>? {
        return withContext(Dispatchers.IO) {
            return@withContext JSONGetFamilyHListBlock()
        }
    }

    suspend fun JSONGetFamilyDList(familyH: VPJSONFamilyH): MutableList<VPJSONFamilyD>? {
        return withContext(Dispatchers.IO) {
            return@withContext JSONGetFamilyDListBlock(familyH)
        }
    }

    suspend fun JSONGetCategoryList(): MutableList<VPJSONCategory>? {
        return withContext(Dispatchers.IO) {
            return@withContext JSONGetCategoryListBlock()
        }
    }

    suspend fun JSONDoAddAssetAuditCountList(auditCardCode: String, assetCountList: MutableList<VPJSONAssetCount>): VPJSONAuditAssetSaveResult {
        return withContext(Dispatchers.IO) {
            return@withContext JSONDoAddAssetAuditCountListBlock(auditCardCode, assetCountList)
        }
    }

    /**
     * The block's result is discarded, so callers get no value confirming the locations were
     * added.
     */
    suspend fun JSONDoAddNewHHLocationList(auditCardCode: String, hHLocationList: MutableList<VPJSONLocation>) {
        withContext(Dispatchers.IO) {
            JSONDoAddNewHHLocationListBlock(auditCardCode, hHLocationList)
        }
    }

    suspend fun getCompanyTransferSendList(branchCode: String): MutableList<VPTransfer> {
        return withContext(Dispatchers.IO) {
            return@withContext getCompanyTransferSendListBlock(branchCode)
        }
    }

    suspend fun validateAddCompanyTransferSendList(companyTransferSendList: MutableList<VPCompanyTransferSend>): MutableList<VPTransfer> {
        return withContext(Dispatchers.IO) {
            return@withContext validateAddCompanyTransferSendListBlock(companyTransferSendList)
        }
    }

    suspend fun validateAddCompanyTransferReceiptList(companyTransferReceivelist: MutableList<VPCompanyTransferReceipt>): MutableList<VPTransfer> {
        return withContext(Dispatchers.IO) {
            return@withContext validateAddCompanyTransferReceiptListBlock(companyTransferReceivelist)
        }
    }

    suspend fun getCompanyTransferReceiptList(): MutableList<VPTransfer> {
        return withContext(Dispatchers.IO) {
            return@withContext getCompanyTransferReceiptListBlock()
        }
    }

    suspend fun doCompanyTransferSend(sendList: MutableList<VPCompanyTransferSend>): MutableList<VPTransfer> {
        return withContext(Dispatchers.IO) {
            return@withContext doCompanyTransferSendBlock(sendList)
        }
    }

    /**
     * As with the other delete calls, nothing is returned. Callers cannot tell from the return
     * value which transfer codes were removed.
     */
    suspend fun doDeleteCompanyTransferSend(transferCodeList: MutableList<String>) {
        withContext(Dispatchers.IO) {
            doDeleteCompanyTransferSendBlock(transferCodeList)
        }
    }

    suspend fun doCompanyTransferReceipt(transferReceiptList: MutableList<VPCompanyTransferReceipt>): MutableList<VPTransfer> {
        return withContext(Dispatchers.IO) {
            return@withContext doCompanyTransferReceiptBlock(transferReceiptList)
        }
    }

    suspend fun getBranchTransferSendList(branchCode: String): MutableList<VPInTransitTransfer> {
        return withContext(Dispatchers.IO) {
            return@withContext getBranchTransferSendListBlock(branchCode)
        }
    }

    suspend fun validateAddBranchTransferSendList(branchTransferSendList: MutableList<VPBranchTransferSend>): MutableList<VPInTransitTransfer> {
        return withContext(Dispatchers.IO) {
            return@withContext validateAddBranchTransferSendListBlock(branchTransferSendList)
        }
    }

    suspend fun validateAddBranchTransferReceiptList(branchTransferReceiveList: MutableList<VPBranchTransferReceipt>): MutableList<VPInTransitTransfer> {
        return withContext(Dispatchers.IO) {
            return@withContext validateAddBranchTransferReceiptListBlock(branchTransferReceiveList)
        }
    }

    suspend fun getBranchTransferReceiptList(): MutableList<VPInTransitTransfer> {
        return withContext(Dispatchers.IO) {
            return@withContext getBranchTransferReceiptListBlock()
        }
    }

    suspend fun doBranchTransferSend(branchTransferSendList: MutableList<VPBranchTransferSend>): MutableList<VPInTransitTransfer> {
        return withContext(Dispatchers.IO) {
            return@withContext doBranchTransferSendBlock(branchTransferSendList)
        }
    }

    suspend fun doDeleteBranchTransferSend(branchTransferSendCodeList: MutableList<String>) {
        withContext(Dispatchers.IO) {
            doDeleteBranchTransferSendBlock(branchTransferSendCodeList)
        }
    }

    suspend fun doBranchTransferReceipt(branchTransferReceiptList: MutableList<VPBranchTransferReceipt>): MutableList<VPInTransitTransfer> {
        return withContext(Dispatchers.IO) {
            return@withContext doBranchTransferReceiptBlock(branchTransferReceiptList)
        }
    }

    suspend fun doLocationTransfer(locationTransferList: MutableList<VPLocationTransfer>): MutableList<VPInTransitTransfer> {
        return withContext(Dispatchers.IO) {
            return@withContext doLocationTransferBlock(locationTransferList)
        }
    }

    suspend fun doLocationConfirmOffsiteTransfer(confirmOffsiteTransferList: MutableList<VPConfirmFinalSend>): MutableList<VPAsset> {
        return withContext(Dispatchers.IO) {
            return@withContext doLocationConfirmOffsiteTransferBlock(confirmOffsiteTransferList)
        }
    }

    suspend fun getBranchAsset(branchCode: String, assetCode: String): VPAsset? {
        return withContext(Dispatchers.IO) {
            return@withContext getBranchAssetBlock(branchCode, assetCode)
        }
    }

    /**
     * branchOnly defaults to true, so a lookup stays limited to branchCode unless the caller
     * passes false. Null is returned as the Block helper yields it.
     */
    suspend fun getAsset(branchCode: String, assetCode: String, branchOnly: Boolean = true): VPAsset? {
        return withContext(Dispatchers.IO) {
            return@withContext getAssetBlock(branchCode, assetCode, branchOnly)
        }
    }

    suspend fun getAssetSet(asset: VPAsset): VPJSONAssetSet? {
        return withContext(Dispatchers.IO) {
            return@withContext getAssetSetBlock(asset)
        }
    }

    suspend fun getAssetList(jsonAssetQuery: VPJSONAssetQuery): MutableList<VPAsset>? {
        return withContext(Dispatchers.IO) {
            return@withContext getAssetListBlock(jsonAssetQuery)
        }
    }

    suspend fun DoEditAssetSet(vpJsonAssetSet: VPJSONAssetSet): VPJSONAssetSet? {
        return withContext(Dispatchers.IO) {
            return@withContext DoEditAssetSetBlock(vpJsonAssetSet)
        }
    }

    suspend fun DoAddAssetSet(vpJsonAssetSet: VPJSONAssetSet): VPJSONAssetSet? {
        return withContext(Dispatchers.IO) {
            return@withContext DoAddAssetSetBlock(vpJsonAssetSet)
        }
    }

    suspend fun DoDeleteAsset(assetToDelete: VPAsset): VPAsset? {
        return withContext(Dispatchers.IO) {
            return@withContext DoDeleteAssetBlock(assetToDelete)
        }
    }

    suspend fun getBranchAssetHistory(branchCode: String, assetCode: String): MutableList<VPAssetHistory>? {
        return withContext(Dispatchers.IO) {
            return@withContext getBranchAssetHistoryBlock(branchCode, assetCode)
        }
    }

    suspend fun doAllocateAssetList(tranAllocList: MutableList<VPTranAlloc>): MutableList<VPAlloc>? {
        return withContext(Dispatchers.IO) {
            return@withContext doAllocateAssetListBlock(tranAllocList)
        }
    }

    suspend fun doDeAllocateAssetList(tranDeAllocList: MutableList<VPTranDeAlloc>): MutableList<VPAlloc>? {
        return withContext(Dispatchers.IO) {
            return@withContext doDeAllocateAssetListBlock(tranDeAllocList)
        }
    }

    suspend fun getAssetAllocationList(assetCode: String): MutableList<VPAlloc>? {
        return withContext(Dispatchers.IO) {
            return@withContext getAssetAllocationListBlock(assetCode)
        }
    }

    suspend fun GetAssetImageList(assetImage: VPJSONImage): MutableList<VPJSONImage>? {
        return withContext(Dispatchers.IO) {
            return@withContext GetAssetImageListBlock(assetImage)
        }
    }

    suspend fun AddAssetImage(assetImage: VPJSONImage): VPJSONImage? {
        return withContext(Dispatchers.IO) {
            // This is the only call here that goes straight to doJSONRequest rather than through a
            // Block helper. "AddAssetImage" is sent as the method name under AssetServiceName, so
            // it must match the server's method exactly. The result is nullable, so callers must
            // check for null before using the saved image.
            return@withContext clientConnInst.doJSONRequest<VPJSONImage>(AssetServiceName, "AddAssetImage", assetImage)
        }
    }

    /**
     * No result is returned. Callers must refresh the image list to see the deletion.
     */
    suspend fun DeleteAssetImage(assetImage: VPJSONImage) {
        withContext(Dispatchers.IO) {
            DeleteAssetImageBlock(assetImage)
        }
    }
}
