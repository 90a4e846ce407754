/*
 * Shows a full-screen, frameless loading dialog whose window and content are transparent and which
 * dims nothing. The style is set in onCreate, before the dialog exists. onCreateView makes the
 * backgrounds transparent and, when isBlocking is true, makes the dialog non-cancelable. onStart
 * stops taps outside from dismissing it. onViewCreated starts the progress view.
 */
package com.talnodex.yuelai.ui.view

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

import androidx.fragment.app.DialogFragment

import com.talnodex.yuelai.R

class LoadDialogFragment : DialogFragment() {
    /**
     * Read only in onCreateView, so it must be set before the dialog is shown.
     */
    var isBlocking: Boolean = false
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Throws if the fragment is not attached to an activity.
        activity!!.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        )
        val view: View = inflater.inflate(R.layout.dialog_app_load, container, false)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window!!.setDimAmount(0f)
        view.setBackgroundResource(R.color.transparent)
        if (isBlocking) {
            dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // Stops the back key from dismissing the dialog, so the caller must dismiss it.
            isCancelable = false
        }
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to be called before the dialog is created, which is why it is here and not
        // in onCreateView.
        setStyle(STYLE_NO_FRAME, R.style.Dialog_FullScreen)
    }


    override fun onStart() {
        super.onStart()
        val window: Window = dialog!!.window!!
        val attributes: WindowManager.LayoutParams = window.attributes
        attributes.dimAmount = 0f
        // The dim-behind flag is set, but with an amount of zero, so nothing behind the dialog is
        // darkened.
        attributes.flags = attributes.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
        // Even a non-blocking dialog ignores taps outside and can be closed only with the back
        // key.
        dialog!!.setCanceledOnTouchOutside(false)
        // Assigning the attributes back is what applies the changes above to the window.
        window.attributes = attributes
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // If the inflated layout has no view with this id, findViewById returns null and this call
        // throws.
        view.findViewById<DanceProgressView>(com.sjm.xiaodethird.R.id.layout_load).start()
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
    }
}
