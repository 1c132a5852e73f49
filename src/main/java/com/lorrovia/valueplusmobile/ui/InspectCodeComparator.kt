/*
 * Sorts VPJSONAssetInspection items by their InspectCode value, using compareValues, which puts a
 * null before any value.
 */
package com.lorrovia.valueplusmobile.ui

import com.lorrovia.valueplusmobile.data.VPJSONAssetInspection
import java.util.Comparator

class InspectCodeComparator<T> : Comparator<VPJSONAssetInspection> {
    override fun compare(o1: VPJSONAssetInspection, o2: VPJSONAssetInspection): Int = compareValues(o1.InspectCode, o2.InspectCode)
}
