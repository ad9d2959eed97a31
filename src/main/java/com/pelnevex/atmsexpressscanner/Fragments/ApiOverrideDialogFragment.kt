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

class ApiOverrideDialogFragment(
) : DialogFragment() {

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

        // Back press and outside taps do not close the dialog; only the close and save buttons do.
        isCancelable = false

        // Read from the arguments, which a recreated dialog gets back.
        this.apiUrl = arguments?.getString("apiUrl") ?: ""
        this.apiUrlTrain = arguments?.getString("apiUrlTrain") ?: ""
        this.apiUrlProd = arguments?.getString("apiUrlProd") ?: ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_api_override, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Views are set up before listeners, so the initial tab selection does not fire
        // onTabSelected or overwrite the shown URL.
        this.setUpViews()
        this.setUpListeners()
    }

    private fun setUpViews() {
        this.tlEnvironments = this.view?.findViewById(R.id.tl_environments)
        this.tvUrl = this.view?.findViewById(R.id.tv_url)
        this.btnClose = this.view?.findViewById(R.id.btn_api_override_close)
        this.btnSave = this.view?.findViewById(R.id.btn_api_override_save)

        // Tab 0 is the train URL and tab 1 the prod URL; any URL other than train selects tab 1.
        if (this.apiUrl == this.apiUrlTrain) {
            this.tlEnvironments?.selectTab(this.tlEnvironments?.getTabAt(0))
        } else {
            this.tlEnvironments?.selectTab(this.tlEnvironments?.getTabAt(1))
        }

        // Shows the current URL as given, even when it matches neither environment.
        this.tvUrl?.text = this.apiUrl
    }

    private fun setUpListeners() {
        this.tlEnvironments?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                when (tab?.position) {
                    0 -> this@ApiOverrideDialogFragment.tvUrl?.text = this@ApiOverrideDialogFragment.apiUrlTrain
                    1 -> this@ApiOverrideDialogFragment.tvUrl?.text = this@ApiOverrideDialogFragment.apiUrlProd
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }
        })

        this.btnClose?.setOnClickListener {
            this.dismiss()
        }

        this.btnSave?.setOnClickListener {
            // The saved URL follows the selected tab, not the text shown; any position other than
            // 0 picks prod.
            val newApiUrl = if (this.tlEnvironments?.selectedTabPosition == 0) this.apiUrlTrain else this.apiUrlProd

            // If the host activity does not implement the listener, saving only dismisses the
            // dialog.
            val listener = this.activity as? ApiOverrideDialogListener
            listener?.onApiInfoSaved(newApiUrl)

            this.dismiss()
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
