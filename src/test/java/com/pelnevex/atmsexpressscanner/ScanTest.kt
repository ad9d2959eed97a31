/*
 * Drives MainActivity under Robolectric against a FakeServer and checks each scan source (camera
 * decode callback, manual entry, hardware keyboard, broadcast), the ScanResultDialogFragment each
 * scan leads to, and the screens that dialog opens. Each test primes server answers with server.on
 * or answerValidate, calls start(), scans, then waits for the dialog with expectResult, which also
 * checks which of the activity's two MediaPlayers started. The main looper is advanced by hand
 * through idle, idleFor and openFor, so timed behaviour such as auto-dismiss is measured in looper
 * time rather than wall time. main and controller are set only by start(), and every test calls it
 * before touching any view.
 */
package com.pelnevex.atmsexpressscanner

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.os.Looper
import android.util.Base64
import android.view.KeyEvent
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.pelnevex.atmsexpressscanner.Activities.MainActivity
import com.pelnevex.atmsexpressscanner.Fragments.ContactLookupFragment
import com.pelnevex.atmsexpressscanner.Fragments.EventsFragment
import com.pelnevex.atmsexpressscanner.Fragments.MembershipFragment
import com.pelnevex.atmsexpressscanner.Fragments.ScanFragment
import com.pelnevex.atmsexpressscanner.Fragments.ScanLogsDialogFragment
import com.pelnevex.atmsexpressscanner.Fragments.ScanResultDialogFragment
import com.pelnevex.atmsexpressscanner.Fragments.SearchFragment
import com.pelnevex.atmsexpressscanner.Fragments.SettingsFragment
import java.io.ByteArrayOutputStream
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPopupMenu

/** Jobs 12 to 21: MainActivity, its scan sources, the result dialog and where it leads. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own server and its own
     * answers; tearDown shuts it down.
     */
    private val server = FakeServer()
    /**
     * Set by start() and reassigned after controller.recreate(); being lateinit, any helper that
     * reads it before start() throws.
     */
    private lateinit var main: MainActivity
    /**
     * A getter rather than a stored view, so after recreation it reads the new activity's window
     * instead of the destroyed one.
     */
    private val root get() = main.window.decorView

    /**
     * Runs before each test, so the activity is never started before signIn and the camera grant.
     */
    @Before
    fun setUp() {
        // Supplies what the assertions later expect from the requests, such as terminal 1, user
        // "staff" and the "Bearer token-1" header.
        signIn(server)
        val app = RuntimeEnvironment.getApplication()
        // Granting through the application shadow makes permission checks for CAMERA report
        // granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The stand-in player must be told each sound's length: the app's two and the camera beep.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    }

    /**
     * Releases the mock web server after every test, including failed ones.
     */
    @After
    fun tearDown() = server.server.shutdown()

    // Job 12
    @Test
    fun bottomNavigationOpensEachDestination() {
        // The first screen after setup() must be ScanFragment; the loop then compares against it.
        start()
        val nav = root.findViewById<BottomNavigationView>(R.id.nav_view)
        assertTrue(shown() is ScanFragment)
        // Scan comes last, so the loop also checks that the home tab can be reopened from another
        // screen.
        val destinations = listOf(R.id.navigation_search to SearchFragment::class, R.id.navigation_lookup to ContactLookupFragment::class,
            R.id.navigation_events to EventsFragment::class, R.id.navigation_settings to SettingsFragment::class, R.id.navigation_scan to ScanFragment::class)
        for ((id, type) in destinations) {
            nav.selectedItemId = id
            // Selecting an item only queues the navigation; idling runs it before
            // primaryNavigationFragment is read.
            idle()
            // On failure the message shows the menu id and the fragment actually shown.
            assertTrue("$id shows ${shown()}", type.isInstance(shown()))
        }
    }

    // Job 13
    @Test
    fun cameraAndManualEntryScansAreValidated() {
        // One answer serves both the camera scan and the later manual scan.
        answerValidate(item("Single Ticket", true, "Welcome to the Evening Concert"))
        start()
        val scanner = root.findViewById<DecoratedBarcodeView>(R.id.bv_scanner)
        // Reads BarcodeView's private callback field by reflection, so the test can hand the app a
        // decoded result with no camera frames.
        val decoded = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(scanner.barcodeView) as BarcodeCallback
        // Calling barcodeResult directly makes the app handle "T100001" as if the camera had read
        // a QR code.
        decoded.barcodeResult(BarcodeResult(Result("T100001", null, null, BarcodeFormat.QR_CODE), null))
        close(expectResult(true, "Welcome to the Evening Concert"))
        // After the dialog closes, the camera's value is left in the manual-entry field.
        assertEquals("T100001", root.findViewById<EditText>(R.id.et_value).text.toString())
        val sent = server.last("GET", "/api/scans/validate")!!
        assertEquals("T100001", sent.requestUrl!!.queryParameter("scanValue"))
        assertEquals("1", sent.requestUrl!!.queryParameter("terminalId"))
        assertEquals("staff", sent.requestUrl!!.queryParameter("username"))
        assertEquals("Bearer token-1", sent.getHeader("Authorization"))

        // Whitespace alone counts as empty: the field gets the required error and no request goes
        // out, so the count stays at the camera scan's 1.
        typeScan("   ")
        assertEquals("This field is required.", root.findViewById<EditText>(R.id.et_value).error)
        assertEquals(1, server.count("GET", "/api/scans/validate"))
        typeScan("T100002")
        expectResult(true, "Welcome to the Evening Concert")
        assertEquals("T100002", scanValueSent())
    }

    // Job 14
    @Test
    @Config(qualifiers = "qwerty")
    fun keyboardScannerKeystrokesValidateOnEnter() {
        // The qwerty qualifier makes the device report a hardware keyboard, which the asserts
        // below show switches the screen from the camera view to the external-scanner label.
        answerValidate(item("Single Ticket", true, "Welcome"))
        start()
        assertTrue(root.shown(R.id.tv_external_scanner))
        assertFalse(root.shown(R.id.bv_scanner))
        "T100001".forEach { key(if (it.isDigit()) KeyEvent.KEYCODE_0 + (it - '0') else KeyEvent.KEYCODE_A + (it - 'A'), it.isUpperCase()) }
        // Keystrokes are only collected; nothing is sent until Enter.
        assertEquals(0, server.count("GET", "/api/scans/validate"))
        key(KeyEvent.KEYCODE_ENTER)
        expectResult(true, "Welcome")
        assertEquals("T100001", scanValueSent())
    }

    // Job 15
    @Test
    fun nautizScannerBroadcastIsValidated() {
        // With this device model the activity shows the external-scanner label and takes scans
        // from the broadcast sent below.
        ShadowBuild.setModel("Nautiz X41")
        answerValidate(item("Single Ticket", true, "Welcome"))
        start()
        assertTrue(root.shown(R.id.tv_external_scanner))
        // The scanned text travels in the "value" extra of this action.
        main.sendBroadcast(Intent("android.intent.action.SCANRESULT").putExtra("value", "T100001"))
        expectResult(true, "Welcome")
        assertEquals("T100001", scanValueSent())
    }

    // Job 16: a valid ticket, its details and sound, then the dialog's Process button
    @Test
    fun validTicketShowsDetailsAndProcessButtonRedeemsIt() {
        // Fills every field the dialog reads, so each line of the ticket block below can be
        // checked.
        answerValidate(item("Single Ticket", true, "Valid ticket", "itemDescription" to "Evening Concert", "seatsSold" to 120,
            "totalTicketsScanned" to 37, "rate" to "Adult", "category" to "General", "ticketSection" to "A", "ticketRow" to "3",
            "ticketSeat" to "12", "eventStartDate" to "2025-06-14T19:30:00", "saleKey" to 42))
        server.on("POST", "/api/scans/process", item("Single Ticket", true, "Ticket redeemed", "scanProcessed" to true, "saleKey" to 42))
        start()
        typeScan("T100001")
        val dialog = expectResult(true, "Valid ticket").requireView()
        // The sale key from the answer is appended in brackets to the scanned value.
        assertEquals("T100001 [Sale #42]", dialog.text(R.id.tv_scanned_value))
        assertEquals("Evening Concert", dialog.text(R.id.tv_item_description))
        assertEquals("(120 total sold, 37 total scanned)", dialog.text(R.id.tv_sold_scanned))
        assertEquals("Adult General", dialog.text(R.id.tv_rate))
        assertEquals("A Row 3 Seat 12", dialog.text(R.id.tv_seating))
        // The ISO start time is shown as month name, day, year and 12-hour time.
        assertEquals("Jun 14 2025 7:30 PM", dialog.text(R.id.tv_date))
        // The View Sale button appears because the answer has a saleKey.
        assertTrue(dialog.shown(R.id.btn_view_sale))

        // Process sends the validated item to the process endpoint and reopens the dialog with
        // that answer.
        dialog.click(R.id.btn_result_process)
        val processed = expectResult(true, "Ticket redeemed").requireView()
        assertEquals("T100001 [Sale #42]", processed.text(R.id.tv_scanned_value))
        // Once the item is processed, the Process button is hidden.
        assertFalse(processed.shown(R.id.btn_result_process))
        val body = JsonParser.parseString(server.last("POST", "/api/scans/process")!!.body.readUtf8()).asJsonObject
        // The body carries the answer's scannedValue "100001" without the prefix, not the typed
        // "T100001".
        assertEquals("100001", body["scannedValue"].asString)
        assertEquals("Bearer token-1", server.last("POST", "/api/scans/process")!!.getHeader("Authorization"))
    }

    // Job 16: the auto-process setting, from MainActivity (tickets) and from the dialog (passes)
    @Test
    fun autoProcessRedeemsValidScansWithoutAsking() {
        // Must be set before start() and before each scan, because the scan path reads it when
        // deciding whether to process.
        preferences().autoProcess = true
        server.on("POST", "/api/scans/process", item("Single Ticket", true, "Redeemed", "scanProcessed" to true))
        start()
        // The count of process calls goes up by one per valid, unprocessed scan: 1 after the
        // ticket and 2 after the pass.
        for ((type, processes) in listOf("Single Ticket" to 1, "Pass" to 2)) {
            answerValidate(item(type, true, "Valid"))
            typeScan("T100001")
            // The dialog shows the process answer ("Redeemed"), not the validate answer ("Valid").
            close(expectResult(true, "Redeemed"))
            assertEquals(processes, server.count("POST", "/api/scans/process"))
        }
        // Already processed: nothing more is sent.
        answerValidate(item("Single Ticket", true, "Already in", "scanProcessed" to true))
        typeScan("T100001")
        expectResult(true, "Already in")
        assertEquals(2, server.count("POST", "/api/scans/process"))
    }

    // Job 16: contact picture, the alert (show-alerts on) and auto-dismiss
    @Test
    fun processedScanShowsPictureAndAlertThenDismissesItself() {
        // Alerts on and a 2-second auto-dismiss, so the test sees both the alert and the dialog
        // closing on its own.
        preferences().apply { showAlerts = true; autoDismiss = "After 2 seconds" }
        answerValidate(item("Single Ticket", true, "Already in", "scanProcessed" to true, "alert" to "Check ID at the door", "contactKey" to 7001))
        // The picture is a base64 PNG, as the client decodes it for the card image.
        server.on("GET", "/api/contacts/7001/picture", mapOf("picture" to png()))
        start()
        typeScan("T100001")
        val dialog = expectResult(true, "Already in").requireView()
        assertTrue(dialog.shown(R.id.card_contact))
        // Width 3 matches png()'s 3×3 bitmap, so it proves the downloaded picture was set rather
        // than a default image.
        waitFor("picture") { (dialog.findViewById<ImageView>(R.id.img_contact).drawable as? BitmapDrawable)?.bitmap?.width == 3 }
        waitFor("alert") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("Check ID at the door", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The alert must be dismissed first; the dialog below is then expected to close within
        // 2100 ms of looper time.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        // Closing the dialog also clears the activity's scanning flag, so another scan can be
        // taken.
        assertNull(main.find<ScanResultDialogFragment>())
        assertFalse(main.isScanning)
    }

    // Job 17
    @Test
    fun checkOutModeSwitchReachesTheServer() {
        // Both answers are primed before start(), since the scan happens only after the settings
        // round-trip.
        answerValidate(item("Single Ticket", true, "Goodbye"))
        server.on("POST", "/api/scans/process", item("Single Ticket", true, "Checked out", "scanProcessed" to true))
        start()
        root.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_settings
        idle()
        // Settings stay read-only until editing is enabled through a PIN alert; the switch is
        // tapped only after confirming it.
        root.click(R.id.btn_enable_editing)
        val pin = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(pin).view.findViewById<EditText>(R.id.et_pin).setText("2468")
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Clicking the switch toggles it, so it starts unchecked here and ends checked.
        root.click(R.id.sw_check_out_mode)
        assertTrue(root.findViewById<SwitchCompat>(R.id.sw_check_out_mode).isChecked)
        root.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_scan
        idle()
        typeScan("T100001")
        expectResult(true, "Goodbye").requireView().click(R.id.btn_result_process)
        expectResult(true, "Checked out")
        // Check-out mode reaches the validate request and the process request alike, as a
        // checkOut=true query parameter.
        assertEquals("true", server.last("GET", "/api/scans/validate")!!.requestUrl!!.queryParameter("checkOut"))
        assertEquals("true", server.last("POST", "/api/scans/process")!!.requestUrl!!.queryParameter("checkOut"))
    }

    // Job 18
    @Test
    fun membershipScanOpensMembershipScreenAndProcessesTappedPrices() {
        // Alerts on, so the member answer's "Renewal due" shows in an alert next to the membership
        // screen.
        preferences().showAlerts = true
        val prices = listOf(price("Adult", 0), price("Child", 0))
        // A member answer with prefix "M" and prices at quantity 0 opens the membership screen
        // instead of a result dialog.
        answerValidate(item("ATMS+ Member", true, "Gold member since 2019", "scanPrefix" to "M", "scannedValue" to "400123",
            "contactKey" to 7001, "expressItemPrices" to prices, "alert" to "Renewal due"))
        // The process answer returns Adult at 2 and Child at 0, which the summary dialog reads.
        server.on("POST", "/api/scans/process", item("ATMS+ Member", true, "Welcome back", "scanProcessed" to true, "scanPrefix" to "M",
            "scannedValue" to "400123", "expressItemPrices" to listOf(price("Adult", 2), price("Child", 0))))
        server.on("GET", "/api/contacts/7001/picture", mapOf("picture" to png()))
        start()
        typeScan("M400123")
        waitFor("membership screen") { shown() is MembershipFragment }
        val screen = shown()!!.requireView()
        assertEquals("Gold member since 2019", screen.text(R.id.tv_membership_info))
        assertEquals("Renewal due", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        waitFor("member picture") { (screen.findViewById<ImageView>(R.id.img_contact).drawable as? BitmapDrawable)?.bitmap?.width == 3 }

        // With no vouchers in the answer, the vouchers panel opens on its empty-state label.
        screen.click(R.id.btn_vouchers)
        assertTrue(screen.shown(R.id.rl_vouchers) && screen.shown(R.id.tv_no_vouchers))
        screen.click(R.id.btn_vouchers_back_to_membership)
        screen.click(R.id.btn_tickets)
        assertTrue(screen.shown(R.id.rl_member_prices))
        val list = screen.findViewById<RecyclerView>(R.id.rv_member_prices)
        // Each tap on a price row adds one to that row's quantity.
        tapRow(list, 0); tapRow(list, 1)
        assertEquals(listOf("Adult 1", "Child 1"), rows(list) { it.text(R.id.tv_item_header) + " " + it.text(R.id.tv_item_quantity) })
        // Clear All sets every quantity back to 0 without leaving the prices panel.
        screen.click(R.id.btn_prices_clear_all)
        assertEquals(listOf("0", "0"), rows(list) { it.text(R.id.tv_item_quantity) })
        // Two taps on Adult give Adult 2, Child 0, which the request must carry.
        tapRow(list, 0); tapRow(list, 0)
        screen.click(R.id.btn_prices_process)
        assertTrue(screen.shown(R.id.rl_membership))
        // The summary follows the message with a blank line and one line for each non-zero price,
        // as quantity x rate category: Adult at 2 gives "2 x Member Adult" and Child at 0 adds
        // nothing.
        val summary = expectResult(true, "Welcome back\n\n2 x Member Adult").requireView()
        // For a member the dialog shows prefix plus value ("M" + "400123"), with no sale suffix.
        assertEquals("M400123", summary.text(R.id.tv_scanned_value))
        val sent = JsonParser.parseString(server.last("POST", "/api/scans/process")!!.body.readUtf8()).asJsonObject
        // quantityRequest holds the tapped counts in list order.
        assertEquals(listOf(2, 0), sent["expressItemPrices"].asJsonArray.map { it.asJsonObject["quantityRequest"].asInt })
        close(main.find()!!)
        // Reopening the prices panel shows 0s, so the quantities were cleared after processing.
        screen.click(R.id.btn_tickets)
        assertEquals(listOf("0", "0"), rows(list) { it.text(R.id.tv_item_quantity) })
        // Back to Scan leaves the membership screen for ScanFragment.
        screen.click(R.id.btn_back_to_scan)
        assertTrue(shown() is ScanFragment)
    }

    // Job 19
    @Test
    fun scanLogsFromTheResultDialogListNewestFirst() {
        answerValidate(item("Single Ticket", false, "Already redeemed"))
        // The server lists the older entry first; the assertion below expects the later startTime
        // on top.
        server.on("GET", "/api/scanlogs", listOf(
            mapOf("result" to "Admitted", "user" to "staff", "startTime" to "2025-06-14T19:05:00"),
            mapOf("result" to "Already redeemed", "user" to "supervisor", "startTime" to "2025-06-14T19:40:00")))
        start()
        typeScan("T100001")
        expectResult(false, "Already redeemed").requireView().click(R.id.btn_more_options)
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's listener is called directly with the menu item, as a tap on it would do.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.scan_result_more_options_view_scan_logs))
        idle()
        // The logs open in their own dialog fragment above the result dialog.
        val logs = main.find<ScanLogsDialogFragment>()!!.requireView()
        assertEquals("Scan Logs for \"T100001\"", logs.text(R.id.tv_scan_logs))
        // The "no scan logs" label is hidden once the request has returned rows.
        waitFor("scan logs") { !logs.shown(R.id.tv_no_scan_logs) }
        assertEquals("T100001", server.last("GET", "/api/scanlogs")!!.requestUrl!!.queryParameter("scanValue"))
        // Rows come out in descending startTime order, whatever order the server sent them in.
        assertEquals(listOf("Already redeemed", "Admitted"), rows(logs.findViewById(R.id.rv_scan_logs)) { it.text(R.id.tv_header) })

        // Recreated (say, rotated) with both dialogs open: each comes back as it was.
        main = controller.recreate().get()
        // After recreation both dialogs are found again and read from the new activity.
        val result = main.find<ScanResultDialogFragment>()!!.requireView()
        assertEquals(listOf("T100001", "Already redeemed"), listOf(result.text(R.id.tv_scanned_value), result.text(R.id.tv_message)))
        assertTrue(result.shown(R.id.img_scan_invalid))
        assertEquals("Scan Logs for \"T100001\"", main.find<ScanLogsDialogFragment>()!!.requireView().text(R.id.tv_scan_logs))
        // The restored logs dialog asks the server again, so the test waits for the second request
        // and for the progress indicator to go away.
        waitFor("scan logs again") { server.count("GET", "/api/scanlogs") == 2 && !main.progressShowing }
        assertEquals("T100001", server.last("GET", "/api/scanlogs")!!.requestUrl!!.queryParameter("scanValue"))
    }

    // Job 20
    @Test
    fun viewSaleOpensSearchOnItsTicketsUnlessOverTheLimit() {
        // Builds one active, valid ticket of sale 42 for a given key.
        val ticket = { key: Int -> mapOf("ticketKey" to key, "ticketPrefix" to "T", "saleKey" to 42, "isValid" to true, "active" to true) }
        // The sale record lists one ticket while the tickets endpoint gives two; the count of 2
        // below shows the search list is filled from the tickets endpoint.
        server.on("GET", "/api/sales/42", mapOf("saleKey" to "42", "saleAmount" to "45.00", "ticketCount" to 2, "active" to true, "tickets" to listOf(ticket(100001))))
        server.on("GET", "/api/sales/42/tickets", listOf(ticket(100001), ticket(100002)))
        // ticketCount 60 is over the limit and 2 is not; the limit's value itself is not set here.
        server.on("GET", "/api/sales/43", mapOf("saleKey" to "43", "saleAmount" to "900.00", "ticketCount" to 60))
        start()
        answerValidate(item("Single Ticket", true, "Valid ticket", "saleKey" to 43))
        typeScan("T100009")
        expectResult(true, "Valid ticket").requireView().click(R.id.btn_view_sale)
        // Over the limit, an alert appears and no navigation happens.
        waitFor("limit alert") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("This sale has 60 tickets, which exceeds the ticket limit.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertTrue(shown() is ScanFragment)

        answerValidate(item("Single Ticket", true, "Valid ticket", "saleKey" to 42))
        typeScan("T100001")
        expectResult(true, "Valid ticket").requireView().click(R.id.btn_view_sale)
        waitFor("search screen") { shown() is SearchFragment }
        val search = shown()!!.requireView()
        // The search screen opens directly on its tickets panel.
        assertTrue(search.shown(R.id.rl_tickets))
        // Waits for the refresh, since the list may first be filled before the tickets request
        // returns.
        waitFor("tickets refreshed") { search.findViewById<RecyclerView>(R.id.rv_tickets).adapter!!.itemCount == 2 }
        assertEquals(listOf("Ticket #T100001 [Sale #42]", "Ticket #T100002 [Sale #42]"),
            rows(search.findViewById(R.id.rv_tickets)) { it.text(R.id.tv_ticket_header) })
    }

    // Job 21
    @Test
    fun contactPictureOpensTheContactInLookup() {
        // Only contactKey is needed; the card appears even on an invalid scan.
        answerValidate(item("Single Ticket", false, "Already redeemed", "contactKey" to 7001))
        server.on("GET", "/api/contacts/7001/picture", mapOf("picture" to png()))
        server.on("GET", "/api/contacts/7001", mapOf("contactId" to 7001, "displayName" to "Alex Morrison", "email" to "alex@example.org"))
        start()
        typeScan("T100001")
        val picture = expectResult(false, "Already redeemed").requireView().findViewById<ImageView>(R.id.img_contact)
        // The picture becomes tappable only after the contact data is loaded, so tapping earlier
        // would do nothing.
        waitFor("picture tappable") { picture.hasOnClickListeners() }
        picture.performClick()
        waitFor("lookup screen") { shown() is ContactLookupFragment }
        val lookup = shown()!!.requireView()
        // The lookup screen is filled from GET /api/contacts/7001.
        assertEquals("Alex Morrison", lookup.text(R.id.tv_contact_name))
        assertTrue(lookup.shown(R.id.rl_contact))
    }

    // onValidate's branches, one scan each
    @Test
    fun validateBranchesShowTheRightResult() {
        start()
        // Each case pairs a server answer with the mark and message expected: an "Unknown" type or
        // "Unknown Scan Type" text gives "Item not found."; an empty type or "Exception:" text
        // gives the generic error; a Gift Card is refused with its own text even when valid.
        val cases = listOf(
            item("Unknown", false, "No match") to (false to "Item not found."),
            item("Single Ticket", false, "Unknown Scan Type: X1") to (false to "Item not found."),
            item("", true, "Valid") to (false to "An unexpected error occurred."),
            item("Single Ticket", true, "Exception: timeout") to (false to "An unexpected error occurred."),
            item("Single Ticket", false, "Ticket cancelled", "itemDescription" to "Evening Concert") to (false to "Ticket cancelled"),
            item("Group Ticket", true, "Group of 4") to (true to "Group of 4"),
            item("Prepaid Ticket", true, "Prepaid") to (true to "Prepaid"),
            item("Merchandise", true, "Tote bag") to (true to "Tote bag"),
            item("External Member", false, "Membership expired", "itemDescription" to "Gold") to (false to "Membership expired"),
            item("Voucher", true, "Voucher valid") to (true to "Voucher valid"),
            item("Voucher", false, "Voucher used") to (false to "Voucher used"),
            item("Pass", true, "Pass valid") to (true to "Pass valid"),
            item("Pass", false, "Pass expired") to (false to "Pass expired"),
            item("Gift Card", true, "Not accepted here") to (false to "Not accepted here"))
        for ((answer, expected) in cases) {
            answerValidate(answer)
            typeScan("X1")
            // One scan value serves all cases, since only the answer differs.
            val dialog = expectResult(expected.first, expected.second)
            val itemShown = dialog.requireView().shown(R.id.ll_scanned_item)
            // Only a ticket with a description shows its item block; a refused membership carries no item.
            assertEquals(answer["itemDescription"] == "Evening Concert", itemShown)
            // Process shows only when the server calls the item valid and the dialog shows it as
            // valid; a valid Gift Card gets no button.
            assertEquals(answer["isValid"] == true && expected.first, dialog.requireView().shown(R.id.btn_result_process))
            // Each dialog is closed so the next scan opens a fresh one.
            close(dialog)
        }
        // A 500 status, whatever the body, gives the validate failure message.
        answerValidate(item("Single Ticket", true, "Valid"), 500)
        typeScan("X1")
        close(expectResult(false, "Failed to validate scan value."))
        // Dropping the connection after the request gives a connection error rather than a status.
        server.on("GET", "/api/scans/validate") { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) }
        typeScan("X1")
        expectResult(false, "Unable to connect to API.")
    }

    // The auto-dismiss setting; a valid unprocessed scan waits for the user
    @Test
    fun autoDismissFollowsTheSetting() {
        // An invalid answer, so each setting's auto-dismiss applies; its alert stays hidden
        // because show-alerts is off.
        answerValidate(item("Single Ticket", false, "Already redeemed", "alert" to "Check ID"))
        start()
        for ((setting, millis) in listOf("After 2 seconds" to 2000L, "After 5 seconds" to 5000L, "After 10 seconds" to 10000L)) {
            preferences().autoDismiss = setting
            typeScan("T100003")
            val dialog = expectResult(false, "Already redeemed")
            // Animations may move the looper's clock a little between the dialog opening and here.
            val open = openFor(dialog, 60_000)
            // The time open must fall in the last second before the setting: for 2 s, 1000 to 2000
            // ms, counted in 100 ms steps.
            assertTrue("$setting: closed after $open ms", open in millis - 1000..millis)
            assertFalse(main.isScanning)
        }
        preferences().autoDismiss = "Never"
        typeScan("T100003")
        val kept = expectResult(false, "Already redeemed")
        // With "Never" the dialog lasts the whole 60 000 ms limit, which openFor returns exactly.
        assertEquals(60_000L, openFor(kept, 60_000))
        close(kept)
        // show-alerts is off: the scan's alert is not shown.
        Thread.sleep(600)
        idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // A 2-second setting is active, yet the valid unprocessed dialog below stays for the full
        // 10 s.
        preferences().autoDismiss = "After 2 seconds"
        answerValidate(item("Single Ticket", true, "Valid"))
        typeScan("T100001")
        assertEquals(10_000L, openFor(expectResult(true, "Valid"), 10_000))
    }

    // onProcess's outcomes other than a member summary
    @Test
    fun processOutcomes() {
        answerValidate(item("Single Ticket", true, "Valid"))
        start()
        // A processed answer shows the valid mark; scanProcessed false shows the invalid mark with
        // the server's text.
        val answers = listOf(
            item("Single Ticket", true, "Redeemed", "scanProcessed" to true, "scanPrefix" to "T", "scannedValue" to "100001") to (true to "Redeemed"),
            item("Single Ticket", true, "Already redeemed today", "scanProcessed" to false) to (false to "Already redeemed today"))
        for ((answer, expected) in answers) {
            server.on("POST", "/api/scans/process", answer)
            typeScan("T100001")
            // Each round first gets the validate answer and then taps Process.
            expectResult(true, "Valid").requireView().click(R.id.btn_result_process)
            val dialog = expectResult(expected.first, expected.second)
            // Either way the value shown stays the scanned "T100001".
            assertEquals("T100001", dialog.requireView().text(R.id.tv_scanned_value))
            close(dialog)
        }
        // A 500 with an empty body gives the process failure message.
        server.on("POST", "/api/scans/process", "", 500)
        typeScan("T100001")
        expectResult(true, "Valid").requireView().click(R.id.btn_result_process)
        expectResult(false, "Failed to process scan item.")
    }

    /* Helpers */

    private lateinit var controller: ActivityController<MainActivity>

    /**
     * setup() runs the activity through create, start and resume; the controller is kept so a test
     * can recreate the activity.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get().also { main = it }

    /**
     * Runs every task now due on the main looper without moving its clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The fragment the nav host shows now. */
    private fun shown(): Fragment? =
        main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment

    /** A ScanItem as the back office answers it, with only the keys the screens read. */
    private fun item(type: String, valid: Boolean, text: String, vararg more: Pair<String, Any>): Map<String, Any> =
        mapOf("scanType" to type, "isValid" to valid, "validationText" to text, "scanProcessed" to false,
            "scanPrefix" to "T", "scannedValue" to "100001") + more

    /**
     * Each price has rate "Member" and the given category, which the summary reads as "Member
     * Adult".
     */
    private fun price(category: String, quantity: Int) =
        mapOf("rateDescription" to "Member", "categoryDescription" to category, "quantityRequest" to quantity)

    /**
     * Code 200 unless a test asks for an error status.
     */
    private fun answerValidate(body: Any, code: Int = 200) = server.on("GET", "/api/scans/validate", body, code)

    /**
     * Reads the value from the query of the latest validate request, not from the screen.
     */
    private fun scanValueSent() = server.last("GET", "/api/scans/validate")!!.requestUrl!!.queryParameter("scanValue")

    /** Types [value] on the manual-entry tab and taps Validate. */
    private fun typeScan(value: String) {
        val tabs = root.findViewById<TabLayout>(R.id.tl_scan_methods)
        // Selects the manual tab every time, so the field and button are present whichever tab was
        // left open.
        tabs.selectTab(tabs.getTabAt(1))
        root.findViewById<EditText>(R.id.et_value).setText(value)
        root.click(R.id.btn_scan)
    }

    /** Waits for the result dialog and checks its mark, its message and the sound that played. */
    private fun expectResult(valid: Boolean, message: String): ScanResultDialogFragment {
        // Waits until the dialog's view exists, not just the fragment, since the checks read
        // views.
        waitFor("result \"$message\"") { main.find<ScanResultDialogFragment>()?.view != null }
        val dialog = main.find<ScanResultDialogFragment>()!!
        assertEquals(message, dialog.requireView().text(R.id.tv_message))
        assertEquals(valid, dialog.requireView().shown(R.id.img_scan_valid))
        assertEquals(!valid, dialog.requireView().shown(R.id.img_scan_invalid))
        // Checks the sound too, so a wrong mark and a wrong sound both fail here.
        assertEquals(if (valid) "valid" else "invalid", playedSound())
        return dialog
    }

    /** Runs the looper's clock in 100 ms steps until [dialog] closes; the time it stayed open, at most [limit]. */
    private fun openFor(dialog: Fragment, limit: Long): Long {
        var open = 0L
        // Stops when the dialog is removed or when the limit is reached, so the result is a
        // multiple of 100 and equals the limit for a dialog that never closes.
        while (dialog.isAdded && open < limit) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            open += 100
        }
        return open
    }

    private fun close(dialog: ScanResultDialogFragment) {
        // The Close button must both remove the dialog and clear the scanning flag.
        dialog.requireView().click(R.id.btn_result_close)
        assertFalse(main.isScanning)
        assertNull(main.find<ScanResultDialogFragment>())
    }

    /** Which of MainActivity's two sounds has started since the last call; it is paused again. */
    private fun playedSound(): String {
        // Reads the private validSoundPlayer and invalidSoundPlayer fields by reflection.
        val started = listOf("valid", "invalid").filter { name ->
            val player = MainActivity::class.java.getDeclaredField("${name}SoundPlayer").apply { isAccessible = true }.get(main) as MediaPlayer
            (shadowOf(player).state == ShadowMediaPlayer.State.STARTED).also { if (it) player.pause() }
        }
        // "" if neither started and "valid, invalid" if both did, so expectResult fails on both
        // cases.
        return started.joinToString()
    }

    /** A key from an external (non-virtual) keyboard, down then up. */
    private fun key(code: Int, shift: Boolean = false) {
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            // Device id 1 is not the virtual keyboard's id, so the event counts as coming from a
            // physical keyboard.
            main.dispatchKeyEvent(KeyEvent(0, 0, action, code, 0, if (shift) KeyEvent.META_SHIFT_ON else 0, 1, 0))
        }
    }

    private fun <T> rows(list: RecyclerView, read: (android.view.View) -> T): List<T> {
        // Idles first so the list has laid out its rows; only attached children are read, which
        // covers these short lists.
        idle()
        return (0 until list.childCount).map { read(list.getChildAt(it)) }
    }

    private fun tapRow(list: RecyclerView, position: Int) {
        // Idles before, so the view holder is bound, and after, so the click's effects have run.
        idle()
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    private fun png(): String {
        val out = ByteArrayOutputStream()
        // A 3×3 bitmap, whose width the tests check after the app decodes it.
        Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        // NO_WRAP keeps the base64 on one line inside the JSON answer.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
