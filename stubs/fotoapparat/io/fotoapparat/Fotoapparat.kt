// Stand-in for the Fotoapparat camera library (not served by any registry): a simulated device
// camera with only the members CameraActivity calls. It draws nothing from a sensor; a picture is a
// plain placeholder image in the colour of the lens that took it.
package io.fotoapparat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.log.Logger
import io.fotoapparat.log.loggers
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.result.PendingResult
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.selector.Flash
import io.fotoapparat.selector.LensPosition
import io.fotoapparat.selector.back
import io.fotoapparat.view.CameraView

class Fotoapparat(
    context: Context,
    private val view: CameraView,
    lensPosition: LensPosition = back(),
    scaleType: ScaleType = ScaleType.CenterCrop,
    private val cameraErrorCallback: (CameraException) -> Unit = {},
    private val logger: Logger = loggers()
) {
    var lensPosition: LensPosition = lensPosition
        private set
    var flashMode: Flash = Flash.Off
        private set
    var isStarted = false
        private set

    init {
        view.scaleType = scaleType
        show()
    }

    fun start() {
        // The camera counts as started at once, on the calling thread; Fotoapparat opens the
        // device camera and starts its preview in the background.
        isStarted = true
        logger.log("camera started")
        show()
    }

    fun stop() {
        isStarted = false
        logger.log("camera stopped")
        show()
    }

    fun updateConfiguration(configuration: CameraConfiguration) {
        configuration.flashMode?.let { flashMode = it }
        show()
    }

    fun switchTo(lensPosition: LensPosition, cameraConfiguration: CameraConfiguration) {
        this.lensPosition = lensPosition
        updateConfiguration(cameraConfiguration)
    }

    fun takePicture(): PhotoResult {
        if (!isStarted) {
            cameraErrorCallback(CameraException("Camera is not started"))
        }
        val colour = if (lensPosition == LensPosition.Back) Color.rgb(33, 150, 243) else Color.rgb(76, 175, 80)
        val picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }
        return PhotoResult(picture, isStarted)
    }

    private fun show() {
        view.text = "Camera ${if (isStarted) "on" else "off"}: lens $lensPosition, flash $flashMode"
    }

    companion object {
        internal val mainThread = Handler(Looper.getMainLooper())
    }
}
