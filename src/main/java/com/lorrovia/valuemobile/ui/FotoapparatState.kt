/*
 * Whether CameraActivity has started its camera; onResume restarts the activity while this is OFF.
 */
package com.lorrovia.valuemobile.ui

enum class FotoapparatState {
    ON,OFF
}
