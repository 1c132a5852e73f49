/*
 * Lets the user view and change connection settings held on MyApp.instance. onCreate copies the
 * host name, host port, Houston flag and Houston port into the form, and styles the toolbar from
 * intent extras. doSaveClick writes the form back and finishes with RESULT_OK. Other handlers
 * start an update check or open test screens.
 */
package com.lorrovia.valuemobile.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.lorrovia.valuemobile.R
import com.lorrovia.valuemobile.data.MyApp
import com.lorrovia.valuemobile.data.checkForUpdate
import com.lorrovia.valuemobile.data.showErrorDialog
import com.lorrovia.valuemobile.databinding.ActivitySettingsBinding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // These are read once per creation, so the form shows the stored values at the moment the
        // activity opens.
        val vmHostName = MyApp.instance.vmHostName
        val vmHostPort = MyApp.instance.vmHostPort
        val vmUseHouston = MyApp.instance.vmUseHouston
        val vmHoustonPort = MyApp.instance.vmHoustonPort

        binding.hostNameEdit.setText(vmHostName)
        binding.portNumberEdit.setText(vmHostPort.toString())
        binding.useLauncherButton.isChecked = vmUseHouston
        binding.launcherPortEdit.setText(vmHoustonPort.toString())

        // ---------------------------------------------------
        // The Activity can be called with these following extras for styling the action bar
        // ---------------------------------------------------

        setSupportActionBar(findViewById(R.id.my_toolbar))

        val actionbar = supportActionBar
        actionbar?.setIcon(intent.getIntExtra("Image",0))
        // getStringExtra returns null when the extra is absent, which leaves the toolbar with no
        // title or subtitle.
        actionbar?.title = intent.getStringExtra("Title")
        actionbar?.subtitle = intent.getStringExtra("Description")

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        setResult(RESULT_CANCELED)
    }

    fun doCheckForUpdate(view: View) {

        // lifecycleScope cancels this coroutine when the activity is destroyed.
        lifecycleScope.launch(Dispatchers.Main) {

            try {

                // Missing extras are passed to checkForUpdate as empty strings, never as null.
                val versionName = intent.getStringExtra("versionName") ?: ""
                val appName = intent.getStringExtra("appName") ?: ""

                checkForUpdate(view.context, versionName, appName, true)

            } catch (exc: Exception) {
                // Cancellation is rethrown so that a cancelled coroutine stops, instead of being
                // reported in an error dialog.
                if (exc is CancellationException) throw exc
                showErrorDialog(this@SettingsActivity, "Update check", exc.message)
            }
        }

    }

    fun doSaveClick(view: View) {

        // An empty field keeps the stored value. For example, clearing the host name and saving
        // leaves the old host name in place.
        if (binding.hostNameEdit.text?.isNotEmpty() == true) {
            MyApp.instance.vmHostName = binding.hostNameEdit.text.toString()
        }

        if (binding.portNumberEdit.text?.isNotEmpty() == true) {
            // toInt() throws on text that is not a valid Int, such as "99999999999". In that case
            // the host name has already been stored.
            MyApp.instance.vmHostPort = binding.portNumberEdit.text.toString().toInt()
        }

        // The checkbox has no empty state, so its value is always saved.
        MyApp.instance.vmUseHouston = binding.useLauncherButton.isChecked

        if (binding.launcherPortEdit.text?.isNotEmpty() == true) {
            MyApp.instance.vmHoustonPort = binding.launcherPortEdit.text.toString().toInt()
        }

        setResult(RESULT_OK)
        finish()

    }

    fun doScanTestClick(view: View) {
        val intent = Intent(this, ScanTestActivity::class.java)
        startActivity(intent)
    }

    fun doLocationTestClick(view: View) {
        val intent = Intent(this, MapsActivity::class.java)
        startActivity(intent)
    }
}
