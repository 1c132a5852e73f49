package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

/**
 * Create a [Type] reference for [List< [VPInTransitTransfer] >]
 */
class BranchTransferReceiptType:
    ClientConnection.TypeReference<List<VPInTransitTransfer>>()
