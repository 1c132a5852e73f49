package com.lorrovia.valueplusmobile.ui

import com.lorrovia.valuemobile.data.VMMenuItem

/**
 * Top-level, so a single list is shared across the whole process.
 */
val mMenuItems = mutableListOf<VMMenuItem>()
