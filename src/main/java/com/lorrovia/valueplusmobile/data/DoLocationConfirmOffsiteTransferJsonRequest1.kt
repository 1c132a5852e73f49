package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class DoLocationConfirmOffsiteTransferJsonRequest1 : ClientConnection.TypeReference<List<VPAsset>?>()
