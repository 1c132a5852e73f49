/*
 * Torch on or off, as tracked by CameraActivity's flash button.
 */
package com.lorrovia.valuemobile.ui

enum class FlashState{
    TORCH,OFF
}
