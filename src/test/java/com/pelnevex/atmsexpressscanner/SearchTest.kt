/*
 * Robolectric tests of MainActivity's search screen, run against a FakeServer that answers canned
 * JSON for each method and path and records every request. Each test registers its routes first,
 * then opens the activity on the search destination, then drives the fragment's views by typing
 * and clicking. Assertions check the rows shown and the requests the server recorded. To see the
 * screen while a request is still open, a route blocks on a CountDownLatch that the test later
 * releases, so the order of checks and countDown calls matters.
 */
package com.pelnevex.atmsexpressscanner

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.pelnevex.atmsexpressscanner.Activities.MainActivity
import com.pelnevex.atmsexpressscanner.Fragments.SearchFragment
import com.pelnevex.atmsexpressscanner.Fragments.WebViewDialogFragment
import java.util.concurrent.CountDownLatch
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** Jobs 22 to 24: the search screen (sales by name, email, phone or number; a sale's tickets). */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own started
     * server with no routes and no recorded requests.
     */
    private val server = FakeServer()
    private lateinit var main: MainActivity
    /**
     * Resolved again on each access through the SearchFragment that is added now; the !! throws if
     * none is added.
     */
    private val view: View get() = main.find<SearchFragment>()!!.requireView()

    /**
     * Runs after every test, passed or failed, so the server's port and threads are not left open.
     */
    @After
    fun stop() = server.server.shutdown()

    /** Picks the search type's tab, types [query] and searches; waits for the answer. */
    private fun search(tab: Int, query: String) {
        val tabs = view.findViewById<TabLayout>(R.id.tl_search_types)
        tabs.selectTab(tabs.getTabAt(tab))
        view.findViewById<EditText>(R.id.et_search).setText(query)
        view.click(R.id.btn_search)
        // Returns as soon as the progress indicator is off, so a query the screen refuses before
        // sending anything does not wait.
        waitFor("search answer") { !main.progressShowing }
    }

    /** Waits until the tickets of sale [key] were fetched [times] times and the list holds [size] rows. */
    private fun ticketsRefreshed(key: Int, times: Int, size: Int) = waitFor("tickets refreshed") {
        // All three must hold at once, and the count uses ==, so a fetch beyond times can never
        // satisfy it and the wait times out instead of passing.
        server.count("GET", "/api/sales/$key/tickets") == times && !main.progressShowing &&
            view.findViewById<RecyclerView>(R.id.rv_tickets).adapter!!.itemCount == size
    }

    /**
     * Cuts everything from " (" on, so "Sale #201 (…)" compares as "Sale #201"; a header without "
     * (" is kept whole.
     */
    private fun results() = view.rowTexts(R.id.rv_search_results).map { it.substringBefore(" (") }

    /**
     * Reads the parameters of the latest matching request, in the order given; a missing parameter
     * gives null, and no matching request throws.
     */
    private fun query(path: String, vararg names: String) =
        names.map { server.last("GET", path)!!.requestUrl!!.queryParameter(it) }

    @Test
    fun searchesSalesByNameEmailPhoneAndNumber() {
        // The contacts come back as Baker then Adams, while the assertion below expects Adams's
        // sale first, so the screen reorders them by last name.
        server.on("GET", "/api/contacts/search", mapOf("filteredRecords" to listOf(
            mapOf("contactId" to 7, "lastName" to "Baker"), mapOf("contactId" to 8, "lastName" to "Adams"))))
        // Sale 101 keeps the default event date of 2030-07-14, so 102 on 2030-08-01 must be listed
        // before it.
        server.on("GET", "/api/contacts/7/sales", listOf(saleOf(101), saleOf(102, eventDate = "2030-08-01T10:00:00")))
        server.on("GET", "/api/contacts/8/sales", listOf(saleOf(201)))
        // Email and phone searches both use this path and are told apart only by the searchType
        // parameter; both answer contact 9.
        server.on("GET", "/api/contacts", listOf(mapOf("contactId" to 9)))
        server.on("GET", "/api/contacts/9/sales", listOf(saleOf(301)))
        server.on("GET", "/api/sales/12157", saleOf(12157))
        main = openMain(server, R.id.navigation_search)

        // " Ba " reaches the server as "Ba" (checked below), so the name is trimmed before it is
        // sent.
        search(0, " Ba ")
        // Contacts by last name (Adams first), each one's sales latest event first.
        assertEquals(listOf("Sale #201", "Sale #102", "Sale #101"), results())
        assertEquals(listOf("2", "Ba", "0", "100"), query("/api/contacts/search", "searchType", "searchValue", "filterFlag", "recordCount"))

        search(1, "ann@example.com")
        assertEquals(listOf("Sale #301"), results())
        assertEquals(listOf("Email", "ann@example.com"), query("/api/contacts", "searchType", "searchValue"))

        search(2, "5551234567")
        assertEquals(listOf("Sale #301"), results())
        assertEquals(listOf("Phone", "5551234567"), query("/api/contacts", "searchType", "searchValue"))

        search(3, "12157")
        assertEquals(listOf("Sale #12157"), results())
    }

    @Test
    fun opensSaleWithRefreshedTicketsAndItsComment() {
        // The sale's embedded list holds only T5001, which makes it possible to tell it apart from
        // the refreshed list of two.
        val sale = saleOf(12157, listOf(ticketOf(5001, 12157))) + ("saleComment" to "<p>Wheelchair seats</p>")
        server.on("GET", "/api/sales/12157", sale)
        server.on("GET", "/api/sales/12157/tickets", listOf(ticketOf(5001, 12157), ticketOf(5002, 12157)))
        val gate = CountDownLatch(1)
        // Routes are keyed by method and path, so this registration replaces the previous one. It
        // blocks on the server's thread until the gate opens.
        server.on("GET", "/api/sales/12157/tickets") { gate.await(); MockResponse().setBody(Gson().toJson(listOf(ticketOf(5001, 12157), ticketOf(5002, 12157)))) }
        main = openMain(server, R.id.navigation_search)
        search(3, "12157")

        view.clickRow(R.id.rv_search_results, 0)
        // Until the refresh answers, the sale's own tickets are listed.
        waitFor("refresh asked") { server.count("GET", "/api/sales/12157/tickets") == 1 }
        // While the refresh is held, the rows come from the sale's own tickets.
        assertEquals(listOf("Ticket #T5001 [Sale #12157]"), view.rowTexts(R.id.rv_tickets))
        assertFalse(view.shown(R.id.tv_no_tickets))
        gate.countDown()
        // After the gate opens, one fetch and two rows: T5002 now comes from the refresh.
        ticketsRefreshed(12157, 1, 2)
        assertTrue(view.shown(R.id.rl_tickets))
        assertEquals(listOf("Ticket #T5001 [Sale #12157]", "Ticket #T5002 [Sale #12157]"), view.rowTexts(R.id.rv_tickets))
        assertNull("comments are off by default", main.find<WebViewDialogFragment>())

        view.click(R.id.btn_back_to_sales)
        // Set only after the first opening, so it is read when the sale is opened again; the
        // reopening fetches the tickets a second time.
        preferences().showSaleComments = true
        view.clickRow(R.id.rv_search_results, 0)
        ticketsRefreshed(12157, 2, 2)
        val comment = main.find<WebViewDialogFragment>()!!.requireView()
        assertEquals("Sale Comment", comment.text(R.id.tv_webview_title))
        assertEquals("<p>Wheelchair seats</p>", shadowOf(comment.findViewById<android.webkit.WebView>(R.id.wv_content)).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun processesSelectedAllValidAndForceRedeemsSelected() {
        val tickets = listOf(ticketOf(5001, 12157), ticketOf(5002, 12157), ticketOf(5003, 12157, valid = false))
        server.on("GET", "/api/sales/12157", saleOf(12157, tickets))
        server.on("GET", "/api/sales/12157/tickets", tickets)
        // Validation answers T5003 as invalid and every other value as valid. The value sent is
        // the prefix plus the key, for example "T5003".
        server.redeemsTickets("T5003")
        main = openMain(server, R.id.navigation_search)
        search(3, "12157")
        view.clickRow(R.id.rv_search_results, 0)
        ticketsRefreshed(12157, 1, 3)

        view.clickRow(R.id.rv_tickets, 1)
        view.click(R.id.btn_process_selected)
        // Only row 1 (T5002) is selected, hence 1/1, and each run refetches the tickets once.
        assertEquals("1/1 items processed", main.processedSummary())
        ticketsRefreshed(12157, 2, 3)

        view.click(R.id.btn_process_all)
        // T5003 is marked isValid=false in the sale's data and is left out of process all, so 2/2
        // rather than 3/3.
        assertEquals("2/2 items processed", main.processedSummary())
        ticketsRefreshed(12157, 3, 3)

        view.clickRow(R.id.rv_tickets, 2)
        view.click(R.id.btn_more_options)
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's listener directly with the force-redeem item, as a tap on that menu
        // entry would.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.tickets_more_options_force_redeem_selected))
        assertEquals("1/1 items processed", main.processedSummary())
        ticketsRefreshed(12157, 4, 3)

        // Process all left the invalid ticket out; force redeem sent it and asked for redemption.
        assertEquals(listOf("T5002", "T5001", "T5002", "T5003"), server.validated())
        assertTrue(server.last("POST", "/api/scans/process")!!.body.readUtf8().contains("\"forceRedemption\":true"))
    }

    @Test
    fun resultsStayUntilANewSearchHasEveryContactsSales() {
        server.on("GET", "/api/sales/12157", saleOf(12157))
        server.on("GET", "/api/contacts/search", mapOf("filteredRecords" to listOf(mapOf("contactId" to 7))))
        server.on("GET", "/api/contacts", listOf(mapOf("contactId" to 7)))
        var gate = CountDownLatch(1)
        // Each sales request for contact 7 blocks on the current gate. The variable is read anew
        // on every request, so later passes block on the new latch.
        server.on("GET", "/api/contacts/7/sales") { gate.await(); MockResponse().setBody(Gson().toJson(listOf(saleOf(101)))) }
        main = openMain(server, R.id.navigation_search)
        search(3, "12157")
        for ((tab, query) in listOf(0 to "Baker", 1 to "ann@example.com")) {
            // The sales count this pass should reach once its request has arrived.
            val asked = server.count("GET", "/api/contacts/7/sales") + 1
            view.findViewById<TabLayout>(R.id.tl_search_types).run { selectTab(getTabAt(tab)) }
            view.findViewById<EditText>(R.id.et_search).setText(query)
            view.click(R.id.btn_search)
            // Waits for the request to arrive, not for its answer, which is still blocked.
            waitFor("sales asked") { server.count("GET", "/api/contacts/7/sales") == asked }
            // During the held request, the list still shows the previous search: Sale #12157 on
            // the first pass and Sale #101 from the first pass on the second.
            assertEquals(listOf(if (tab == 0) "Sale #12157" else "Sale #101"), results())
            assertEquals(1, view.findViewById<RecyclerView>(R.id.rv_search_results).adapter!!.itemCount)
            gate.countDown()
            waitFor("search answer") { !main.progressShowing }
            assertEquals(listOf("Sale #101"), results())
            // A CountDownLatch cannot be reset once it reaches zero, so the next pass needs a new
            // one.
            gate = CountDownLatch(1)
        }
    }

    @Test
    fun eachSearchTypeValidatesItsQuery() {
        // No routes are registered; the assertion after the loop shows that none of the refused
        // queries made a request.
        main = openMain(server, R.id.navigation_search)
        val field = view.findViewById<EditText>(R.id.et_search)
        for ((tab, query, error) in listOf(
            Triple(0, " a ", R.string.text_name_invalid),
            Triple(1, "ann@example", R.string.text_email_invalid),
            Triple(2, "555123", R.string.text_field_required),
            Triple(3, "  ", R.string.text_field_required))) {
            // Cleared so that an error left over from the previous case cannot satisfy this one.
            field.error = null
            search(tab, query)
            // The query is passed as the failure message so a failing case names itself.
            assertEquals(query, main.getString(error), field.error?.toString())
        }
        assertTrue("nothing is sent for a refused query", server.requests.isEmpty())

        field.error = null
        // Seven digits are accepted where six ("555123") were refused, and the value is sent
        // unchanged.
        search(2, "5551234")
        assertNull(field.error)
        assertEquals(listOf("Phone", "5551234"), query("/api/contacts", "searchType", "searchValue"))
    }

    @Test
    fun saleNumberNotFoundEmptiesResultsWhileOtherErrorsKeepThem() {
        server.on("GET", "/api/sales/12157", saleOf(12157))
        // Status 500 with an empty body: a server error, unlike the unregistered sale 404 below,
        // which FakeServer answers with 404.
        server.on("GET", "/api/sales/500", "", code = 500)
        main = openMain(server, R.id.navigation_search)
        search(3, "12157")
        assertEquals(listOf("Sale #12157"), results())

        search(3, "500")
        assertEquals(main.getString(R.string.message_search_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Sale #12157"), results())
        // After a failure other than not-found, the old row stays and the empty-state text stays
        // hidden.
        assertFalse(view.shown(R.id.tv_no_results))

        search(3, "404")
        assertEquals(emptyList<String>(), results())
        assertTrue(view.shown(R.id.tv_no_results))
    }

    @Test
    fun ticketLimitRefusesLargeSalesAndRedemptions() {
        val tickets = (1..3).map { ticketOf(5000 + it, 12157) }
        // The sale's header claims 2 tickets, which is within the limit of 2, so it opens; the
        // refresh then lists 3, which trips the redemption limit.
        server.on("GET", "/api/sales/12157", saleOf(12157, tickets, ticketCount = 2))
        server.on("GET", "/api/sales/12157/tickets", tickets)
        server.on("GET", "/api/sales/777", saleOf(777, ticketCount = 3))
        main = openMain(server, R.id.navigation_search)
        // Set after the activity is up, so the limit is read when each action runs.
        preferences().ticketLimit = 2

        search(3, "777")
        view.clickRow(R.id.rv_search_results, 0)
        // Sale 777 claims 3 tickets, more than the limit of 2, so opening it is refused with that
        // count and the tickets panel stays closed.
        assertEquals(main.getString(R.string.message_view_sale_ticket_limit_exceeded, 3), alert())
        assertFalse(view.shown(R.id.rl_tickets))

        search(3, "12157")
        view.clickRow(R.id.rv_search_results, 0)
        ticketsRefreshed(12157, 1, 3)
        val refused = main.getString(R.string.message_redeem_ticket_limit_exceeded, 3)
        view.click(R.id.btn_process_all)
        assertEquals(refused, alert())
        (0..2).forEach { view.clickRow(R.id.rv_tickets, it) }
        view.click(R.id.btn_process_selected)
        assertEquals(refused, alert())
        view.click(R.id.btn_more_options)
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.tickets_more_options_force_redeem_selected))
        assertEquals(refused, alert())
        // None of the three refused redemptions reached validation.
        assertTrue(server.validated().isEmpty())
    }
}
