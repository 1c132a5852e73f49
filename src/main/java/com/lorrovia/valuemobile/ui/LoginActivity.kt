package com.lorrovia.valuemobile.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.lorrovia.valuemobile.R
import com.lorrovia.valuemobile.data.ClientConnection
import com.lorrovia.valuemobile.data.CompanyBranch
import com.lorrovia.valuemobile.data.MyApp
import com.lorrovia.valuemobile.data.UserCompany
import com.lorrovia.valuemobile.data.showErrorDialog
import com.lorrovia.valuemobile.data.validate
import com.lorrovia.valuemobile.data.ValueMobileService
import com.lorrovia.valuemobile.databinding.ActivityLoginBinding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLoginBinding

    // user companies list for this userName
    var userCompanyList: List<UserCompany>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Uses Views binding rather than findViewById()
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // required for network ops or else error NetworkOnMainThreadException
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // permitAll lifts every thread check, not only the network one.
            val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
            StrictMode.setThreadPolicy(policy)
        }

        // set login toolbar icon, title, subtitle that come from the launching intent
        setSupportActionBar(binding.myToolbar)

        // 0 when the launching intent carries no icon.
        val myicon=intent.getIntExtra("Image" , 0)
        val title=intent.getStringExtra("Title")
        val subtitle=intent.getStringExtra("Description")

        supportActionBar?.setIcon(myicon)
        supportActionBar?.title = title
        supportActionBar?.subtitle = subtitle

        binding.userNameText.isEnabled =  true
        binding.passwordText.isEnabled = true
        // Stays disabled until a company list has been fetched.
        binding.companyNameSpinner.isEnabled = false

        setActivityLoginStatus()

        // validation for user name: clear company list and switch button back to "next"
        binding.userNameText.validate( {
            // Clearing the adapter makes selectedItem null, so the next login click fetches
            // companies again instead of logging in.
            binding.companyNameSpinner.adapter = null
            binding.loginButton.text = getString(R.string.prompt_next)
            true }, ""
        )

        // load list of companies & branches when tabbing out of userName field
        binding.userNameText.setOnFocusChangeListener{ view, hasFocus -> if(!hasFocus) loadCompanies(view)  }

        // load branch list for company after selection
        binding.companyNameSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Setting a company adapter selects its first item, so branches also load for the
                // default company without a tap; a null parent throws here.
                if(parent!!.selectedItem != null) {
                    val companyName = parent.selectedItem.toString()
                    loadBranchList(this@LoginActivity, companyName)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

    }

    // no menu is inflated on the login screen
    override fun onCreateOptionsMenu(menu:Menu):Boolean {
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.

        when (item.itemId) {
            R.id.action_settings -> {
                val settingsIntent = Intent(this,  SettingsActivity::class.java)
                startActivityForResult(settingsIntent, 0)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // callback on return from settings i.e. SettingsActivity
    override fun onActivityResult(requestCode:Int, resultCode:Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Matches the request code used for settings; the result code is ignored, so the status
        // refreshes even when settings are cancelled.
        if (requestCode == 0) {
            // refresh connection status
            setActivityLoginStatus()
        }
    }

    private fun setActivityLoginStatus() {
        val vmHostName = MyApp.instance.vmHostName
        val vmHostPort = MyApp.instance.vmHostPort
        binding.loginStatusView.text = "Connect to: $vmHostName:$vmHostPort"
        if(MyApp.instance.vmUseHouston)
            binding.loginStatusView.append("\nUsing remote launcher")

    }

    // loads the companies first if none is selected, otherwise logs in
    fun doLoginClick(view: View) {
        // Null both before any fetch and when the fetched list is empty.
        if (binding.companyNameSpinner.selectedItem == null) {
            // get the list of companies
            loadCompanies(view)
        } else {
            doLogin(view)

        }
    }


    // Load branch list for company
    private fun loadBranchList(context:Context, companyName:String) {
        try {
            // get branch list from companyList using
            val branchList:List<CompanyBranch> = userCompanyList!!.firstOrNull { it.CompanyName == companyName }?.BranchList ?: listOf()

            // sort by branch name descending and display branch name
            val sortedlist:List<String> = branchList.sortedByDescending { it.BranchName }.mapNotNull { it.BranchName }

            val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, sortedlist)

            binding.branchNameSpinner.adapter = adapter
            binding.branchNameSpinner.isEnabled = true
        } catch(e:Exception) {
            showErrorDialog(context,"Load branches", e.message)
        }
    }

    /**
     * Called both on focus loss and on login click, so a fetch can run twice for the same name.
     */
    private fun loadCompanies(view:View) {

        // run on a main-thread coroutine
        lifecycleScope.launch(Dispatchers.Main) {
            // dialog for companies progress
            val bar = CustomProgressBar()

            try {
                // set custom progress bar activity
                bar.show(this@LoginActivity, getString(R.string.loadingcompaniesprogressmsg))

                // get the user name
                val userName = binding.userNameText.text.toString()

                // get the list of companies & branches given a user name
                userCompanyList = ValueMobileService.doFetchCompaniesPerUser(userName)

                // Shows whatever the connection last recorded, which is written on success too.
                binding.statusView.text = ClientConnection.lastConnectionError

                // sort by default (true puts it at the top of the list) and display company name
                val sortedlist = userCompanyList!!.sortedByDescending { it.DefaultCo }.map { it.CompanyName }

                val adapter = ArrayAdapter(this@LoginActivity, android.R.layout.simple_spinner_item, sortedlist)

                binding.companyNameSpinner.adapter = adapter
                binding.companyNameSpinner.isEnabled = true
                // With a company to choose the button switches to login; with none it stays "next".
                if (binding.companyNameSpinner.count > 0) {
                    binding.loginButton.isEnabled = true
                    binding.loginButton.text = getString(R.string.login)
                }
            } catch (e: Exception) {
                bar.close() // close progress before showing the error

                if (e is CancellationException) throw e
                showErrorDialog(view.context, "Load companies", e.message)

                binding.statusView.text = "Failed to fetch user companies: ${e.message}"
            } finally {
                // Also runs after the catch, so close is reached twice after a failure.
                bar.close()
            }


        }

    }

    private fun doLogin(view:View) {
        // run on a main-thread coroutine
        lifecycleScope.launch(Dispatchers.Main) {

            // dialog for login progress
            val bar = CustomProgressBar()

            try {
                // set custom progress bar activity
                bar.show(this@LoginActivity, getString(R.string.loginprogressmsg))

                // get the user name
                val userName = binding.userNameText.text.toString()

                // same but for password
                val password = binding.passwordText.text.toString()

                // get company name & branch selection
                val companyName = binding.companyNameSpinner.selectedItem?.toString() ?: ""
                // An empty name is sent when no branch is selected.
                val branchName = binding.branchNameSpinner.selectedItem?.toString() ?: ""

                // login
                ValueMobileService.doLogin(userName, password, companyName, branchName)

                // set status to login progress message
                binding.statusView.text = getString(R.string.loginprogressmsg)

                setResult(Activity.RESULT_OK)
                finish()

                // finish() does not stop this coroutine, so this line still runs after the result
                // is set.
                binding.statusView.text = ""

            } catch (e: Exception) {
                bar.close() // close progress before showing the error

                if (e is CancellationException) throw e
                showErrorDialog(view.context, getString(R.string.login), e.message)

                binding.statusView.text = "${getString(R.string.login)} error: ${e.message}"
            } finally {
                // Also runs after the catch, so close is reached twice after a failure.
                bar.close()
            }
        }
    }

}
