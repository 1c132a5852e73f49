/*
 * Sorts VPJSONFamilyH items by their Family value, using compareValues, which puts a null before
 * any value.
 */
package com.lorrovia.valueplusmobile.ui

import com.lorrovia.valueplusmobile.data.VPJSONFamilyH
import java.util.Comparator

class FamilyComparator<T> : Comparator<VPJSONFamilyH> {
    override fun compare(o1: VPJSONFamilyH, o2: VPJSONFamilyH): Int = compareValues(o1.Family, o2.Family)
}
