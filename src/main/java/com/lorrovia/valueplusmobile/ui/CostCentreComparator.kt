/*
 * Sorts VPJSONCostCentre items by their CostCentre value, using compareValues, which puts a null
 * before any value.
 */
package com.lorrovia.valueplusmobile.ui

import com.lorrovia.valueplusmobile.data.VPJSONCostCentre
import java.util.Comparator

class CostCentreComparator<T> : Comparator<VPJSONCostCentre> {
    override fun compare(o1: VPJSONCostCentre, o2: VPJSONCostCentre): Int = compareValues(o1.CostCentre, o2.CostCentre)
}
