/*
 * Shows a full-screen Fotoapparat camera preview and returns RESULT_OK after saving one photo.
 * onCreate builds the camera on the back lens, sets cameraStatus, flashState and fotoapparatState
 * to match, and wires the three buttons. The state fields drive the toggles: each button computes
 * the next lens or flash mode from its field and then flips the field. onStart starts the preview
 * only when permissions are held, and onStop stops it. onResume restarts the activity when
 * permissions arrive after onStart has already skipped starting.
 */
package com.lorrovia.valuemobile.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.lorrovia.valuemobile.databinding.ActivityCameraBinding
import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.log.logcat
import io.fotoapparat.log.loggers
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.selector.back
import io.fotoapparat.selector.front
import io.fotoapparat.selector.off
import io.fotoapparat.selector.torch
import java.io.File

class CameraActivity : AppCompatActivity() {
   private lateinit var binding: ActivityCameraBinding
    val permissions = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    )
    var fotoapparat: Fotoapparat? = null
    var cameraStatus: CameraState? = null
    var flashState: FlashState? = null
    var fotoapparatState: FotoapparatState? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCameraBinding.inflate(layoutInflater)
        setContentView(binding.root)
        createFotoapparat()
        // Matches the back() lens and unset flash chosen in createFotoapparat, which the toggles
        // rely on to pick the opposite setting.
        cameraStatus = CameraState.BACK
        flashState = FlashState.OFF
        fotoapparatState = FotoapparatState.OFF
        binding.fabCamera.setOnClickListener{ takePhoto() }
        binding.fabSwitchCamera.setOnClickListener{ switchCamera() }
        binding.fabFlash.setOnClickListener{ changeFlashState() }
    }
    private fun createFotoapparat() {
        fotoapparat  = Fotoapparat(
                context =  this,
                view = binding.cameraView,
                lensPosition = back(),
                scaleType = ScaleType.CenterCrop,
                cameraErrorCallback = {
                    println("Recorder errors: $it")
                },
                logger = loggers(
                        logcat()
                ),
        )
    }
    private fun changeFlashState(){
        if(fotoapparat != null) {
            val newConfig = CameraConfiguration(
                    flashMode = if (flashState == FlashState.TORCH) off() else torch()
            )
            fotoapparat?.updateConfiguration(newConfig)
        }
        if (flashState == FlashState.TORCH) flashState = FlashState.OFF else flashState = FlashState.TORCH
    }
    private fun switchCamera(){
        if(fotoapparat != null) {
            fotoapparat?.switchTo(
                   lensPosition = if (cameraStatus == CameraState.BACK) front() else back(),
                   cameraConfiguration = CameraConfiguration()
           )
        }
        if (cameraStatus == CameraState.BACK) cameraStatus = CameraState.FRONT else cameraStatus = CameraState.BACK
    }
    private fun takePhoto() {
        if (hasNoPermissions()) {
            requestPermission()
            return
        }
        val folder = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // A fixed name in the app's own pictures folder, so each shot replaces the previous one.
        val file = File(folder, "scan_image.bmp")
        fotoapparat?.let {
            // acceptPhoto runs only once the saved file is available, so the result is sent after
            // the image exists.
            it.takePicture().saveToFile(file).whenAvailable { acceptPhoto(); }
        }
    }
    private fun acceptPhoto(){
        // Returns the starting intent unchanged as the result data; the photo is reached through
        // the file path.
        setResult(RESULT_OK, intent)
        finish()
    }
    override fun onStart() {
        super.onStart()
        if (hasNoPermissions()) requestPermission() else {
            fotoapparat?.start()
            // Marking ON keeps onResume from restarting the activity on the normal start path.
            fotoapparatState = FotoapparatState.ON
        }
    }
    // From Android 11 (R) the storage permissions have no effect and may not be granted; the
    // picture goes to the app's own external files folder, which needs neither.
    private fun hasNoPermissions(): Boolean {
        // && binds tighter than ||, so this reads as (below R and a storage permission missing) or
        // camera missing. For example, on Android 11 with the camera granted it returns false even
        // without storage access.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R && (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
    }
    fun requestPermission() {
        // The grant is picked up in onResume, which then restarts the activity.
        ActivityCompat.requestPermissions(this, permissions,0)
    }
    override fun onStop() {
        super.onStop()
        fotoapparat?.stop()
        fotoapparatState = FotoapparatState.OFF
    }
    override fun onResume() {
        super.onResume()
        // Restart once permissions are granted but the camera was never started
        if(!hasNoPermissions() && fotoapparatState === FotoapparatState.OFF) {
            // The permission dialog only pauses the activity, so onStart did not run again to
            // start the camera. A fresh instance does, and FLAG_ACTIVITY_FORWARD_RESULT hands it
            // this activity's result target so the photo still reaches the original caller.
            startActivity(Intent(baseContext, CameraActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT))
            finish()
        }
    }
}
