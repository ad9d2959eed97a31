package com.pelnevex.atmsexpressscanner.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.pelnevex.atmsexpressscanner.R

/**
 * A spinner over the screen while a request runs. BaseActivity shows and hides one instance.
 */
class ProgressDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only hideProgress ends it.
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_progress, container, false)
    }

    companion object {
        fun newInstance(): ProgressDialogFragment {
            val fragment = ProgressDialogFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
