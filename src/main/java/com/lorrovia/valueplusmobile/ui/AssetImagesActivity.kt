/*
 * Shows the images stored for one asset and tracking number pair and lets the user page through,
 * add and delete them. onCreate reads the pair and the READONLY flag from the intent, starts
 * location updates and wires the buttons. The menu's load item fills imageList from
 * ValuePlusService, and prev/next move imageIndex, which displayImage clamps before drawing.
 * Adding launches CameraActivity, and onActivityResult decodes the returned file into bitmap and
 * switches the add/delete buttons into Save/Cancel mode. Saving sends the bitmap with the last
 * known location and appends the result, and resetState switches the buttons back.
 */
package com.lorrovia.valueplusmobile.ui

import android.Manifest
import android.graphics.Bitmap
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.lorrovia.valuemobile.data.MyApp
import com.lorrovia.valuemobile.data.configLocationUpdates
import com.lorrovia.valuemobile.data.createLocationString
import com.lorrovia.valuemobile.data.decodeBitmapUri
import com.lorrovia.valuemobile.data.getBitmapFromString
import com.lorrovia.valuemobile.data.getStringFromBitmap
import com.lorrovia.valuemobile.data.showErrorDialog
import com.lorrovia.valuemobile.data.showMsgDialog
import com.lorrovia.valuemobile.data.startLocationUpdates
import com.lorrovia.valuemobile.data.stopLocationUpdates
import com.lorrovia.valuemobile.ui.CameraActivity
import com.lorrovia.valuemobile.ui.CustomProgressBar
import com.lorrovia.valueplusmobile.R
import com.lorrovia.valueplusmobile.data.VPJSONImage
import com.lorrovia.valueplusmobile.data.ValuePlusService
import com.lorrovia.valueplusmobile.databinding.ActivityAssetImagesBinding
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * imageList, imageIndex and bitmap are shared by all handlers and change only on the main thread,
 * since every coroutine is launched on Dispatchers.Main.
 */
class AssetImagesActivity : AppCompatActivity() {
    lateinit var binding: ActivityAssetImagesBinding

    private lateinit var imageUri: Uri
    /**
     * Only this code is handled in onRequestPermissionsResult; the location request in
     * doSaveNewImage uses code 0 and is ignored there.
     */
    private val REQUEST_WRITE_PERMISSION = 20
    /**
     * Used by both doAddImage and takePicture, so onActivityResult handles both results the same
     * way.
     */
    private val PHOTO_REQUEST = 10
    private lateinit var imageFile: File

    // android menu related
    private enum class MenuOptionList { loadDataOption }
    /**
     * Assigned in onCreateOptionsMenu, so it is uninitialised until the menu is first built.
     */
    lateinit var menuLoadDataMenuItem: MenuItem

    // data
    val imageList: MutableList<VPJSONImage> = mutableListOf()
    /**
     * These two values, plus an image name, form the key for every service call.
     */
    var trackingNo:String = ""
    var assetNo:String = ""
    /**
     * prevImage and nextImage may push this out of range; displayImage clamps it to 0..size-1
     * before use.
     */
    var imageIndex:Int = 0

    /**
     * Holds a newly captured image until it is saved; doSaveNewImage refuses to run while it is
     * null.
     */
    var bitmap: Bitmap? = null

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        binding = ActivityAssetImagesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.myToolbar)
        supportActionBar?.setIcon(intent.getIntExtra("Image", 0))
        supportActionBar?.setTitle(intent.getStringExtra("Title"))
        supportActionBar?.setSubtitle(intent.getStringExtra("Description"))

        // toString on a missing extra gives the text "null", not a Kotlin null, so assetNo and
        // trackingNo are never null.
        assetNo = intent.getStringExtra("Arg1").toString()
        binding.assetNo.text?.append(assetNo)
        trackingNo = intent.getStringExtra("Arg2").toString()
        binding.trackingNo.text?.append(trackingNo)
        // Only the presence of the extra matters. resetState never touches isEnabled on these
        // buttons, so they stay disabled for the life of the screen.
        if (intent.hasExtra("READONLY")) {
            binding.addbutton.isEnabled = false
            binding.deletebutton.isEnabled = false
        }

        // Location
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Configuration must happen before updates start; both take this activity as context and
        // as the permission-checking activity.
        configLocationUpdates(this,this)
        startLocationUpdates(this,this,fusedLocationClient)

        binding.addbutton.setOnClickListener { doAddImage() }
        binding.deletebutton.setOnClickListener { doDeleteImage() }
        binding.prevbutton.setOnClickListener { prevImage() }
        binding.nextbutton.setOnClickListener { nextImage() }

        binding.imagenameEditText.isEnabled = false

        // keep asset/tracking disabled during editing operation
        binding.assetNo.isEnabled = false
        binding.trackingNo.isEnabled = false
    }

    /**
     * Stops the updates started in onCreate so the client does not keep delivering locations after
     * the screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopLocationUpdates(fusedLocationClient)
    }

    /**
     * No bounds check here: at the last image the index goes one past the end and displayImage
     * pulls it back, so the same image is redrawn.
     */
    private fun nextImage() {
        imageIndex++
        displayImage()
    }

    private fun prevImage() {
        imageIndex--
        displayImage()
    }

    /**
     * The result comes back through onActivityResult under PHOTO_REQUEST.
     */
    private fun doAddImage() {
        val intent = Intent(this, CameraActivity::class.java)
        intent.putExtra("Title",
            MyApp.instance.companyName + " " + MyApp.instance.branchName + " (" + MyApp.instance.userName + ")");
        intent.putExtra("Description", "Add New Location");
        startActivityForResult(intent, PHOTO_REQUEST)
    }

    /**
     * This method is called when image is scanned.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with other request codes only show a toast; a cancelled or data-less photo
        // result leaves the screen unchanged.
        if (requestCode == PHOTO_REQUEST) {
            if (resultCode == RESULT_OK && data != null) {
                // Reads a fixed file name. If the file is absent, the method returns silently
                // without entering save mode.
                imageFile = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "scan_image.bmp")
                if (!imageFile.exists()) {
                    return
                }

                // Loading captured scanned file
                imageUri = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    Uri.fromFile(imageFile)
                } else {
                    FileProvider.getUriForFile(this, applicationContext.packageName + ".fileprovider", imageFile)
                }

                // Extract bitmap from file for displaying
                bitmap =  decodeBitmapUri(this, imageUri)
                // diplay new image with option to save or cancel
                binding.imageView.setImageBitmap(bitmap)
                // setOnClickListener replaces the single listener, so Add now saves and Delete now
                // cancels until resetState restores the ADD and DELETE handlers.
                binding.addbutton.text = "Save"
                binding.addbutton.setOnClickListener { doSaveNewImage() }
                binding.deletebutton.text = "Cancel"
                binding.deletebutton.setOnClickListener{cancelSave() }
                binding.nextbutton.isEnabled = false
                binding.prevbutton.isEnabled = false
                binding.imagenameEditText.isEnabled = true
                binding.imageDatetextView.text = ""
                binding.imageCounttextView.text = ""
            }
        } else Toast.makeText(this, "Unrecognized request code", Toast.LENGTH_SHORT).show()
    }

    /**
     * The unsaved bitmap stays in the field, but the user must capture again to reach save mode.
     */
    private fun cancelSave() {
        binding.imageView.setImageDrawable(null)
        resetState()
        // The check avoids the "No images found" dialog when cancelling with an empty list.
        if (imageList.isNotEmpty()) displayImage()
    }

    // restores the default button labels, handlers and enabled states
    internal fun resetState() {
        binding.deletebutton.text = "DELETE"
        binding.deletebutton.setOnClickListener{doDeleteImage()}
        binding.addbutton.text = "ADD"
        binding.addbutton.setOnClickListener { doAddImage() }
        binding.nextbutton.isEnabled = true
        binding.prevbutton.isEnabled = true
        binding.imagenameEditText.isEnabled = false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        // Clearing removes everything inflated from menu_main, so the load item is the only entry
        // shown.
        menu.clear() // clear inflated items before adding the load item
        // The item id is the enum ordinal 0, which is what onOptionsItemSelected compares against.
        menuLoadDataMenuItem = menu.add( Menu.NONE, MenuOptionList.loadDataOption.ordinal,100, R.string.action_load)
        menuLoadDataMenuItem.isCheckable = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == MenuOptionList.loadDataOption.ordinal) { // Load image list
            doLoadImageList()
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * When permission is granted a picture is taken.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_WRITE_PERMISSION) {
            // Only the first result is checked, so the photo is taken when the first requested
            // permission was granted.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePicture()
            } else {
                Toast.makeText(this, "Permission Denied!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Uses a timestamped name so each capture gets its own file, and passes the URI as
     * EXTRA_OUTPUT so the camera app writes there.
     */
    private fun takePicture() {
        try {
                var systemTime:Long = System.currentTimeMillis();
            imageFile = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "scan_image_" + systemTime + ".bmp")
            imageUri = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                Uri.fromFile(imageFile)
            } else {
                FileProvider.getUriForFile(this, applicationContext.packageName + ".fileprovider", imageFile)
            }
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            // If no app can handle the capture intent, nothing is started and no message is shown.
            if (cameraIntent.resolveActivity(packageManager) != null) {
                startActivityForResult(cameraIntent, PHOTO_REQUEST)
            }
        } catch (e: IOException) {
            Toast.makeText(this, "IO Exception occurred " + e.message, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "Failed to start scan " + e.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Clamping example: with 3 images and imageIndex 3 it becomes 2. With an empty list, size-1 is
     * -1, so the index ends at 0 and the dialog is shown instead of an image.
     */
    internal fun displayImage() {
        if (imageIndex > imageList.size - 1) {
            imageIndex = imageList.size - 1
        }
        if (imageIndex < 0) {
            imageIndex = 0
        }

        if (!imageList.isEmpty())
        {
            val image: VPJSONImage = imageList[imageIndex]
            // ImageBin holds the image as a string; a null value is passed as "" to
            // getBitmapFromString.
            val bit = getBitmapFromString(image.ImageBin ?: "")
            binding.imageView.setImageBitmap(bit)
            binding.assetNo.text?.clear()
            binding.assetNo.text?.append(assetNo)
            binding.trackingNo.text?.clear()
            binding.trackingNo.text?.append(trackingNo)
            binding.imagenameEditText.text.clear(); binding.imagenameEditText.text.append(image.ImageName ?: "")
            var imgDate = image.ImageDate ?: ""
            // Keeps only the first 19 characters of the stored date string, dropping anything
            // after that.
            if (imgDate.length > 19) imgDate = imgDate.substring(0,19)
            binding.imageDatetextView.text = imgDate
            // This branch is reached only with a non-empty list, so the count is always written,
            // e.g. index 1 of 4 shows "image 2/4".
            if (imageList.size > 0) {
                binding.imageCounttextView.text = "image " + (imageIndex + 1) + "/" + (imageList.size);
            } else {
                binding.imageCounttextView.text = "";
            }
        }
        else
        {
            showMsgDialog(this, "Images", "No images found")
        }
    }

    /**
     * The key carries only the asset and tracking numbers. A null result becomes an empty list,
     * which leads displayImage to show "No images found".
     */
    fun doLoadImageList() {
        lifecycleScope.launch(Dispatchers.Main) {
            var customBar = CustomProgressBar()
            try {
                // show progress bar
                customBar.show(this@AssetImagesActivity,  "Loading data")
                // load image list
                val key = VPJSONImage(assetNo, trackingNo, null, null, null, null)
                var newList = ValuePlusService.GetAssetImageList(key) ?: listOf()
                imageList.clear()
                imageList.addAll(newList)
                imageIndex = 0
                displayImage()
                resetState()
            } catch (ex: Exception) {
                customBar.close()
                // Rethrowing keeps coroutine cancellation working; the finally block still closes
                // the bar.
                if (ex is CancellationException) throw ex
                showErrorDialog(this@AssetImagesActivity, "Load Error", ex.message)
            } finally {
                customBar.close()
            }
        }
    }

    /**
     * The image is identified by the name currently in the edit text, and the list entry is
     * removed only after the service call returns without throwing.
     */
    fun doDeleteImage() {
        if (imageList.size == 0) return;
        lifecycleScope.launch(Dispatchers.Main) {
            var customBar = CustomProgressBar()
            try {
                // show progress bar
                customBar.show(this@AssetImagesActivity,  "Deleting data")
                // delete image
                val key = VPJSONImage(assetNo, trackingNo, binding.imagenameEditText.text.toString(),null,"","")
                ValuePlusService.DeleteAssetImage(key)
                binding.imageView.setImageBitmap(null)
                imageList.removeAt(imageIndex)
                binding.imagenameEditText.text.clear()
                // After removal displayImage clamps the index, so deleting the last image shows
                // the new last one, and deleting the only image shows the empty-list dialog.
                displayImage()
            } catch (ex: Exception) {
                customBar.close()
                if (ex is CancellationException) throw ex
                showErrorDialog(this@AssetImagesActivity, "Delete Error", ex.message)
            } finally {
                customBar.close()
            }
        }
    }

    /**
     * The checks run in order: name, then bitmap, then location. The upload itself waits for the
     * asynchronous last-location lookup and then runs in a coroutine.
     */
    fun doSaveNewImage() {
        if (binding.imagenameEditText.text.isBlank()) {
            showErrorDialog(this, "New Image", "A unique image name must be entered")
            return
        }
        if (bitmap == null) {
            showErrorDialog(this, "New Image", "No image to save")
            return
        }
        if (!MyApp.instance.isLocationEnabled()) {
            showErrorDialog(this, "Location", "Location must be enabled")
            return
        }

        try {

            if (!MyApp.instance.isLocationEnabled()) {
                showErrorDialog(this, "Location", "Location must be enabled")
                return
            }

            // Check for location permissions
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Request location permissions if not granted
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 0)
                // The save is abandoned here; once permission is granted the user has to press
                // Save again.
                return
            }

            // Get the last known location when the image is being saved
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                    // save image
                lifecycleScope.launch(Dispatchers.Main) {
                    var customBar = CustomProgressBar()
                    try {
                        // show progress bar
                        customBar.show(this@AssetImagesActivity,  "Saving data")
                        // The bitmap is sent as a string from getStringFromBitmap, and the
                        // location passed to the success listener is formatted by
                        // createLocationString.
                        val newImage = VPJSONImage(assetNo, trackingNo, binding.imagenameEditText.text.toString(), null, getStringFromBitmap(bitmap!!), createLocationString(location))
                        val savedImage = ValuePlusService.AddAssetImage(newImage)
                        // resetState runs before the list update so the screen leaves save mode
                        // even though the image is displayed next.
                        resetState()
                        imageList.add(savedImage)
                        // Pointing at the appended entry makes the new image the one shown, e.g.
                        // the fourth image gives "image 4/4".
                        imageIndex = imageList.size - 1
                        displayImage()
                        val toast = Toast.makeText(this@AssetImagesActivity, "New image successfully saved.", Toast.LENGTH_LONG)
                        toast.show()
                    } catch (ex: Exception) {
                        customBar.close()
                        if (ex is CancellationException) throw ex
                        showErrorDialog(this@AssetImagesActivity, "Save Error", ex.message)
                    } finally {
                        customBar.close()
                    }
                }
            }.addOnFailureListener { exception ->
                showErrorDialog(this, "Location Error", exception.message)
            }
        }
        catch (ex: Exception) {
            // This catches only errors raised while checking permissions or registering the
            // listeners; failures inside the coroutine are reported by its own handler.
            showErrorDialog(this, "Save Error", ex.message)
        }

    }
}
