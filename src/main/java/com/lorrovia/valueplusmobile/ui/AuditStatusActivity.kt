/*
 * Lets a user pick an audit card and an optional location and see the scan summary for it as a
 * list of label and value rows. The Load menu item runs doLoadAuditCardList, which fills the card
 * spinner from the admin audit card list. doEnquireAudit reads the spinner and location field,
 * asks ValuePlusService for the summary, and hands the rows to AuditStatusListAdapter. Load must
 * run before an enquiry so that the spinner has a card to send. Both calls run in the activity's
 * lifecycle scope and show a progress bar while they wait.
 */
package com.lorrovia.valueplusmobile.ui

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
import com.lorrovia.valuemobile.data.showErrorDialog
import com.lorrovia.valuemobile.ui.CustomProgressBar
import com.lorrovia.valueplusmobile.R
import com.lorrovia.valueplusmobile.data.VPJSONAuditCardQuery
import com.lorrovia.valueplusmobile.data.VPJSONAuditCardScanQuery
import com.lorrovia.valueplusmobile.data.VPJSONDisplay
import com.lorrovia.valueplusmobile.data.ValuePlusService
import com.lorrovia.valueplusmobile.databinding.ActivityAuditStatusBinding
import com.lorrovia.valueplusmobile.databinding.RecyclerviewItemRowBinding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AuditStatusActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAuditStatusBinding

    /**
     * Supplies the item id for the one menu entry; its ordinal, 0, is the id that
     * onOptionsItemSelected matches.
     */
    private enum class MenuOptionList {
        loadDataOption
    }

    lateinit var menuLoadDataMenuItem: MenuItem

    /**
     * Created with the activity and reused for every enquiry result shown in the recycler view.
     */
    private val linearLayoutManager = LinearLayoutManager(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAuditStatusBinding.inflate(layoutInflater)
        setContentView(binding.root)

        this.setSupportActionBar(binding.myToolbar)
        // Icon, title and subtitle come from the Image, Title and Description extras of the
        // launching intent; a missing Image extra falls back to 0.
        this.supportActionBar?.setIcon(intent.getIntExtra("Image", 0))
        this.supportActionBar?.title = intent.getStringExtra("Title")
        this.supportActionBar?.subtitle = intent.getStringExtra("Description")
    }

    //region Menu Section
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.menuInflater.inflate(R.menu.menu_main, menu)
        // Manually create menu items
        menu.clear()
        // menu_main was inflated and then cleared, so this Load entry, with id 0 and order 100, is
        // the only item shown.
        menuLoadDataMenuItem = menu.add(Menu.NONE, MenuOptionList.loadDataOption.ordinal, 100, R.string.action_load)
        menuLoadDataMenuItem.isCheckable = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            MenuOptionList.loadDataOption.ordinal -> {
                doLoadAuditCardList()
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    fun doLoadAuditCardList() {
        lifecycleScope.launch(Dispatchers.Main) {
            val customProgressBar = CustomProgressBar()
            try {
                customProgressBar.show(this@AuditStatusActivity, "Loading data")

                val auditCardQuery = VPJSONAuditCardQuery("","")

                // A null reply is treated as an empty list, which leaves the spinner with no
                // cards.
                var list = ValuePlusService.JSONGetAuditCardListForAdmin(auditCardQuery) ?: emptyList()

                // sortedBy is stable, so sorting by AuditNo and then by AuditCard orders rows by
                // card and, within a card, by audit number; for example (B,1),(A,2),(A,1) becomes
                // (A,1),(A,2),(B,1).
                list = list.sortedBy { it.AuditNo }
                list = list.sortedBy { it.AuditCard }

                // Only the distinct card names reach the spinner, in that sorted order; the audit
                // numbers are dropped.
                val auditCardList =  list.map { it.AuditCard }.distinct()

                val spinnerAdapter = ArrayAdapter(
                    this@AuditStatusActivity,
                    android.R.layout.simple_spinner_item, auditCardList
                )
                binding.auditCardSpinner.adapter = spinnerAdapter

            } catch (e: Exception) {
                customProgressBar.close()
                // A cancellation is rethrown so the coroutine ends when the lifecycle scope is
                // cancelled, instead of being shown as a load error; the finally block still runs.
                if (e is CancellationException) throw e
                showErrorDialog(this@AuditStatusActivity, "Load Error", e.message)
            } finally {
                customProgressBar.close()
            }
        }
    }

    //endregion

    fun doEnquireAudit(view: View) {
        lifecycleScope.launch(Dispatchers.Main) {
            val customProgressBar = CustomProgressBar()
            try {
                customProgressBar.show(this@AuditStatusActivity, "Loading data")

                // Reads the spinner that doLoadAuditCardList fills; before any load there is no
                // selection and this is null.
                val auditCard = binding.auditCardSpinner.selectedItem?.toString()
                // A blank location is sent as null.
                val location = if (binding.auditLocationEdit.text.toString() == "") null else binding.auditLocationEdit.text.toString()
                // The first query field is left null; the selected card and the optional location
                // are passed as the other two fields.
                val auditCardScanQuery = VPJSONAuditCardScanQuery(null, auditCard, location)

                val itemsList = ValuePlusService.getAssetAuditScanSummaryList(auditCardScanQuery)

                with(binding.auditStatusRecyclerView)
                {
                    visibility = View.VISIBLE
                    layoutManager = linearLayoutManager
                    // A null summary fails at this point, and the catch below shows it as a Load
                    // Error dialog.
                    adapter = AuditStatusListAdapter(this@AuditStatusActivity, itemsList!!)
                }

            } catch (e: Exception) {
                customProgressBar.close()
                if (e is CancellationException) throw e
                showErrorDialog(this@AuditStatusActivity, "Load Error", e.message)
            } finally {
                customProgressBar.close()
            }
        }


    }

    /**
     * Binds each VPJSONDisplay to a row, with DisplayLabel as the name and DisplayValue as the
     * description; the row's image view is not set here.
     */
    class AuditStatusListAdapter(private val context: AppCompatActivity, private val transferItemList: List<VPJSONDisplay>) :
        RecyclerView.Adapter<AuditStatusListAdapter.ViewHolder>() {
        /**
         * Overwritten on every onCreateViewHolder, so it holds only the latest row binding; each
         * row keeps its own views through its ViewHolder.
         */
        private lateinit var rowBinding: RecyclerviewItemRowBinding
        /**
         * Caches the three row views so that onBindViewHolder does not look them up again.
         */
        class ViewHolder(view: RecyclerviewItemRowBinding) : RecyclerView.ViewHolder(view.root) {
            val itemName: TextView = view.itemName
            val itemDescription: TextView = view.itemDescription
            val itemImageView: ImageView = view.itemImageView
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Create a new view, which defines the UI of the list item
            rowBinding = RecyclerviewItemRowBinding.inflate(LayoutInflater.from(context), parent, false)
            return ViewHolder(rowBinding)
        }

        override fun getItemCount() = transferItemList.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // An error while binding one row is shown in a dialog, and the list is not torn down.
            try {
                val currItem = transferItemList[position]
                holder.itemName.text = currItem.DisplayLabel
                holder.itemDescription.text = currItem.DisplayValue

            } catch (e: Exception) {
                showErrorDialog(context, "Transfer Cancel Error", e.message)
            }
        }
    }


}
