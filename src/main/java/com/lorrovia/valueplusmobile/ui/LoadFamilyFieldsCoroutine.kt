/*
 * Loads the fields for the family that is selected in an AdapterView and shows a progress bar
 * while it works. loadSelectedItem is the only entry point, and it wraps the activity and the view
 * in LoadFamilyFieldsCoroutine before running it. A failure closes the bar and shows an error
 * dialog.
 */
package com.lorrovia.valueplusmobile.ui

import android.widget.AdapterView
import com.lorrovia.valuemobile.data.showErrorDialog
import com.lorrovia.valuemobile.ui.CustomProgressBar
import kotlinx.coroutines.CancellationException

private class LoadFamilyFieldsCoroutine(
    private val activity:AssetMaintenanceActivity,
    private val parent:AdapterView<*>
) {

    suspend fun run() {
        val progressBar=CustomProgressBar()
        try{
            try{
                progressBar.show(activity, "Loading data")
                activity.loadFamilyFields(parent.selectedItem.toString())
            }catch(e:Exception){
                progressBar.close()
                // Cancellation is rethrown so the calling coroutine still ends, and every other
                // error is shown instead of passed on.
                if (e is CancellationException) throw e
                showErrorDialog(activity,"Load Error",e.message)
            }
        }finally {
            // Closing the bar here also removes it after success and after cancellation.
            progressBar.close()
        }
    }
}

internal suspend fun loadSelectedItem(activity: AssetMaintenanceActivity, parent: AdapterView<*>) =
    LoadFamilyFieldsCoroutine(activity, parent).run()
