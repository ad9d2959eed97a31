/*
 * Collects an organization username and password, checks that neither is blank, and sends them to
 * ScannerApi's asynchronous organization authentication. The OkHttp callback does not run on the
 * UI thread, so each outcome posts its UI work back with runOnUiThread. On success the body is
 * parsed with Gson into an Organization, handed to a host that implements
 * OrganizationFormListener, and the dialog is dismissed. A request failure, a non-success status
 * or a parse error hides the host's progress indicator and shows the same login-failed toast.
 */
package com.pelnevex.atmsexpressscanner.Fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.google.gson.GsonBuilder
import com.pelnevex.atmsexpressscanner.Activities.BaseActivity
import com.pelnevex.atmsexpressscanner.Api.ScannerApi
import com.pelnevex.atmsexpressscanner.Helpers.PreferenceHelper
import com.pelnevex.atmsexpressscanner.Models.Organization
import com.pelnevex.atmsexpressscanner.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Fields hold views looked up in setUpViews and stay null until onViewCreated has run.
 */
class OrganizationFormDialogFragment : DialogFragment() {
    private var etUsername: EditText? = null
    private var etPassword: EditText? = null
    private var btnLogin: TextView? = null
    private var btnClose: ImageView? = null

    // App Data
    private lateinit var preferences: PreferenceHelper

    /**
     * The host activity must implement this. Any other host is not told of the login, and the
     * dialog only closes.
     */
    interface OrganizationFormListener {
        fun onOrganizationLogin(organization: Organization)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_organization_form, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialize app data
        preferences = PreferenceHelper(requireContext())

        // setUpViews must run first: the listener setup uses safe calls on these fields, so if the
        // views were still null it would silently attach nothing.
        setUpViews()
        setUpListeners()
    }

    private fun setUpViews() {
        this.etUsername = view?.findViewById(R.id.et_org_username)
        this.etPassword = view?.findViewById(R.id.et_org_password)
        this.btnLogin = view?.findViewById(R.id.btn_org_login)
        this.btnClose = view?.findViewById(R.id.btn_org_form_close)
    }

    private fun setUpListeners() {
        // Handle clicks
        btnLogin?.setOnClickListener {
            if (isValid()) {
                login()
            }
        }
        btnClose?.setOnClickListener {
            this.dismiss()
        }
    }

    /**
     * Both fields are checked without stopping at the first failure, so each blank field shows its
     * own error at once. For example, a blank username and a password of "abc" flag only the
     * username and return false.
     */
    private fun isValid(): Boolean {
        var isValid = true

        // The trim makes input such as "   " count as empty.
        if (etUsername?.text.toString().trim().isEmpty()) {
            etUsername?.error = getString(R.string.text_field_required)
            isValid = false
        }
        if (etPassword?.text.toString().trim().isEmpty()) {
            etPassword?.error = getString(R.string.text_field_required)
            isValid = false
        }

        return isValid
    }

    private fun login() {
        (activity as? BaseActivity)?.showProgress()
        // The values are sent exactly as typed, without the trim that validation applied.
        val username = etUsername?.text.toString()
        val password = etPassword?.text.toString()

        ScannerApi.authenticateOrganizationAsync(username, password, object: Callback {
            // Called for network-level failures. The UI work is posted through the activity, so if
            // the fragment has lost its activity by then, no toast is shown.
            override fun onFailure(call: Call, e: IOException) {
                Log.e("OrganizationFormDialogFragment",
                    "Organization authentication request failed")
                activity?.runOnUiThread {
                    (activity as? BaseActivity)?.hideProgress()
                    Toast.makeText(activity, R.string.message_login_unsuccessful,
                        Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    try {
                        // The body can be read only once. The elvis turns a null result from Gson
                        // into an exception, so that case ends in the catch block's failure toast.
                        val organization =
                            GsonBuilder().create()
                                .fromJson(response.body?.string(),
                                    Organization::class.java)
                                ?: throw IllegalStateException("Organization was null")

                        // The host updates its views and this dialog closes, so both run on the UI
                        // thread.
                        activity?.runOnUiThread {
                            (activity as? OrganizationFormListener)?.onOrganizationLogin(organization)
                            // The dialog is dismissed after the listener call, including when the
                            // host does not implement the listener.
                            dismiss()
                        }
                    } catch (e: Exception) {
                        // Catches both malformed JSON and the null-organization exception thrown
                        // above.
                        Log.e("OrganizationFormDialogFragment",
                            "JSON serialization error: ${e.localizedMessage}")
                        activity?.runOnUiThread {
                            (activity as? BaseActivity)?.hideProgress()
                            Toast.makeText(activity, R.string.message_login_unsuccessful,
                                Toast.LENGTH_LONG).show()
                        }
                    }
                }
                else {
                    // Covers any response whose status is outside the success range, for example a
                    // 401, which logs its code and message.
                    Log.e("OrganizationFormDialogFragment",
                        "Organization authentication request error ${response.code}: ${response.message}")
                    activity?.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        Toast.makeText(activity, R.string.message_login_unsuccessful,
                            Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    companion object {
        /**
         * The arguments bundle is empty, and no caller-supplied state is passed in.
         */
        fun newInstance(): OrganizationFormDialogFragment {
            val args = Bundle()
            val fragment = OrganizationFormDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
