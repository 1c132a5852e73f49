/*
 * Declares a Gson type token for a list of VPTransfer objects.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class CompanyTransferSendTypeReference :
    ClientConnection.TypeReference<List<VPTransfer>>()
