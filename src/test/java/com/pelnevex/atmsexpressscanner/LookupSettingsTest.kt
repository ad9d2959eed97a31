/*
 * Drives the contact-lookup and settings screens under Robolectric against a scripted fake HTTP
 * server, then checks what the screens show and which requests they send. Each test registers
 * canned responses with server.on before it opens MainActivity. It then acts through the views and
 * either idles the main looper or polls with waitFor until the progress indicator clears, and
 * finally reads back the recorded requests. Helpers such as lookUpAnn, openAnn, enterPin and pick
 * bundle the shared steps, each test reassigns main, and the server is shut down after every test.
 */
package com.pelnevex.atmsexpressscanner

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.pelnevex.atmsexpressscanner.Activities.LoginActivity
import com.pelnevex.atmsexpressscanner.Activities.MainActivity
import com.pelnevex.atmsexpressscanner.Fragments.ContactLookupFragment
import com.pelnevex.atmsexpressscanner.Fragments.MembershipFragment
import com.pelnevex.atmsexpressscanner.Fragments.SearchFragment
import com.pelnevex.atmsexpressscanner.Fragments.SettingsFragment
import java.io.ByteArrayOutputStream
import java.time.Duration
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/** Jobs 26 to 30 (contact lookup) and 31 to 33 (settings and session). */
@RunWith(RobolectricTestRunner::class)
class LookupSettingsTest {
    /**
     * JUnit builds a new test instance for each test, so every test starts with its own server and
     * its own registered responses; on registers replies, while last and count read the requests
     * that were received.
     */
    private val server = FakeServer()
    /**
     * Must be assigned by openMain or mainController before lookup or settings is read, or the
     * lateinit access throws.
     */
    private lateinit var main: MainActivity
    /**
     * The getter looks the fragment up again on every read, so after navigation or a recreated
     * view it returns the current view; it throws if the fragment is not on screen.
     */
    private val lookup: View get() = main.find<ContactLookupFragment>()!!.requireView()
    private val settings: View get() = main.find<SettingsFragment>()!!.requireView()

    /**
     * contactId 7 matches the /api/contacts/7/... paths the tests register; the address fields are
     * asserted later as one composed block.
     */
    private val ann = mapOf("contactId" to 7, "displayName" to "Ann Baker", "lastName" to "Baker", "email" to "ann@example.com",
        "phone" to "5551234567", "line1" to "12 Main St", "city" to "Springfield", "province" to "IL", "country" to "US", "postalZipCode" to "62701")
    /**
     * scanLookup and membershipCardNumber are joined into the scan value, "M-" + "1234" =
     * "M-1234", which scansContactsMembershipCard asserts.
     */
    private val membership = mapOf("membershipType" to "Family", "memberSince" to "2020-03-15T00:00:00",
        "expirationDate" to "2027-03-15T00:00:00", "scanLookup" to "M-", "membershipCardNumber" to "1234")

    /**
     * Shutting the server down after each test frees it, so the next test's instance can start its
     * own.
     */
    @After
    fun stop() = server.server.shutdown()

    /**
     * Blank bitmaps whose sizes tell pictures apart: 3×5 is the one the server sends and 6×8 is
     * the one the camera returns.
     */
    private fun photo(width: Int, height: Int): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    /**
     * Runs the main-looper tasks that are already due without moving the clock; pick and the
     * logout test advance time explicitly.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Types the name, presses lookup and waits only for the progress indicator to hide; it does
     * not check the results itself.
     */
    private fun lookUp(name: String) {
        lookup.findViewById<EditText>(R.id.et_contact_name).setText(name)
        lookup.click(R.id.btn_lookup)
        waitFor("contacts") { !main.progressShowing }
    }

    /** Looks up "Ba", which finds Ann Baker (with a picture and [member]ship) and Bob Adams. */
    private fun lookUpAnn(member: Map<String, String>) {
        // Encodes the 3×5 bitmap as PNG so that the picture endpoint serves real image bytes in
        // Base64.
        val png = ByteArrayOutputStream().also { photo(3, 5).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // The server returns Ann first, but the screen lists Bob first (see
        // looksUpContactAndShowsDetailsPictureAndMembership), so Ann is row 1.
        server.on("GET", "/api/contacts/search", mapOf("filteredRecords" to listOf(ann, mapOf("contactId" to 8, "displayName" to "Bob Adams", "lastName" to "Adams"))))
        server.on("GET", "/api/contacts/7/picture", mapOf("picture" to Base64.encodeToString(png, Base64.DEFAULT)))
        server.on("GET", "/api/contacts/7/memberships", listOf(member))
        // The responses are registered before the activity opens so that the first lookup already
        // finds them.
        main = openMain(server, R.id.navigation_lookup)
        lookUp("Ba")
    }

    private fun openAnn(member: Map<String, String> = membership) {
        lookUpAnn(member)
        // Row 1 is Ann because the list shows Bob Adams above Ann Baker.
        lookup.clickRow(R.id.rv_contact_results, 1)
        // A hidden progress indicator alone is not taken as enough: the picture gaining a click
        // listener is used as the sign that the contact's details are bound.
        waitFor("contact") { !main.progressShowing && lookup.findViewById<View>(R.id.img_contact).hasOnClickListeners() }
    }

    /**
     * Opens the overflow popup and calls its item listener directly with the item found by id,
     * then idles so the work that item starts gets queued and run.
     */
    private fun moreOption(item: Int) {
        lookup.click(R.id.btn_more_options)
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
        idle()
    }

    /** Long-presses the contact picture and picks [item] of its menu; false when no menu is offered. */
    private fun pictureMenu(item: Int): Boolean {
        // Clearing the last dialog first keeps one left by an earlier call from being returned,
        // which is what lets the false branch be reached.
        ShadowAlertDialog.reset()
        lookup.findViewById<View>(R.id.img_contact).performLongClick()
        val menu = ShadowAlertDialog.getLatestAlertDialog() ?: return false
        // Picks the item by index; the tests use 1 to retake the picture and 0 to delete it.
        shadowOf(menu).clickOnItem(item)
        idle()
        return true
    }

    /**
     * Reads a copy of the body, so the same recorded request can be read more than once.
     */
    private fun RecordedRequest.json() = body.clone().readUtf8()

    @Test
    fun looksUpContactAndShowsDetailsPictureAndMembership() {
        lookUpAnn(membership)
        assertEquals(listOf("Bob Adams", "Ann Baker"), lookup.rowTexts(R.id.rv_contact_results))
        // The search sends these four query parameters with the fixed values 2, 0 and 100 around
        // the typed text "Ba".
        assertEquals(listOf("2", "Ba", "0", "100"), listOf("searchType", "searchValue", "filterFlag", "recordCount")
            .map { server.last("GET", "/api/contacts/search")!!.requestUrl!!.queryParameter(it) })
        lookup.clickRow(R.id.rv_contact_results, 1)
        waitFor("contact") { !main.progressShowing && lookup.findViewById<View>(R.id.img_contact).hasOnClickListeners() }

        assertEquals("Ann Baker", lookup.text(R.id.tv_contact_name))
        // Composed as line1, a newline, "city, province country", a newline, then the postal code.
        assertEquals("12 Main St\nSpringfield, IL US\n62701", lookup.text(R.id.tv_contact_address))
        assertEquals("ann@example.com", lookup.text(R.id.tv_contact_email))
        assertEquals("5551234567", lookup.text(R.id.tv_contact_phone))
        val picture = (lookup.findViewById<ImageView>(R.id.img_contact).drawable as BitmapDrawable).bitmap
        // A size of 3×5 shows that the served picture was decoded and shown, not a placeholder.
        assertEquals(listOf(3, 5), listOf(picture.width, picture.height))
        assertEquals("Family", lookup.text(R.id.tv_membership_type))
        // "2020-03-15T00:00:00" is shown as "Mar 15 2020", with only the date part used.
        assertEquals("Mar 15 2020", lookup.text(R.id.tv_member_since))
        assertEquals("Mar 15 2027", lookup.text(R.id.tv_membership_expiration))
        assertTrue(lookup.shown(R.id.ll_membership_info))
    }

    @Test
    fun membershipExpiryNeverNoMembershipAndShortNames() {
        // The expiration date "0001-01-01T00:00:00" is shown as "Never" instead of as a date.
        openAnn(membership + ("expirationDate" to "0001-01-01T00:00:00"))
        assertEquals("Never", lookup.text(R.id.tv_membership_expiration))

        // Bob has no membership: nothing of Ann's is left showing.
        server.on("GET", "/api/contacts/8/memberships", emptyList<Any>())
        lookup.click(R.id.btn_back_to_contact_lookup)
        lookup.clickRow(R.id.rv_contact_results, 0)
        waitFor("Bob") { !main.progressShowing }
        assertEquals("Bob Adams", lookup.text(R.id.tv_contact_name))
        assertFalse(lookup.shown(R.id.ll_membership_info))
        assertFalse(lookup.shown(R.id.btn_scan_membership))

        lookup.click(R.id.btn_back_to_contact_lookup)
        // Counting the searches first means equal counts afterwards prove that " a " was rejected
        // before any request was sent.
        val searches = server.count("GET", "/api/contacts/search")
        lookUp(" a ")
        assertEquals(main.getString(R.string.text_name_invalid), lookup.findViewById<EditText>(R.id.et_contact_name).error)
        assertEquals(searches, server.count("GET", "/api/contacts/search"))
    }

    @Test
    fun scansContactsMembershipCard() {
        // The validationText sent here is what the membership screen is expected to show.
        server.on("GET", "/api/scans/validate", mapOf("scanType" to "ATMS+ Member", "isValid" to true, "validationText" to "Family membership, valid"))
        openAnn()
        lookup.click(R.id.btn_scan_membership)
        waitFor("membership screen") { main.find<MembershipFragment>() != null }
        // The scan value is scanLookup followed by the card number.
        assertEquals("M-1234", server.last("GET", "/api/scans/validate")!!.requestUrl!!.queryParameter("scanValue"))
        assertEquals("Family membership, valid", main.find<MembershipFragment>()!!.requireView().text(R.id.tv_membership_info))
    }

    @Test
    fun processesSelectedPrepaidTickets() {
        val zoo = mapOf("barcode" to "P100", "prepaidTicketDescription" to "Zoo Pass", "valid" to true)
        server.on("GET", "/api/contacts/7/prepaidtickets", listOf(zoo, mapOf("barcode" to "P200", "prepaidTicketDescription" to "Aquarium Pass", "valid" to true)))
        server.redeemsTickets()
        openAnn()
        moreOption(R.id.contact_more_options_view_prepaid_tickets)
        waitFor("prepaid tickets") { !main.progressShowing }
        assertTrue(lookup.shown(R.id.rl_prepaid_tickets))
        // Served as P100 then P200 but listed as P200 first, so row 0 selects P200.
        assertEquals(listOf("Prepaid Ticket #P200", "Prepaid Ticket #P100"), lookup.rowTexts(R.id.rv_prepaid_tickets))

        lookup.clickRow(R.id.rv_prepaid_tickets, 0)
        // Registered again before processing; the test relies on this reply, without P200, being
        // served to the reload that follows.
        server.on("GET", "/api/contacts/7/prepaidtickets", listOf(zoo))
        lookup.click(R.id.btn_process_selected)
        // One ticket was selected and it was processed, hence 1/1.
        assertEquals("1/1 items processed", main.processedSummary())
        assertEquals(listOf("P200"), server.validated())
        // The list is loaded again: the redeemed ticket is gone.
        waitFor("prepaid tickets reloaded") { !main.progressShowing && lookup.findViewById<RecyclerView>(R.id.rv_prepaid_tickets).adapter!!.itemCount == 1 }
        assertEquals(listOf("Prepaid Ticket #P100"), lookup.rowTexts(R.id.rv_prepaid_tickets))
    }

    @Test
    fun opensContactsSalesInSearch() {
        server.on("GET", "/api/contacts/7/sales", listOf(saleOf(101), saleOf(102, eventDate = "2030-08-01T10:00:00")))
        openAnn()
        moreOption(R.id.contact_more_options_view_sales)
        waitFor("search screen") { main.find<SearchFragment>() != null }
        val search = main.find<SearchFragment>()!!.requireView()
        // Sale 102, with the later event date, comes first; the text from " (" onward is dropped
        // before comparing.
        assertEquals(listOf("Sale #102", "Sale #101"), search.rowTexts(R.id.rv_search_results).map { it.substringBefore(" (") })
    }

    @Test
    fun takesEditsAndDeletesContactPicture() {
        // An empty reply serves both the upload and the delete.
        server.on("PUT", "/api/contacts/7/picture", "")
        openAnn()
        val fresh = photo(6, 8)
        lookup.click(R.id.img_contact)
        // Clicking the picture starts the camera for a result instead of opening a menu.
        val camera = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // Without an output location, ACTION_IMAGE_CAPTURE returns its bitmap in the "data" extra,
        // which is what this result mimics.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("data", fresh))
        waitFor("upload") { server.count("PUT", "/api/contacts/7/picture") == 1 && !main.progressShowing }
        assertEquals(main.getString(R.string.message_contact_picture_update_success), ShadowToast.getTextOfLatestToast())
        // Gson reads JSON numbers into a raw Map as Double, so contactKey compares as 7.0.
        val upload = com.google.gson.Gson().fromJson(server.last("PUT", "/api/contacts/7/picture")!!.json(), Map::class.java)
        assertEquals(listOf(7.0, "staff"), listOf(upload["contactKey"], upload["user"]))
        assertTrue((upload["picture"] as String).isNotEmpty())

        assertTrue(pictureMenu(1))
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).nextStartedActivityForResult.intent.action)

        // Item 0 deletes the picture, which sends the same PUT a second time.
        assertTrue(pictureMenu(0))
        waitFor("delete") { server.count("PUT", "/api/contacts/7/picture") == 2 && !main.progressShowing }
        // A delete is the upload body without its picture field.
        assertEquals("{\"contactKey\":7,\"user\":\"staff\"}", server.last("PUT", "/api/contacts/7/picture")!!.json())
        // Once the picture is deleted, a long press shows no dialog, so pictureMenu returns false.
        assertFalse("no picture, no picture menu", pictureMenu(0))
    }

    /**
     * Tests that register no /api/facilities reply pass false, since the facility spinner never
     * gets an adapter without that data.
     */
    private fun settleSettings(withFacilities: Boolean = true) = waitFor("settings loaded") {
        !main.progressShowing && (!withFacilities || settings.findViewById<Spinner>(R.id.sp_ticket_facility).adapter != null)
    }

    /**
     * Pressing the enable button asks for a PIN in a dialog; the positive button submits it, and
     * idle runs the check.
     */
    private fun enterPin(pin: String) {
        settings.click(R.id.btn_enable_editing)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(dialog).view.findViewById<EditText>(R.id.et_pin).setText(pin)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * idleFor moves the clock 100 ms forward as well as running tasks, so work that the selection
     * schedules slightly later also runs.
     */
    private fun pick(spinner: Int, position: Int) {
        settings.findViewById<Spinner>(spinner).setSelection(position)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /**
     * Reads the shown QR bitmap back into text with ZXing, so the test compares content, not
     * pixels.
     */
    private fun qrText(image: Int): String {
        val bitmap = (settings.findViewById<ImageView>(image).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }

    @Test
    fun settingsShowSessionAndStoreChoicesOnceUnlocked() {
        main = openMain(server, R.id.navigation_settings)
        // Only settings with no facility data are checked here, so the wait skips the spinner
        // check.
        settleSettings(withFacilities = false)
        assertEquals(listOf("Harbourside Arts Centre", server.apiUrl, "#1 - Main Entrance", "staff", "Version 1.0"),
            listOf(R.id.tv_settings_organization, R.id.tv_settings_api_url, R.id.tv_settings_terminal, R.id.tv_settings_user, R.id.tv_settings_version).map { settings.text(it) })
        assertEquals(listOf("%%SpecCode99", "%%SpecCodeEA"), listOf(R.id.img_bur30762d_pairing_code, R.id.img_r30_pairing_code).map { qrText(it) })
        val switches = listOf(R.id.sw_show_alerts, R.id.sw_show_sale_comments, R.id.sw_check_out_mode, R.id.sw_auto_process)
        // The fields start locked until a PIN is accepted.
        assertFalse(settings.findViewById<View>(R.id.sw_show_alerts).isEnabled)

        enterPin("2468")
        // With the right PIN the button turns into Save and the switches become enabled.
        assertEquals("Save", settings.text(R.id.btn_enable_editing))
        assertTrue(switches.all { settings.findViewById<View>(it).isEnabled })
        switches.forEach { settings.click(it) }
        pick(R.id.sp_auto_dismiss, 1)
        pick(R.id.sp_auto_logout, 2)
        val limit = settings.findViewById<EditText>(R.id.et_ticket_limit)
        // Moving focus away is what stores the limit: "0075" is kept as 75 and the field is
        // rewritten to "75", while an empty field falls back to 50 in both places.
        val stored = listOf("0075", "").map { typed ->
            limit.requestFocus()
            limit.setText(typed)
            limit.clearFocus()
            "${limit.text}/${preferences().ticketLimit}"
        }
        assertEquals(listOf("75/75", "50/50"), stored)
        val p = preferences()
        // Spinner positions 1 and 2 map to "After 5 seconds" and "After 60 minutes"; every switch
        // was clicked once from off.
        assertEquals(listOf(true, true, true, true, "After 5 seconds", "After 60 minutes"),
            listOf(p.showAlerts, p.showSaleComments, p.checkOutMode, p.autoProcess, p.autoDismiss, p.autoLogout))

        settings.click(R.id.btn_enable_editing)
        assertFalse("Save locks the fields again", settings.findViewById<View>(R.id.sw_show_alerts).isEnabled)
    }

    @Test
    fun wrongPinKeepsSettingsLocked() {
        main = openMain(server, R.id.navigation_settings)
        settleSettings(withFacilities = false)
        enterPin("1357")
        assertEquals(main.getString(R.string.text_pin_invalid), ShadowToast.getTextOfLatestToast())
        assertEquals("Enable Editing", settings.text(R.id.btn_enable_editing))
        assertFalse(settings.findViewById<View>(R.id.sw_show_alerts).isEnabled)
        assertFalse(settings.findViewById<View>(R.id.et_ticket_limit).isEnabled)
    }

    @Test
    fun savesAChangedTicketFacilityWhenLeaving() {
        // The spinner must show "(Any facility)" first, then the descriptions alphabetically, with
        // id 4 (Main Hall) selected from the terminal's ticketFacilityId.
        server.on("GET", "/api/facilities", listOf(mapOf("facilityId" to 4, "description" to "Main Hall"), mapOf("facilityId" to 2, "description" to "Annex")))
        server.on("GET", "/api/terminals/1/expresssettings", mapOf("terminalId" to 1, "ticketFacilityId" to 4, "idleText" to "Welcome"))
        server.on("PUT", "/api/terminals/1/expresssettings", "")
        val controller = mainController(server, R.id.navigation_settings)
        main = controller.get()
        settleSettings()
        // Left through the back stack and back again: the same screen with a new view lists each facility once.
        main.findNavController(R.id.nav_host_fragment).apply { navigate(R.id.navigation_scan); idle(); popBackStack() }
        idle()
        settleSettings()
        val facility = settings.findViewById<Spinner>(R.id.sp_ticket_facility)
        assertEquals(listOf("(Any facility)", "Annex", "Main Hall"), (0 until facility.adapter.count).map { facility.adapter.getItem(it) })
        assertEquals("Main Hall", facility.selectedItem)
        val nav = main.findViewById<BottomNavigationView>(R.id.nav_view)
        nav.selectedItemId = R.id.navigation_scan
        idle()
        // Leaving the screen with the facility unchanged must not send a PUT.
        assertEquals("unchanged: nothing saved", 0, server.count("PUT", "/api/terminals/1/expresssettings"))

        nav.selectedItemId = R.id.navigation_settings
        idle()
        settleSettings()
        enterPin("2468")
        // Position 1 is Annex, whose facilityId is 2.
        pick(R.id.sp_ticket_facility, 1)
        nav.selectedItemId = R.id.navigation_scan
        waitFor("saved") { server.count("PUT", "/api/terminals/1/expresssettings") == 1 }
        val saved = server.last("PUT", "/api/terminals/1/expresssettings")!!.json()
        // The saved body keeps the terminal's other fields and replaces only ticketFacilityId.
        assertEquals("{\"terminalId\":1,\"idleText\":\"Welcome\",\"ticketFacilityId\":2}", saved)

        // Sent to the background and back, with its view kept: the facility can still be changed and saved.
        nav.selectedItemId = R.id.navigation_settings
        idle()
        settleSettings()
        // Takes the activity to the background and back while the settings view stays in place.
        controller.pause().stop().restart().resume()
        // The four earlier displays of the screen each loaded the terminal once, so a fifth GET
        // shows that resuming loaded it again.
        waitFor("terminal loaded again") { server.count("GET", "/api/terminals/1/expresssettings") == 5 && !main.progressShowing }
        enterPin("2468")
        assertTrue(settings.findViewById<View>(R.id.sp_ticket_facility).isEnabled)
        // Position 0, "(Any facility)", differs from the saved Annex, so leaving must save a
        // second time.
        pick(R.id.sp_ticket_facility, 0)
        nav.selectedItemId = R.id.navigation_scan
        waitFor("saved again") { server.count("PUT", "/api/terminals/1/expresssettings") == 2 }
    }

    @Test
    fun logsOutAfterTheChosenIdleTimeAndFromSettings() {
        main = openMain(server, R.id.navigation_settings)
        settleSettings(withFacilities = false)
        enterPin("2468")
        // With position 0, 14 idle minutes keep the session and the 15th ends it.
        pick(R.id.sp_auto_logout, 0)
        // The touch marks the start of the idle period that the clock advances are measured from.
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        ShadowSystemClock.advanceBy(Duration.ofMinutes(14))
        idle()
        assertTrue(preferences().userLoggedIn)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        idle()
        assertFalse(preferences().userLoggedIn)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)

        main = openMain(server, R.id.navigation_settings)
        settings.click(R.id.btn_user_logout)
        // Logging out from settings also clears the stored username, besides opening the login
        // screen and finishing.
        assertEquals(listOf(false, ""), listOf(preferences().userLoggedIn, preferences().username))
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)

        // A screen that was closed (Back) leaves no timer behind to log out the next session.
        mainController(server, R.id.navigation_scan).pause().stop().destroy()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16))
        idle()
        assertTrue(preferences().userLoggedIn)
    }
}
