package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class ValuePlusServiceValidateAddCompanyTransferReceiptList2InvokeSuspendDoJSONRequest1 : ClientConnection.TypeReference<List<VPTransfer>>() {
}
