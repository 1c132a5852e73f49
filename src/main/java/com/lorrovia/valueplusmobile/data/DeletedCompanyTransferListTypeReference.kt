/*
 * Declares the nullable List<VPTransfer>? type as a named ClientConnection.TypeReference subclass.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class DeletedCompanyTransferListTypeReference : ClientConnection.TypeReference<List<VPTransfer>?>()
