// Stand-in for Fotoapparat's photo results: saving writes the picture as a PNG file, then the
// callback runs on the main thread. A picture taken while the camera is stopped never arrives.
package io.fotoapparat.result

import android.graphics.Bitmap
import io.fotoapparat.Fotoapparat
import java.io.File

class PhotoResult(private val picture: Bitmap, private val taken: Boolean) {
    fun saveToFile(file: File): PendingResult<Unit> {
        if (taken) {
            file.parentFile?.mkdirs()
            file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        return PendingResult(if (taken) Unit else null)
    }
}

class PendingResult<T>(private val value: T?) {
    fun whenAvailable(callback: (T?) -> Unit) {
        if (value != null) {
            Fotoapparat.mainThread.post { callback(value) }
        }
    }
}
