package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class DoDeleteCompanyTransferSendJsonRequest1 : ClientConnection.TypeReference<List<VPTransfer>?>()
