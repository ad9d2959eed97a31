/*
 * Robolectric tests of LoginActivity's flows against a FakeServer. They cover organization login
 * by form or by access code, terminal selection, user login, the PIN-guarded advanced options,
 * switching API environment, sandbox mode and organization logout. setUp points the ScannerApi
 * registry at the fake server and answers terminals on both the production and training paths.
 * Helpers drive the views and use waitFor for answers that arrive on OkHttp threads. Assertions
 * read the requests the server recorded and the stored preferences.
 */
package com.pelnevex.atmsexpressscanner

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieTask
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.pelnevex.atmsexpressscanner.Activities.LoginActivity
import com.pelnevex.atmsexpressscanner.Activities.MainActivity
import com.pelnevex.atmsexpressscanner.Api.ScannerApi
import com.pelnevex.atmsexpressscanner.Fragments.ApiOverrideDialogFragment
import com.pelnevex.atmsexpressscanner.Fragments.OrganizationFormDialogFragment
import com.pelnevex.atmsexpressscanner.Fragments.OrganizationLoginFragment
import com.pelnevex.atmsexpressscanner.Fragments.OrganizationScanFragment
import com.pelnevex.atmsexpressscanner.Fragments.TerminalSelectDialogFragment
import com.pelnevex.atmsexpressscanner.Fragments.UserLoginFragment
import java.time.Duration
import java.util.concurrent.Executor
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {
    /**
     * Registry, production and training calls all go to this one server and are told apart by
     * path.
     */
    private val server = FakeServer()
    /**
     * The training API is the same server under /train, so counts on /train/terminals and
     * /api/terminals show which environment was used.
     */
    private val train get() = server.server.url("/train").toString()

    /** The registry's answer for organization 1042 (only the keys setOrganization reads). */
    private fun organization(name: String = "Harbourside Arts Centre", pin: String = "2468") = mapOf(
        "organizationId" to 1042, "organizationName" to name, "pin" to pin,
        "atmsApiUrl" to server.apiUrl, "atmsApiTrainUrl" to train,
        "atmsUsername" to "svc", "atmsPassword" to "svc-pw", "apiKey" to "key", "apiSecret" to "secret")

    /**
     * Terminal 1 is Main Entrance and terminal 2 is Box Office; the tests rely on this order and
     * numbering.
     */
    private val terminals = listOf(
        mapOf("terminalId" to 1, "description" to "Main Entrance"),
        mapOf("terminalId" to 2, "description" to "Box Office"))

    /**
     * Runs after the application has started, so it replaces whatever registry URL ScannerApi.init
     * read from resources.
     */
    @Before
    fun setUp() {
        // No trailing slash, so the registry paths land under /registry/organizations.
        ScannerApi.registryUrl = server.server.url("/registry").toString()
        // Both environments answer the same terminal list, so only the request counts show which
        // one was asked.
        server.on("GET", "/api/terminals", terminals)
        server.on("GET", "/train/terminals", terminals)
    }

    /**
     * A fresh LoginActivity, taken through create, start and resume.
     */
    private fun startLogin(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun LoginActivity.root(): View = window.decorView

    /**
     * The fragment currently shown in the activity's content frame.
     */
    private fun LoginActivity.screen() = supportFragmentManager.findFragmentById(R.id.frame_fragment)

    private fun View.type(id: Int, value: String) = findViewById<EditText>(id).setText(value)

    /**
     * Null when no toast has been shown in this test.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * Opens the username and password dialog, fills it and submits it. The dialog's view is
     * returned so a test can retype the fields and submit again on the same dialog.
     */
    private fun LoginActivity.submitOrganizationForm(username: String, password: String): View {
        root().click(R.id.btn_login_username_password)
        val form = find<OrganizationFormDialogFragment>()!!.requireView()
        form.type(R.id.et_org_username, username)
        form.type(R.id.et_org_password, password)
        form.click(R.id.btn_org_login)
        return form
    }

    /** Waits for the terminal dialog to show its loaded list, and returns its view. */
    private fun LoginActivity.terminalDialog(): View {
        // The terminal dialog is looked up again each time, because a recreated activity holds a
        // new instance.
        waitFor("terminal list") { find<TerminalSelectDialogFragment>()?.view?.shown(R.id.btn_terminal_save) == true }
        return find<TerminalSelectDialogFragment>()!!.requireView()
    }

    /** A session with a terminal but no user: LoginActivity opens on user login. */
    private fun startUserLogin(): LoginActivity {
        // signIn stores a full session; clearing userLoggedIn leaves the organization and terminal
        // in place.
        signIn(server).userLoggedIn = false
        return startLogin()
    }

    /** Advanced: the registry refresh, then the PIN dialog answered with [pin]. */
    private fun LoginActivity.advanced(pin: String) {
        // The refresh answers a new name and PIN 1357, so after it only 1357 is the right PIN, not
        // the stored 2468.
        server.on("GET", "/registry/organizations/1042", organization("Harbourside Arts", "1357"))
        root().click(R.id.btn_advanced)
        // The PIN dialog appears only after the refresh has been answered on a background thread.
        waitFor("PIN dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(dialog).view.type(R.id.et_pin, pin)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the main-thread work the positive button posted, so the test sees its result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Tests that a stored session without a user opens on user login, with the organization and
     * terminal shown and logout hidden.
     */
    @Test
    fun storedSessionOpensOnUserLogin() {
        startUserLogin().apply {
            assertTrue(screen() is UserLoginFragment)
            assertEquals("Harbourside Arts Centre", root().text(R.id.tv_org_name))
            assertEquals("ATMS Express Scanner - Main Entrance", root().text(R.id.tv_org_terminal))
            // Organization logout stays hidden until the PIN is given.
            assertFalse(root().shown(R.id.btn_org_logout))
        }
    }

    /**
     * Tests organization login through the username and password form and everything it stores.
     */
    @Test
    fun organizationLoginWithUsernameAndPassword() {
        server.on("POST", "/registry/organizations/authenticate", organization())
        val login = startLogin()
        // The password carries a trailing space, and it is sent unchanged, as the assertion below
        // checks.
        login.submitOrganizationForm("harbourside", "harbour-2024 ")
        val dialog = login.terminalDialog()

        val sent = JSONObject(server.last("POST", "/registry/organizations/authenticate")!!.body.readUtf8())
        assertEquals("harbourside", sent.getString("username"))
        assertEquals("harbour-2024 ", sent.getString("password"))
        assertNull(login.find<OrganizationFormDialogFragment>())
        preferences().apply {
            assertTrue(organizationLoggedIn)
            assertEquals(1042, organizationId)
            assertEquals("Harbourside Arts Centre", organizationName)
            assertEquals("2468", organizationPin)
            assertEquals(server.apiUrl, organizationApiUrl)
            // After login the active API URL is the production one, stored next to the training
            // URL.
            assertEquals(server.apiUrl, organizationApiUrlProd)
            assertEquals(train, organizationApiUrlTrain)
            assertEquals("svc", organizationUsername)
            assertEquals("svc-pw", organizationPassword)
            assertEquals("key", organizationApiKey)
            assertEquals("secret", organizationApiSecret)
        }
        // The terminal dialog loaded the list once, from the production path.
        assertEquals(1, server.count("GET", "/api/terminals"))
        assertFalse(dialog.shown(R.id.tv_no_terminals))
    }

    /**
     * Tests that the form refuses empty fields and a wrong password, and that closing the terminal
     * dialog undoes a successful login.
     */
    @Test
    fun organizationFormRefusesEmptyFieldsAndWrongPasswordAndCloseUndoesTheLogin() {
        // Only the exact password "harbour-2024" gets 200 and the organization; anything else gets
        // 401 with an empty body.
        server.on("POST", "/registry/organizations/authenticate") { req ->
            val ok = JSONObject(req.body.readUtf8()).getString("password") == "harbour-2024"
            MockResponse().setResponseCode(if (ok) 200 else 401).setBody(if (ok) Gson().toJson(organization()) else "")
        }
        val login = startLogin()
        val required = "This field is required."

        // A password of only spaces counts as empty, as the error and the zero request count show.
        val form = login.submitOrganizationForm("", "  ")
        assertEquals(required, form.findViewById<EditText>(R.id.et_org_username).error)
        assertEquals(required, form.findViewById<EditText>(R.id.et_org_password).error)
        assertEquals(0, server.requests.size)

        form.type(R.id.et_org_username, "harbourside")
        form.type(R.id.et_org_password, "wrong")
        form.click(R.id.btn_org_login)
        // A failed login keeps the form open so it can be retried.
        waitFor("login-failed toast") { toast() == "Login unsuccessful." }
        assertFalse(preferences().organizationLoggedIn)
        assertNotNull(login.find<OrganizationFormDialogFragment>())

        form.type(R.id.et_org_password, "harbour-2024")
        form.click(R.id.btn_org_login)
        // Closing the terminal dialog without saving undoes the organization login and resets the
        // terminal number to 0.
        login.terminalDialog().click(R.id.btn_terminal_close)
        assertNull(login.find<TerminalSelectDialogFragment>())
        assertFalse(preferences().organizationLoggedIn)
        assertEquals(0, preferences().terminalNumber)
        assertTrue(login.screen() is OrganizationLoginFragment)
    }

    /** Opens the access-code camera and delivers [code] as the camera would. */
    private fun LoginActivity.scanAccessCode(code: String): OrganizationScanFragment {
        // The camera permission is granted first, so the scan screen does not stop at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        root().click(R.id.btn_scan_access_code)
        val camera = find<OrganizationScanFragment>()!!
        val bv = camera.requireView().findViewById<DecoratedBarcodeView>(R.id.bv_scanner).barcodeView
        // BarcodeView keeps the decode callback in a private field; reading it by reflection lets
        // the test hand over a result as a decoded frame would.
        val field = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }
        (field.get(bv) as BarcodeCallback).barcodeResult(BarcodeResult(Result(code, null, null, BarcodeFormat.QR_CODE), null))
        return camera
    }

    @Test
    fun organizationLoginByScanningTheAccessCode() {
        // Lottie tasks run on the calling thread, so the checkmark animation loads without a
        // background executor.
        LottieTask.EXECUTOR = Executor { it.run() }
        server.on("GET", "/registry/organizations/token", organization())
        val login = startLogin()
        // Robolectric leaves the activity's window "app invisible", which keeps Lottie from playing;
        // the window manager tells a device's window it is visible, as this does.
        val root = login.window.decorView.viewRootImpl
        // dispatchAppVisibility is not public API, so it is looked up and called by reflection.
        root.javaClass.getMethod("dispatchAppVisibility", Boolean::class.javaPrimitiveType).invoke(root, true)
        val camera = login.scanAccessCode("ORG-ACCESS-7F3A")

        val checkmark = camera.requireView().findViewById<View>(R.id.v_checkmark_animation)
        waitFor("checkmark") { checkmark.visibility == View.VISIBLE }
        // Advances the main looper's clock two seconds, so delayed work after the checkmark can
        // run and open the terminal dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        login.terminalDialog()

        // The scanned text is sent as the token query parameter.
        assertEquals("ORG-ACCESS-7F3A", server.last("GET", "/registry/organizations/token")!!.requestUrl!!.queryParameter("token"))
        assertTrue(preferences().organizationLoggedIn)
        assertEquals("Harbourside Arts Centre", preferences().organizationName)
        // Once the code is accepted, the screen behind the terminal dialog is organization login
        // again.
        assertTrue(login.screen() is OrganizationLoginFragment)
    }

    /**
     * Tests that an unknown access code fails with a toast and that back leaves the camera for
     * organization login.
     */
    @Test
    fun unknownAccessCodeShowsTokenFailedAndBackReturnsToOrganizationLogin() {
        // No token route is registered in this test; the assertions below expect the token-failed
        // toast.
        val login = startLogin()
        val camera = login.scanAccessCode("NOT-A-CODE")
        waitFor("token-failed toast") { toast() == "Access code not recognized." }
        assertFalse(preferences().organizationLoggedIn)
        // After a failed code the camera stays open for another scan.
        assertTrue(login.screen() is OrganizationScanFragment)

        camera.requireView().click(R.id.btn_back)
        assertTrue(login.screen() is OrganizationLoginFragment)
        assertTrue(login.root().shown(R.id.btn_scan_access_code))
    }

    @Test
    fun sandboxModeSwitchIsStoredAndShownOnMainAndUserLogin() {
        // The sandbox switch on the login screen is stored at once.
        startLogin().root().click(R.id.sw_sandbox_mode)
        assertTrue(preferences().sandboxMode)

        // With a session stored, MainActivity can be built directly.
        signIn(server)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val navView = main.findViewById<BottomNavigationView>(R.id.nav_view)
        // In sandbox mode the bottom navigation is drawn in a fixed colour.
        assertEquals(0xFFFF5722.toInt(), (navView.background as ColorDrawable).color)
        val content = main.findViewById<ViewGroup>(android.R.id.content)
        // A "Sandbox Mode" label is added as a direct child of the activity's content view.
        assertTrue((0 until content.childCount).any { (content.getChildAt(it) as? TextView)?.text == "Sandbox Mode" })

        preferences().userLoggedIn = false
        val login = startLogin()
        // User login appends the sandbox suffix to the organization and terminal line.
        assertEquals("ATMS Express Scanner - Main Entrance (Sandbox Mode)", login.root().text(R.id.tv_org_terminal))
    }

    /**
     * Tests that the terminal dialog survives recreation, preselects the stored terminal, and that
     * saving opens user login.
     */
    @Test
    fun terminalSelectionPreselectsTheStoredTerminalAndSaveOpensUserLogin() {
        // The stored terminal 2 and access token are set before login; the dialog is expected to
        // use both.
        preferences().apply { organizationId = 1042; terminalNumber = 2; accessToken = "token-1" }
        server.on("POST", "/registry/organizations/authenticate", organization())
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        controller.get().submitOrganizationForm("harbourside", "harbour-2024")
        controller.get().terminalDialog()
        // Recreated (say, rotated) with the dialog open: it loads the terminals again as it was told.
        val login = controller.recreate().get()
        val dialog = login.terminalDialog()
        assertEquals(2, server.count("GET", "/api/terminals"))
        // The stored token is sent as the bearer header on the terminals request.
        assertEquals("Bearer token-1", server.last("GET", "/api/terminals")!!.getHeader("Authorization"))
        // Lets main-thread work delayed up to 100 ms run before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

        val rows = dialog.findViewById<RecyclerView>(R.id.rv_terminals)
        // Row 1 is terminal 2, and it is the preselected row.
        assertEquals("#2 - Box Office", rows.getChildAt(1).text(R.id.tv_terminal_name))
        assertTrue(rows.getChildAt(1).shown(R.id.img_terminal_checked))
        assertFalse(rows.getChildAt(0).shown(R.id.img_terminal_checked))

        // Saving stores both the number and the name of the chosen terminal.
        dialog.click(R.id.btn_terminal_save)
        assertEquals(2, preferences().terminalNumber)
        assertEquals("Box Office", preferences().terminalName)
        assertNull(login.find<TerminalSelectDialogFragment>())
        assertTrue(login.screen() is UserLoginFragment)
        assertEquals("ATMS Express Scanner - Box Office", login.root().text(R.id.tv_org_terminal))
    }

    /**
     * Tests that a successful user login stores the username and starts MainActivity.
     */
    @Test
    fun userLoginOpensMain() {
        // An empty answer is enough for the login to succeed.
        server.on("POST", "/api/users/authenticate", "")
        val login = startUserLogin()
        login.root().type(R.id.et_username, "staff")
        login.root().type(R.id.et_password, "door-pw")
        login.root().click(R.id.btn_user_login)
        // The activity finishes after starting MainActivity, so finishing marks the end of the
        // login.
        waitFor("main screen") { login.isFinishing }

        assertFalse(login.progressShowing)
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        val sent = JSONObject(server.last("POST", "/api/users/authenticate")!!.body.readUtf8())
        assertEquals("staff", sent.getString("username"))
        assertEquals("door-pw", sent.getString("password"))
        assertTrue(preferences().userLoggedIn)
        assertEquals("staff", preferences().username)
    }

    /**
     * Tests that user login refuses empty fields and a 401 answer.
     */
    @Test
    fun userLoginRefusesEmptyFieldsAndWrongCredentials() {
        // Every user login attempt is refused with 401.
        server.on("POST", "/api/users/authenticate", "", code = 401)
        val login = startUserLogin()
        val root = login.root()
        root.click(R.id.btn_user_login)
        assertEquals("This field is required.", root.findViewById<EditText>(R.id.et_username).error)
        assertEquals("This field is required.", root.findViewById<EditText>(R.id.et_password).error)
        // Empty fields are caught before any request is sent.
        assertEquals(0, server.requests.size)

        root.type(R.id.et_username, "staff")
        root.type(R.id.et_password, "guess")
        root.click(R.id.btn_user_login)
        waitFor("login-failed toast") { toast() == "Login unsuccessful." }
        assertFalse(preferences().userLoggedIn)
        // After a refused login the activity stays open and starts nothing.
        assertFalse(login.isFinishing)
        assertNull(shadowOf(login).nextStartedActivity)
    }

    /**
     * Tests that a failed refresh keeps the stored organization and that a refresh followed by the
     * right PIN reveals settings and logout.
     */
    @Test
    fun advancedRefreshesTheOrganizationAndTheRightPinRevealsSettingsAndLogout() {
        val login = startUserLogin()
        // An empty answer makes the refresh fail with a toast, and the stored name is kept.
        server.on("GET", "/registry/organizations/1042", "")
        login.root().click(R.id.btn_advanced)
        waitFor("refresh-failed toast") { toast() == "Failed to refresh organization." }
        assertEquals("Harbourside Arts Centre", preferences().organizationName)

        // advanced registers a full answer, so this refresh succeeds and the new PIN is 1357.
        login.advanced("1357")

        val refresh = server.last("GET", "/registry/organizations/1042")!!
        // The refresh authenticates with the stored API key and secret headers.
        assertEquals("key", refresh.getHeader("X-Api-Key"))
        assertEquals("secret", refresh.getHeader("X-Api-Secret"))
        assertEquals("Harbourside Arts", preferences().organizationName)
        assertEquals("1357", preferences().organizationPin)
        val root = login.root()
        // The right PIN swaps the Advanced button for Update Settings and Logout.
        assertTrue(root.shown(R.id.btn_update_settings))
        assertTrue(root.shown(R.id.btn_org_logout))
        assertFalse(root.shown(R.id.btn_advanced))
    }

    @Test
    fun wrongPinShowsInvalidPinAndKeepsSettingsHidden() {
        val login = startUserLogin()
        // The stored PIN, but the refresh has just replaced it with 1357.
        login.advanced("2468")

        assertEquals("Invalid PIN.", toast())
        assertTrue(login.root().shown(R.id.btn_advanced))
        assertFalse(login.root().shown(R.id.btn_update_settings))
        assertFalse(login.root().shown(R.id.btn_org_logout))
    }

    /**
     * Tests switching the API from production to training through the override dialog, and that a
     * later refresh keeps the choice.
     */
    @Test
    fun apiOverrideSwitchesToTrainingAndReloadsTerminalsFromIt() {
        signIn(server).userLoggedIn = false
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        controller.get().advanced("1357")
        // Opens the API override dialog.
        controller.get().root().click(R.id.btn_update_settings)
        // Recreated with the dialog open: it still offers both addresses.
        val login = controller.recreate().get()

        val dialog = login.find<ApiOverrideDialogFragment>()!!.requireView()
        val tabs = dialog.findViewById<TabLayout>(R.id.tl_environments)
        // Tab 1 is production and is preselected; tab 0 shows the training URL.
        assertEquals(1, tabs.selectedTabPosition)
        assertEquals(server.apiUrl, dialog.text(R.id.tv_url))
        tabs.selectTab(tabs.getTabAt(0))
        assertEquals(train, dialog.text(R.id.tv_url))
        // Saving the training address makes it active and reopens the terminal dialog.
        dialog.click(R.id.btn_api_override_save)

        assertEquals(train, preferences().organizationApiUrl)
        login.terminalDialog().click(R.id.btn_terminal_save)
        // The terminals were loaded only from the training path.
        assertEquals(1, server.count("GET", "/train/terminals"))
        assertEquals(0, server.count("GET", "/api/terminals"))
        // Saving without choosing another row keeps terminal 1.
        assertEquals(1, preferences().terminalNumber)
        assertTrue(login.screen() is UserLoginFragment)

        // Refreshing the organization again keeps the training address chosen here.
        login.advanced("1357")
        // The refresh does not put the production URL back.
        assertEquals(train, preferences().organizationApiUrl)
    }

    /**
     * Tests that organization logout, after a confirmation, clears the session and returns to
     * organization login.
     */
    @Test
    fun organizationLogoutReturnsToOrganizationLogin() {
        val login = startUserLogin()
        login.advanced("1357")
        login.root().click(R.id.btn_org_logout)

        // Logout first asks for confirmation in an alert.
        val confirm: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Are you sure you want to log out of this organization?", shadowOf(confirm).message)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // Confirming clears the organization login and the terminal, and shows the username and
        // password login again.
        assertFalse(preferences().organizationLoggedIn)
        assertEquals(0, preferences().terminalNumber)
        assertTrue(login.screen() is OrganizationLoginFragment)
        assertTrue(login.root().shown(R.id.btn_login_username_password))
    }
}
