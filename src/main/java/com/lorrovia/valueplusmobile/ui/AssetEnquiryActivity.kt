/*
 * Lets the user look up a branch asset by asset number and/or tracking number, and shows either
 * its details as text or its history as a list. onCreate fills the toolbar icon, title and
 * subtitle from the launching intent's extras. doEnquireTrackingNo and doEnquireHistory each
 * launch a main-thread coroutine on lifecycleScope, show a progress bar and pass both input fields
 * to ValuePlusService, with a blank field sent as null. Failures appear in an error dialog. A
 * successful history load installs a new AssetHistoryListAdapter, whose rows are built by
 * onBindViewHolder.
 */
package com.lorrovia.valueplusmobile.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lorrovia.valuemobile.data.showErrorDialog
import com.lorrovia.valuemobile.ui.CustomProgressBar
import com.lorrovia.valueplusmobile.data.VPAsset
import com.lorrovia.valueplusmobile.data.VPAssetHistory
import com.lorrovia.valueplusmobile.data.ValuePlusService
import com.lorrovia.valueplusmobile.databinding.ActivityAssetEnquiryBinding
import com.lorrovia.valueplusmobile.databinding.RecyclerviewAssethistoryRowBinding

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AssetEnquiryActivity: AppCompatActivity() {
    private lateinit var binding: ActivityAssetEnquiryBinding

    /**
     * Shared by every history load; each load reassigns it to the same RecyclerView.
     */
    private val linearLayoutManager= LinearLayoutManager(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAssetEnquiryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.myToolbar)
        // A missing "Image" extra yields 0; missing title or description extras yield null.
        supportActionBar?.setIcon(intent.getIntExtra("Image", 0))
        supportActionBar?.setTitle(intent.getStringExtra("Title"))
        supportActionBar?.setSubtitle(intent.getStringExtra("Description"))
    }

    /**
     * Appends rather than replaces, so callers clear the view first. Null optional fields print as
     * empty text.
     */
    fun displayLookupInfo(asset : VPAsset) {
        with(binding) {
            sendStatusView.append("Asset: ${asset.AssetNo}")
            sendStatusView.append(" ${asset.Description?:""}")
            sendStatusView.append("\nStatus: ${asset.AssetStatus}")
            sendStatusView.append("\nCurrent Location: ${asset.Location}")
            sendStatusView.append("\nAlternate No: ${asset.AltAssetNo?:""}")
            sendStatusView.append("\nProduct Serial: ${asset.ProdSerialNo?:""}")
            sendStatusView.append("\nQuantity: ${asset.Quantity?:""}")
        }
    }

    fun clearLookupInfo() {
        with(binding) {
            sendStatusView.text=""
        }
    }

    fun doEnquireTrackingNo(view: View) {
        lifecycleScope.launch(Dispatchers.Main) {
            val progressBar = CustomProgressBar()
            try {
                progressBar.show(this@AssetEnquiryActivity,"Validating...")
                // Cleared before the call so a failed lookup leaves the view blank instead of
                // showing the previous asset.
                clearLookupInfo()
                // ifEmpty turns a blank field into null. For example, an empty asset number and
                // tracking number "T1" are sent as (null, "T1").
                val asset = ValuePlusService.getBranchAsset(
                    binding.assetNo.text.toString().ifEmpty{null},
                    binding.trackingNo.text.toString().ifEmpty{null})
                // A null result is turned into an exception so it reaches the same error dialog as
                // service failures, with the tracking number in the message.
                if(asset == null) {
                    throw Exception("No validation returned for tracking no ${binding.trackingNo.text}")
                }
                else {
                    displayLookupInfo(asset)
                }
            }
            catch(e: Exception) {
                progressBar.close()
                // Cancellation, such as lifecycleScope being cancelled when the activity is
                // destroyed, is rethrown so the coroutine stops instead of showing a dialog; the
                // finally block still runs.
                if (e is CancellationException) throw e
                showErrorDialog(this@AssetEnquiryActivity,"Validate Error",e.message)
            }
            finally {
                progressBar.close()
            }
        }
    }

    fun doEnquireHistory(view: View) {
        lifecycleScope.launch(Dispatchers.Main) {
            val progressBar = CustomProgressBar()
            try {
                progressBar.show(this@AssetEnquiryActivity,"Loading data")
                // An empty asset or tracking number field is passed as null, as in the tracking
                // lookup.
                val branchAssetHistories = ValuePlusService.getBranchAssetHistory(
                    binding.assetNo.text.toString().ifEmpty{null},
                    binding.trackingNo.text.toString().ifEmpty{null})
                // Reveals the list and replaces any earlier adapter, so each load shows only the
                // latest results.
                binding.assetHistoryRecyclerView.apply {
                    this.visibility = View.VISIBLE
                    this.layoutManager = linearLayoutManager
                    // Newest entries come first: sequence numbers 1, 3, 2 are shown as 3, 2, 1.
                    this.adapter = AssetHistoryListAdapter(this@AssetEnquiryActivity,
                        branchAssetHistories.sortedByDescending { it.SequenceNo })
                }

            }
            catch (e: Exception) {
                progressBar.close()
                if (e is CancellationException) throw e
                showErrorDialog(this@AssetEnquiryActivity,"Load Error",e.message)
            }
            finally {
                progressBar.close()
            }
        }

    }

    /**
     * Renders each VPAssetHistory entry as one multi-line text row, in the order of the list it is
     * given.
     */
    class AssetHistoryListAdapter(private val context: AppCompatActivity,
                                  private val historyList: List<VPAssetHistory>): RecyclerView.Adapter<AssetHistoryListAdapter.ViewHolder>() {
        private lateinit var recyclerviewAssethistoryRowBinding: RecyclerviewAssethistoryRowBinding

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            recyclerviewAssethistoryRowBinding = RecyclerviewAssethistoryRowBinding.inflate(LayoutInflater.from(context), parent, false)
            return ViewHolder(recyclerviewAssethistoryRowBinding)
        }

        override fun getItemCount(): Int {
            return historyList.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            try {
                val historyItem = historyList.get(position)
                // The first line holds the transaction type, status and "asset", with comments in
                // parentheses only when they are non-empty. Company lines appear only for non-null
                // names. The branch line appears only when both branch names exist. On the
                // location line, the arrow appears only with a FromLocation, so a null
                // FromLocation and a ToLocation of "Bay 2" give just "Bay 2". The last line is the
                // user and date.
                holder.itemDescription?.apply {
                    this.text =
                        "${historyItem.TransactionType} ${historyItem.Status} asset " +
                                "${if((historyItem.Comments ?: "") != "") "(${historyItem.Comments})" else ""} " +
                                "${if(historyItem.FromCompanyName != null) "\nFrom ${historyItem.FromCompanyName}" else ""}" +
                                "${if(historyItem.ToCompanyName != null) "\nTo ${historyItem.ToCompanyName}" else ""}" +
                                "${if(historyItem.FromBranchName != null && historyItem.ToBranchName != null) "\n${historyItem.FromBranchName}->${historyItem.ToBranchName}" else ""}" +
                                "\n${historyItem.FromLocation ?: ""}${if(historyItem.FromLocation == null) "" else "->"}${historyItem.ToLocation ?: ""}"+
                            "\n${historyItem.UserId} ${historyItem.SysDate}"
                }

                holder.itemView.setOnClickListener {
                }

            }
            catch (e: Exception) {
                showErrorDialog(context,"Transfer Cancel Error",e.message)
            }

        }

        /**
         * Keeps the row's TextView so binding does not look it up again.
         */
        class ViewHolder(view: RecyclerviewAssethistoryRowBinding): RecyclerView.ViewHolder(view.root) {
            val itemDescription: TextView = view.itemDescription
        }
    }

}
