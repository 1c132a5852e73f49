/*
 * Launches CameraActivity once on first creation and, when it returns RESULT_OK, shows
 * scan_image.bmp from the app's external pictures folder in a full-screen ImageView.
 */
package com.lorrovia.valuemobile.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import java.io.File

/**
 * Scan test from the settings screen: takes a picture through CameraActivity and shows it.
 */
class ScanTestActivity : AppCompatActivity() {

    private val scanRequest = 1
    lateinit var imageView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        imageView = ImageView(this)
        setContentView(imageView)
        // Skipped when the activity is recreated, such as after rotation, so the camera is not
        // launched a second time.
        if (savedInstanceState == null) {
            startActivityForResult(Intent(this, CameraActivity::class.java), scanRequest)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == scanRequest && resultCode == RESULT_OK) {
            // decodeFile returns null for a missing or unreadable file, which leaves the ImageView
            // empty.
            val file = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "scan_image.bmp")
            imageView.setImageBitmap(BitmapFactory.decodeFile(file.path))
        }
    }
}
