package com.pelnevex.atmsexpressscanner

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.pelnevex.atmsexpressscanner.Activities.MainActivity
import com.pelnevex.atmsexpressscanner.Fragments.ScanResultDialogFragment
import com.pelnevex.atmsexpressscanner.Helpers.PreferenceHelper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The registry and a back office on one MockWebServer. Each "METHOD /path" answers what the test
 * gave it (404 otherwise), and every request is kept.
 */
class FakeServer {
    val server = MockWebServer()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                val route = routes["${request.method} ${request.requestUrl!!.encodedPath}"]
                return route?.invoke(request) ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
    }

    /** The back office's base URL, as an organization's atmsApiUrl gives it. */
    val apiUrl: String get() = server.url("/api").toString()

    fun on(method: String, path: String, answer: (RecordedRequest) -> MockResponse) {
        routes["$method $path"] = answer
    }

    /** Answers with [body] as JSON (a String is sent as it is). */
    fun on(method: String, path: String, body: Any?, code: Int = 200) {
        val json = body as? String ?: Gson().toJson(body)
        on(method, path) { MockResponse().setResponseCode(code).setBody(json) }
    }

    fun last(method: String, path: String): RecordedRequest? =
        requests.lastOrNull { it.method == method && it.requestUrl!!.encodedPath == path }

    fun count(method: String, path: String): Int =
        requests.count { it.method == method && it.requestUrl!!.encodedPath == path }
}

fun preferences() = PreferenceHelper(RuntimeEnvironment.getApplication())

/** Stores what an organization login, a terminal choice and a user login leave behind. */
fun signIn(server: FakeServer): PreferenceHelper = preferences().apply {
    organizationLoggedIn = true
    organizationId = 1042
    organizationName = "Harbourside Arts Centre"
    organizationPin = "2468"
    organizationApiKey = "key"
    organizationApiSecret = "secret"
    organizationUsername = "svc"
    organizationPassword = "svc-pw"
    organizationApiUrl = server.apiUrl
    organizationApiUrlProd = server.apiUrl
    organizationApiUrlTrain = server.server.url("/train").toString()
    terminalNumber = 1
    terminalName = "Main Entrance"
    userLoggedIn = true
    username = "staff"
    accessToken = "token-1"
}

/** Runs the main looper until [condition] holds, while OkHttp's threads answer. */
fun waitFor(what: String = "condition", timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("Timed out waiting for $what")
}

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun View.click(id: Int) {
    findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun View.shown(id: Int): Boolean = findViewById<View>(id).visibility == View.VISIBLE

/** The fragment of the given type that is added and showing now, if any. */
inline fun <reified T : Fragment> FragmentActivity.find(): T? =
    allFragments(supportFragmentManager.fragments).lastOrNull { it is T && it.isAdded } as T?

/** The fragments and, after each, its children, in the order they were added. */
fun allFragments(fragments: List<Fragment>): List<Fragment> =
    fragments.flatMap { listOf(it) + allFragments(it.childFragmentManager.fragments) }

/* ---- Shared by SearchTest, EventsTest and LookupSettingsTest ---- */

/** Signs in, starts MainActivity (camera granted) and opens [destination] on the bottom navigation. */
fun openMain(server: FakeServer, destination: Int): MainActivity = mainController(server, destination).get()

/** As openMain, but gives the controller that drives the activity's lifecycle. */
fun mainController(server: FakeServer, destination: Int): ActivityController<MainActivity> {
    signIn(server)
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    controller.get().findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = destination
    shadowOf(Looper.getMainLooper()).idle()
    return controller
}

/** The rows a list shows, laid out afresh (call it only once the list has settled). */
fun View.rows(listId: Int): List<View> {
    val list = findViewById<RecyclerView>(listId)
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    list.layout(0, 0, list.measuredWidth, list.measuredHeight)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/** Each row's header: row_general's tv_header or row_ticket's tv_ticket_header. */
fun View.rowTexts(listId: Int): List<String> =
    rows(listId).map { (it.findViewById(R.id.tv_header) ?: it.findViewById<TextView>(R.id.tv_ticket_header)).text.toString() }

fun View.clickRow(listId: Int, index: Int) {
    rows(listId)[index].performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun saleOf(key: Int, tickets: List<Any> = emptyList(), ticketCount: Int = tickets.size, eventDate: String = "2030-07-14T10:00:00", booking: Any? = null) =
    mapOf("saleKey" to "$key", "saleAmount" to "25", "ticketCount" to ticketCount, "eventDate" to eventDate, "active" to true, "tickets" to tickets, "booking" to booking)

fun ticketOf(key: Int, sale: Int, valid: Boolean = true) =
    mapOf("ticketKey" to key, "saleKey" to sale, "ticketPrefix" to "T", "isValid" to valid, "active" to true)

/** Validate answers each value as a ticket, valid unless in [invalid]; process redeems what it is sent. */
fun FakeServer.redeemsTickets(vararg invalid: String) {
    on("GET", "/api/scans/validate") { req ->
        val value = req.requestUrl!!.queryParameter("scanValue")!!
        MockResponse().setBody(Gson().toJson(mapOf("scanType" to "Single Ticket", "isValid" to (value !in invalid),
            "scanProcessed" to false, "scanPrefix" to value.take(1), "scannedValue" to value.drop(1))))
    }
    on("POST", "/api/scans/process") { req ->
        @Suppress("UNCHECKED_CAST")
        val item = Gson().fromJson(req.body.clone().readUtf8(), Map::class.java) as Map<String, Any?>
        MockResponse().setBody(Gson().toJson(item + mapOf("scanProcessed" to true, "validationText" to "Redeemed")))
    }
}

/** The values validated so far, in order. */
fun FakeServer.validated(): List<String> =
    requests.filter { it.requestUrl!!.encodedPath == "/api/scans/validate" }.map { it.requestUrl!!.queryParameter("scanValue")!! }

/** Waits for the multi-process summary dialog, closes it and returns its "N/M items processed" line. */
fun FragmentActivity.processedSummary(): String {
    waitFor("summary dialog") { find<ScanResultDialogFragment>() != null }
    val dialog = find<ScanResultDialogFragment>()!!
    val summary = dialog.requireView().text(R.id.tv_scanned_value)
    dialog.requireView().click(R.id.btn_result_close)
    return summary
}

/** The latest alert's message, then the alert is closed. */
fun alert(): String {
    shadowOf(Looper.getMainLooper()).idle()
    val dialog = ShadowAlertDialog.getLatestAlertDialog()
    val message = shadowOf(dialog).message.toString()
    dialog.dismiss()
    ShadowAlertDialog.reset()
    return message
}
