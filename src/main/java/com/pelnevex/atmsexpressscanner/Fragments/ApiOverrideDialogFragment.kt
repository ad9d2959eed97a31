/*
 * Lets the user choose between a training and a production API URL in a dialog that cannot be
 * cancelled. newInstance stores the current, training and production URLs in the arguments bundle,
 * and onCreate reads them back. onViewCreated selects the matching tab and wires the listeners.
 * Switching tabs updates the shown URL. Save passes the chosen URL to the host activity through
 * ApiOverrideDialogListener and then dismisses, while Close only dismisses.
 */
package com.pelnevex.atmsexpressscanner.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.google.android.material.tabs.TabLayout
import com.pelnevex.atmsexpressscanner.R

class ApiOverrideDialogFragment : DialogFragment() {

    /**
     * Host activities implement this to receive the saved URL; the dialog finds it by casting its
     * activity, so a host that does not implement it gets no callback.
     */
    interface ApiOverrideDialogListener {
        fun onApiInfoSaved(apiUrl: String)
        fun onApiOverrideCancelled()
    }

    private var apiUrl: String = ""
    private var apiUrlTrain: String = ""
    private var apiUrlProd: String = ""

    private var tlEnvironments: TabLayout? = null
    private var tvUrl: TextView? = null
    private var btnClose: ImageView? = null
    private var btnSave: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Back presses and outside taps cannot close the dialog, so it leaves only through Close
        // or Save.
        isCancelable = false

        // Read from the arguments, which a recreated dialog gets back.
        apiUrl = arguments?.getString("apiUrl") ?: ""
        apiUrlTrain = arguments?.getString("apiUrlTrain") ?: ""
        apiUrlProd = arguments?.getString("apiUrlProd") ?: ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_api_override, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setUpViews()
        setUpListeners()
    }

    private fun setUpViews() {
        tlEnvironments = view?.findViewById(R.id.tl_environments)
        tvUrl = view?.findViewById(R.id.tv_url)
        btnClose = view?.findViewById(R.id.btn_api_override_close)
        btnSave = view?.findViewById(R.id.btn_api_override_save)

        // Any current URL other than the training URL selects tab 1; a custom URL shows tab 1
        // while the text still reads the custom value.
        if (apiUrl == apiUrlTrain) {
            tlEnvironments?.selectTab(tlEnvironments?.getTabAt(0))
        } else {
            tlEnvironments?.selectTab(tlEnvironments?.getTabAt(1))
        }

        tvUrl?.text = apiUrl
    }

    private fun setUpListeners() {
        tlEnvironments?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                when (tab?.position) {
                    0 -> tvUrl?.text = apiUrlTrain
                    1 -> tvUrl?.text = apiUrlProd
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }
        })

        btnClose?.setOnClickListener {
            dismiss()
        }

        btnSave?.setOnClickListener {
            // Reads the tab at save time, so a custom current URL becomes the production URL
            // unless tab 0 is selected.
            val newApiUrl = if (tlEnvironments?.selectedTabPosition == 0) apiUrlTrain else apiUrlProd

            val listener = activity as? ApiOverrideDialogListener
            listener?.onApiInfoSaved(newApiUrl)

            dismiss()
        }
    }

    companion object {
        fun newInstance(apiUrl: String, apiUrlTrain: String, apiUrlProd: String): ApiOverrideDialogFragment {
            return ApiOverrideDialogFragment().apply {
                arguments = Bundle().apply {
                    putString("apiUrl", apiUrl)
                    putString("apiUrlTrain", apiUrlTrain)
                    putString("apiUrlProd", apiUrlProd)
                }
            }
        }
    }
}
