/*
 * Which lens CameraActivity tracks as active; its switch button toggles it.
 */
package com.lorrovia.valuemobile.ui

enum class CameraState{
    FRONT, BACK
}
