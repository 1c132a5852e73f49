package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

//defines a reference type to aid GSON in deserializing JSON data.
//from the JSON string that is returned by a ValueServer call to an object
class JsonGetAuditCardListForAdminTypeReference : ClientConnection.TypeReference<List<VPJSONAuditCard>>()
