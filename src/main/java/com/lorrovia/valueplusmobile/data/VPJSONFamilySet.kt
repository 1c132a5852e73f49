/*
 * Pairs one VPJSONFamilyH with one VPJSONFamilyD; neither may be null.
 */
package com.lorrovia.valueplusmobile.data

data class VPJSONFamilySet(val FamilyH : VPJSONFamilyH, val FamilyD : VPJSONFamilyD)
