/*
 * Supplies the reflected result type Gson needs to decode audit-save replies.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class AuditAssetSaveResultTypeRef: ClientConnection.TypeReference<VPJSONAuditAssetSaveResult>()
