/*
 * Declares a type reference that carries the generic type List<VPInTransitTransfer>.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class ValidateAddBranchTransferSendListType : ClientConnection.TypeReference<List<VPInTransitTransfer>>()
