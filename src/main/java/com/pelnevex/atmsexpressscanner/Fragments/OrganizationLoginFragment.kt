package com.pelnevex.atmsexpressscanner.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.pelnevex.atmsexpressscanner.Helpers.PreferenceHelper
import com.pelnevex.atmsexpressscanner.R

/**
 * A simple [Fragment] subclass.
 * Use the [OrganizationLoginFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class OrganizationLoginFragment : Fragment() {
    private var btnScanAccessCode: TextView? = null
    private var swSandboxMode: SwitchCompat? = null
    private var btnLoginUsernamePassword: TextView? = null

    // App Data
    private lateinit var preferences: PreferenceHelper

    interface OrganizationLoginListener {
        fun onOrganizationScanRequested()
        fun onOrganizationLoginRequested()
    }

    /**
     * Preferences are created here because setUpViews reads sandboxMode in onViewCreated, which
     * runs after onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize app data
        preferences = PreferenceHelper(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_organization_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Views are set up before listeners, so restoring the switch state does not trigger the
        // listener or write the value back.
        setUpViews()
        setUpListeners()
    }

    private fun setUpViews() {
        this.btnScanAccessCode = view?.findViewById(R.id.btn_scan_access_code)
        this.swSandboxMode = view?.findViewById(R.id.sw_sandbox_mode)
        this.btnLoginUsernamePassword = view?.findViewById(R.id.btn_login_username_password)

        // Restore sandbox mode checkbox
        swSandboxMode?.isChecked = preferences.sandboxMode
    }

    /**
     * The host activity must implement OrganizationLoginListener. Otherwise these unchecked casts
     * throw ClassCastException on click.
     */
    private fun setUpListeners() {
        // Handle mode changes
        btnScanAccessCode?.setOnClickListener {
            (activity as OrganizationLoginListener).onOrganizationScanRequested()
        }
        // Each toggle is saved to preferences right away, so there is no separate save step.
        swSandboxMode?.setOnCheckedChangeListener { _, isChecked ->
            preferences.sandboxMode = isChecked
        }
        btnLoginUsernamePassword?.setOnClickListener {
            (activity as OrganizationLoginListener).onOrganizationLoginRequested()
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment OrganizationLoginFragment.
         */
        fun newInstance(): OrganizationLoginFragment {
            // No arguments are read, so the bundle stays empty.
            val args = Bundle()
            val fragment = OrganizationLoginFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
