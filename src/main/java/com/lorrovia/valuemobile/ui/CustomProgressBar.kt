/*
 * Shows a modal progress dialog with an optional title over a tinted backdrop, with the spinner
 * colored colorPrimary. Each show call inflates a new layout. The Dialog itself is created on the
 * first call with that context and theme and reused afterwards, so later calls only replace its
 * content. close dismisses it only when it has been created and is showing.
 */
package com.lorrovia.valuemobile.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import androidx.core.content.res.ResourcesCompat
import com.lorrovia.valuemobile.R
import com.lorrovia.valuemobile.databinding.ProgressBarBinding

class CustomProgressBar {
    lateinit var dialog: Dialog
    /**
     * A null title leaves the layout's own title text in place.
     */
    fun show(context: Context) : Dialog = show(context, null)

    fun close(){
        if (::dialog.isInitialized && dialog.isShowing) {
            dialog.dismiss()
        }
    }
    fun show(
        context: Context,
        title: CharSequence?
    ): Dialog {
        val inflater = context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
        val binding: ProgressBarBinding = ProgressBarBinding.inflate(inflater)
        if (title != null) {
            binding.cpTitle.setText(title)
        }
        binding.cpBgView
            .setBackgroundColor(Color.parseColor("#60000000"))

        binding.cpCardview
            .setCardBackgroundColor(Color.parseColor("#70000000"))

        setColorFilter(
            binding.cpPbar.indeterminateDrawable,
            ResourcesCompat.getColor(
                context.resources, R.color.colorPrimary, null
            )
        )
        binding.cpTitle.setTextColor(Color.WHITE)
        // Later calls reuse the first dialog even when they pass a different context.
        if (!this::dialog.isInitialized) {
            dialog = Dialog(
                context,
                R.style.CustomProgressBarTheme
            )
        }
        dialog.setContentView(binding.root)
        dialog.show()
        return dialog
    }
    fun setColorFilter(
        drawable: Drawable,
        color: Int
    ) {
        // SRC_ATOP paints the color over the spinner's drawn pixels while keeping its shape.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
    }
}
