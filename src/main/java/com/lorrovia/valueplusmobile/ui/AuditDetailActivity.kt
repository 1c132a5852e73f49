/*
 * Shows an audit screen whose toolbar icon, title and subtitle come from the launching intent's
 * extras. A menu action loads audit card names into a spinner. An enquiry then sends the chosen
 * card and an optional location to the service, and lists the returned unscanned items in a
 * RecyclerView. Tapping a row fetches that asset's details into a dialog, and long-pressing it
 * opens the asset images screen. Each service call runs in lifecycleScope on the main dispatcher
 * behind a progress bar that is closed in finally; cancellation is rethrown and other errors are
 * shown in a dialog.
 */
package com.lorrovia.valueplusmobile.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrovia.valuemobile.data.MyApp
import com.lorrovia.valuemobile.data.showErrorDialog
import com.lorrovia.valuemobile.data.showMsgDialog
import com.lorrovia.valuemobile.ui.CustomProgressBar
import com.lorrovia.valueplusmobile.R
import com.lorrovia.valueplusmobile.data.VPJSONAssetQuery
import com.lorrovia.valueplusmobile.data.VPJSONAuditCardQuery
import com.lorrovia.valueplusmobile.data.VPJSONAuditCardScanQuery
import com.lorrovia.valueplusmobile.data.VPJSONDisplay
import com.lorrovia.valueplusmobile.data.ValuePlusService
import com.lorrovia.valueplusmobile.databinding.ActivityAuditDetailBinding
import com.lorrovia.valueplusmobile.databinding.RecyclerviewItemRowBinding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AuditDetailActivity : AppCompatActivity() {
    private lateinit var binding: ActivityAuditDetailBinding

    /**
     * The enum's ordinal is used as the menu item id, so loadDataOption becomes id 0.
     */
    private enum class MenuOptionList{loadDataOption}
    /**
     * Assigned only in onCreateOptionsMenu; reading it before the menu is built throws
     * UninitializedPropertyAccessException.
     */
    lateinit var menuLoadDataMenuItem: MenuItem
    /**
     * Created with the activity as context and assigned to the recycler again on every enquiry.
     */
    private val linearLayoutManager = LinearLayoutManager(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //**> Call view binding.
        binding = ActivityAuditDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        //**> Set the toolbar to the actionbar.
        setSupportActionBar(binding.myToolbar)
        //**> Set the image icon and text for the specific item
        supportActionBar?.setIcon(intent.getIntExtra("Image",0))
        supportActionBar?.title = intent.getStringExtra("Title")
        supportActionBar?.subtitle = intent.getStringExtra("Description")
    }

    //**> Show the option menu.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        // Removes everything inflated from menu_main, so the only item shown is the one added
        // below.
        menu.clear()

        //**> Add the menu controls programmatically.
        val iGroupId = Menu.NONE; val iOrder = 100; val iTitleRes = R.string.action_load
        // Gets item id 0, which is the id onOptionsItemSelected checks for.
        menuLoadDataMenuItem = menu.add(iGroupId,MenuOptionList.loadDataOption.ordinal, iOrder, iTitleRes)
        menuLoadDataMenuItem.isCheckable = false

        return true
    }

    //**> Capture the handler for the menu selection.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MenuOptionList.loadDataOption.ordinal){
            this.doLoadAuditCardList()
            return true
        }
        // Any other item, such as Home, is left to the default handling.
        return super.onOptionsItemSelected(item)
    }


    fun doLoadAuditCardList() {
        lifecycleScope.launch(Dispatchers.Main)  {
            val customProgressBar = CustomProgressBar()
            try {
                this@AuditDetailActivity.let { customProgressBar.show(it,"Loading data") }

                //Query the list.
                val query = VPJSONAuditCardQuery("","")
                // A null service result becomes an empty list, which leaves the spinner empty
                // rather than failing.
                val auditCardList = ValuePlusService.JSONGetAuditCardListForAdmin(query) ?: emptyList()
                // sortedBy is stable, so the second sort groups by card and keeps AuditNo order
                // inside each group, e.g. (B,1),(A,2),(A,1) becomes (A,1),(A,2),(B,1).
                val sortedAuditCardList = auditCardList.sortedBy{ it.AuditNo} .sortedBy{ it.AuditCard}
                // distinct keeps the first occurrence, so the spinner lists each card name once,
                // in sorted order.
                val auditCardNameList = sortedAuditCardList.map { it.AuditCard }.distinct()
                val adapter = ArrayAdapter(this@AuditDetailActivity, android.R.layout.simple_spinner_item, auditCardNameList)
                binding.auditCardSpinner.adapter = adapter

            } catch(err: Exception) {
                // Rethrowing lets coroutine cancellation finish normally instead of being reported
                // as a load error.
                if (err is CancellationException) throw err
                showErrorDialog(this@AuditDetailActivity, "Load Error", err.message)
            }
            finally{
                // Runs on success, error and cancellation, so the progress bar never stays on
                // screen.
                customProgressBar.close()
            }
        }
    }


    /**
     * The View parameter matches the signature Android uses for layout onClick handlers.
     */
    fun doEnquireAudit(@Suppress("UNUSED_PARAMETER") view: View) {
        lifecycleScope.launch(Dispatchers.Main)  {
            val customProgressBar = CustomProgressBar()
            try {
                this@AuditDetailActivity.let { customProgressBar.show(it,"Loading data") }

                // If the card list has not been loaded, nothing is selected and a null card is
                // sent.
                val auditCard = if (binding.auditCardSpinner.selectedItem== null) null  else binding.auditCardSpinner.selectedItem.toString()
                // Only an exactly empty field becomes null; a field holding a space is sent as "
                // ".
                val location = if (binding.auditLocationEdit.text.toString()== "") null else binding.auditLocationEdit.text.toString()

                //Query the list.
                val query = VPJSONAuditCardScanQuery(null,auditCard,location)
                val scanList = ValuePlusService.getAssetAuditUnscannedList(query)

                //**> Show the list.
                binding.auditStatusRecyclerView.visibility = View.VISIBLE
                binding.auditStatusRecyclerView.layoutManager = linearLayoutManager

                //Sort the list by label, descending.
                val sortedScanList = scanList!!.sortedByDescending { it.DisplayLabel}

                // A new adapter on each enquiry replaces the rows from the previous query.
                binding.auditStatusRecyclerView.adapter = AuditStatusListAdapter(this@AuditDetailActivity, sortedScanList)

            } catch(err: Exception) {
                if (err is CancellationException) throw err
                showErrorDialog(this@AuditDetailActivity, "Load Error", err.message)
            }
            finally{
                customProgressBar.close()
            }
        }
    }

    /**
     * Takes an AppCompatActivity rather than a plain Context because the row listeners need its
     * lifecycleScope and startActivity.
     */
    class AuditStatusListAdapter(val context: AppCompatActivity, private val transferItemList: List<VPJSONDisplay>): RecyclerView.Adapter<AuditStatusListAdapter.ViewHolder>() {
        class ViewHolder(view: RecyclerviewItemRowBinding): RecyclerView.ViewHolder(view.root){
            val itemName: TextView = view.itemName
            val itemDescription: TextView = view.itemDescription
            val itemImageView:ImageView = view.itemImageView
        }
        /**
         * Overwritten on each onCreateViewHolder call; each ViewHolder keeps its own views, so the
         * shared field only serves the return below.
         */
        private lateinit var rowBinding: RecyclerviewItemRowBinding
        /**
         * Never changed here, so the Image extra passed to the images screen is 0.
         */
        private var myIconInt = 0


        // Inflate the layout when views are created.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int,): ViewHolder {
            rowBinding = RecyclerviewItemRowBinding.inflate(LayoutInflater.from(context), parent, false)
            return ViewHolder(rowBinding)
        }

        // Tells the number of items to the adapter.
        override fun getItemCount() = transferItemList.size

        // Binds data to the views.
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            try {
                val display = transferItemList[position]
                holder.itemName.text = display.DisplayLabel
                holder.itemDescription.text = display.DisplayValue
                holder.itemView.setOnLongClickListener {
                    // Uses the position captured when the row was bound.
                    val displayItem = transferItemList[position].DisplayLabel
                    val intent = Intent(context, AssetImagesActivity::class.java)
                    // The title reads as company, branch and then the user name in parentheses.
                    intent.putExtra("Title", MyApp.instance.companyName + " " + MyApp.instance.branchName + " (" + MyApp.instance.userName + ")")
                    intent.putExtra("Description", "Manage Images")
                    intent.putExtra("Image", myIconInt)
                    intent.putExtra("Arg1", "")
                    // The row label goes in Arg2, while Arg1 and READONLY are sent as empty
                    // strings.
                    intent.putExtra("Arg2", displayItem)
                    intent.putExtra("READONLY", "")
                    context.startActivity(intent)
                    // Returning true consumes the long press, so the click listener does not also
                    // run.
                    true
                }

                holder.itemView.setOnClickListener {
                    val displayItem = transferItemList[position].DisplayLabel
                    //**> Query the data and display the details.
                    context.lifecycleScope.launch(Dispatchers.Main)  {
                        val customProgressBar = CustomProgressBar()
                        try {
                            context.let { customProgressBar.show(it,"Loading data") }
                            val inputJSONAssetQuery = VPJSONAssetQuery(null, displayItem)
                            val assetQueryList = ValuePlusService.JSONGetAssetForAudit(inputJSONAssetQuery)
                            // An empty result is reported through the catch below as a Validate
                            // Error dialog.
                            if  (assetQueryList.size == 0) throw Exception("The tracking number is invalid")

                            var msgString = ""
                            for (myItem in assetQueryList){
                                // Each detail becomes one "label:value" line, e.g. "Serial:123\n".
                                msgString += myItem.DisplayLabel + ":" + myItem.DisplayValue + "\n"
                            }
                            showMsgDialog(context, "Asset Details",msgString)

                        } catch(err: Exception) {
                            if (err is CancellationException) throw err
                            showErrorDialog(context, "Validate Error", err.message)
                        }
                        finally{
                            customProgressBar.close()
                        }
                    }
                }
            } catch(err: Exception) {
                // Catches only exceptions thrown while binding; listener code runs later and has
                // its own handling.
                showErrorDialog(context, "Transfer Cancel Error", err.message)
            }
        }
    }
}
