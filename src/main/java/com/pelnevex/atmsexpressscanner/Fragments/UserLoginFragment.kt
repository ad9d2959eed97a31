/*
 * Login screen for one terminal user, with organization details and credentials kept in
 * PreferenceHelper. On open it shows the organization name and a terminal label; Login checks both
 * fields, saves them, then calls ScannerApi.authenticateUserAsync. OkHttp callbacks run off the
 * main thread, so each result is posted back with runOnUiThread, and a successful login is passed
 * to the host through UserLoginListener. Advanced refetches the organization, rewrites its stored
 * fields, then asks for a PIN that reveals the settings and logout buttons. The host must
 * implement UserLoginListener, and BaseActivity if it is to show progress.
 */
package com.pelnevex.atmsexpressscanner.Fragments

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.gson.GsonBuilder
import com.pelnevex.atmsexpressscanner.Activities.BaseActivity
import com.pelnevex.atmsexpressscanner.Api.ScannerApi
import com.pelnevex.atmsexpressscanner.Helpers.PreferenceHelper
import com.pelnevex.atmsexpressscanner.Models.Organization
import com.pelnevex.atmsexpressscanner.R
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class UserLoginFragment : Fragment() {

    companion object {
        /**
         * The arguments bundle is empty; the fragment reads everything it needs from preferences.
         */
        fun newInstance(): UserLoginFragment {
            val args = Bundle()
            val fragment = UserLoginFragment()
            fragment.arguments = args
            return fragment
        }
    }

    // Views
    private var tvOrganizationName: TextView? = null
    private var tvTerminal: TextView? = null

    private var etUsername: EditText? = null
    private var etPassword: EditText? = null
    private var btnLogin: TextView? = null
    var btnLogout: TextView? = null

    // Settings
    var btnUpdateSettings: TextView? = null
    var btnAdvanced: TextView? = null

    /**
     * Assigned in onCreate, so any earlier access throws UninitializedPropertyAccessException.
     */
    lateinit var preferences: PreferenceHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = PreferenceHelper(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setUpViews reads the fragment's view property, which is only set once onCreateView has
        // returned, so it has to run here.
        setUpViews()
        setUpListeners()
    }

    private fun setUpViews() {
        tvOrganizationName = view?.findViewById(R.id.tv_org_name)
        tvTerminal = view?.findViewById(R.id.tv_org_terminal)
        etUsername = view?.findViewById(R.id.et_username)
        etPassword = view?.findViewById(R.id.et_password)
        btnLogin = view?.findViewById(R.id.btn_user_login)
        btnLogout = view?.findViewById(R.id.btn_org_logout)
        btnUpdateSettings = view?.findViewById(R.id.btn_update_settings)
        btnAdvanced = view?.findViewById(R.id.btn_advanced)

        tvOrganizationName?.text = preferences.organizationName

        // For example, a blank terminalName and terminalNumber 3 give "<app name> - Terminal 3";
        // otherwise the name replaces the number.
        tvTerminal?.text = if (preferences.terminalName.isEmpty()) {
            "${getString(R.string.app_name)} - Terminal ${preferences.terminalNumber}"
        } else {
            "${getString(R.string.app_name)} - ${preferences.terminalName}"
        }

        // The sandbox suffix is added after the label is picked, so either label form can carry
        // it.
        if(preferences.sandboxMode){
            tvTerminal?.text = "${tvTerminal?.text} (Sandbox Mode)"
        }
        // Settings and logout stay hidden until the PIN dialog in showAdvanced is passed.
        // Recreating the view runs this again and hides them again.
        btnAdvanced?.visibility = View.VISIBLE
        btnUpdateSettings?.visibility = View.GONE
        btnLogout?.visibility = View.GONE
    }

    private fun setUpListeners() {
        btnLogin?.setOnClickListener {
            if (isValid()) {
                login()
            }
        }
        btnLogout?.setOnClickListener {
            logout()
        }
        // This is a hard cast, so a host that does not implement UserLoginListener throws here.
        // Logout does the same.
        btnUpdateSettings?.setOnClickListener {
            (activity as UserLoginListener).onShowApiOverride()
        }
        btnAdvanced?.setOnClickListener {
            refreshOrganization()
        }
    }

    /**
     * Both fields are always checked, so both errors can show at once. Text made only of spaces
     * counts as empty.
     */
    private fun isValid(): Boolean {
        var isValid = true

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
        // The values are sent as typed. Trimming is used only for the emptiness check in isValid.
        val username = etUsername?.text.toString()
        val password = etPassword?.text.toString()
        // The credentials are stored before the request is made, so they stay saved whether or not
        // authentication succeeds.
        preferences.username = username
        preferences.password = password

        // If the fragment has been detached when the callback arrives, activity is null and the UI
        // update is skipped.
        ScannerApi.authenticateUserAsync(preferences.organizationApiUrl, username, password, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val TAG = "UserLoginFragment"
                Log.e(TAG, "User authentication request failed")
                activity?.runOnUiThread {
                    (activity as? BaseActivity)?.hideProgress()
                    Toast.makeText(activity, R.string.message_login_unsuccessful, Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val TAG = "UserLoginFragment"
                // An HTTP error gets the same toast as a network failure. Only the log line
                // records the status code.
                if (!response.isSuccessful) {

                    Log.e(TAG, "User authentication request error ${response.code}: ${response.message}")
                    activity?.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        Toast.makeText(activity, R.string.message_login_unsuccessful, Toast.LENGTH_LONG).show()
                    }
                    return
                }
                // The host opens the main screen, so this runs on the UI thread, progress hidden.
                activity?.runOnUiThread {
                    (activity as? BaseActivity)?.hideProgress()
                    (activity as? UserLoginListener)?.onUserLogin(username)
                }
            }
        })
    }

    private fun logout() {
        (activity as UserLoginListener).onOrganizationLogout()
    }

    private fun refreshOrganization() {
        (activity as? BaseActivity)?.showProgress()
        // The organization's stored id and API key and secret authenticate the refresh. The user's
        // login is not used for it.
        val organizationId = preferences.organizationId
        val organizationApiKey = preferences.organizationApiKey
        val organizationApiSecret = preferences.organizationApiSecret

        ScannerApi.getOrganizationByIdAsync(organizationId, organizationApiKey, organizationApiSecret, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val TAG = "UserLoginFragment"
                Log.e(TAG, "Organization request failed")
                activity?.runOnUiThread {
                    (activity as? BaseActivity)?.hideProgress()
                    Toast.makeText(activity, R.string.message_refresh_failed, Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Progress is hidden first for every response, so the error branches below only
                // need to show a toast.
                activity?.runOnUiThread {
                    (activity as? BaseActivity)?.hideProgress()
                }

                val TAG = "UserLoginFragment"
                if (!response.isSuccessful) {
                    Log.e(TAG, "Organization request error ${response.code}: ${response.message}")
                    activity?.runOnUiThread {
                        Toast.makeText(activity, R.string.message_refresh_failed, Toast.LENGTH_LONG).show()
                    }
                    return
                }

                val gson = GsonBuilder().create()

                // A missing body gives a null string, which Gson returns as a null object rather
                // than throwing.
                val jsonString = response.body?.string()

                // Any parse exception ends onResponse here; the return leaves the callback method,
                // not only the catch block.
                val organization = try {
                    gson.fromJson(jsonString, Organization::class.java)
                } catch (e: Exception) {
                    activity?.runOnUiThread {
                        Toast.makeText(activity, R.string.message_refresh_failed, Toast.LENGTH_LONG).show()
                    }
                    return
                }

                // An empty body parses to null.
                if ((organization?.organizationId ?: 0) == 0) {
                    // A null organization or an organizationId of 0 counts as a failed refresh,
                    // and no preferences are changed.
                    activity?.runOnUiThread {
                        Toast.makeText(activity, R.string.message_refresh_failed, Toast.LENGTH_LONG).show()
                    }
                    return
                }

                // The address in use stays in the environment the API override chose.
                val training = preferences.organizationApiUrl == preferences.organizationApiUrlTrain
                // For example, if the current URL equals the stored training URL, the new training
                // URL becomes current; otherwise the production URL does. A null URL is stored as
                // "".
                preferences.organizationApiUrl = (if (training) organization.atmsApiTrainUrl else organization.atmsApiUrl) ?: ""
                // The stored training URL is overwritten only after the comparison above has read
                // it. Swapping these lines would always compare against the new value.
                preferences.organizationApiUrlTrain = organization.atmsApiTrainUrl ?: ""
                preferences.organizationApiUrlProd = organization.atmsApiUrl ?: ""
                preferences.organizationUsername = organization.atmsUsername ?: ""
                preferences.organizationPassword = organization.atmsPassword ?: ""
                preferences.organizationName = organization.organizationName ?: ""
                // The PIN is saved before the dialog opens, so showAdvanced checks against the
                // value just fetched.
                preferences.organizationPin = organization.pin ?: ""
                // The dialog is shown only after a successful refresh; every failure path returns
                // before this.
                activity?.runOnUiThread {
                    showAdvanced()
                }
            }
        })
    }

    private fun showAdvanced() {
        val builder = AlertDialog.Builder(activity, R.style.AlertDialogTheme)
        // The null parent means the layout's root parameters are not applied. The dialog sizes the
        // view.
        val v = layoutInflater.inflate(R.layout.dialog_pin, null)
        builder.setView(v)

        builder.setPositiveButton(resources.getString(R.string.button_continue)) { dialog, _ ->
            val enteredPin = v.findViewById<EditText>(R.id.et_pin).text.toString().trim()
            // The entered text is trimmed before comparison; the stored PIN is compared as saved.
            if (enteredPin == preferences.organizationPin) {
                // A correct PIN swaps Advanced for the settings and logout buttons until the view
                // is recreated.
                btnAdvanced?.visibility = View.GONE
                btnUpdateSettings?.visibility = View.VISIBLE
                btnLogout?.visibility = View.VISIBLE
                dialog?.dismiss()
            } else {
                // A wrong PIN closes the dialog as well, so retrying means tapping Advanced again,
                // which refetches the organization.
                Toast.makeText(activity, R.string.text_pin_invalid, Toast.LENGTH_LONG).show()
                dialog?.dismiss()
            }
        }

        builder.show()
    }

    /**
     * The hosting activity implements this. The fragment calls it for a successful login,
     * organization logout and the API override screen.
     */
    interface UserLoginListener {
        fun onUserLogin(username: String)
        fun onOrganizationLogout()
        fun onShowApiOverride()
    }
}
