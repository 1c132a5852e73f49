/*
 * Copies the asset form of an AssetMaintenanceActivity into its assetSet, sends it to
 * ValuePlusService and shows the result. Form text and spinner choices go into assetSet.Asset
 * first. The family value list is then rebuilt from familyDlist when it does not match the chosen
 * family, and the family inputs are copied into it by view id. A visible fetch button selects
 * edit, otherwise add. The returned set replaces assetSet and is displayed again, and the buttons
 * switch to the state of an existing asset.
 */
package com.lorrovia.valueplusmobile.ui

import android.location.Location
import android.view.View
import androidx.core.view.children
import com.lorrovia.valuemobile.data.createLocationString
import com.lorrovia.valuemobile.data.showErrorDialog
import com.lorrovia.valuemobile.data.showMsgDialog
import com.lorrovia.valuemobile.ui.CustomProgressBar
import com.lorrovia.valueplusmobile.data.VPAssetFamilyValue
import com.lorrovia.valueplusmobile.data.ValuePlusService
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.CancellationException

/**
 * The progress bar comes from the caller, and run shows it only once the form has been copied.
 */
private class SaveAssetCoroutine(
    private val activity: AssetMaintenanceActivity,
    private val location: Location?,
    private val progressBar: CustomProgressBar
) {

    suspend fun run() {
        try{
            try{
                activity.assetSet.Asset.AssetNo=activity.binding.assetNo.text.toString()
                activity.assetSet.Asset.Description=activity.binding.description.text.toString()
                activity.assetSet.Asset.TrackingNo=activity.binding.trackingNo.text.toString()
                // A null or blank quantity becomes 0. Any other text goes through toInt, so "12"
                // gives 12, while "abc" or a number out of Int range throws and ends in the error
                // dialog, with the earlier fields already written into assetSet.
                activity.assetSet.Asset.Quantity=if(activity.binding.quantity.text==null || activity.binding.quantity.text.isNullOrBlank())
                    0
                else
                    activity.binding.quantity.text.toString().toInt()
                activity.assetSet.Asset.Category=activity.binding.categorySpinner.selectedItem.toString()
                // Family must be set before the list check below, because every stored value is
                // compared with it.
                activity.assetSet.Asset.Family=activity.binding.familySpinner.selectedItem.toString()
                activity.assetSet.Asset.CostCentre=activity.binding.costCentreSpinner.selectedItem.toString()
                activity.assetSet.Asset.InspectCode=activity.binding.inspectCodeSpinner.selectedItem.toString()
                //if the value list is missing, empty or of another family, build it from the family's definition lines
                if(activity.assetSet.AssetFamilyValueList==null
                    ||activity.assetSet.AssetFamilyValueList!!.isEmpty()
                    ||activity.assetSet.AssetFamilyValueList!!.any { it.Family != activity.assetSet.Asset.Family }) {
                    // A new list drops any values entered under an earlier family and has one
                    // entry for each familyDlist line, tied to the current asset number and
                    // family.
                    activity.assetSet.AssetFamilyValueList = mutableListOf()
                    for (i in activity.familyDlist) {
                        val assetFamilyValue = VPAssetFamilyValue()
                        assetFamilyValue.AssetNo = activity.assetSet.Asset.AssetNo
                        assetFamilyValue.Family = activity.assetSet.Asset.Family
                        assetFamilyValue.AnalysisValYn = i.AnalysisValYn
                        assetFamilyValue.FamilyLineNo = i.FamilyLineNo
                        assetFamilyValue.AnalysisDispName = i.AnalysisDispName
                        assetFamilyValue.AnalysisDispYn = i.AnalysisDispYn
                        assetFamilyValue.AnalysisValCode = i.AnalysisValCode
                        activity.assetSet.AssetFamilyValueList!!.add(assetFamilyValue)
                    }
                    // The location string is written only on this path, so a save that keeps the
                    // existing list leaves AssetGcsLoc unchanged.
                    activity.assetSet.Asset.AssetGcsLoc=createLocationString(location)
                }
                //copy the entered field values; each input's view id is its family line number
                for (i in activity.binding.familyvalues.children) {
                    // Only TextInputLayout children hold values. A layout with id 3 fills the
                    // entry whose FamilyLineNo is 3, and every entry that shares that number gets
                    // the same text.
                    if (i is TextInputLayout) {
                        for (j in activity.assetSet.AssetFamilyValueList!!) {
                            if ((i.id == j.FamilyLineNo)) {
                                j.FieldValue = i.editText?.text.toString()
                            }
                        }
                    }
                }
                // The bar appears only at this point, so the copying above runs without it.
                progressBar.show(activity, "Saving data")
                // A visible fetch button marks an asset that already exists, so it is edited.
                // Otherwise the asset is added.
                if (activity.binding.fetchbutton.visibility == View.VISIBLE) {
                    // The !! turns a null reply into an exception, which the catch below reports.
                    // In that case assetSet keeps the copied form values.
                    activity.assetSet = ValuePlusService.DoEditAssetSet(activity.assetSet)!!
                    showMsgDialog(activity,"Save", "Successfully saved changes to the asset")
                } else {
                    activity.assetSet = ValuePlusService.DoAddAssetSet(activity.assetSet)!!
                    showMsgDialog(activity,"Save", "Successfully saved the new asset")
                }
                // The form is filled again from the set the service returned, not from the set
                // that was sent.
                activity.displayAsset(activity.assetSet.Asset)
                // After either kind of save the asset exists, so add is hidden and the edit
                // buttons are shown, which makes a second save an edit.
                activity.binding.fetchbutton.visibility = View.VISIBLE
                activity.binding.addbutton.visibility = View.GONE
                activity.binding.deletebutton.visibility = View.VISIBLE
                activity.binding.saveButton.visibility = View.VISIBLE
                activity.binding.cancelButton.visibility = View.VISIBLE
                activity.binding.imagesButton.visibility = View.VISIBLE
            }catch(e:Exception){
                progressBar.close()
                // Cancellation passes through so the coroutine stops, and any other error is shown
                // in a dialog.
                if (e is CancellationException) throw e
                showErrorDialog(activity,"Load Error",e.message)
            }
        }finally {
            // Closing the bar here covers the success and cancellation paths as well.
            progressBar.close()
        }
    }
}

/**
 * The caller supplies the progress bar and the location, which may be null.
 */
internal suspend fun saveAsset(activity: AssetMaintenanceActivity, location: Location?, progressBar: CustomProgressBar) =
    SaveAssetCoroutine(activity, location, progressBar).run()
