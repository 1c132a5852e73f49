/*
 * Fixes List<VPInTransitTransfer> as a TypeReference argument, used by doLocationTransferBlock.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class LocationTransferTypeReference : ClientConnection.TypeReference<List<VPInTransitTransfer>>()
