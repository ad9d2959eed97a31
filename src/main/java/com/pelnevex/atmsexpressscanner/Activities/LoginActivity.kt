/*
 * Drives sign-in inside one frame: an organization comes from a scan or a form, a terminal is
 * picked, then the user logs in and the main screen opens. Child fragments and dialogs call back
 * through the listener interfaces. Each callback stores its results in PreferenceHelper before
 * showing the next step, because the next dialog reads its arguments from those preferences.
 * fragmentShown records the last fragment placed in the frame, so a cancelled terminal choice can
 * tell whether organization login was on screen.
 */
package com.pelnevex.atmsexpressscanner.Activities

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.pelnevex.atmsexpressscanner.Fragments.ApiOverrideDialogFragment
import com.pelnevex.atmsexpressscanner.Fragments.OrganizationFormDialogFragment
import com.pelnevex.atmsexpressscanner.Fragments.OrganizationLoginFragment
import com.pelnevex.atmsexpressscanner.Fragments.OrganizationScanFragment
import com.pelnevex.atmsexpressscanner.Fragments.TerminalSelectDialogFragment
import com.pelnevex.atmsexpressscanner.Fragments.UserLoginFragment
import com.pelnevex.atmsexpressscanner.Helpers.PreferenceHelper
import com.pelnevex.atmsexpressscanner.Models.Organization
import com.pelnevex.atmsexpressscanner.Models.Terminal
import com.pelnevex.atmsexpressscanner.R

class LoginActivity : BaseActivity(),
    OrganizationLoginFragment.OrganizationLoginListener,
    OrganizationScanFragment.OrganizationScanListener,
    OrganizationFormDialogFragment.OrganizationFormListener,
    UserLoginFragment.UserLoginListener,
    TerminalSelectDialogFragment.TerminalSelectDialogListener,
    ApiOverrideDialogFragment.ApiOverrideDialogListener {

    private lateinit var preferences: PreferenceHelper

    private var fragmentFrame: FrameLayout? = null

    /**
     * Only the show methods that fill the frame update this value, and the dialog methods leave it
     * unchanged.
     */
    private var fragmentShown: String = OrganizationLoginFragment::class.java.name

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        preferences = PreferenceHelper(this)

        setUpViews()

        // A terminal number above 0 means one was chosen earlier, so a remembered organization
        // goes straight to user login. Otherwise the flow starts over.
        if (preferences.organizationLoggedIn && preferences.terminalNumber > 0) {
            showUserLogin()
        } else {
            showOrganizationLogin()
        }
    }

    private fun setUpViews() {
        fragmentFrame = findViewById(R.id.frame_fragment)
    }

    private fun setOrganization(organization: Organization) {
        // Switching to another organization wipes all stored preferences first. Logging in again
        // to the same one keeps them, such as the terminal and the access token.
        if (organization.organizationId != preferences.organizationId) {
            preferences.clear()
        }

        preferences.organizationLoggedIn = true

        preferences.organizationApiUrl = organization.atmsApiUrl ?: ""
        preferences.organizationApiUrlTrain = organization.atmsApiTrainUrl ?: ""
        // The production URL comes from the same field as the active URL, so the active URL points
        // at production until an override replaces it.
        preferences.organizationApiUrlProd = organization.atmsApiUrl ?: ""

        preferences.organizationApiKey = organization.apiKey ?: ""
        preferences.organizationApiSecret = organization.apiSecret ?: ""

        preferences.organizationId = organization.organizationId ?: 0
        preferences.organizationName = organization.organizationName ?: ""
        preferences.organizationPin = organization.pin ?: ""
        preferences.organizationUsername = organization.atmsUsername ?: ""
        preferences.organizationPassword = organization.atmsPassword ?: ""

        // This runs after all values are stored, because the terminal dialog is built from the
        // saved URL, token and terminal number.
        showTerminalSelect()

        hideProgress()
    }

    /*
    Setup views
     */

    private fun showOrganizationLogin() {
        val orgLoginFragment = OrganizationLoginFragment.newInstance()

        val ft = supportFragmentManager.beginTransaction()
        // add places the fragment over whatever the frame already holds rather than replacing it.
        ft.add(R.id.frame_fragment, orgLoginFragment)
        ft.commit()

        fragmentShown = OrganizationLoginFragment::class.java.name
    }

    private fun showCamera() {
        val orgCameraFragment = OrganizationScanFragment.newInstance()

        val ft = supportFragmentManager.beginTransaction()
        ft.add(R.id.frame_fragment, orgCameraFragment)
        ft.commit()

        fragmentShown = OrganizationScanFragment::class.java.name
    }

    private fun showOrganizationForm() {
        val orgFormFragment = OrganizationFormDialogFragment.newInstance()

        orgFormFragment.show(supportFragmentManager, OrganizationFormDialogFragment::class.java.simpleName)
    }

    private fun showUserLogin() {
        val userLoginFragment = UserLoginFragment.newInstance()

        val ft = supportFragmentManager.beginTransaction()
        ft.add(R.id.frame_fragment, userLoginFragment)
        ft.commit()

        fragmentShown = UserLoginFragment::class.java.name
    }

    private fun showTerminalSelect() {
        val terminalSelectDialog = TerminalSelectDialogFragment.newInstance(
            preferences.organizationApiUrl,
            preferences.accessToken,
            preferences.terminalNumber
        )

        terminalSelectDialog.show(supportFragmentManager, TerminalSelectDialogFragment::class.java.simpleName)
    }

    private fun showApiOverride() {
        val apiDialog = ApiOverrideDialogFragment.newInstance(
            preferences.organizationApiUrl,
            preferences.organizationApiUrlTrain,
            preferences.organizationApiUrlProd
        )

        apiDialog.show(supportFragmentManager, ApiOverrideDialogFragment::class.java.simpleName)
    }

    private fun showMain() {
        startActivity(Intent(this, MainActivity::class.java))
        overridePendingTransition(0, 0)
        finish()
    }

    override fun onOrganizationScanRequested() {
        showCamera()
    }

    override fun onOrganizationLoginRequested() {
        showOrganizationForm()
    }

    override fun onOrganizationScanned(organization: Organization) {
        // The login fragment goes back into the frame before the organization is stored and the
        // terminal dialog appears.
        showOrganizationLogin()

        setOrganization(organization)
    }

    override fun onOrganizationScanCancelled() {
        showOrganizationLogin()
    }

    override fun onOrganizationLogin(organization: Organization) {
        setOrganization(organization)
    }

    override fun onUserLogin(username: String) {
        preferences.userLoggedIn = true

        showMain()
    }

    override fun onShowApiOverride() {
        showApiOverride()
    }

    override fun onOrganizationLogout() {
        val builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
        builder.setMessage(resources.getString(R.string.text_org_logout_confirm))
        // Confirming clears the organization flag and the terminal, so the next launch starts at
        // organization login.
        builder.setPositiveButton(resources.getString(R.string.button_logout)) { _, _ ->
            preferences.organizationLoggedIn = false
            preferences.terminalNumber = 0

            val currentFragment = supportFragmentManager.findFragmentById(R.id.frame_fragment)
            // The swap to organization login happens only when the frame currently holds a
            // fragment.
            if (currentFragment != null) {
                supportFragmentManager.beginTransaction().remove(currentFragment).commit()
                showOrganizationLogin()
            }
        }
        builder.setNegativeButton(resources.getString(R.string.button_cancel)) { dialog, _ ->
            dialog?.dismiss()
        }
        builder.show()
    }

    override fun onTerminalSelected(terminal: Terminal?) {
        // A terminal ID of 0 is not a valid selection, so ask for a terminal again
        if ((terminal?.terminalId ?: 0) == 0) {
            showTerminalSelect()
            return
        }

        // After the check above, terminal is non-null with a nonzero ID, and a missing description
        // is stored as an empty string.
        preferences.terminalNumber = terminal?.terminalId ?: 0
        preferences.terminalName = terminal?.description ?: ""

        val currentFragment = supportFragmentManager.findFragmentById(R.id.frame_fragment)
        // As with logout, user login appears only if the frame holds a fragment to remove.
        if (currentFragment != null) {
            supportFragmentManager.beginTransaction().remove(currentFragment).commit()
            showUserLogin()
        }
    }

    override fun onTerminalSelectCancelled() {
        // Cancelling while organization login is the recorded fragment undoes the organization
        // sign-in, for example right after a scan, which puts organization login back into the
        // frame. Cancelling from user login keeps the stored organization.
        if (fragmentShown == OrganizationLoginFragment::class.java.name) {
            preferences.organizationLoggedIn = false
            preferences.terminalNumber = 0
        }
    }

    override fun onApiInfoSaved(apiUrl: String) {
        // Only the active URL is overwritten. The stored train and production URLs stay unchanged,
        // so the override dialog can offer them again.
        preferences.organizationApiUrl = apiUrl

        showTerminalSelect()
    }

    override fun onApiOverrideCancelled() {

    }

}
