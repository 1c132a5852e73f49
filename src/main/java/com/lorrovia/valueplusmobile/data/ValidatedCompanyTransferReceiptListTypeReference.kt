/*
 * Names the List<VPTransfer> type used to decode receipt validation replies.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class ValidatedCompanyTransferReceiptListTypeReference : ClientConnection.TypeReference<List<VPTransfer>>() {
}
