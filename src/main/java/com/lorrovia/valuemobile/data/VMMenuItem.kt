/*
 * Describes a menu entry with text, an integer image, an enabled flag that defaults to false,
 * service and call names, and a target class.
 */
package com.lorrovia.valuemobile.data

data class VMMenuItem (
    var ItemName: String,
    var Description: String,
    var Image: Int,
    var Enabled: Boolean = false,
    var serviceName: String,
    var  callName: String,
    var  javaClass: Class<*>,
    var   AppName:String,
    var  Arg:String? = ""

    )
