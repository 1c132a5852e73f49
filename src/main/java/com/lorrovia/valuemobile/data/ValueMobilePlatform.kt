/*
 * Top-level helpers for an Android app: text-field validation, alert dialogs, image loading and
 * Base64 encoding, location tracking, soft keyboard control and an app update check. Location
 * tracking shares file-level state: configLocationUpdates must run before startLocationUpdates or
 * stopLocationUpdates, because it sets the lateinit request and callback. The callback writes each
 * new fix into g_myLocation, which createLocationString can format. Images go from a content Uri
 * through decodeBitmapUri and getStringFromBitmap to a Base64 JPEG string, and back through
 * getBitmapFromString. checkForUpdate uses a shared timestamp to ignore calls made within two
 * seconds of the last one, then launches the package installer on a downloaded file.
 */
package com.lorrovia.valuemobile.data

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.location.Location
import android.net.Uri
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.lorrovia.valuemobile.R
import com.lorrovia.valuemobile.ui.CustomProgressBar
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import kotlinx.coroutines.CancellationException

import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException

/**
 * Minimum gap in milliseconds between accepted checkForUpdate calls.
 */
private const val CLICK_TIME_INTERVAL: Long = 2000
/**
 * Time of the last accepted checkForUpdate call, shared by every caller in the process.
 */
private var mLastClickTime: Long = 0
/**
 * Latest fix delivered to the location callback; stays null until the first update arrives.
 */
var g_myLocation: Location? = null
/**
 * Assigned only in configLocationUpdates; reading it before then throws
 * UninitializedPropertyAccessException.
 */
private lateinit var locationRequest: LocationRequest
private lateinit var locationCallback: LocationCallback
/**
 * Request code passed to requestPermissions, so the Activity's permission result handler must
 * match it.
 */
private const val MY_PERMISSIONS_REQUEST_LOCATION = 100

/**
 * Wraps TextWatcher so callers supply only the after-change step, receiving the whole field text
 * as a String.
 */
fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
  this.addTextChangedListener(object : TextWatcher {
    override fun afterTextChanged(editable: Editable?) {
      afterTextChanged.invoke(editable.toString())
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }
  })
}

/**
 * Sets message as the field error whenever validator returns false and clears it when it returns
 * true.
 */
fun EditText.validate(validator: (String) -> Boolean, message: String) {
  afterTextChanged {
    this.error = if (validator(it)) null else message
  }
  // Validates once right away so the field shows its state before the user types anything.
  this.error = if (validator(this.text.toString())) null else message
}

/**
 * DoSuccess runs on YES and DoFail on NO; closing the dialog any other way runs neither.
 */
fun showConfirmationDialog(
  context: Context,
  Title: CharSequence,
  Msg: CharSequence,
  DoSuccess: () -> Unit, DoFail: () -> Unit
) {
  val builder = AlertDialog.Builder(context)
  builder.setTitle(Title)
  builder.setMessage(Msg)
  val dialogClickListener = DialogInterface.OnClickListener { _, which ->
    when (which) {
      DialogInterface.BUTTON_POSITIVE -> DoSuccess()
      DialogInterface.BUTTON_NEGATIVE -> DoFail()
    }
  }

  builder.setPositiveButton("YES", dialogClickListener)
  builder.setNegativeButton("NO", dialogClickListener)
  val dialog = builder.create()
  dialog.show()
}

fun showErrorDialog(context: Context, Title: CharSequence, Msg: CharSequence?) {
  val builder = AlertDialog.Builder(context)
  // lateinit because the listener captures dialog before builder.create assigns it; a click can
  // only happen after show, so it is set by then.
  lateinit var dialog: AlertDialog
  builder.setIcon(R.drawable.error_foreground)
  builder.setTitle(Title)
  builder.setMessage(Msg)
  val dialogClickListener =
    DialogInterface.OnClickListener { _, which ->
      when (which) {
        DialogInterface.BUTTON_POSITIVE -> dialog.dismiss()
      }
    }

  builder.setPositiveButton("Close", dialogClickListener)
  dialog = builder.create()
  dialog.show()
  // The message view exists only once the dialog is shown, so the text is shrunk to 12sp after
  // show.
  val tv = dialog.findViewById<View>(android.R.id.message) as TextView
  tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F)
}

fun showMsgDialog(context: Context, Title: CharSequence, Msg: CharSequence?) {
  val builder = AlertDialog.Builder(context)
  lateinit var dialog: AlertDialog
  // Same flow as showErrorDialog, only with the information icon.
  builder.setIcon(R.drawable.information_foreground)
  builder.setTitle(Title)
  builder.setMessage(Msg)
  val dialogClickListener =
    DialogInterface.OnClickListener { _, which ->
      when (which) {
        DialogInterface.BUTTON_POSITIVE -> dialog.dismiss()
      }
    }

  builder.setPositiveButton("Close", dialogClickListener)
  dialog = builder.create()
  dialog.show()
  val tv = dialog.findViewById<View>(android.R.id.message) as TextView
  tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F)
}

@Throws(FileNotFoundException::class)
fun decodeBitmapUri(ctx: Context, uri: Uri): Bitmap? {
  val matrix = Matrix()
  matrix.postRotate(90F)
  val MAX_HEIGHT = 300
  val MAX_WIDTH = 500

  // First decode with inJustDecodeBounds=true to check dimensions
  val options = BitmapFactory.Options()
  options.inJustDecodeBounds = true
  // The first pass reads only the dimensions into options without allocating pixels, and use
  // closes the stream.
  ctx.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
  val actualHeight = options.outHeight
  val actualWidth = options.outWidth
  // Calculate inSampleSize
  val inSampleSize = Math.min(actualWidth / MAX_WIDTH, actualHeight / MAX_HEIGHT)

  // Decode bitmap with inSampleSize set
  options.inJustDecodeBounds = false
  // Integer division takes the smaller ratio: a 4000x3000 image gives min(8, 10) = 8, so each side
  // is decoded at about an eighth. Images below 500x300 give 0, which BitmapFactory treats as 1.
  options.inSampleSize = inSampleSize
  var bitmap = ctx.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
  // Copies the decoded image into a new bitmap rotated 90 degrees with filtering; bitmap!! throws
  // if the second decode returned null.
  return Bitmap.createBitmap(bitmap!!, 0, 0, bitmap.width, bitmap.height, matrix, true)
}

/**
 * Scales by 10 to the power decimals, rounds with rint (ties go to even) and scales back:
 * 12.345678 with 5 gives rint(1234567.8) = 1234568, so 12.34568. Zero or negative decimals round
 * to a whole number.
 */
fun Double.round(decimals: Int): Double {
  var multiplier = 1.0
  for (i in 0 until decimals) {
    multiplier *= 10
  }
  return Math.rint(this * multiplier) / multiplier
}

/**
 * A null location gives an empty string; otherwise e.g. "lat=51.50735;lon=-0.12776;acc=12;alt=35",
 * with accuracy and altitude truncated to whole meters.
 */
fun createLocationString(it: Location?): String {
  var locStr = ""
  if (it != null) {
    locStr =
      "lat=" + it.latitude.round(5) +
          ";lon=" + it.longitude.round(5) +
          ";acc=" + it.accuracy.toInt() +
          ";alt=" + it.altitude.toInt()
  }
  return locStr
}

fun configLocationUpdates(context: Context, activity: Activity) {
  // Only triggers the permission prompt; the result is ignored here, and startLocationUpdates
  // checks again.
  checkLocationPermission(context, activity)
  locationRequest = LocationRequest()
  locationRequest.interval = 2000
  locationRequest.fastestInterval = 1000
  locationRequest.smallestDisplacement = 170F // 170 m = 0.1 mile
  locationRequest.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
  locationCallback = object : LocationCallback() {
    override fun onLocationResult(locationResult: LocationResult) {
      // Replaces the stored fix only when the batch has locations, so otherwise the previous value
      // stays.
      if (locationResult.locations.isNotEmpty()) {
        g_myLocation = locationResult.lastLocation
      }
    }
  }
}

fun startLocationUpdates(
  context: Context, activity: Activity, fusedLocationClient: FusedLocationProviderClient
) {
  // Without permission, no updates are requested; the caller must call again after the user grants
  // it.
  if (!checkLocationPermission(context, activity)) return
  // Looper.myLooper() delivers callbacks on the calling thread's looper, so the caller must be on
  // a thread that has one, such as the main thread.
  fusedLocationClient.requestLocationUpdates(
    locationRequest,
    locationCallback,
    Looper.myLooper()
  )
}

fun stopLocationUpdates(fusedLocationClient: FusedLocationProviderClient) {
  fusedLocationClient.removeLocationUpdates(locationCallback)
}

/**
 * Returns true only when fine location is already granted. Otherwise it starts an asynchronous
 * request, through an explanatory dialog when the system says a rationale should be shown, and
 * returns false at once without waiting for the answer.
 */
fun checkLocationPermission(context: Context, activity: Activity): Boolean {
  if (ContextCompat.checkSelfPermission(
      context,
      Manifest.permission.ACCESS_FINE_LOCATION
    ) != PackageManager.PERMISSION_GRANTED
  ) {
    if (ActivityCompat.shouldShowRequestPermissionRationale(
        activity,
        Manifest.permission.ACCESS_FINE_LOCATION
      )
    ) {
      androidx.appcompat.app.AlertDialog.Builder(context)
        .setTitle("Location permission")
        .setMessage("You need the location permission for some things to work")
        .setPositiveButton("OK") { dialog, which ->
          ActivityCompat.requestPermissions(
            activity, arrayOf(
              Manifest.permission.ACCESS_FINE_LOCATION
            ), MY_PERMISSIONS_REQUEST_LOCATION
          )
        }
        .create()
        .show()
    } else {
      ActivityCompat.requestPermissions(
        activity, arrayOf(
          Manifest.permission.ACCESS_FINE_LOCATION
        ), MY_PERMISSIONS_REQUEST_LOCATION
      )
    }
    return false
  }
  return true
}

fun hideKeyboard(activity: Activity) {
  val imm: InputMethodManager =
    activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
  //Find the currently focused view, so we can grab the correct window token from it.
  var view: View? = activity.currentFocus
  //If no view currently has focus, create a new one, just so we can grab a window token from it
  if (view == null) {
    view = View(activity)
  }
  imm.hideSoftInputFromWindow(view.windowToken, 0)
}

fun showKeyboard(activity: Activity) {
  val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
  var view = activity.currentFocus
  //If no view currently has focus, create a new one to receive the input
  if (view == null) {
    view = View(activity)
  }
  imm.showSoftInput(view, 0)
}

/**
 * JPEG quality 20 of 100 trades detail for a short string; Base64.DEFAULT wraps the output with
 * line breaks every 76 characters. The result is never null despite the nullable type.
 */
fun getStringFromBitmap(bitmap: Bitmap): String? {
  var COMPRESSION_QUALITY = 20
  var encodedImage: String
  var byteArrayBitmapStream = ByteArrayOutputStream()
  bitmap.compress(
    Bitmap.CompressFormat.JPEG,
    COMPRESSION_QUALITY,
    byteArrayBitmapStream
  )
  var b = byteArrayBitmapStream.toByteArray()
  encodedImage = Base64.encodeToString(b, Base64.DEFAULT)
  return encodedImage
}

fun getBitmapFromString(stringPicture: String): Bitmap {
  // Reverses getStringFromBitmap; Base64.decode throws IllegalArgumentException on malformed
  // input.
  val decodedString = Base64.decode(stringPicture, Base64.DEFAULT)
  val decodedBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
  return decodedBitmap
}

suspend fun checkForUpdate(
  context: Context, versionName: String, appName: String, showUpdateStatusMsg: Boolean = false
): Boolean {
  // Debounces repeated taps: a call within two seconds of the last accepted one returns false
  // without checking.
  if (System.currentTimeMillis().minus(mLastClickTime) < CLICK_TIME_INTERVAL) {
    return false
  }
  mLastClickTime = System.currentTimeMillis()
  val cpb = CustomProgressBar()
  try {
    cpb.show(context, "Checking for update")
    val newVersion = ValueMobileService.doCheckForAppUpdate(appName, versionName)
    // An empty version string means no newer version is available.
    if (newVersion != "") {
      try {
        cpb.show(context, "Downloading new version $newVersion")
        val fileUri = ValueMobileService.getAppUpdateUri(context, appName)
        // Progress is closed before the installer opens; finally closes it again on every path,
        // including errors.
        cpb.close()
        val i = Intent(Intent.ACTION_VIEW)
        i.setDataAndType(
          fileUri,
          "application/vnd.android.package-archive"
        )
        // The read grant lets the installer open the downloaded Uri, and NEW_TASK is needed
        // because the activity starts from the application context rather than an Activity.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        MyApp.instance.applicationContext.startActivity(i)
        // True means the installer was launched, not that installation succeeded.
        return true
      } catch (e: Exception) {
        // Rethrowing cancellation keeps coroutine cancellation working. Other failures are wrapped
        // here and again by the outer catch, so the message reads "Update Check Error Upgrade
        // Error ...".
        if (e is CancellationException) throw e
        throw (Exception("Upgrade Error " + e.message))
      }
    } else {
      cpb.close()
      if (showUpdateStatusMsg) {
        showMsgDialog(context, "Update", "No update available")
      }
      return false
    }
  } catch (e: Exception) {
    if (e is CancellationException) throw e
    throw (Exception("Update Check Error " + e.message))
  } finally {
    cpb.close()
  }
}
