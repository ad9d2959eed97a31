/*
 * Robolectric tests that drive the events screen of MainActivity against a FakeServer and check
 * both what the screen lists and which requests reached the server. The routes in routes() are
 * registered before any test opens the screen. Each test then adds its own sales and tickets
 * routes, clicks rows and calls settle after every click that starts a request. Assertions read
 * visible row texts and the server's recorded requests in order. `server` and `main` are per-test
 * state, because JUnit builds a new instance of the class for each test.
 */
package com.pelnevex.atmsexpressscanner

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.core.widget.NestedScrollView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.pelnevex.atmsexpressscanner.Activities.MainActivity
import com.pelnevex.atmsexpressscanner.Fragments.EventsFragment
import java.util.concurrent.CountDownLatch
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/** Job 25: item types -> items -> schedules of a day -> a schedule's sales or registrants -> tickets. */
@RunWith(RobolectricTestRunner::class)
class EventsTest {
    /**
     * Each test gets its own server, and stop() shuts it down after the test; main is assigned
     * only by openMain, so every test must open the screen before it touches view.
     */
    private val server = FakeServer()
    private lateinit var main: MainActivity
    /**
     * The fragment is looked up again on every read, so the getter still finds the view after the
     * screen has been left and rebuilt, as the back-stack round trip in the first test does.
     */
    private val view: View get() = main.find<EventsFragment>()!!.requireView()

    /** A full first page: sales 1001 to 1050, of which 1050 (Ann Baker, two tickets) and 1049 (Bob Adams) have bookings. */
    private val ann = mapOf("contactIndividualKey" to 1, "displayName" to "Ann Baker")
    /**
     * 48 plain sales plus 1049 and 1050 make exactly 50. That equals the count of 50 the screen
     * asks for, so the screen treats the page as full and asks for offset 50 when scrolled to the
     * end.
     */
    private val page1 = (1001..1048).map { saleOf(it) } +
        saleOf(1049, listOf(ticketOf(4901, 1049)), booking = mapOf("contactIndividualKey" to 2, "displayName" to "Bob Adams")) +
        saleOf(1050, listOf(ticketOf(5001, 1050), ticketOf(5002, 1050, valid = false)), booking = ann)

    /**
     * Shared routes for every test; tests add or override routes for sales, tickets and other
     * items before opening the screen.
     */
    @Before
    fun routes() {
        // Gift Shop is answered here, but the test expects only Admissions and Programs to be
        // listed.
        server.on("GET", "/api/itemtypes", listOf(mapOf("itemTypeId" to 1, "description" to "Admissions"),
            mapOf("itemTypeId" to 2, "description" to "Gift Shop"), mapOf("itemTypeId" to 3, "description" to "Programs")))
        // Item 13 is inactive and is expected to be left out. The list is expected in name order:
        // row 0 is Gallery Talk (item 12) and row 1 is Harbour Tour (item 11), which is why
        // openSchedule clicks row 1.
        server.on("GET", "/api/itemtypes/1/items", listOf(mapOf("itemId" to 11, "description" to "Harbour Tour", "active" to true),
            mapOf("itemId" to 12, "description" to "Gallery Talk", "active" to true), mapOf("itemId" to 13, "description" to "Old Tour", "active" to false)))
        // The schedules are answered out of time order. The list shows 10:00 first, so row 0 of
        // rv_schedules is schedule 501 and row 1 is 502.
        server.on("GET", "/api/items/11/schedules", listOf(
            mapOf("atmsScheduleKey" to 502, "scheduleStartDate" to "2030-07-14T14:00:00", "seatsSold" to 0),
            mapOf("atmsScheduleKey" to 501, "scheduleStartDate" to "2030-07-14T10:00:00", "seatsSold" to 4)))
    }

    /**
     * Releases the mock web server's port and threads after each test.
     */
    @After
    fun stop() = server.server.shutdown()

    /**
     * A click is answered only when both the full-screen progress dialog and the sales list's own
     * spinner are gone; waiting on just one would let paged sales loads race the assertions.
     */
    private fun settle() = waitFor("answer") { !main.progressShowing && !view.shown(R.id.progress_sales) }

    /** Opens the events screen, item type Admissions, item Harbour Tour and then the schedule at [row]. */
    private fun openSchedule(row: Int) {
        // Opens MainActivity straight onto the events tab.
        main = openMain(server, R.id.navigation_events)
        settle()
        // Clicks Admissions, then Harbour Tour, then the schedule at the given row; each click is
        // followed by settle so the next row list is loaded before it is clicked.
        view.clickRow(R.id.rv_item_types, 0)
        settle()
        view.clickRow(R.id.rv_items, 1)
        settle()
        view.clickRow(R.id.rv_schedules, row)
        settle()
    }

    /** Waits until sale 1050's tickets were fetched [times] times and both are listed again. */
    private fun ticketsRefreshed(times: Int) = waitFor("tickets refreshed") {
        // All three conditions are needed. The request count shows the refetch happened, the
        // progress check shows it was answered, and the adapter count shows the list was rebuilt
        // rather than left empty.
        server.count("GET", "/api/sales/1050/tickets") == times && !main.progressShowing &&
            view.findViewById<RecyclerView>(R.id.rv_tickets).adapter!!.itemCount == 2
    }

    /** Answers the sales of [schedule] page by page: [pages] by offset. */
    private fun salesPages(schedule: Int, pages: Map<String, List<Any>>) = server.on("GET", "/api/schedules/$schedule/sales") { req ->
        MockResponse().setBody(com.google.gson.Gson().toJson(pages[req.requestUrl!!.queryParameter("offset")] ?: emptyList<Any>()))
    }

    /** Scrolls the sales list to its top and then to its end, as a user looking for more would. */
    private fun scrollSalesToEnd() {
        // A NestedScrollView has no size under Robolectric until it is measured and laid out.
        val scroller = view.findViewById<NestedScrollView>(R.id.sv_sales)
        // A fixed 480 by 600 viewport is used so the list of sales is taller than the scroller and
        // a scroll to the child's height really moves it.
        scroller.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        scroller.layout(0, 0, 480, 600)
        // Scrolling to the top first makes the next scroll a real change even when the view
        // already sat at the end, so its scroll listener fires again.
        scroller.scrollTo(0, 0)
        scroller.scrollTo(0, scroller.getChildAt(0).height)
        // Runs the main-thread work the scroll posted, including any request for the next page.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Switches the sales list to its registrant tab. */
    private fun showRegistrants() = view.findViewById<TabLayout>(R.id.tl_ticket_grouping).run { selectTab(getTabAt(1)) }

    /**
     * Reduces each sales request to its path plus offset and count, in the order received, so
     * whole paging sequences can be compared at once.
     */
    private fun salesRequests() = server.requests.filter { it.requestUrl!!.encodedPath.endsWith("/sales") }
        .map { it.requestUrl!!.run { "$encodedPath?offset=${queryParameter("offset")}&count=${queryParameter("count")}" } }

    /**
     * Walks the full drill-down once, checking filtering, date choice, paging and the registrant
     * view, then processes a registrant's tickets.
     */
    @Test
    fun drillsFromItemTypesToTicketsAndProcessesThem() {
        // Page "0" is full, so a second page at offset 50 is fetched; it holds two more sales, for
        // 52 in all.
        salesPages(501, mapOf("0" to page1, "50" to listOf(saleOf(1051), saleOf(1052))))
        // Tickets are served on their own route, so the refetch after processing can be counted.
        server.on("GET", "/api/sales/1050/tickets", listOf(ticketOf(5001, 1050), ticketOf(5002, 1050, valid = false)))
        server.redeemsTickets("T5002")
        // openMain is called directly here, not through openSchedule, so the screen can be checked
        // before any click.
        main = openMain(server, R.id.navigation_events)
        settle()
        assertEquals(listOf("Admissions", "Programs"), view.rowTexts(R.id.rv_item_types))
        // Left through the back stack and back again: the same screen with a new view lists each type once.
        main.findNavController(R.id.nav_host_fragment).apply { navigate(R.id.navigation_scan); shadowOf(Looper.getMainLooper()).idle(); popBackStack() }
        // settle is needed again because the new view loads its item types again.
        settle()
        assertEquals(listOf("Admissions", "Programs"), view.rowTexts(R.id.rv_item_types))

        // Clicking Admissions loads item type 1's items.
        view.clickRow(R.id.rv_item_types, 0)
        settle()
        assertEquals(listOf("Gallery Talk", "Harbour Tour"), view.rowTexts(R.id.rv_items))
        // The search is matched without regard to case: "tour" keeps Harbour Tour, drops Gallery
        // Talk, and inactive Old Tour stays hidden.
        view.findViewById<EditText>(R.id.et_item_search).setText("tour")
        assertEquals(listOf("Harbour Tour"), view.rowTexts(R.id.rv_items))

        // The item's first scheduled day is found, then that day's schedules are listed.
        view.clickRow(R.id.rv_items, 0)
        // The schedules of the item's first scheduled day are loaded.
        settle()
        assertEquals("Jul 14 2030", view.text(R.id.tv_date))
        assertEquals(listOf("Jul 14 2030 10:00 AM", "Jul 14 2030 2:00 PM"), view.rowTexts(R.id.rv_schedules))
        // Reads the start and end query parameters of the latest schedules request, so the same
        // check can be repeated after the picker.
        val day = { server.last("GET", "/api/items/11/schedules")!!.requestUrl!!.run { listOf(queryParameter("start"), queryParameter("end")) } }
        // The day is sent as a half-open range: from midnight of 14 July to midnight of the next
        // day.
        assertEquals(listOf("2030-07-14T00:00:00", "2030-07-15T00:00:00"), day())
        // The date picker opens on that day; confirming it lists the day again.
        view.click(R.id.tv_date)
        // The date picker is found by the tag the screen shows it under.
        val picker = main.supportFragmentManager.findFragmentByTag("schedule_date_range_picker") as MaterialDatePicker<*>
        picker.requireView().click(com.google.android.material.R.id.confirm_button)
        settle()
        // Three schedule requests in all: two before the picker, as the comment above describes,
        // and one after confirming it.
        assertEquals(3, server.count("GET", "/api/items/11/schedules"))
        assertEquals(listOf("2030-07-14T00:00:00", "2030-07-15T00:00:00"), day())

        // Row 0 is schedule 501 at 10:00.
        view.clickRow(R.id.rv_schedules, 0)
        settle()
        // Sales are expected highest key first; substringBefore drops whatever the row prints
        // after the sale number.
        assertEquals(listOf("Sale #1050", "Sale #1049", "Sale #1048"), view.rowTexts(R.id.rv_sales).take(3).map { it.substringBefore(" (") })
        // Scrolling to the end triggers the request for the next page.
        scrollSalesToEnd()
        settle()
        // One request per page: offset 0 and then offset 50, each with count 50.
        assertEquals(listOf("/api/schedules/501/sales?offset=0&count=50", "/api/schedules/501/sales?offset=50&count=50"), salesRequests())
        // 50 sales from page one plus the two from page two.
        assertEquals(52, view.findViewById<RecyclerView>(R.id.rv_sales).adapter!!.itemCount)

        // Switches the sales list to its registrant tab.
        showRegistrants()
        // Only sales 1049 and 1050 carry bookings, so exactly two registrants are listed.
        assertEquals(listOf("Ann Baker", "Bob Adams"), view.rowTexts(R.id.rv_sales))
        // Ann Baker is row 0, and her sale 1050 has two tickets.
        view.clickRow(R.id.rv_sales, 0)
        settle()
        // Both tickets are listed, including the one marked invalid.
        assertEquals(listOf("Ticket #T5001 [Sale #1050]", "Ticket #T5002 [Sale #1050]"), view.rowTexts(R.id.rv_tickets))

        // Process all sends every ticket; the invalid one is not processed.
        view.click(R.id.btn_process_all)
        // Of the two tickets sent, only T5001 counts as processed.
        assertEquals("1/2 items processed", main.processedSummary())
        // Both tickets were sent to validation in list order.
        assertEquals(listOf("T5001", "T5002"), server.validated())
        // Two fetches of sale 1050's tickets: one when the registrant opened and one refresh after
        // processing.
        ticketsRefreshed(2)
    }

    /**
     * Tests that the sale's own tickets are listed while the refetch is pending, then processing
     * the selected ticket, then a forced redemption.
     */
    @Test
    fun processesSelectedAndForceRedeemsASalesTickets() {
        // Only page "0" is answered for schedule 501 in this test.
        salesPages(501, mapOf("0" to page1))
        // The latch holds the tickets answer on the server's thread until countDown, so the test
        // can look at the screen while that request is still open.
        val gate = CountDownLatch(1)
        val tickets = Gson().toJson(listOf(ticketOf(5001, 1050), ticketOf(5002, 1050, valid = false)))
        server.on("GET", "/api/sales/1050/tickets") { gate.await(); MockResponse().setBody(tickets) }
        server.redeemsTickets("T5002")
        // Schedule 501; row 0 of the sales list is then sale 1050.
        openSchedule(0)
        view.clickRow(R.id.rv_sales, 0)
        // Until the refetch answers, the sale's own tickets are listed.
        waitFor("tickets asked") { server.count("GET", "/api/sales/1050/tickets") == 1 }
        assertEquals(listOf("Ticket #T5001 [Sale #1050]", "Ticket #T5002 [Sale #1050]"), view.rowTexts(R.id.rv_tickets))
        assertTrue(view.shown(R.id.btn_process_all))
        // Releases the held tickets answer.
        gate.countDown()
        settle()
        // Row 1 is T5002, the invalid ticket, so processing only it gives 0/1.
        view.clickRow(R.id.rv_tickets, 1)
        view.click(R.id.btn_process_selected)
        assertEquals("0/1 items processed", main.processedSummary())
        // The second tickets fetch is the refresh after processing.
        ticketsRefreshed(2)

        // The selection has to be made again after the list was refreshed.
        view.clickRow(R.id.rv_tickets, 1)
        view.click(R.id.btn_more_options)
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's listener is called directly with the force-redeem item, as tapping that menu
        // entry would.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.tickets_more_options_force_redeem_selected))
        // The forced redemption of the same ticket gives 1/1.
        assertEquals("1/1 items processed", main.processedSummary())
        // T5002 was validated twice, once by process-selected and once by force-redeem.
        assertEquals(listOf("T5002", "T5002"), server.validated())
        // The forced request is marked by forceRedemption true in the process body.
        assertTrue(server.last("POST", "/api/scans/process")!!.body.readUtf8().contains("\"forceRedemption\":true"))
        // The third fetch is the refresh after the forced redemption.
        ticketsRefreshed(3)
    }

    /**
     * Tests that paging stops after an empty page or a short first page, and that registrants
     * survive the empty page.
     */
    @Test
    fun salesPagingEndsAtAnEmptyOrShortPage() {
        // Only offset 0 is answered with data, so the request at offset 50 gets an empty list.
        salesPages(501, mapOf("0" to page1))
        // Schedule 502's first page holds 30 sales, fewer than the 50 asked for.
        salesPages(502, mapOf("0" to (1001..1030).map { saleOf(it) }))
        openSchedule(0)
        // The first scroll asks for offset 50 and gets the empty page.
        scrollSalesToEnd()
        settle()
        // After the empty page, a second scroll must not start another request.
        scrollSalesToEnd()
        assertFalse("no request after an empty page", view.shown(R.id.progress_sales))
        showRegistrants()
        assertEquals("registrants outlive the empty page", listOf("Ann Baker", "Bob Adams"), view.rowTexts(R.id.rv_sales))

        view.click(R.id.btn_back_to_schedules)
        // Row 1 is schedule 502.
        view.clickRow(R.id.rv_schedules, 1)
        settle()
        // After a short first page, scrolling to the end must not ask for offset 50.
        scrollSalesToEnd()
        assertFalse("no request after a short first page", view.shown(R.id.progress_sales))
        // Three sales requests in all, none after either end of the list.
        assertEquals(listOf("/api/schedules/501/sales?offset=0&count=50", "/api/schedules/501/sales?offset=50&count=50",
            "/api/schedules/502/sales?offset=0&count=50"), salesRequests())
    }

    /**
     * Tests that an item with no schedules clears the previous item's schedules and shows the
     * empty message.
     */
    @Test
    fun itemWithoutSchedulesShowsNoneInsteadOfThePreviousItems() {
        // Item 12, Gallery Talk, has no schedules.
        server.on("GET", "/api/items/12/schedules", emptyList<Any>())
        // Schedule 501 of Harbour Tour is opened first, so its schedules would still be listed if
        // the empty answer were ignored.
        openSchedule(0)
        view.click(R.id.btn_back_to_schedules)
        view.click(R.id.btn_back_to_items)
        // After backing out twice, row 0 of the items list is Gallery Talk.
        view.clickRow(R.id.rv_items, 0)
        settle()
        assertEquals(emptyList<String>(), view.rowTexts(R.id.rv_schedules))
        assertTrue(view.shown(R.id.tv_no_schedules))
    }

    /**
     * Tests that the ticket limit stops the ticket view both for a single sale and for a
     * registrant's sales added together.
     */
    @Test
    fun ticketLimitRefusesLargeSalesAndRegistrants() {
        // The three sales have 3, 2 and 1 tickets, and Ann books both 61 and 62, for 2 + 1 = 3
        // tickets as a registrant.
        salesPages(501, mapOf("0" to listOf(saleOf(60, ticketCount = 3), saleOf(61, ticketCount = 2, booking = ann), saleOf(62, ticketCount = 1, booking = ann))))
        openSchedule(0)
        // The limit is set after the screen opened, so it is read when a row is clicked.
        preferences().ticketLimit = 2

        // Listed highest key first, row 2 is sale 60, and its 3 tickets exceed the limit of 2.
        view.clickRow(R.id.rv_sales, 2)
        assertEquals(main.getString(R.string.message_view_sale_ticket_limit_exceeded, 3), alert())
        showRegistrants()
        // Ann is the only registrant; her combined 3 tickets exceed the limit of 2.
        view.clickRow(R.id.rv_sales, 0)
        assertEquals(main.getString(R.string.message_view_registrant_ticket_limit_exceeded, 3), alert())
        // The ticket panel never opened for either refusal.
        assertFalse(view.shown(R.id.rl_tickets))
    }
}
