/*
 * Supplies the List<VPTransfer> type that send-list replies are deserialized into.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class CompanyTransferSendListType : ClientConnection.TypeReference<List<VPTransfer>>() {}
