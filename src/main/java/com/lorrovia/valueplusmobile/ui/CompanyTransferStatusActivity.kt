/*
 * Shows outstanding asset transfers, at either company or branch level as chosen by the launching
 * intent, and lets the user cancel sends. The two options-menu actions each load a list from
 * ValuePlusService in lifecycleScope, put it into the one shared RecyclerView with a matching
 * adapter, and then set viewMode. The adapters are nested classes that read the activity's binding
 * and viewMode back through their context, so tapping a row offers cancellation only after a
 * despatch list has loaded. A confirmed cancel calls the service, then removes the row from the
 * same list object the activity holds and redraws the adapter.
 */
package com.lorrovia.valueplusmobile.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lorrovia.valuemobile.data.MyApp
import com.lorrovia.valuemobile.data.showConfirmationDialog
import com.lorrovia.valuemobile.data.showErrorDialog
import com.lorrovia.valuemobile.ui.CustomProgressBar
import com.lorrovia.valueplusmobile.R
import com.lorrovia.valueplusmobile.data.VPInTransitTransfer
import com.lorrovia.valueplusmobile.data.VPTransfer
import com.lorrovia.valueplusmobile.data.ValuePlusService
import com.lorrovia.valueplusmobile.databinding.ActivityCompanyTransferStatusBinding
import com.lorrovia.valueplusmobile.databinding.RecyclerviewAssetcompanytransferRowBinding

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CompanyTransferStatusActivity : AppCompatActivity() {

    private lateinit var binding                        : ActivityCompanyTransferStatusBinding
    /**
     * Set once in onCreate from the intent extra; it picks branch or company service calls and
     * adapters in both load methods.
     */
    private var branchMode                              = false
    /**
     * Holds the menu item added in onCreateOptionsMenu. The item's id, not this reference, is what
     * onOptionsItemSelected matches on.
     */
    private var loadReceiveMenuItem                     : MenuItem? = null
    private var loadSendMenuItem                        : MenuItem? = null
    /**
     * Replaced on each company load. The adapter is given this same list object, so its removals
     * after a cancel also change this field's list.
     */
    private var mCTransferStatusItems                   : MutableList<VPTransfer> = mutableListOf()
    /**
     * Branch counterpart of the company list, filled only when branchMode is true.
     */
    private var mBTransferStatusItems                   : MutableList<VPInTransitTransfer> = mutableListOf()
    /**
     * One layout manager instance is reused on every load, which works because every load targets
     * the same RecyclerView.
     */
    private val linearLayoutManager                     = LinearLayoutManager(this)
    /**
     * Used as the menu item id. onOptionsItemSelected compares item ids against this value (1) and
     * the receive value (2).
     */
    private val loadSendMenuItemPosition                = 1
    private val loadReceiveMenuItemPosition             = 2
    /**
     * Starts empty, so until a load completes a row tap only clears the status text and offers no
     * cancel dialog.
     */
    private var viewMode                                = ""

   override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityCompanyTransferStatusBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.myToolbar)
        // With no "Image" extra, getIntExtra falls back to 0.
        supportActionBar?.setIcon(intent.getIntExtra("Image", 0))
        supportActionBar?.title = intent.getStringExtra("Title")
        supportActionBar?.subtitle = intent.getStringExtra("Description")

        // A missing "Arg" extra gives null, and null or any other value leaves the activity in
        // company mode.
        if(intent.getStringExtra("Arg") == "branch")
        {
            branchMode = true
        }

    }

     override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        // Clearing right after inflating drops the inflated entries, so the bar shows only the two
        // actions added below.
        menu.clear()
        // The arguments are group, item id, order and title. The ids are the position constants
        // that onOptionsItemSelected dispatches on.
        loadSendMenuItem        = menu.add (0, loadSendMenuItemPosition, 100, MyApp.instance.applicationContext.getString(R.string.action_loadSends))
        loadReceiveMenuItem     = menu.add (1, loadReceiveMenuItemPosition, 100, MyApp.instance.applicationContext.getString(R.string.action_loadReceipts))


        // Returning true makes the menu show.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each matched id starts a load and returns true to mark the selection handled. Other ids
        // go to the superclass.
        when (item.itemId) {
            loadSendMenuItemPosition    -> {
                loadTransferSendItems()
                return true
            }
            loadReceiveMenuItemPosition    -> {
                loadTransferReceiveItems()
                return true
            }
            else               -> return super.onOptionsItemSelected(item)
        }
    }

    private fun loadTransferSendItems()
    {
        // Runs on the main thread in lifecycleScope, so the work is cancelled when the activity is
        // destroyed and views are touched on the UI thread.
        lifecycleScope.launch(Dispatchers.Main){
            val progressBar = CustomProgressBar()

            try {
                progressBar.show(this@CompanyTransferStatusActivity, "Loading data")
                // Both branches fill the same companySendItemsRecyclerView and differ only in the
                // service call, list field and adapter type.
                if (branchMode) {
                    binding.viewStatus.text = "Loading branch transfers despatches"
                    mBTransferStatusItems = ValuePlusService.getBranchTransferSendList(null) as MutableList<VPInTransitTransfer>
                    // The count goes after the heading, so three rows give "Loading branch
                    // transfers despatches - 3 loaded" followed by a newline.
                    binding.viewStatus.append(" - " + mBTransferStatusItems.size + " loaded\n")
                    val branchItemsRecyclerView = binding.companySendItemsRecyclerView

                    with(branchItemsRecyclerView) {
                        visibility = View.VISIBLE
                        layoutManager = linearLayoutManager
                        adapter =
                            BranchTransferItemStatusListAdapter(this@CompanyTransferStatusActivity, mBTransferStatusItems)
                    }
                }
                else
                {
                    binding.viewStatus.text = "Loading company transfers despatches"
                    mCTransferStatusItems = ValuePlusService.getCompanyTransferSendList(null) as MutableList<VPTransfer>
                    binding.viewStatus.append(" - " + mCTransferStatusItems.size + " loaded\n")
                    val companyItemsRecyclerView = binding.companySendItemsRecyclerView

                    with(companyItemsRecyclerView) {
                        visibility = View.VISIBLE
                        layoutManager = linearLayoutManager
                        adapter =
                            CompanyTransferItemStatusListAdapter(this@CompanyTransferStatusActivity, mCTransferStatusItems)
                    }
                }
                // Reached only when the list loaded and the adapter was set. viewMode decides
                // whether tapping a row offers cancellation, so it changes with the rows it names.
                viewMode = "DESPATCHES"
                // Set only after a load succeeds, so a failed load leaves the previous viewMode
                // and caption in place.
                binding.viewTypeStatus.text = "Viewing outstanding $viewMode"
                binding.viewStatus.append("Loading complete.\n")
            }
            catch (e : Exception)
            {
                progressBar.close()
                // Cancellation is rethrown so the coroutine ends quietly when the scope is
                // cancelled, instead of showing an error dialog.
                if (e is CancellationException) throw e
                // Any other failure, such as a service error, is shown in a dialog with its
                // message. The list and adapter keep their previous contents.
                showErrorDialog(
                    this@CompanyTransferStatusActivity,
                    "Load Error",
                    e.message
                )
            }
            finally
            {
                // Runs on success, on handled error and on rethrown cancellation, so the progress
                // bar is closed on every path.
                progressBar.close()
            }
        }

    }

    /**
     * Mirrors loadTransferSendItems but calls the receipt services, which take no argument, and
     * sets viewMode to "RECEIPTS". Tapping a row then does not offer a cancel.
     */
    private fun loadTransferReceiveItems()
    {
        lifecycleScope.launch(Dispatchers.Main){
            val progressBar = CustomProgressBar()

                    try {
                        progressBar.show(this@CompanyTransferStatusActivity, "Loading data")
                        if (branchMode) {
                            binding.viewStatus.text = "Loading branch transfers receipts"
                            mBTransferStatusItems = ValuePlusService.getBranchTransferReceiptList() as MutableList<VPInTransitTransfer>
                            binding.viewStatus.append(" - " + mBTransferStatusItems.size + " loaded\n")
                            val branchItemsRecyclerView = binding.companySendItemsRecyclerView

                            with(branchItemsRecyclerView) {
                                visibility = View.VISIBLE
                                layoutManager = linearLayoutManager
                                adapter =
                                    BranchTransferItemStatusListAdapter(
                                        this@CompanyTransferStatusActivity,
                                        mBTransferStatusItems
                                    )
                            }
                        } else {
                            binding.viewStatus.text = "Loading company transfers receipts"
                            mCTransferStatusItems = ValuePlusService.getCompanyTransferReceiptList() as MutableList<VPTransfer>
                            binding.viewStatus.append(" - " + mCTransferStatusItems.size + " loaded\n")
                            val companyItemsRecyclerView = binding.companySendItemsRecyclerView

                            with(companyItemsRecyclerView) {
                                visibility = View.VISIBLE
                                layoutManager = linearLayoutManager
                                adapter =
                                    CompanyTransferItemStatusListAdapter(
                                        this@CompanyTransferStatusActivity,
                                        mCTransferStatusItems
                                    )
                            }
                        }
                        // With this mode, row click listeners skip the cancel dialog.
                        viewMode = "RECEIPTS"
                        binding.viewTypeStatus.text = "Viewing outstanding $viewMode"
                        binding.viewStatus.append("Loading complete.\n")
                    } catch (e: Exception) {
                        progressBar.close()
                        if (e is CancellationException) throw e
                        showErrorDialog(this@CompanyTransferStatusActivity, "Load Error", e.message)
                    } finally {
                        progressBar.close()
                    }

        }
    }
    /**
     * Nested, not inner, so it reaches the activity only through context. The click listener casts
     * context to CompanyTransferStatusActivity to read binding and viewMode.
     */
    class CompanyTransferItemStatusListAdapter(private val context: AppCompatActivity, private val transferItemList: MutableList<VPTransfer>)
        : RecyclerView.Adapter<CompanyTransferItemStatusListAdapter.ViewHolder>() {

        /**
         * Keeps its own reference to the row's TextView, so each holder stays tied to the view it
         * was created with.
         */
        class ViewHolder(view: RecyclerviewAssetcompanytransferRowBinding) : RecyclerView.ViewHolder(view.root) {
            val itemDescription: TextView = view.itemDescription
        }

        /**
         * Overwritten on every onCreateViewHolder call. Each holder keeps its own TextView, so the
         * rows do not depend on this field.
         */
        private lateinit var recyclerviewAssetcompanytransferRowBinding  : RecyclerviewAssetcompanytransferRowBinding

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

            // Inflating with attachToRoot false leaves it to the RecyclerView to attach the row.
            recyclerviewAssetcompanytransferRowBinding = RecyclerviewAssetcompanytransferRowBinding.inflate(LayoutInflater.from(context), parent, false)
            return ViewHolder(recyclerviewAssetcompanytransferRowBinding)
        }

        override fun getItemCount() = transferItemList.size


        /**
         * Builds a three-line description and, while in DESPATCHES mode, a tap listener that
         * offers to cancel that send.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            try {
                val transferItem = transferItemList[position]
                // The uplift part shows only when UpliftNo is non-null. For example, tracking T1
                // with uplift U9 reads "Tracking T1 <status> on uplift U9", and with no uplift
                // that part is absent.
                holder.itemDescription.text = "Tracking ${transferItem.TrackingNo} ${transferItem.TransferStatus} ${if(transferItem.UpliftNo != null) "on uplift ${transferItem.UpliftNo} " else ""}\nfrom ${transferItem.SrcCompanyName} ${transferItem.SrcBranchName} ${transferItem.SrcDate}\nto ${transferItem.DstCompanyName} ${transferItem.DstBranchName}"
                holder.itemView.setOnClickListener {
                    (context as CompanyTransferStatusActivity).binding.viewStatus.text = ""
                    // viewMode is read when the row is tapped, not when it is bound, so it
                    // reflects the list that was loaded most recently.
                    if(context.viewMode == "DESPATCHES")
                    {
                        // The first lambda runs the cancel in the activity's lifecycleScope. The
                        // second lambda is empty.
                        showConfirmationDialog(context, "Cancel Send",
                            "Cancel company send for asset with tracking number ${transferItem.TrackingNo}",
                            { -> context.lifecycleScope.launch(Dispatchers.Main) {
                                val progressBar = CustomProgressBar()
                                try {
                                    progressBar.show(context, "Cancelling send")
                                    val transfersToCancel = mutableListOf<String>()
                                    // The service takes a list, and this sends one tracking
                                    // number; a null TrackingNo is turned into an empty string.
                                    transfersToCancel.add(transferItem.TrackingNo ?: "")
                                    ValuePlusService.doDeleteCompanyTransferSend(transfersToCancel)
                                } catch (e: Exception) {
                                    progressBar.close()
                                    if (e is CancellationException) throw e
                                    showErrorDialog(context,"Transfer Cancel Error", e.message)
                                    // Returning here skips the removal below, so a failed service
                                    // call leaves the row in the list.
                                    return@launch
                                }

                                try {
                                    // Removes by the captured object, not by position, so it still
                                    // works after earlier removals have moved the rows; the first
                                    // equal element is dropped.
                                    transferItemList.remove(transferItem)
                                    // Redraws every row. This is needed because the list changed
                                    // behind the adapter.
                                    notifyDataSetChanged()
                                    progressBar.close()
                                    Toast.makeText(context,"Successfully Cancelled", Toast.LENGTH_LONG).show()
                                } catch (e: Exception) {
                                    progressBar.close()
                                    showErrorDialog(context,"Transfer Cancel Error", e.message)
                                    return@launch
                                }
                            }
                            }, { })
                    }

                }
            }
            catch (e : Exception)
            {
                showErrorDialog(context,"Transfer Cancel Error", e.message)
            }
        }
    }

    /**
     * Same structure as the company adapter but over VPInTransitTransfer, so see the notes there.
     * The row text leaves out company names, and a cancel calls doDeleteBranchTransferSend.
     */
    class BranchTransferItemStatusListAdapter(private val context: AppCompatActivity, private val transferItemList: MutableList<VPInTransitTransfer>)
        : RecyclerView.Adapter<BranchTransferItemStatusListAdapter.ViewHolder>() {

        class ViewHolder(view: RecyclerviewAssetcompanytransferRowBinding) : RecyclerView.ViewHolder(view.root) {
            val itemDescription: TextView = view.itemDescription
        }

        private lateinit var recyclerviewAssetcompanytransferRowBinding  : RecyclerviewAssetcompanytransferRowBinding

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

            recyclerviewAssetcompanytransferRowBinding = RecyclerviewAssetcompanytransferRowBinding.inflate(LayoutInflater.from(context), parent, false)
            return ViewHolder(recyclerviewAssetcompanytransferRowBinding)
        }

        override fun getItemCount() = transferItemList.size


        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            try {
                val transferItem = transferItemList[position]
                // Like the company row but with branch names only, for example "from <src branch>
                // <date>" and "to <dst branch>".
                holder.itemDescription.text = "Tracking ${transferItem.TrackingNo} ${transferItem.TransferStatus} ${if(transferItem.UpliftNo != null) "on uplift ${transferItem.UpliftNo} " else ""}\nfrom ${transferItem.SrcBranchName} ${transferItem.SrcDate}\nto ${transferItem.DstBranchName}"
                holder.itemView.setOnClickListener {
                    (context as CompanyTransferStatusActivity).binding.viewStatus.text = ""
                    if(context.viewMode == "DESPATCHES")
                    {
                        showConfirmationDialog(context, "Cancel Send",
                            "Cancel branch send for asset with tracking number ${transferItem.TrackingNo}",
                            { -> context.lifecycleScope.launch(Dispatchers.Main) {
                                val progressBar = CustomProgressBar()
                                try {
                                    progressBar.show(context, "Cancelling send")
                                    val transfersToCancel = mutableListOf<String>()
                                    transfersToCancel.add(transferItem.TrackingNo ?: "")
                                    // Branch cancels go through the branch delete endpoint, with
                                    // the same single-item list shape as the company cancel.
                                    ValuePlusService.doDeleteBranchTransferSend(transfersToCancel)
                                } catch (e: Exception) {
                                    progressBar.close()
                                    if (e is CancellationException) throw e
                                    showErrorDialog(context,"Transfer Cancel Error", e.message)
                                    return@launch
                                }

                                try {
                                    // Removing from the shared list also updates the activity's
                                    // mBTransferStatusItems, because both hold the same object.
                                    transferItemList.remove(transferItem)
                                    notifyDataSetChanged()
                                    progressBar.close()
                                    Toast.makeText(context,"Successfully Cancelled", Toast.LENGTH_LONG).show()
                                } catch (e: Exception) {
                                    progressBar.close()
                                    showErrorDialog(context,"Transfer Cancel Error", e.message)
                                    return@launch
                                }
                            }
                            }, { })
                    }

                }
            }
            catch (e : Exception)
            {
                showErrorDialog(context,"Transfer Cancel Error", e.message)
            }
        }
    }
}
