/*
 * Fixes ClientConnection.TypeReference's type argument to Uri in a named, reusable subclass.
 */
package com.lorrovia.valuemobile.data

import android.net.Uri

class AppUpdateUriTypeReference:ClientConnection.TypeReference<Uri>()
