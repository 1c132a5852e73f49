/*
 * Supplies the List<VPTransfer> type that receipt-list replies are deserialized into.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class CompanyTransferReceiptListType : ClientConnection.TypeReference<List<VPTransfer>>() {}
