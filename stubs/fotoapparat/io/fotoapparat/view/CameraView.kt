// Stand-in for Fotoapparat's preview view: shows the simulated camera's state as text.
package io.fotoapparat.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import io.fotoapparat.parameter.ScaleType

class CameraView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {
    var scaleType: ScaleType = ScaleType.CenterCrop
}
