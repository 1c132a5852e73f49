/*
 * Sorts VPJSONCategory items by their Category value, using compareValues, which puts a null
 * before any value.
 */
package com.lorrovia.valueplusmobile.ui

import com.lorrovia.valueplusmobile.data.VPJSONCategory
import java.util.Comparator

class CategoryComparator<T> : Comparator<VPJSONCategory> {
    override fun compare(o1: VPJSONCategory, o2: VPJSONCategory): Int = compareValues(o1.Category,o2.Category)
}
