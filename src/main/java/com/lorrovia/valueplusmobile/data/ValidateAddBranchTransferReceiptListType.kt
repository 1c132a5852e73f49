/*
 * Provides the generic List<VPInTransitTransfer> type that Gson uses to decode results.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class ValidateAddBranchTransferReceiptListType : ClientConnection.TypeReference<List<VPInTransitTransfer>>()
