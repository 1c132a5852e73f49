/*
 * Shows the main menu of asset and audit functions and switches it between the signed-in and
 * signed-out states. Sign-in and settings are started with startActivityForResult, and a
 * successful sign-in result redraws the screen through setActivityLoginStatus. When the user is
 * signed in, that method attaches MenuListAdapter to the shared mMenuItems list, refills the list
 * with loadMenuItems and then notifies the adapter. A tap on a menu row checks for an update and
 * then checks the user's permission for the item's service and method. Only then does it start the
 * item's screen, passing title, description, image and argument extras.
 */
package com.lorrovia.valueplusmobile.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lorrovia.valuemobile.data.ClientConnection
import com.lorrovia.valuemobile.data.MyApp
import com.lorrovia.valuemobile.data.VMMenuItem
import com.lorrovia.valuemobile.data.ValueMobileService
import com.lorrovia.valuemobile.data.checkForUpdate
import com.lorrovia.valuemobile.data.showErrorDialog
import com.lorrovia.valuemobile.ui.CustomProgressBar
import com.lorrovia.valuemobile.ui.LoginActivity
import com.lorrovia.valuemobile.ui.SettingsActivity
import com.lorrovia.valueplusmobile.R
import com.lorrovia.valueplusmobile.data.VPServiceMethods
import com.lorrovia.valueplusmobile.data.ValuePlusService
import com.lorrovia.valueplusmobile.databinding.ActivityMainMenuBinding
import com.lorrovia.valueplusmobile.databinding.RecyclerviewItemRowBinding

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Shared file-level list. loadMenuItems clears and refills it in place, and MenuListAdapter holds
 * this same list, so a refill followed by notifyDataSetChanged changes what the menu shows.
 */
val mMenuItems: MutableList<VMMenuItem> = ArrayList()

class VPMainMenuActivity : AppCompatActivity() {

    // Draws each VMMenuItem as a row with name, description and drawable, and turns a tap on the
    // row into a permission-checked start of that item's screen.
    class MenuListAdapter(private val context: AppCompatActivity, private val menuItemList: List<VMMenuItem>) :
        RecyclerView.Adapter<MenuListAdapter.ViewHolder>() {
        /**
         * Replaced on every onCreateViewHolder; rows keep their own views through ViewHolder, so
         * only the latest binding is held here.
         */
        private lateinit var recyclerviewItemRowBinding: RecyclerviewItemRowBinding

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            recyclerviewItemRowBinding =
                RecyclerviewItemRowBinding.inflate(LayoutInflater.from(context), parent, false)
            return ViewHolder(recyclerviewItemRowBinding)
        }

        override fun getItemCount(): Int {
            return menuItemList.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            try {
                val itemName = holder.itemName
                if (itemName != null) {
                    itemName.text = menuItemList[position].ItemName
                }
                val itemDescription = holder.itemDescription
                if (itemDescription != null) {
                    itemDescription.text = menuItemList[position].Description
                }
                // Image holds a drawable resource id, which is resolved with the activity as
                // context.
                holder.itemImageView.setImageDrawable(
                    ContextCompat.getDrawable(
                        context, menuItemList[position].Image
                    )
                )
                // Each tap runs in the activity's lifecycle scope, in this order: update check,
                // then permission check, then start of the item's screen.
                holder.itemView.setOnClickListener {
                    context.lifecycleScope.launch(Dispatchers.Main) {
                        val mCustomProgress: CustomProgressBar = CustomProgressBar()
                        try {
                            // When checkForUpdate returns true the tap ends here, before any
                            // progress bar is shown.
                            if (checkForUpdate(
                                    context, "1.49",
                                    context.getString(R.string.vmapp_name)
                                )
                            )
                                return@launch

                            mCustomProgress.show(context, "Checking item permission")

                            // Uses the position captured when this row was bound.
                            val item = menuItemList[position]
                            //check permission
                            if (!ValueMobileService.getJSONSecurityCheck(
                                    context,
                                    item.serviceName,
                                    item.callName
                                )
                            ) {
                                // Closed before the dialog so the progress bar is not left on
                                // screen behind it.
                                mCustomProgress.close()
                                showErrorDialog(
                                    context,
                                    "Menu Item Permission Error",
                                    "No permission for this menu item (" + item.callName + ")"
                                )
                                return@launch
                            }
                            mCustomProgress.close()
                            val intent = Intent(context, item.javaClass)
                            // The title is the company name, a space, the branch name, and then
                            // the user name in parentheses.
                            intent.putExtra(
                                "Title", MyApp.instance.companyName + " " + MyApp.instance.branchName +
                                        " (" + MyApp.instance.userName + ")"
                            )
                            intent.putExtra(
                                "Description",
                                menuItemList[position].Description
                            )
                            intent.putExtra(
                                "Image",
                                menuItemList[position].Image
                            )
                            // Only the Inter-Branch Transfer Status entry passes an explicit Arg,
                            // "branch", in loadMenuItems; the other entries leave out that
                            // constructor argument.
                            intent.putExtra("Arg", menuItemList[position].Arg)

                            context.startActivity(intent)
                        } catch (e: Exception) {
                            mCustomProgress.close()
                            // A cancellation is rethrown so the coroutine ends with the scope and
                            // is not shown as a menu error.
                            if (e is CancellationException) throw e
                            showErrorDialog(context, "Menu Item Select Error", e.message)
                        }
                    }
                }
            } catch (e: Exception) {
                // Catches only errors raised while binding; errors inside the tap coroutine are
                // handled by the inner catch.
                showErrorDialog(context, "Menu Item Error", e.message)
            }
        }

        class ViewHolder(view: RecyclerviewItemRowBinding) :
            RecyclerView.ViewHolder(view.root) {
            val itemName: TextView = view.itemName
            val itemDescription: TextView = view.itemDescription
            val itemImageView: ImageView = view.itemImageView
        }
    }

    // Rebuilds mMenuItems in display order: sixteen entries, each with a title, description,
    // drawable, a true flag, a service name, a VPServiceMethods name used for the permission
    // check, the activity to start, and appTitle. It is called only from the signed-in branch of
    // setActivityLoginStatus.
    private fun loadMenuItems() {
        mMenuItems.clear()
        mMenuItems.add(
            VMMenuItem(
                "Asset Maintenance",
                "Add, edit and delete assets",
                R.drawable.assetmaintenance,
                true,
                ValuePlusService.assetServiceName,
                VPServiceMethods.AssetMaintenance.toString(),
                AssetMaintenanceActivity::class.java,
                appTitle
            )
        )
        mMenuItems.add(
            VMMenuItem(
                "Asset Enquiry",
                "Enquire on asset details",
                R.drawable.assetenquiry,
                true,
                ValuePlusService.assetServiceName,
                VPServiceMethods.GetBranchAsset.toString(),
                AssetEnquiryActivity::class.java,
                appTitle
            )
        )
        mMenuItems.add(
            VMMenuItem(
                "Asset Browse",
                "Browse for assets",
                R.drawable.browse,
                true,
                ValuePlusService.assetServiceName,
                VPServiceMethods.JSONGetAssetList.toString(),
                AssetBrowseActivity::class.java,
                appTitle
            )
        )
        mMenuItems.add(
            VMMenuItem(
                "Inter-Company Asset Despatch",
                "Company despatch via transit",
                R.drawable.companydispatch,
                true,
                ValuePlusService.assetServiceName,
                VPServiceMethods.DoAddCompanyTransferSendList.toString(),
                CompanyTransferSendActivity::class.java,
                appTitle
            )
        )

        // Status entries are checked against the matching Get list method, while despatch and
        // receipt entries are checked against their DoAdd methods.
        mMenuItems.add(
            VMMenuItem(
                "Inter-Company Transfer Status",
                "Company transfer status",
                R.drawable.companytransferstatus,
                true,
                ValuePlusService.assetServiceName,
                VPServiceMethods.GetCompanyTransferSendList.toString(),
                CompanyTransferStatusActivity::class.java,
                appTitle
            )
        )

        mMenuItems.add(
            VMMenuItem(
                "Inter-Company Asset Receipt",
                "Company receipt from transit",
                R.drawable.companyreceipt,
                true,
                ValuePlusService.assetServiceName,
                VPServiceMethods.DoAddCompanyTransferReceiptList.toString(),
                CompanyTransferReceiveActivity::class.java,
                appTitle
            )
        )

        mMenuItems.add(
            VMMenuItem(
                "Inter-Branch Asset Despatch",
                "Branch despatch via transit",
                R.drawable.branchsend,
                true,
                ValuePlusService.assetServiceName,
                VPServiceMethods.DoAddBranchTransferSendList.toString(),
                BranchTransferSendActivity::class.java,
                appTitle
            )
        )

        // Starts the same CompanyTransferStatusActivity as the company status entry, but its
        // permission is checked against GetBranchTransferSendList and it is the only entry that
        // passes "branch".
        mMenuItems.add(
            VMMenuItem(
                "Inter-Branch Transfer Status",
                "Branch transfer status",
                R.drawable.branchtransferstatus,
                true,
                ValuePlusService.assetServiceName,
                VPServiceMethods.GetBranchTransferSendList.toString(),
                CompanyTransferStatusActivity::class.java,
                appTitle,
                "branch"
            )
        )

        mMenuItems.add(
            VMMenuItem(
                "Inter-Branch Asset Receipt",
                "Branch receipt from transit",
                R.drawable.branchreceive,
                true,
                ValuePlusService.assetServiceName,
                VPServiceMethods.DoAddBranchTransferReceiptList.toString(),
                BranchTransferReceiveActivity::class.java,
                appTitle
            )
        )
        mMenuItems.add(
            VMMenuItem(
                "Location Transfer",
                "Transfer asset location",
                R.drawable.transfer,
                true,
                ValuePlusService.assetServiceName,
                VPServiceMethods.DoLocationTransferList.toString(),
                LocationTransferActivity::class.java,
                appTitle
            )
        )
        mMenuItems.add(
            VMMenuItem(
                "Allocate",
                "Allocate an asset to an entity",
                R.drawable.allocate,
                true,
                ValuePlusService.assetServiceName,
                VPServiceMethods.DoAssetAllocateList.toString(),
                AllocateActivity::class.java,
                appTitle
            )
        )

        mMenuItems.add(
            VMMenuItem(
                "Deallocate",
                "Deallocate an asset from an entity",
                R.drawable.deallocate,
                true,
                ValuePlusService.assetServiceName,
                VPServiceMethods.DoAssetDeAllocateList.toString(),
                DeAllocateActivity::class.java,
                appTitle
            )
        )
        mMenuItems.add(
            VMMenuItem(
                "Final Despatch",
                "Final despatch of disposed assets",
                R.drawable.finaldespatch,
                true,
                ValuePlusService.assetServiceName,
                VPServiceMethods.DoLocationConfirmOffsiteList.toString(),
                FinalDespatchActivity::class.java,
                appTitle
            )
        )
        // The three audit entries are checked against the audit service name; every other entry
        // uses the asset service name.
        mMenuItems.add(
            VMMenuItem(
                "Asset Audit",
                "Capture asset audit details",
                R.drawable.audit,
                true,
                ValuePlusService.auditServiceName,
                VPServiceMethods.JSONDoAddAssetAuditCountList.toString(),
                AuditActivity::class.java,
                appTitle
            )
        )
        // Opens AuditStatusActivity, which receives this entry's Description and Image as its
        // subtitle and toolbar icon.
        mMenuItems.add(
            VMMenuItem(
                "Asset Audit Status",
                "View asset audit status",
                R.drawable.auditstatus,
                true,
                ValuePlusService.auditServiceName,
                VPServiceMethods.JSONGetAssetAuditScanSummary.toString(),
                AuditStatusActivity::class.java,
                appTitle
            )
        )
        mMenuItems.add(
            VMMenuItem(
                "Unscanned Assets",
                "View unscanned assets for an audit",
                R.drawable.auditdetail,
                true,
                ValuePlusService.auditServiceName,
                VPServiceMethods.JSONGetAssetAuditScanUnscannedDetailDisplayList.toString(),
                AuditDetailActivity::class.java,
                appTitle
            )
        )
    }

    // Recomputed on every read from the label string and the package's versionName; a label "X"
    // with versionName "2.0" gives "X (ver 2.0)". Each of the sixteen menu entries reads it once
    // more.
    val appTitle: String
        get() {
            return getString(R.string.vmapp_label) + " (ver " + applicationContext.packageManager.getPackageInfo(
                packageName,
                0
            ).versionName + ")"
        }
    // Id of the sign-in/out action bar item that onOptionsItemSelected matches.
    private val signInMenuItemId = 1
    // Request codes for startActivityForResult; onActivityResult acts only on signInRequest.
    private val settingsRequest = 1
    private val signInRequest = 2
    private val linearLayoutManager = LinearLayoutManager(this)
    // Set in onCreateOptionsMenu. setActivityLoginStatus writes its title, so it must not run
    // before the options menu exists, or its catch reports the uninitialized property.
    private lateinit var signInMenuItem: MenuItem
    private lateinit var binding: ActivityMainMenuBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        // The try also covers super.onCreate and the view inflation, so a failure shows a Start
        // Menu dialog instead of ending the activity.
        try {
            super.onCreate(savedInstanceState)
            binding = ActivityMainMenuBinding.inflate(layoutInflater)
            setContentView(binding.root)
            setSupportActionBar(binding.myToolbar)
            supportActionBar?.setIcon(R.drawable.ic_launcher_menu_foreground)
            supportActionBar?.title = appTitle
            supportActionBar?.subtitle = getString(R.string.vmapp_description)

            val appName = getString(R.string.vmapp_name)
            // Stores the app name in ClientConnection before any login or menu action can start
            // from this screen.
            ClientConnection.appName = appName

        } catch (e: Exception) {
            showErrorDialog(this, "Start Menu", e.message)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        // Added after the inflated menu_main items with order 100; its Login title is changed by
        // setActivityLoginStatus right after.
        signInMenuItem = menu.add(
            Menu.NONE, signInMenuItemId, 100,
            MyApp.instance.applicationContext.getString(R.string.login)
        )

        // Called here, not in onCreate, because it needs signInMenuItem, which exists only from
        // this point on.
        setActivityLoginStatus()

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_settings -> {
                val intent = Intent(this, SettingsActivity::class.java)
                intent.putExtra("Title", appTitle)
                intent.putExtra(
                    "Description",
                    "System Settings"
                )
                intent.putExtra(
                    "Image",
                    R.drawable.settings
                )
                // The same version string the menu tap passes to checkForUpdate.
                intent.putExtra("versionName", "1.49")
                intent.putExtra("appName", getString(R.string.vmapp_name))
                // The settings result is ignored, because onActivityResult acts only on
                // signInRequest.
                startActivityForResult(intent, settingsRequest)
                true
            }

            signInMenuItemId -> {
                // The same item toggles: a signed-in user logs out, otherwise the login screen
                // opens.
                when (MyApp.instance.isLoggedIn) {
                    true -> doLogoutClick(this@VPMainMenuActivity)
                    false -> doLoginClick()
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful sign-in redraws the screen; a cancelled login leaves it as it was.
        if (requestCode == signInRequest && resultCode == RESULT_OK) {
            setActivityLoginStatus()
        }
    }

    // Rebuilds the screen from MyApp.instance.isLoggedIn. When signed in it shows the menu, user
    // and company; when not, it hides the menu and shows the logo. Errors go to a dialog titled
    // with the login string.
    fun setActivityLoginStatus() {
        try {
            val bLoggedIn = MyApp.instance.isLoggedIn

            if (bLoggedIn) {
                binding.menuRecyclerView.visibility = View.VISIBLE
                // The adapter is attached before loadMenuItems refills mMenuItems; the
                // notifyDataSetChanged at the end makes it show the new entries.
                val adapter =
                    MenuListAdapter(
                        this@VPMainMenuActivity, mMenuItems
                    )
                binding.menuRecyclerView.layoutManager = linearLayoutManager
                binding.menuRecyclerView.adapter = adapter
                val activityimageView = binding.activityimageView

                activityimageView.setImageDrawable(
                    ContextCompat.getDrawable(
                        this, R.drawable.user
                    )
                )
                signInMenuItem.title = getString(R.string.logout)
                binding.userNameView.text =
                    getString(R.string.user) + ": " + MyApp.instance.userName
                binding.companyNameView.text =
                    MyApp.instance.companyName + " " + MyApp.instance.branchName
                loadMenuItems()
            } else {
                signInMenuItem.title = getString(R.string.login)
                binding.userNameView.text = ""
                binding.companyNameView.text = ""
                // INVISIBLE keeps the list's layout space; mMenuItems is not cleared, only hidden.
                binding.menuRecyclerView.visibility = View.INVISIBLE
                val activityimageView = binding.activityimageView
                activityimageView.setImageDrawable(
                    ContextCompat.getDrawable(
                        this, R.drawable.atomlogo
                    )
                )
            }
            // Runs in both branches. After a sign-in it makes the attached adapter pick up the
            // list that loadMenuItems just refilled.
            binding.menuRecyclerView.adapter?.notifyDataSetChanged()

        } catch (e: Exception) {
            showErrorDialog(this, getString(R.string.login), e.message)
        }
    }

    private fun doLoginClick() {
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra("Title", appTitle)
        intent.putExtra(
            "Description",
            getString(R.string.loginmsg)
        )
        intent.putExtra("Image", R.drawable.user)
        // The result comes back to onActivityResult under signInRequest.
        startActivityForResult(intent, signInRequest)
    }
    private fun doLogoutClick(context: AppCompatActivity) {
        lifecycleScope.launch(Dispatchers.Main) {
            val mCustomProgress = CustomProgressBar()
            try {
                mCustomProgress.show(context, getString(R.string.logoutmsg))
                ValueMobileService.doLogout()
            } catch (e: Exception) {
                mCustomProgress.close()
                if (e is CancellationException) throw e
                showErrorDialog(context, getString(R.string.logout), e.message)
            } finally {
                // The finally block runs after success, failure or cancellation, so the progress
                // bar closes and the screen is redrawn from isLoggedIn whatever doLogout did.
                mCustomProgress.close()
                setActivityLoginStatus()
            }
        }
    }


}
