package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

/*
    TypeReference derived classes for parameter conversion and the 
    return data type from doJSONRequest()

    --- mimic "new TypeReference<List<VPInTransitTransfer>>() {}".type as Java

*/

class TransferReceiptListTypeReference : ClientConnection.TypeReference<List<VPInTransitTransfer>>()
